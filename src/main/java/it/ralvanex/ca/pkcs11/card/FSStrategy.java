package it.ralvanex.ca.pkcs11.card;

/**
 * How the digital signature file system of a card family is created.
 */
public enum FSStrategy {
    NONE,
    ATHENA
}
