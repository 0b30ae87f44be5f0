package it.sellatec.pkcs11;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Error of a PKCS#11 module. The code is the module's CKR_ value, or -1 when the failure did not
 * come from the module.
 */
public class CapiPKCS11Exception extends Exception {

	private static final long serialVersionUID = 1L;

	private final long errorCode;

	public CapiPKCS11Exception(String message, Throwable cause, long errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public CapiPKCS11Exception(String message, Throwable cause) {
		this(message, cause, -1L);
	}

	/**
	 * The message is the code's CKR_ name, as the JDK wrapper gives it (for example
	 * CKR_PIN_INCORRECT for 0xA0).
	 */
	public CapiPKCS11Exception(long errorCode) {
		this(new PKCS11Exception(errorCode, null).getMessage(), null, errorCode);
	}

	public long getErrorCode() {
		return errorCode;
	}
}
