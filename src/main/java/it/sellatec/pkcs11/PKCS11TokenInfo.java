package it.sellatec.pkcs11;

import sun.security.pkcs11.wrapper.CK_VERSION;
import sun.security.pkcs11.wrapper.Functions;

/**
 * Information about a token (CK_TOKEN_INFO), its texts without blank padding.
 */
public class PKCS11TokenInfo {

	private final String label;
	private final String manufacturer;
	private final String model;
	private final String serialNumber;
	private final long flags;
	private final long[] counts;
	private final CK_VERSION hardwareVersion;
	private final CK_VERSION firmwareVersion;
	private final String utcTime;

	public PKCS11TokenInfo(String label, String manufacturer, String model, String serialNumber, long flags,
			long maxSessionCount, long sessionCount, long maxRwSessionCount, long rwSessionCount, long maxPinLen,
			long minPinLen, long totalPublicMemory, long freePublicMemory, long totalPrivateMemory,
			long freePrivateMemory, CK_VERSION hardwareVersion, CK_VERSION firmwareVersion, String utcTime) {
		this.label = PKCS11SlotInfo.unpad(label);
		this.manufacturer = PKCS11SlotInfo.unpad(manufacturer);
		this.model = PKCS11SlotInfo.unpad(model);
		this.serialNumber = PKCS11SlotInfo.unpad(serialNumber);
		this.flags = flags;
		this.counts = new long[] { maxSessionCount, sessionCount, maxRwSessionCount, rwSessionCount, maxPinLen,
				minPinLen, totalPublicMemory, freePublicMemory, totalPrivateMemory, freePrivateMemory };
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
		this.utcTime = utcTime;
	}

	public String label() {
		return label;
	}

	public String manufacturer() {
		return manufacturer;
	}

	public String model() {
		return model;
	}

	public String serialNumber() {
		return serialNumber;
	}

	public long flags() {
		return flags;
	}

	public long maxPinLen() {
		return counts[4];
	}

	public long minPinLen() {
		return counts[5];
	}

	public long freePrivateMemory() {
		return counts[9];
	}

	/**
	 * The CKF_ names of the flags set, joined by separator.
	 */
	public String flagsToString(String separator) {
		return Functions.tokenInfoFlagsToString(flags).replace(" | ", separator);
	}

	@Override
	public String toString() {
		return "Label: " + label + "\nManufacturer ID: " + manufacturer + "\nModel: " + model + "\nSerial Number: "
				+ serialNumber + "\nFlags: " + flagsToString(" | ") + "\nSessions (max, open, max rw, open rw): "
				+ counts[0] + ", " + counts[1] + ", " + counts[2] + ", " + counts[3] + "\nPIN length: " + counts[5]
				+ " to " + counts[4] + "\nPublic memory (total, free): " + counts[6] + ", " + counts[7]
				+ "\nPrivate memory (total, free): " + counts[8] + ", " + counts[9] + "\nHardware Version: "
				+ hardwareVersion + "\nFirmware Version: " + firmwareVersion + "\nUTC Time: " + utcTime;
	}
}
