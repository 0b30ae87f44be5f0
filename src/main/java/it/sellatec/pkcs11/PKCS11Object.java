package it.sellatec.pkcs11;

import java.math.BigInteger;

/**
 * An object on a token, read and written by CKA_ attribute. The values come as the JDK wrapper
 * gives them: Long for numbers, Boolean for flags, char[] for labels, byte[] for the rest.
 */
public abstract class PKCS11Object {

	/** CKO_DATA */
	public static final Long DATA = 0L;
	/** CKO_CERTIFICATE */
	public static final Long CERTIFICATE = 1L;
	/** CKO_PUBLIC_KEY */
	public static final Long PUBLIC_KEY = 2L;
	/** CKO_PRIVATE_KEY */
	public static final Long PRIVATE_KEY = 3L;
	/** CKC_X_509 */
	public static final Long X_509 = 0L;
	/** CKK_RSA */
	public static final Long RSA = 0L;
	/** CKK_ECDSA */
	public static final Long ECDSA = 3L;

	public abstract PKCS11Session getSession();

	public abstract PKCS11Object copy(long[] attributesType, Object[] attributesValues) throws CapiPKCS11Exception;

	public abstract void destroy() throws CapiPKCS11Exception;

	public abstract long size() throws CapiPKCS11Exception;

	public abstract Object getAttributeValue(long attributeType) throws CapiPKCS11Exception;

	public abstract void setAttributeValues(long[] attributesType, Object[] attributesValues) throws CapiPKCS11Exception;

	public abstract void setAttributeValue(long attributeType, Object attributeValue) throws CapiPKCS11Exception;

	public byte[] getByteArrayAttributeValue(long attributeType) throws CapiPKCS11Exception {
		return (byte[]) getAttributeValue(attributeType);
	}

	/**
	 * A char[] or byte[] (UTF-8) value as a String; null when the attribute has no value.
	 */
	public String getStringAttributeValue(long attributeType) throws CapiPKCS11Exception {
		Object value = getAttributeValue(attributeType);
		if (value instanceof char[]) {
			return new String((char[]) value);
		}
		if (value instanceof byte[]) {
			return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
		}
		return value == null ? null : value.toString();
	}

	public int getIntAttributeValue(long attributeType) throws CapiPKCS11Exception {
		return ((Number) getAttributeValue(attributeType)).intValue();
	}

	public boolean getBoolAttributeValue(long attributeType) throws CapiPKCS11Exception {
		return (Boolean) getAttributeValue(attributeType);
	}

	/**
	 * The value's bytes as an unsigned big-endian number.
	 */
	public BigInteger getBigIntegerAttributeValue(long attributeType) throws CapiPKCS11Exception {
		return new BigInteger(1, getByteArrayAttributeValue(attributeType));
	}
}
