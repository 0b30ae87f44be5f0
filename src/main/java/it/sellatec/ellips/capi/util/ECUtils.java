/*
 * Builds a JDK EC public key from the raw CKA_EC_PARAMS and CKA_EC_POINT a token returns. The
 * curve OID selects the JDK's curve parameters, and their field size fixes the length an
 * uncompressed point must have. A point of another length is unwrapped from a DER OCTET STRING; it
 * is then split into X and Y and passed to KeyFactory.
 */
package it.sellatec.ellips.capi.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;

/**
 * Elliptic-curve helpers for keys read from tokens.
 */
public final class ECUtils {

	private ECUtils() {
	}

	/**
	 * Builds the JDK's EC public key from a token's CKA_EC_PARAMS (the DER curve OID, or null for
	 * P-256) and CKA_EC_POINT (the uncompressed point, bare or inside a DER OCTET STRING).
	 */
	public static PublicKey rebuildPublicKeyFromRawCard(byte[] ecParams, byte[] ecPoint) throws IOException, GeneralSecurityException {
		ASN1ObjectIdentifier curve = ecParams == null ? SECObjectIdentifiers.secp256r1
				: ASN1ObjectIdentifier.getInstance(ASN1Primitive.fromByteArray(ecParams));
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		// The curve is resolved by the installed JDK providers; an OID they do not know makes init
		// throw.
		parameters.init(new ECGenParameterSpec(curve.getId()));
		ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
		// For P-256 the 256-bit field gives 32 bytes, so an uncompressed point is 65 bytes.
		int fieldLen = (spec.getCurve().getField().getFieldSize() + 7) / 8;
		byte[] point = ecPoint;
		// Any other length is read as an OCTET STRING wrapping the point; bytes that are not valid
		// DER make the parse throw an exception.
		if (point.length != 2 * fieldLen + 1) {
			point = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(ecPoint)).getOctets();
		}
		// 0x04 marks an uncompressed point; compressed points (0x02 or 0x03) are rejected, and so
		// is an unwrapped point of the wrong length.
		if (point[0] != 4 || point.length != 2 * fieldLen + 1) {
			throw new IOException("Only uncompressed EC points are supported");
		}
		// For P-256, X is bytes 1 to 32 and Y is bytes 33 to 64, both read as unsigned numbers.
		BigInteger x = new BigInteger(1, java.util.Arrays.copyOfRange(point, 1, 1 + fieldLen));
		BigInteger y = new BigInteger(1, java.util.Arrays.copyOfRange(point, 1 + fieldLen, point.length));
		return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
	}
}
