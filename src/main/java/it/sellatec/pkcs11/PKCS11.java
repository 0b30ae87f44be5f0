package it.sellatec.pkcs11;

/**
 * A PKCS#11 module.
 */
public abstract class PKCS11 {

	public abstract String getBridgeVersion();

	public abstract PKCS11Info getInfo() throws CapiPKCS11Exception;

	public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws CapiPKCS11Exception;

	public abstract PKCS11Slot waitForSlotEvent(boolean block) throws CapiPKCS11Exception;

	/**
	 * The first slot that holds a token, or null when none does.
	 */
	public PKCS11Slot getFirstTokenSlot() throws CapiPKCS11Exception {
		PKCS11Slot[] slots = getSlotList(true);
		return slots.length > 0 ? slots[0] : null;
	}
}
