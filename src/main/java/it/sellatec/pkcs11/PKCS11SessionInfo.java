package it.sellatec.pkcs11;

import sun.security.pkcs11.wrapper.Functions;

/**
 * Information about a session (CK_SESSION_INFO).
 */
public class PKCS11SessionInfo {

	private final long state;
	private final long flags;
	private final long deviceError;

	public PKCS11SessionInfo(long state, long flags, long deviceError) {
		this.state = state;
		this.flags = flags;
		this.deviceError = deviceError;
	}

	/**
	 * The CKS_ state: 0 RO public, 1 RO user, 2 RW public, 3 RW user, 4 RW SO.
	 */
	public long state() {
		return state;
	}

	@Override
	public String toString() {
		return "State: " + Functions.sessionStateToString(state) + "\nFlags: "
				+ Functions.sessionInfoFlagsToString(flags) + "\nDevice Error: 0x" + Long.toHexString(deviceError);
	}
}
