package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.vol.utils.Constants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

/**
 * Base of the token implementations: the operations every token offers, and the helpers they
 * share.
 */
public abstract class TokenSpi {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public abstract void initializeLib(TokenParameters params) throws CapiException;

	public abstract void openSession(boolean SO, String PIN) throws CapiException;

	public abstract RecoverySessionCredential openSessionWithExtendedAuth(boolean SO, String PIN, ExtendedCredentials extendedCredentials) throws CapiException;

	public abstract void closeSession() throws CapiException;

	/**
	 * Signs hash with the private key under alias; the Sellatec provider signs through this.
	 */
	public abstract byte[] doSign(byte[] hash, String alias, int paddingType, byte[] pssParams) throws CapiException;

	/**
	 * Registers the Sellatec provider, whose signatures go through the token's doSign, and
	 * BouncyCastle, each only when it is not registered yet.
	 */
	protected void initProviders(TokenSpi token) {
		synchronized (TokenSpi.class) {
			if (Security.getProvider(SellatecSingleton.getSellatecProvider().getName()) == null) {
				Security.addProvider(SellatecSingleton.getSellatecProvider());
				logger.debug("added Sellatec security provider");
			}
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
				Security.addProvider(ProvUtils.bcProvider);
			}
		}
	}

	protected void removeProvider(String name) {
		Security.removeProvider(name);
	}

	/**
	 * SHA-1 of data; the tokens derive their object IDs from it.
	 */
	protected byte[] hash(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Tells whether a certificate's key usage allows what a key does. keyUsage is 1 (sign), 2
	 * (decrypt) or 3 (both); certBits are the certificate's key usage bits (Certificate
	 * getKeyUsageBits), where 0x63 allow signing and 0x0c decryption. A certificate without key
	 * usage (0) restricts nothing; otherwise it must allow at least one use of the key.
	 */
	protected boolean checkKeyUsage(int keyUsage, int certBits) {
		if (certBits == 0) {
			return true;
		}
		boolean sign = (keyUsage & 1) != 0 && (certBits & 0x63) != 0;
		boolean decrypt = (keyUsage & 2) != 0 && (certBits & 0x0c) != 0;
		return sign || decrypt;
	}
}
