/*
 * Holds CK_MECHANISM_INFO: the key size range and the raw flags. The JDK wrapper's Functions gives
 * the flags their CKF_ names.
 */
package it.sellatec.pkcs11;

import sun.security.pkcs11.wrapper.Functions;

/**
 * Information about a mechanism (CK_MECHANISM_INFO).
 */
public class PKCS11MechanismInfo {

	private final long minKeySize;
	private final long maxKeySize;
	private final long flags;

	public PKCS11MechanismInfo(long minKeySize, long maxKeySize, long flags) {
		this.minKeySize = minKeySize;
		this.maxKeySize = maxKeySize;
		this.flags = flags;
	}

	public long minKeySize() {
		return minKeySize;
	}

	public long maxKeySize() {
		return maxKeySize;
	}

	/**
	 * The CKF_ names of the flags set, joined by separator.
	 */
	public String flagsToString(String separator) {
		// The wrapper joins the flag names with " | ", so toString's call with " | " keeps its
		// text as it is.
		return Functions.mechanismInfoFlagsToString(flags).replace(" | ", separator);
	}

	@Override
	public String toString() {
		return "Key size: " + minKeySize + " to " + maxKeySize + "\nFlags: " + flagsToString(" | ");
	}
}
