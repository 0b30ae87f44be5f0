package it.ralvanex.ca.pkcs11.card;

/**
 * Setup of a card; kept for the deprecated Card.getSetup.
 */
@Deprecated
public class CardUtilsConfig {
}
