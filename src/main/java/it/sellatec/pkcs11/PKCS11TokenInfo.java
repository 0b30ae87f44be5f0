/*
 * Immutable holder of CK_TOKEN_INFO. The label, manufacturer, model and serial number lose their
 * trailing blank and NUL padding through PKCS11SlotInfo.unpad; the counts, memory sizes, flags,
 * versions and UTC time are kept as given. Accessors expose only part of the fields, and toString
 * prints them all.
 */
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
	/**
	 * PKCS#11 session counts may hold markers such as CK_UNAVAILABLE_INFORMATION, an all-ones
	 * value that reads as -1 in a Java long.
	 */
	private final long maxSessionCount;
	private final long sessionCount;
	private final long maxRwSessionCount;
	private final long rwSessionCount;
	private final long maxPinLen;
	private final long minPinLen;
	/**
	 * Memory sizes are in bytes under PKCS#11 and may carry the same unavailable marker.
	 */
	private final long totalPublicMemory;
	private final long freePublicMemory;
	private final long totalPrivateMemory;
	private final long freePrivateMemory;
	private final CK_VERSION hardwareVersion;
	private final CK_VERSION firmwareVersion;
	private final String utcTime;

	public PKCS11TokenInfo(String label, String manufacturer, String model, String serialNumber, long flags,
			long maxSessionCount, long sessionCount, long maxRwSessionCount, long rwSessionCount, long maxPinLen,
			long minPinLen, long totalPublicMemory, long freePublicMemory, long totalPrivateMemory,
			long freePrivateMemory, CK_VERSION hardwareVersion, CK_VERSION firmwareVersion, String utcTime) {
		// CK_TOKEN_INFO pads these texts to fixed widths, a 32-character label for example;
		// trimming them lets a label compare by its text.
		this.label = PKCS11SlotInfo.unpad(label);
		this.manufacturer = PKCS11SlotInfo.unpad(manufacturer);
		this.model = PKCS11SlotInfo.unpad(model);
		this.serialNumber = PKCS11SlotInfo.unpad(serialNumber);
		this.flags = flags;
		this.maxSessionCount = maxSessionCount;
		this.sessionCount = sessionCount;
		this.maxRwSessionCount = maxRwSessionCount;
		this.rwSessionCount = rwSessionCount;
		this.maxPinLen = maxPinLen;
		this.minPinLen = minPinLen;
		this.totalPublicMemory = totalPublicMemory;
		this.freePublicMemory = freePublicMemory;
		this.totalPrivateMemory = totalPrivateMemory;
		this.freePrivateMemory = freePrivateMemory;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
		// The UTC time is stored without trimming.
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

	/**
	 * Raw CKF_ bits, such as CKF_LOGIN_REQUIRED or CKF_TOKEN_INITIALIZED; flagsToString names
	 * them.
	 */
	public long flags() {
		return flags;
	}

	public long maxPinLen() {
		return maxPinLen;
	}

	public long minPinLen() {
		return minPinLen;
	}

	public long freePrivateMemory() {
		return freePrivateMemory;
	}

	/**
	 * The CKF_ names of the flags set, joined by separator.
	 */
	public String flagsToString(String separator) {
		// The wrapper joins the flag names with " | ", which is replaced by separator.
		return Functions.tokenInfoFlagsToString(flags).replace(" | ", separator);
	}

	@Override
	public String toString() {
		// Prints the counts and memory sizes as raw numbers, so unavailable values show as -1.
		return "Label: " + label + "\nManufacturer ID: " + manufacturer + "\nModel: " + model + "\nSerial Number: "
				+ serialNumber + "\nFlags: " + flagsToString(" | ") + "\nSessions (max, open, max rw, open rw): "
				+ maxSessionCount + ", " + sessionCount + ", " + maxRwSessionCount + ", " + rwSessionCount
				+ "\nPIN length: " + minPinLen + " to " + maxPinLen + "\nPublic memory (total, free): "
				+ totalPublicMemory + ", " + freePublicMemory + "\nPrivate memory (total, free): " + totalPrivateMemory
				+ ", " + freePrivateMemory + "\nHardware Version: " + hardwareVersion + "\nFirmware Version: "
				+ firmwareVersion + "\nUTC Time: " + utcTime;
	}
}
