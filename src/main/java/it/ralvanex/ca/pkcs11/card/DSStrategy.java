package it.ralvanex.ca.pkcs11.card;

/**
 * Digital signature strategy of a card family
 *
 */
public enum DSStrategy {
    /**
     * Each constant's ordinal follows declaration order.
     */
    FORBIDDEN,
    NONE,
    LABEL,
    LABEL2,
    LABEL3,
    PORTAL
}
