package it.sellatec.ellips.capi.core;

/**
 * Creates tokens by the name of their class.
 */
public final class TokenHelper {

	/**
	 * Package of the token classes that are named without one.
	 */
	private static final String TOKEN_PACKAGE = "it.sellatec.ellips.capi.provider.pkcs11";

	private TokenHelper() {
	}

	/**
	 * Creates the token class named name (simple names are looked up in the token package) and
	 * initialises it with params.
	 */
	public static TokenSpi initToken(String name, TokenParameters params) throws CapiException {
		TokenSpi token;
		try {
			String className = name.indexOf('.') < 0 ? TOKEN_PACKAGE + "." + name : name;
			token = (TokenSpi) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new CapiException("Unknown token " + name, 1002, e);
		}
		token.initializeLib(params);
		return token;
	}
}
