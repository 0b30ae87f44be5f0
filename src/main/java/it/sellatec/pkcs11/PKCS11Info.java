/*
 * Immutable holder of CK_INFO. The constructor strips the trailing blanks and NULs from the
 * manufacturer and the description through PKCS11SlotInfo.unpad and keeps both versions as given.
 * toString prints one field per line.
 */
package it.sellatec.pkcs11;

/**
 * General information about a PKCS#11 module (CK_INFO).
 */
public class PKCS11Info {

	private final String cryptokiVersion;
	private final String manufacturerID;
	private final String libraryDescription;
	private final String libraryVersion;

	public PKCS11Info(String cryptokiVersion, String manufacturerID, String libraryDescription, String libraryVersion) {
		this.cryptokiVersion = cryptokiVersion;
		// CK_INFO pads these two texts to a fixed length; unpad trims that padding so they compare
		// by their text alone.
		this.manufacturerID = PKCS11SlotInfo.unpad(manufacturerID);
		this.libraryDescription = PKCS11SlotInfo.unpad(libraryDescription);
		this.libraryVersion = libraryVersion;
	}

	public String cryptokiVersion() {
		return cryptokiVersion;
	}

	public String manufacturerID() {
		return manufacturerID;
	}

	public String libraryDescription() {
		return libraryDescription;
	}

	public String libraryVersion() {
		return libraryVersion;
	}

	@Override
	public String toString() {
		return "Cryptoki Version: " + cryptokiVersion + "\nManufacturer ID: " + manufacturerID
				+ "\nLibrary Description: " + libraryDescription + "\nLibrary Version: " + libraryVersion;
	}
}
