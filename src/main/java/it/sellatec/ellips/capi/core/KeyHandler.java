package it.sellatec.ellips.capi.core;

/**
 * Handler of the keys found on the cards that CardService watches.
 */
public interface KeyHandler {
}
