package it.ralvanex.ca.pkcs11.card;

/**
 * How an ATR entry of the card store is matched: the whole ATR, a regular expression over it, or
 * the fourth historical byte.
 */
public enum AtrType {
    COMPLETE,
    REGEX,
    HISTORICAL
}
