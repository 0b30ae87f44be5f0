package it.ralvanex.ca.pkcs11.card;

/**
 * Library strategy used to recognize a card
 *
 */
public enum LibStrategy {
    /**
     * Each constant's ordinal follows declaration order.
     */
    NONE,
    LABEL
}
