/*
 * Adapts the JDK wrapper's CK_INFO into a PKCS11Info, passing both versions as strings and the
 * character fields as Strings without trimming any padding.
 */
package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Info;

import sun.security.pkcs11.wrapper.CK_INFO;

/**
 * PKCS11Info read from the JDK wrapper's CK_INFO.
 */
public class NativePKCS11Info extends PKCS11Info {

	public NativePKCS11Info(CK_INFO info) {
		super(info.cryptokiVersion.toString(), new String(info.manufacturerID), new String(info.libraryDescription),
				info.libraryVersion.toString());
	}
}
