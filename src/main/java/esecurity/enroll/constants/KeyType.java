package esecurity.enroll.constants;

/**
 * Purpose of a key on a card, as Card's KEY_* constants: digital signature, authentication,
 * national service card (CNS), or a generic PKCS#11 key.
 */
public enum KeyType {
	DS,
	AUTH,
	CNS,
	P11
}
