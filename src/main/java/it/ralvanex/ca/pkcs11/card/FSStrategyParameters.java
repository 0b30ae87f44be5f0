package it.ralvanex.ca.pkcs11.card;

/**
 * Parameters of a file system strategy (see PKCS11Token.createDsFs).
 */
public interface FSStrategyParameters {
}
