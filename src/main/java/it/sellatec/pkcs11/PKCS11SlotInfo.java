package it.sellatec.pkcs11;

import sun.security.pkcs11.wrapper.CK_VERSION;
import sun.security.pkcs11.wrapper.Functions;

/**
 * Information about a slot (CK_SLOT_INFO). The texts come without PKCS#11's blank padding, so the
 * description can be compared with a PC/SC reader's name.
 */
public class PKCS11SlotInfo {

	private static final long CKF_TOKEN_PRESENT = 1L;

	private final String description;
	private final String manufacturer;
	private final long flags;
	private final CK_VERSION hardwareVersion;
	private final CK_VERSION firmwareVersion;

	public PKCS11SlotInfo(String description, String manufacturer, long flags, CK_VERSION hardwareVersion, CK_VERSION firmwareVersion) {
		this.description = unpad(description);
		this.manufacturer = unpad(manufacturer);
		this.flags = flags;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Drops the trailing blanks (and NULs) PKCS#11 pads its fixed-length texts with.
	 */
	static String unpad(String s) {
		if (s == null) {
			return null;
		}
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) {
			end--;
		}
		return s.substring(0, end);
	}

	public String description() {
		return description;
	}

	public String manufacturer() {
		return manufacturer;
	}

	public boolean tokenPresent() {
		return (flags & CKF_TOKEN_PRESENT) != 0;
	}

	@Override
	public String toString() {
		return "Slot Description: " + description + "\nManufacturer ID: " + manufacturer + "\nFlags: "
				+ Functions.slotInfoFlagsToString(flags) + "\nHardware Version: " + hardwareVersion
				+ "\nFirmware Version: " + firmwareVersion;
	}
}
