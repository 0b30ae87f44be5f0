package it.sellatec.ellips.capi.core;

/**
 * Error of the token layer, identified by a numeric code (for example 10011 token not inserted,
 * 2001 wrong PIN, 11001 PKCS#11 error).
 */
public class CapiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CapiException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public CapiException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return super.toString() + " (code " + errorCode + ")";
	}
}
