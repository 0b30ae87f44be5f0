/*
 * Abstract view of an open PKCS#11 session. Its operations keep the PKCS#11 call order: an Init
 * call starts an operation, and then either the single-part call or the Update calls and the Final
 * call finish it. A search runs from findObjectsInit through findObject to findObjectsFinal.
 * Templates come as parallel arrays: types[i] is the CKA_ code for values[i].
 */
package it.sellatec.pkcs11;

/**
 * A session with a PKCS#11 token. The methods follow the PKCS#11 functions of the same name;
 * every failure of the module is a CapiPKCS11Exception carrying its CKR_ code.
 */
public abstract class PKCS11Session {

	/**
	 * The slot that opened this session.
	 */
	public abstract PKCS11Slot getSlot();

	/**
	 * Under PKCS#11, closing a session destroys its session objects, and object handles obtained
	 * through it are no longer valid.
	 */
	public abstract void close() throws CapiPKCS11Exception;

	public abstract PKCS11SessionInfo getInfo() throws CapiPKCS11Exception;

	/**
	 * The saved state can be given back to setOperationState to resume an operation that was in
	 * progress.
	 */
	public abstract byte[] getOperationState() throws CapiPKCS11Exception;

	/**
	 * The two keys are the ones the module may need to carry on the restored operation, as in
	 * C_SetOperationState.
	 */
	public abstract void setOperationState(byte[] operationState, PKCS11Object encryptionKey, PKCS11Object authenticationKey) throws CapiPKCS11Exception;

	public abstract void login(boolean userType, String pin) throws CapiPKCS11Exception;

	public abstract void logout() throws CapiPKCS11Exception;

	/**
	 * In PKCS#11, C_InitPIN sets the normal user's PIN and needs a security officer session.
	 */
	public abstract void initPIN(String pin) throws CapiPKCS11Exception;

	/**
	 * In PKCS#11, C_SetPIN changes the PIN of the user who is logged in, or of the normal user in
	 * a public session.
	 */
	public abstract void setPIN(String oldPin, String newPin) throws CapiPKCS11Exception;

	/**
	 * mechanism is the CKM_ code and pParameter its parameter object; this call must come before
	 * encrypt or the encryptUpdate and encryptFinal pair.
	 */
	public abstract void encryptInit(long mechanism, Object pParameter, PKCS11Object key) throws CapiPKCS11Exception;

	public abstract int encrypt(byte[] pData, int dataOffset, int dataLen, byte[] pEncryptedData, int encryptedOffset, int encryptedLen) throws CapiPKCS11Exception;

	public abstract int encryptUpdate(byte[] pPart, int pPartOffset, int pPartLen, byte[] pEncryptedPart, int pEncryptedPartOffset) throws CapiPKCS11Exception;

	public abstract int encryptFinal(byte[] pLastEncryptedPart, int pEncryptedPartOffset) throws CapiPKCS11Exception;

	/**
	 * Same order as encryption: this call starts the operation that decrypt, or decryptUpdate
	 * followed by decryptFinal, finishes.
	 */
	public abstract void decryptInit(long mechanism, Object pParameter, PKCS11Object key) throws CapiPKCS11Exception;

	public abstract int decrypt(byte[] pEncryptedData, int encryptedOffset, int encryptedLen, byte[] pData, int dataOffset, int dataLen) throws CapiPKCS11Exception;

	public abstract int decryptUpdate(byte[] pEncryptedPart, int encryptedPartOffset, int encryptedPartLen, byte[] pPart, int pPartOffset) throws CapiPKCS11Exception;

	public abstract int decryptFinal(byte[] pLastPart, int pLastPartOffset) throws CapiPKCS11Exception;

	public abstract void digestInit(int mechanism, Object pParameter) throws CapiPKCS11Exception;

	public abstract int digest(byte[] pData, int dataOffset, int dataLen, byte[] pDigest, int digestOffset) throws CapiPKCS11Exception;

	public abstract void digestUpdate(byte[] pPart, int partOffset, int partLen) throws CapiPKCS11Exception;

	public abstract void digestKey(PKCS11Object key) throws CapiPKCS11Exception;

	public abstract int digestFinal(byte[] pDigest, int digestOffset) throws CapiPKCS11Exception;

	/**
	 * pParameter is the mechanism's parameter object; for CKM_RSA_PKCS_PSS it is of the kind
	 * PSSUtils.derToCKParams builds.
	 */
	public abstract void signInit(long mechanism, Object pParameter, PKCS11Object key, Object asn) throws CapiPKCS11Exception;

	/**
	 * Single-part signing returns the signature and ends the operation that signInit started.
	 */
	public abstract byte[] sign(byte[] pData) throws CapiPKCS11Exception;

	public abstract void signUpdate(byte[] pPart, int partOffset, int partLen) throws CapiPKCS11Exception;

	public abstract int signFinal(byte[] pSignature, int signatureOffset) throws CapiPKCS11Exception;

	/**
	 * Signing with recovery lets verifyRecover give the data back from the signature alone.
	 */
	public abstract void signRecoverInit(int mechanism, Object pParameter, PKCS11Object key) throws CapiPKCS11Exception;

	public abstract int signRecover(byte[] pData, int dataOffset, int dataLen, byte[] pSignature, int signatureOffset) throws CapiPKCS11Exception;

	public abstract void verifyInit(int mechanism, Object pParameter, PKCS11Object key) throws CapiPKCS11Exception;

	public abstract boolean verify(byte[] pData, int dataOffset, int dataLen, byte[] pSignature, int signatureOffset, int signatureLen) throws CapiPKCS11Exception;

	public abstract void verifyUpdate(byte[] plainData, int dataOffset, int dataLen) throws CapiPKCS11Exception;

	public abstract boolean verifyFinal(byte[] pSignature, int signatureOffset, int signatureLen) throws CapiPKCS11Exception;

	public abstract void verifyRecoverInit(int mechanism, Object pParameter, PKCS11Object key) throws CapiPKCS11Exception;

	public abstract int verifyRecover(byte[] pSignature, int signatureOffset, int signatureLen, byte[] pData, int dataOffset) throws CapiPKCS11Exception;

	/**
	 * The dual-function Update calls drive two operations at once, so both must already have been
	 * started with their Init calls.
	 */
	public abstract int digestEncryptUpdate(byte[] pPart, int partOffset, int partLen, byte[] pEncryptedPart, int encryptedPartOffset) throws CapiPKCS11Exception;

	public abstract int decryptDigestUpdate(byte[] pEncryptedPart, int encryptedPartOffset, int encryptedPartLen, byte[] pPart, int partOffset) throws CapiPKCS11Exception;

	public abstract int signEncryptUpdate(byte[] pPart, int partOffset, int partLen, byte[] pEncryptedPart, int encryptedPartOffset) throws CapiPKCS11Exception;

	public abstract int decryptVerifyUpdate(byte[] pEncryptedPart, int encryptedPartOffset, int encryptedPartLen, byte[] pPart, int partOffset) throws CapiPKCS11Exception;

	/**
	 * The new key's attributes come from the template pairs; the module may reject templates it
	 * does not accept.
	 */
	public abstract PKCS11Object generateKey(long mechanism, Object pParameter, long[] pTemplateTypes, Object[] pTemplateValues) throws CapiPKCS11Exception;

	public abstract PKCS11Object[] generateKeyPair(long mechanism, Object pParameter, long[] pPublicTypes, Object[] pPublicValues, long[] pPrivateTypes, Object[] pPrivateValues) throws CapiPKCS11Exception;

	/**
	 * Returns the key wrapped by wrappingKey as bytes; unwrapKey turns such bytes back into an
	 * object on the token.
	 */
	public abstract byte[] wrapKey(long mechanism, Object pParameter, PKCS11Object wrappingKey, PKCS11Object key) throws CapiPKCS11Exception;

	public abstract PKCS11Object unwrapKey(long mechanism, PKCS11Object unwrappingKey, byte[] wrappedKey, long[] pTemplateTypes, Object[] pTemplateValues) throws CapiPKCS11Exception;

	public abstract PKCS11Object deriveKey(int mechanism, Object pParameter, PKCS11Object baseKey, int[] pTemplateTypes, Object[] pTemplateValues) throws CapiPKCS11Exception;

	public abstract void seedRandom(byte[] seed, int seedOffset, int seedLen) throws CapiPKCS11Exception;

	/**
	 * Fills randomDataLen bytes of randomData from randomDataOffset with the token's random bytes.
	 */
	public abstract void generateRandom(byte[] randomData, int randomDataOffset, int randomDataLen) throws CapiPKCS11Exception;

	public abstract boolean getFunctionStatus() throws CapiPKCS11Exception;

	public abstract void cancelFunction() throws CapiPKCS11Exception;

	public abstract PKCS11Object createObject(long[] types, Object[] values) throws CapiPKCS11Exception;

	public abstract void installCertificate(byte[] certBytes, long slotId, String subject, String serialNumber, String issuer, String label) throws CapiPKCS11Exception;

	/**
	 * Under PKCS#11, an empty template matches every object the session can see.
	 */
	public abstract void findObjectsInit(long[] types, Object[] values) throws CapiPKCS11Exception;

	public abstract PKCS11Object[] findObject() throws CapiPKCS11Exception;

	/**
	 * PKCS#11 allows one search at a time per session, so it must end here before another
	 * findObjectsInit.
	 */
	public abstract void findObjectsFinal() throws CapiPKCS11Exception;

	public abstract void setPINellips(byte[] oldPin, byte[] newPin) throws CapiPKCS11Exception;

	public abstract void loginAuthPath(boolean userType) throws CapiPKCS11Exception;
}
