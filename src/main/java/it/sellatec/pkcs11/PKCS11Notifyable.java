package it.sellatec.pkcs11;

/**
 * Receives the events a PKCS#11 module sends for a session.
 */
public interface PKCS11Notifyable {

	void notify(PKCS11Session session, long event, Object application);
}
