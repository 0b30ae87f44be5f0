package esecurity.enroll.constants;

/**
 * Algorithm of a key pair generated on a card.
 */
public enum KeyAlgo {
	RSA,
	EC
}
