/*
 * Holds one Sellatec provider and one BouncyCastle instance, both created when the class loads.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.provider.SellatecSingleton;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The providers the tokens use.
 */
public final class ProvUtils {

	public static final Provider sellatecProvider = SellatecSingleton.getSellatecProvider();

	/**
	 * TokenSpi.initProviders registers this instance when no BouncyCastle provider is installed
	 * yet.
	 */
	public static final Provider bcProvider = new BouncyCastleProvider();

	private ProvUtils() {
	}
}
