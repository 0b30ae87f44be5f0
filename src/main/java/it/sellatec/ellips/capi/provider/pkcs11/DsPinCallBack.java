package it.sellatec.ellips.capi.provider.pkcs11;

/**
 * Asks the user for the digital signature PIN when the token needs it for a signature.
 */
public interface DsPinCallBack {

	/**
	 * @return the PIN, or null when the user gives none
	 */
	String getPin();
}
