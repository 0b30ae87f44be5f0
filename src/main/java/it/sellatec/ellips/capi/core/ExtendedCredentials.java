package it.sellatec.ellips.capi.core;

/**
 * Credentials of an extended authentication, which PKCS#11 tokens do not support.
 */
public interface ExtendedCredentials {
}
