package it.sellatec.pkcs11;

/**
 * A slot of a PKCS#11 module.
 */
public abstract class PKCS11Slot {

	public abstract PKCS11SlotInfo getInfo() throws CapiPKCS11Exception;

	public abstract PKCS11TokenInfo getTokenInfo() throws CapiPKCS11Exception;

	public abstract PKCS11MechanismInfo getMechanismInfo(long mechanism) throws CapiPKCS11Exception;

	/**
	 * @param flags CKF_ session flags (CKF_SERIAL_SESSION 4, CKF_RW_SESSION 2)
	 * @param notifyable told of the module's session events, or null
	 * @param application handed back to notifyable
	 */
	public abstract PKCS11Session openSession(long flags, PKCS11Notifyable notifyable, Object application) throws CapiPKCS11Exception;
}
