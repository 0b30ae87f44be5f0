package it.sellatec.ellips.capi.core;

/**
 * Parameters a token is initialised from (see TokenSpi.initializeLib).
 */
public interface TokenParameters {
}
