package it.sellatec.ellips.capi.provider;

import java.security.Provider;

/**
 * Holds the one "Sellatec" JCA provider. Its signatures take a Sellatec_PrivateKey and are made
 * by the key's token (see SellatecSignature).
 */
public final class SellatecSingleton {

	private static final Provider PROVIDER = new SellatecProvider();

	private SellatecSingleton() {
	}

	public static Provider getSellatecProvider() {
		return PROVIDER;
	}

	private static final class SellatecProvider extends Provider {

		private static final long serialVersionUID = 1L;

		SellatecProvider() {
			super("Sellatec", "1.0", "Sellatec provider: signatures made by PKCS#11 tokens");
			for (String digest : new String[] { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" }) {
				put("Signature." + digest + "withRSA", SellatecSignature.class.getName() + "$" + digest + "withRSA");
				put("Signature." + digest + "withECDSA", SellatecSignature.class.getName() + "$" + digest + "withECDSA");
			}
		}
	}
}
