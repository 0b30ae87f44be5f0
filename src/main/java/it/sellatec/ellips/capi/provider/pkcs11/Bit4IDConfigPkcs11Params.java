package it.sellatec.ellips.capi.provider.pkcs11;

/**
 * Setting of a bit4id middleware session parameter: DEFAULT leaves the middleware's value (or
 * follows the matching system property), ENABLE sets "true", DISABLE sets "false".
 */
public enum Bit4IDConfigPkcs11Params {
	DEFAULT,
	ENABLE,
	DISABLE
}
