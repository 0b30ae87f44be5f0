package it.sellatec.ellips.capi.core;

/**
 * Result of an extended authentication, which PKCS#11 tokens do not support.
 */
public interface RecoverySessionCredential {
}
