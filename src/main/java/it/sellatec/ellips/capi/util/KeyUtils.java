/*
 * Derives the public key that matches a software private key. RSA takes the modulus and public
 * exponent the CRT key already carries. EC multiplies the curve generator by the private scalar
 * with Bouncy Castle's curve arithmetic. Any other key type throws GeneralSecurityException.
 */
package it.sellatec.ellips.capi.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * Key helpers.
 */
public final class KeyUtils {

	private KeyUtils() {
	}

	/**
	 * The public key of a software private key: modulus and public exponent of an RSA CRT key,
	 * or d times the generator of an EC key.
	 */
	public static PublicKey rebuildPublicKeyFromPrivate(PrivateKey priv) throws GeneralSecurityException {
		// An RSA key without CRT fields has no public exponent, so it falls through to the
		// exception.
		if (priv instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) priv;
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
		}
		if (priv instanceof ECPrivateKey) {
			ECPrivateKey ec = (ECPrivateKey) priv;
			// The JDK spec is converted so that Bouncy Castle's point multiplication can be used.
			ECParameterSpec spec = EC5Util.convertSpec(ec.getParams());
			// normalize brings the point to affine form; the affine coordinates are read only
			// after it.
			org.bouncycastle.math.ec.ECPoint q = spec.getG().multiply(ec.getS()).normalize();
			ECPoint w = new ECPoint(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
			// The key keeps the private key's own JDK parameters, not the converted spec.
			return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, ec.getParams()));
		}
		throw new GeneralSecurityException("Unsupported key " + priv.getAlgorithm());
	}
}
