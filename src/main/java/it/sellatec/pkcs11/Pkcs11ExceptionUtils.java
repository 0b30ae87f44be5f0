package it.sellatec.pkcs11;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Maps PKCS#11 errors to the token layer's codes.
 */
public final class Pkcs11ExceptionUtils {

	private static final long CKR_PIN_INCORRECT = 0xA0L;
	private static final long CKR_PIN_INVALID = 0xA1L;
	private static final long CKR_PIN_LEN_RANGE = 0xA2L;
	private static final long CKR_PIN_LOCKED = 0xA4L;
	private static final long CKR_DEVICE_REMOVED = 0x32L;
	private static final long CKR_TOKEN_NOT_PRESENT = 0xE0L;

	private Pkcs11ExceptionUtils() {
	}

	public static CapiException toCapiException(CapiPKCS11Exception e) {
		return toCapiException(e, false);
	}

	/**
	 * A wrong PIN gives 2001 (2003 when so, the PUK), a locked one 2002 (2004 when so), an
	 * invalid PIN or length 2005, a missing or removed token 11004, anything else 11001 with the
	 * module's message.
	 */
	public static CapiException toCapiException(CapiPKCS11Exception e, boolean so) {
		if (is(e, CKR_PIN_INCORRECT, "CKR_PIN_INCORRECT")) {
			return new CapiException(so ? "Wrong PUK" : "Wrong PIN", so ? 2003 : 2001, e);
		}
		if (is(e, CKR_PIN_LOCKED, "CKR_PIN_LOCKED")) {
			return new CapiException(so ? "PUK locked" : "PIN locked", so ? 2004 : 2002, e);
		}
		if (is(e, CKR_PIN_INVALID, "CKR_PIN_INVALID") || is(e, CKR_PIN_LEN_RANGE, "CKR_PIN_LEN_RANGE")) {
			return new CapiException("Invalid PIN", 2005, e);
		}
		if (is(e, CKR_TOKEN_NOT_PRESENT, "CKR_TOKEN_NOT_PRESENT") || is(e, CKR_DEVICE_REMOVED, "CKR_DEVICE_REMOVED")) {
			return new CapiException("Token not present", 11004, e);
		}
		return new CapiException(e.getMessage(), 11001, e);
	}

	private static boolean is(CapiPKCS11Exception e, long code, String name) {
		return e.getErrorCode() == code || name.equals(e.getMessage());
	}
}
