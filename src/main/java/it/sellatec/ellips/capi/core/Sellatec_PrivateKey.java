package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A private key that stays on its token: it holds the alias, the token that signs with it and
 * its public key, but no key material.
 */
public class Sellatec_PrivateKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private final String alias;
	private transient TokenSpi cryptoDev;
	private PublicKey publicInfo;

	public Sellatec_PrivateKey(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public TokenSpi getCryptoDev() {
		return cryptoDev;
	}

	public void setCryptoDev(TokenSpi cryptoDev) {
		this.cryptoDev = cryptoDev;
	}

	public PublicKey getPublicInfo() {
		return publicInfo;
	}

	public void setPublicInfo(PublicKey publicInfo) {
		this.publicInfo = publicInfo;
	}

	/**
	 * The algorithm of the public key, "RSA" or "EC".
	 */
	@Override
	public String getAlgorithm() {
		return publicInfo.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
