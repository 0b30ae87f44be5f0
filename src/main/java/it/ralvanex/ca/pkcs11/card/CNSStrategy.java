package it.ralvanex.ca.pkcs11.card;

/**
 * National service card (CNS) key strategy of a card family: how its CNS keys are named.
 */
public enum CNSStrategy {
    NONE,
    LABEL,
    PORTAL
}
