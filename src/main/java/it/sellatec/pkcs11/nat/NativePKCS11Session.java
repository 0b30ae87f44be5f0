/*
 * Implements a PKCS#11 session on top of the JDK's sun.security.pkcs11.wrapper.PKCS11 object,
 * reached through the owning slot's NativePKCS11, plus a separate native function table from
 * getExtraFunctionPointer for PIN and token-parameter calls. Most wrapper-backed methods build
 * CK_MECHANISM or CK_ATTRIBUTE arrays from caller data, pass the stored session handle, and turn a
 * PKCS11Exception into a CapiPKCS11Exception carrying its error code. Extra-table calls instead
 * check the returned NativeLong and throw with that value when it is nonzero. Single-part encrypt
 * and decrypt go through reflection, with Method handles resolved once in static initializers,
 * because the wrapper's signature varies. Object searches need the order findObjectsInit,
 * findObject, findObjectsFinal, and many other operations throw UnsupportedOperationException.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.LongByReference;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11SessionInfo;
import it.sellatec.pkcs11.PKCS11Slot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_RSA_PKCS_PSS_PARAMS;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class NativePKCS11Session extends PKCS11Session {

	/**
	 * Binds this session to the slot that supplies the native library and to the handle used as
	 * the first argument of every native call.
	 */
	protected NativePKCS11Session(NativePKCS11Slot slot, long sessionID) {
		this.slot = slot;
		this.sessionID = sessionID;
	}

	/**
	 * Rebinds this object to another native handle; every method reads sessionID at call time, so
	 * the change takes effect on the next call.
	 */
	final void setSessionID(long sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Resolved through the slot on every call rather than cached, so all sessions of a slot share
	 * one NativePKCS11.
	 */
	final NativePKCS11 getNativePKCS11() {
		return slot.getNativePkcs11();
	}

	@Override
	public PKCS11Slot getSlot() {
		return slot;
	}

	protected NativePKCS11Slot slot;
	protected long sessionID;

	@Override
	public void close() throws CapiPKCS11Exception {
		try {
			getNativePKCS11().getWrapper().C_CloseSession(sessionID);
		} catch (PKCS11Exception e) {
			// The PKCS#11 return code is forwarded so callers can tell token errors apart from the
			// generic wrapping below.
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			// Covers non-PKCS#11 failures such as a NullPointerException or ClassCastException
			// raised inside the try; these carry no error code.
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public PKCS11SessionInfo getInfo() throws CapiPKCS11Exception {
		try {
			CK_SESSION_INFO res = getNativePKCS11().getWrapper().C_GetSessionInfo(
					sessionID);
			// Copies the state, flags and device error fields of the native session info into the
			// library's own value type.
			return new PKCS11SessionInfo(res.state, res.flags, res.ulDeviceError);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}

	}

	@Override
	public byte[] getOperationState() throws CapiPKCS11Exception {
		// Throws an unchecked exception, not CapiPKCS11Exception, so callers that catch only the
		// declared type will not see it.
		throw new UnsupportedOperationException();

	}

	@Override
	public void setOperationState(byte[] operationState,
			PKCS11Object encryptionKey, PKCS11Object authenticationKey)
			throws CapiPKCS11Exception {

		throw new UnsupportedOperationException();
	}

	@Override
	public void login(boolean userType, String pin) throws CapiPKCS11Exception {
		try {
			// 0 = CKU_SO, 1 = CKU_USER
			getNativePKCS11().getWrapper().C_Login(sessionID,
					userType ? 0L : 1L, pin.toCharArray());
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}

	}
	
	/**
	 * In PKCS#11, a context-specific login re-authenticates for the pending operation on a key
	 * that requires it, so this is called after an init such as signInit and before the operation
	 * itself.
	 */
	public void loginContextSpecific(String pin) throws CapiPKCS11Exception{
		try {
			// 2 = CKU_CONTEXT_SPECIFIC
			getNativePKCS11().getWrapper().C_Login(sessionID,
					2L, pin.toCharArray());
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
		
	}

	@Override
	public void logout() throws CapiPKCS11Exception {
		try {
			// Logs out the user for every session of the token that shares this login, not only
			// this handle, as PKCS#11 defines C_Logout.
			getNativePKCS11().getWrapper().C_Logout(sessionID);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}

	}

	@Override
	public void initPIN(String pin) throws CapiPKCS11Exception {
		// Calls the extra native table, not the wrapper, with the PIN encoded in the platform
		// default charset; the length sent is the byte count, which differs from the character
		// count for multibyte characters.
		NativeLong rv;

		if ((rv = getNativePKCS11()
				.getExtraFunctionPointer()
				.initPIN(new NativeLong(sessionID),
						pin.getBytes(),
						new NativeLong(pin.getBytes().length))).longValue() != 0) {
			// There is no try block here, so a null pin surfaces as a NullPointerException; only a
			// nonzero native return becomes a CapiPKCS11Exception.
			throw new CapiPKCS11Exception(rv.longValue());
		}
	}

	@Override
	public void setPIN(String oldPin, String newPin)
			throws CapiPKCS11Exception {
		NativeLong rv;

		// Both PINs are encoded separately and each is paired with its own byte length; a nonzero
		// return code is thrown as is.
		if ((rv = getNativePKCS11()
				.getExtraFunctionPointer()
				.setPIN(new NativeLong(sessionID),
						oldPin.getBytes(),
						new NativeLong(oldPin.getBytes().length),
						newPin.getBytes(),
						new NativeLong(newPin.getBytes().length))).longValue() != 0) {
			throw new CapiPKCS11Exception(rv.longValue());
		}
	}

	@Override
	public void encryptInit(long mechanism, Object pParameter, PKCS11Object key)
			throws CapiPKCS11Exception {
		try {

			// Only the mechanism type is sent; the key must be a NativePKCS11Object, since any
			// other type fails the cast and is wrapped as CapiPKCS11Exception.
			CK_MECHANISM mech = new CK_MECHANISM(mechanism);

			getNativePKCS11().getWrapper().C_EncryptInit(sessionID, mech,
					((NativePKCS11Object) key).objectID);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	
	
	/**
	 * Non-null when the wrapper exposes the array-only C_Encrypt form; the legacy handle is looked
	 * up only when this one is missing.
	 */
	private final static Method encryptMethod;
	private static Method encryptLegacyMethod;

	// The wrapper's C_Encrypt signature differs between JDK versions; the legacy one takes extra address arguments.
	static {
		encryptMethod = getMethodOrNull(PKCS11.class, "C_Encrypt", long.class, byte[].class, int.class, int.class, byte[].class,
				int.class, int.class);
		if (encryptMethod == null)
			encryptLegacyMethod = getMethodOrNull(PKCS11.class, "C_Encrypt", long.class, long.class, byte[].class, int.class, int.class, long.class,
					byte[].class, int.class, int.class);
		else
			encryptLegacyMethod = null;
	}

	/**
	 * Catches Throwable, so a missing method and a security failure both give null; getMethod
	 * finds only public methods.
	 */
	private static Method getMethodOrNull(Class<?> clazz, String name, Class<?>... parameterTypes) {
		try {
			return clazz.getMethod(name, parameterTypes);

		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Single-part encryption after encryptInit; returns the wrapper's Integer result, the number
	 * of bytes written to pEncryptedData.
	 */
	@Override
	public int encrypt(byte[] pData, int dataOffset, int dataLen, byte[] pEncryptedData, int encryptedOffset, int encryptedLen) throws CapiPKCS11Exception {
		try {

			// The legacy form gets 0L for both extra address arguments, so the data travels in the
			// byte arrays; if neither lookup succeeded, both handles are null and invoke throws
			// NullPointerException.
			if (encryptMethod != null)
				return (Integer) encryptMethod.invoke(getNativePKCS11().getWrapper(), sessionID, pData, dataOffset, dataLen, pEncryptedData, encryptedOffset, encryptedLen);
			else
				return (Integer) encryptLegacyMethod.invoke(getNativePKCS11().getWrapper(), sessionID, 0L, pData, dataOffset, dataLen, 0L, pEncryptedData, encryptedOffset,
						encryptedLen);
		} catch (InvocationTargetException e) {
			// Token errors arrive wrapped in InvocationTargetException and leave as
			// RuntimeException, so the PKCS#11 error code is reached only through the cause chain.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int encryptUpdate(byte[] pPart, int pPartOffset, int pPartLen,
			byte[] pEncryptedPart, int pEncryptedPartOffset)
			throws CapiPKCS11Exception {
		// Multi-part encryption is not offered; only the single-part encrypt after encryptInit
		// works.
		throw new UnsupportedOperationException();

	}

	@Override
	public int encryptFinal(byte[] pLastEncryptedPart, int pEncryptedPartOffset)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public void decryptInit(long mechanism, Object pParameter, PKCS11Object key)
			throws CapiPKCS11Exception {
		try {

			CK_MECHANISM mech = new CK_MECHANISM(mechanism);

			// Mirrors encryptInit: the mechanism carries no parameter and the key's object handle
			// is taken from the NativePKCS11Object cast.
			getNativePKCS11().getWrapper().C_DecryptInit(sessionID, mech,
					((NativePKCS11Object) key).objectID);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	
	/**
	 * Resolved like encryptMethod; exactly one of the two decrypt handles is looked up
	 * successfully on a given JDK, or neither.
	 */
	private final static Method decryptMethod;
	private static Method decryptLegacyMethod;

	// Same lookup as for C_Encrypt: the current signature first, the legacy one as fallback.
	static {
		decryptMethod = getMethodOrNull(PKCS11.class, "C_Decrypt", long.class, byte[].class, int.class, int.class, byte[].class, int.class, int.class);
		if (decryptMethod == null)
			decryptLegacyMethod = getMethodOrNull(PKCS11.class, "C_Decrypt", long.class, long.class, byte[].class, int.class, int.class, long.class,
					byte[].class, int.class, int.class);
		else
			decryptLegacyMethod = null;
	}

	@Override
	public int decrypt(byte[] pEncryptedData, int encryptedOffset, int encryptedLen, byte[] pData, int dataOffset, int dataLen)
			throws CapiPKCS11Exception {

		try {

			// As in encrypt, the legacy call passes 0L for both address arguments, and the Integer
			// result is the number of bytes written to pData.
			if (decryptMethod != null)
				return (Integer) decryptMethod.invoke(getNativePKCS11().getWrapper(), sessionID, pEncryptedData, encryptedOffset, encryptedLen, pData, dataOffset, dataLen);
			else
				return (Integer) decryptLegacyMethod.invoke(getNativePKCS11().getWrapper(), sessionID, 0L, pEncryptedData, encryptedOffset, encryptedLen, 0L, pData,
						dataOffset, dataLen);

		} catch (InvocationTargetException e) {
			// Wrapper failures are rethrown as RuntimeException, so the CKR code reaches callers
			// only through the nested cause.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public int decryptUpdate(byte[] pEncryptedPart, int encryptedPartOffset,
			int encryptedPartLen, byte[] pPart, int pPartOffset)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public int decryptFinal(byte[] pLastPart, int pLastPartOffset)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void digestInit(int mechanism, Object pParameter)
			throws CapiPKCS11Exception {
		// No digest operation is offered in this session; each digest method throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public int digest(byte[] pData, int dataOffset, int dataLen, byte[] pDigest,
			int digestOffset) throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void digestUpdate(byte[] pPart, int partOffset, int partLen)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void digestKey(PKCS11Object key) throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public int digestFinal(byte[] pDigest, int digestOffset)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void signInit(long mechanism, Object pParameter, PKCS11Object key, Object asn)
			throws CapiPKCS11Exception {
		try {

			CK_MECHANISM mech = new CK_MECHANISM(mechanism);
			// For RSA-PSS the hash, MGF and salt length ride in CK_RSA_PKCS_PSS_PARAMS; for plain
			// RSA or ECDSA mechanisms asn can be null.
			if (asn instanceof CK_RSA_PKCS_PSS_PARAMS)
			mech.pParameter = asn;

			getNativePKCS11().getWrapper().C_SignInit(sessionID, mech,
					((NativePKCS11Object) key).objectID);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}

	}

	@Override
	public byte[] sign(byte[] pData) throws CapiPKCS11Exception {
		try {
			// Single-part signing of the whole input; it needs a preceding signInit on this
			// session, and per PKCS#11 a completed C_Sign ends the sign operation.
			byte[] signature = getNativePKCS11().getWrapper().C_Sign(sessionID, pData);
			return signature;
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public void signUpdate(byte[] pPart, int partOffset, int partLen)
			throws CapiPKCS11Exception {
		// Multi-part signing is not offered; callers pass all data to sign in one call.
		throw new UnsupportedOperationException();

	}

	@Override
	public int signFinal(byte[] pSignature, int signatureOffset)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void signRecoverInit(int mechanism, Object pParameter,
			PKCS11Object key) throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public int signRecover(byte[] pData, int dataOffset, int dataLen,
			byte[] pSignature, int signatureOffset) throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void verifyInit(int mechanism, Object pParameter, PKCS11Object key)
			throws CapiPKCS11Exception {
		// Verification is not offered here; verifyInit and the verify methods below all throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verify(byte[] pData, int dataOffset, int dataLen,
			byte[] pSignature, int signatureOffset, int signatureLen)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void verifyUpdate(byte[] plainData, int dataOffset, int dataLen)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public boolean verifyFinal(byte[] pSignature, int signatureOffset,
			int signatureLen) throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void verifyRecoverInit(int mechanism, Object pParameter,
			PKCS11Object key) throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public int verifyRecover(byte[] pSignature, int signatureOffset,
			int signatureLen, byte[] pData, int dataOffset)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int digestEncryptUpdate(byte[] pPart, int partOffset, int partLen,
			byte[] pEncryptedPart, int encryptedPartOffset)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int decryptDigestUpdate(byte[] pEncryptedPart,
			int encryptedPartOffset, int encryptedPartLen, byte[] pPart,
			int partOffset) throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int signEncryptUpdate(byte[] pPart, int partOffset, int partLen,
			byte[] pEncryptedPart, int encryptedPartOffset)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int decryptVerifyUpdate(byte[] pEncryptedPart,
			int encryptedPartOffset, int encryptedPartLen, byte[] pPart,
			int partOffset) throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public PKCS11Object generateKey(long mechanism, Object pParameter,
			long[] pTemplateTypes, Object[] pTemplateValues)
			throws CapiPKCS11Exception {
		try {

			CK_MECHANISM mech = new CK_MECHANISM(mechanism);
			// The template is built pairwise, type i with value i; a values array shorter than the
			// types array throws ArrayIndexOutOfBoundsException, which is wrapped as
			// CapiPKCS11Exception.
			CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[pTemplateTypes.length];
			for (int i = 0; i < pTemplateTypes.length; i++) {
				template[i] = new CK_ATTRIBUTE(pTemplateTypes[i],
						pTemplateValues[i]);
			}

			long keyID = getNativePKCS11().getWrapper().C_GenerateKey(sessionID, mech,
					template);
			// The new key handle is bound to this session object, so later calls on the key go
			// through this session.
			return new NativePKCS11Object(this, keyID);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}

	}

	@Override
	public PKCS11Object[] generateKeyPair(long mechanism, Object pParameter,
			long[] pPublicTypes, Object[] pPublicValues, long[] pPrivateTypes,
			Object[] pPrivateValues) throws CapiPKCS11Exception {
		try {

			CK_MECHANISM mech = new CK_MECHANISM(mechanism);
			CK_ATTRIBUTE[] pub = new CK_ATTRIBUTE[pPublicTypes.length];
			for (int i = 0; i < pPublicTypes.length; i++) {
				pub[i] = new CK_ATTRIBUTE(pPublicTypes[i], pPublicValues[i]);
			}
			CK_ATTRIBUTE[] priv = new CK_ATTRIBUTE[pPrivateTypes.length];
			for (int i = 0; i < pPrivateTypes.length; i++) {
				priv[i] = new CK_ATTRIBUTE(pPrivateTypes[i], pPrivateValues[i]);
			}

			// The wrapper returns handles in C_GenerateKeyPair order, public key first, private
			// key second, and res keeps that order.
			long[] keyIDs = getNativePKCS11().getWrapper().C_GenerateKeyPair(sessionID, mech,
					pub, priv);
			PKCS11Object[] res = new PKCS11Object[keyIDs.length];
			for (int i = 0; i < keyIDs.length; i++) {
				res[i] = new NativePKCS11Object(this, keyIDs[i]);
			}
			return res;

		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}

	}

	@Override
	public byte[] wrapKey(long mechanism, Object pParameter,
			PKCS11Object wrappingKey, PKCS11Object key)
			throws CapiPKCS11Exception {
		try {
			CK_MECHANISM mech = new CK_MECHANISM(mechanism);
			// Both keys must be NativePKCS11Object; the returned array holds the wrapped key bytes
			// produced by the token.
			byte[] wrapped = getNativePKCS11().getWrapper().C_WrapKey(sessionID, mech,
					((NativePKCS11Object) wrappingKey).objectID,
					((NativePKCS11Object) key).objectID);
			return wrapped;
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public PKCS11Object unwrapKey(long mechanism, PKCS11Object unwrappingKey,
			byte[] wrappedKey, long[] pTemplateTypes, Object[] pTemplateValues)
			throws CapiPKCS11Exception {
		try {
			CK_MECHANISM mech = new CK_MECHANISM(mechanism);
			CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[pTemplateTypes.length];
			for (int i = 0; i < pTemplateTypes.length; i++) {
				template[i] = new CK_ATTRIBUTE(pTemplateTypes[i],
						pTemplateValues[i]);
			}
			// The template describes the key to create from wrappedKey; its handle is returned
			// bound to this session.
			long keyID = getNativePKCS11().getWrapper().C_UnwrapKey(sessionID, mech,
					((NativePKCS11Object) unwrappingKey).objectID, wrappedKey,
					template);
			return new NativePKCS11Object(this, keyID);

		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public PKCS11Object deriveKey(int mechanism, Object pParameter,
			PKCS11Object baseKey, int[] pTemplateTypes, Object[] pTemplateValues)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void seedRandom(byte[] seed, int seedOffset, int seedLen)
			throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void generateRandom(byte[] randomData, int randomDataOffset,
			int randomDataLen) throws CapiPKCS11Exception {
		// Random generation is not offered; both random methods throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();

	}

	@Override
	public boolean getFunctionStatus() throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cancelFunction() throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public PKCS11Object createObject(long[] types, Object[] values)
			throws CapiPKCS11Exception {
		try {
			// Same pairwise template build as generateKey; an empty types array sends an empty
			// template and leaves all attributes to the token.
			CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[types.length];
			for (int i = 0; i < types.length; i++) {
				template[i] = new CK_ATTRIBUTE(types[i], values[i]);
			}
			long objID = getNativePKCS11().getWrapper().C_CreateObject(sessionID, template);
			return new NativePKCS11Object(this, objID);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}

	}

	@Override
	public void installCertificate(byte[] certBytes, long slotId,
			String subject, String serialNumber, String issuer,
			String label) throws CapiPKCS11Exception {
		try {

			// The slotId argument is not read; the value placed in the vendor-defined attribute
			// comes from this session's slot.
			long slotID = slot.slotID;
			// Text fields go in as char arrays and the certificate as raw bytes; a null subject,
			// serial, issuer or label throws NullPointerException inside the try and is wrapped.
			CK_ATTRIBUTE[] attributes = {
				new CK_ATTRIBUTE(0L, 1L), // CKA_CLASS = CKO_CERTIFICATE
				new CK_ATTRIBUTE(128L, 0L), // CKA_CERTIFICATE_TYPE = CKC_X_509
				new CK_ATTRIBUTE(2147491840L, slotID), // vendor-defined attribute
				new CK_ATTRIBUTE(17L, certBytes), // CKA_VALUE
				new CK_ATTRIBUTE(3L, label.toCharArray()), // CKA_LABEL
				new CK_ATTRIBUTE(257L, subject.toCharArray()), // CKA_SUBJECT
				new CK_ATTRIBUTE(130L, serialNumber.toCharArray()), // CKA_SERIAL_NUMBER
				new CK_ATTRIBUTE(129L, issuer.toCharArray()) }; // CKA_ISSUER
			PKCS11 p = getNativePKCS11().getWrapper();
			// The created object's handle is not kept, so callers that need it must search for it
			// with findObjectsInit.
			p.C_CreateObject(sessionID, attributes);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public void findObjectsInit(long[] types, Object[] values)
			throws CapiPKCS11Exception {
		try {
			// An empty template matches every object visible to the session; the search stays
			// active until findObjectsFinal.
			CK_ATTRIBUTE[] ptemplate = new CK_ATTRIBUTE[types.length];
			for (int i = 0; i < types.length; i++) {
				ptemplate[i] = new CK_ATTRIBUTE(types[i], values[i]);
			}
			getNativePKCS11().getWrapper().C_FindObjectsInit(sessionID, ptemplate);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public PKCS11Object[] findObject() throws CapiPKCS11Exception {
		try {
			// Handles are collected across batches in a list because the total count is unknown
			// until the last batch.
			List<Long> res = new ArrayList<Long>();

			long[] pObjects;
			// Fetch in batches of 128 until a short batch signals the end
			do {
				// Example: 300 matches give batches of 128, 128 and 44, and the loop stops on 44;
				// exactly 256 matches need a third call that returns an empty array.
				pObjects = getNativePKCS11().getWrapper().C_FindObjects(sessionID, 128);
				for (long handle : pObjects)
					res.add(handle);
			} while (pObjects.length == 128);

			// Every handle gets a NativePKCS11Object tied to this session; no match returns an
			// empty array, not null.
			NativePKCS11Object[] objs = new NativePKCS11Object[res.size()];
			for (int i = 0; i < res.size(); i++)
				objs[i] = new NativePKCS11Object(this, res.get(i));
			return objs;
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public void findObjectsFinal() throws CapiPKCS11Exception {
		try {
			// Must follow findObjectsInit; PKCS#11 allows no other search on this session until it
			// is called.
			getNativePKCS11().getWrapper().C_FindObjectsFinal(sessionID);
		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}

	}

	@Override
	public void setPINellips(byte[] oldPin, byte[] newPin)
			throws CapiPKCS11Exception {
		NativeLong rv;

		// Same native call as setPIN, but the PINs are passed as raw bytes, so no charset
		// conversion happens and the lengths are the array lengths.
		if ((rv = getNativePKCS11()
				.getExtraFunctionPointer()
				.setPIN(new NativeLong(sessionID),
						oldPin,
						new NativeLong(oldPin.length),
						newPin,
						new NativeLong(newPin.length))).longValue() != 0) {

			throw new CapiPKCS11Exception(rv.longValue());
		}

	}

	@Override
	public void loginAuthPath(boolean userType) throws CapiPKCS11Exception {
		try {
			// 0 = CKU_SO, 1 = CKU_USER; the PIN is entered on the reader's protected path
			getNativePKCS11().getWrapper().C_Login(sessionID,
					userType ? 0L : 1L, new char[]{});

		} catch (PKCS11Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}

	}

	public void initPIN4(String oldPin, String newPin, byte mod1em, byte mod2em)
			throws CapiPKCS11Exception {
		NativeLong rv;
		// Runs only when the middleware reports Athena; otherwise it fails with code 84 before any
		// native call.
		if (!getNativePKCS11().isMiddlewareAthena()) {
			    throw new CapiPKCS11Exception(84L);
		}
		// A null oldPin is sent as a null pointer with length 0, and newPin goes with its byte
		// length; mod1em and mod2em pass through unchanged.
		if (oldPin == null) {
			rv = getNativePKCS11().getExtraFunctionPointer().initPIN4(new NativeLong(sessionID), null,
					new NativeLong(0), newPin.getBytes(), new NativeLong(newPin.getBytes().length), mod1em, mod2em);
		} else {
			rv = getNativePKCS11().getExtraFunctionPointer().initPIN4(new NativeLong(sessionID),
					oldPin.getBytes(), new NativeLong(oldPin.getBytes().length), newPin.getBytes(),
					new NativeLong(newPin.getBytes().length), mod1em, mod2em);
		}
		// Both branches assign rv, so one check covers them; any nonzero value is thrown as the
		// error code.
		if (rv.longValue() != 0) {
			throw new CapiPKCS11Exception(rv.longValue());
		}

	}
	
	
	// Probes whether the middleware supports the "dspinusegui" token parameter
	private boolean checkDspinUsegui() {

		LongByReference len = new LongByReference();
		NativeLong rv;
		try {

			// Queries the parameter's length with a null buffer; 11 is the byte length of the
			// name, and only a zero return counts as support.
			if ((rv = getNativePKCS11().getExtraFunctionPointer().getTokenParam(new NativeLong(sessionID), "dspinusegui".getBytes(),
					new NativeLong(11), null, len)).longValue() == 0) {
				return true;
			} else {
				return false;
			}

		} catch (Throwable e) {
			// Any Throwable, such as a missing native symbol, means no support instead of an
			// error.
			return false;
		}
	}
	
	/**
	 * Gated on the dspinusegui probe and uses the initPIN4 form without the two mode bytes; a null
	 * oldPin throws NullPointerException here.
	 */
	public void initPIN4Bit(String oldPin, String newPin) throws CapiPKCS11Exception {
		NativeLong rv;
		if (!checkDspinUsegui()) {
		    throw new CapiPKCS11Exception(84L);
		}
		if ((rv = getNativePKCS11().getExtraFunctionPointer().initPIN4(new NativeLong(sessionID),
				oldPin.getBytes(), new NativeLong(oldPin.getBytes().length), newPin.getBytes(),
				new NativeLong(newPin.getBytes().length))).longValue() != 0) {
			throw new CapiPKCS11Exception(rv.longValue());
		}

	}
	
	
	
	/**
	 * Same gate and error handling as initPIN4Bit, but through the native setPIN4 entry.
	 */
	public void setPIN4(String oldPin, String newPin) throws CapiPKCS11Exception {
		NativeLong rv;
		if (!checkDspinUsegui()) {
		    throw new CapiPKCS11Exception(84L);
		}
		if ((rv = getNativePKCS11().getExtraFunctionPointer().setPIN4(new NativeLong(sessionID),
				oldPin.getBytes(), new NativeLong(oldPin.getBytes().length), newPin.getBytes(),
				new NativeLong(newPin.getBytes().length))).longValue() != 0) {
			throw new CapiPKCS11Exception(rv.longValue());
		}

	}

	public String getTokenParam(String param) throws CapiPKCS11Exception {
		LongByReference len = new LongByReference();
		NativeLong rv;
       
		// Each call first runs the probe, so one lookup makes three native calls in all: probe,
		// length query and value read.
		if (!checkDspinUsegui()) {
		    throw new CapiPKCS11Exception(84L);
		}
		   
		// First call only queries the value length
		if ((rv = getNativePKCS11().getExtraFunctionPointer().getTokenParam(new NativeLong(sessionID),
				param.getBytes(), new NativeLong(param.getBytes().length), null, len)).longValue() != 0) {
			throw new CapiPKCS11Exception(rv.longValue());
		}
		// Example: a 5-byte value sets len to 5, so a 5-byte buffer is allocated and filled by the
		// second call; the long is narrowed to int.
		byte[] res = new byte[(int) len.getValue()];

		if ((rv = getNativePKCS11().getExtraFunctionPointer().getTokenParam(new NativeLong(sessionID),
				param.getBytes(), new NativeLong(param.getBytes().length), res, len)).longValue() != 0) {
			throw new CapiPKCS11Exception(rv.longValue());
		}
		// Decoded with the platform default charset, and every byte counts, so any trailing
		// terminator the token writes stays in the string.
		return new String(res);

	}
	
	
	public void setTokenParam(String TokenParamName, String TokenParamValue) throws CapiPKCS11Exception {
		
		NativeLong rv;
		if (!checkDspinUsegui()) {
		    throw new CapiPKCS11Exception(84L);
		}
		// Name and value are encoded separately with their own byte lengths; a nonzero native
		// return is thrown as the error code.
		if ((rv = getNativePKCS11().getExtraFunctionPointer().setTokenParam(new NativeLong(sessionID),
				TokenParamName.getBytes(), new NativeLong(TokenParamName.getBytes().length), TokenParamValue.getBytes(),
				new NativeLong(TokenParamValue.getBytes().length))).longValue() != 0) {
			throw new CapiPKCS11Exception(rv.longValue());
		}
		
	}

}
