/*
 * Turns DER RSASSA-PSS parameters into the PKCS#11 mechanism parameters and checks a recovered PSS
 * block against the hash the token signed. Both public methods go through parse for the DER, then
 * hashName and mgfHash for the algorithm names, so the message hash and the MGF1 hash always come
 * from the same parameter set. mgfHash rejects any mask generator other than MGF1 with an
 * IllegalArgumentException. verify unmasks the block with the local mgf1 and rebuilds the hash
 * itself.
 */
package it.sellatec.ellips.capi.rsa;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

import sun.security.pkcs11.wrapper.CK_RSA_PKCS_PSS_PARAMS;

/**
 * RSASSA-PSS helpers for tokens that sign with CKM_RSA_PKCS_PSS.
 */
public final class PSSUtils {

	private PSSUtils() {
	}

	/**
	 * Turns DER RSASSA-PSS-params (RFC 8017 A.2.3) into the PKCS#11 mechanism parameters.
	 */
	public static CK_RSA_PKCS_PSS_PARAMS derToCKParams(byte[] der) throws IOException {
		RSASSAPSSparams params = parse(der);
		// The hash names are the strings DefaultAlgorithmNameFinder gives for the OIDs; verify
		// hands the same strings to MessageDigest.getInstance.
		return new CK_RSA_PKCS_PSS_PARAMS(hashName(params.getHashAlgorithm().getAlgorithm()), "MGF1",
				hashName(mgfHash(params)), params.getSaltLength().intValue());
	}

	/**
	 * EMSA-PSS verification (RFC 8017 9.1.2) of em, the block the public key recovered from a
	 * signature, against mHash, the hash the token signed.
	 */
	public static boolean verify(byte[] mHash, byte[] pssParams, RSAPublicKey pub, byte[] em)
			throws IOException, NoSuchAlgorithmException {
		RSASSAPSSparams params = parse(pssParams);
		MessageDigest digest = MessageDigest.getInstance(hashName(params.getHashAlgorithm().getAlgorithm()));
		MessageDigest mgfDigest = MessageDigest.getInstance(hashName(mgfHash(params)));
		int hLen = digest.getDigestLength();
		int sLen = params.getSaltLength().intValue();
		// One bit less than the modulus: a 2048-bit modulus gives emBits 2047 and emLen 256.
		int emBits = pub.getModulus().bitLength() - 1;
		int emLen = (emBits + 7) / 8;
		// With SHA-256 and a 32-byte salt the block needs at least 32 + 32 + 2 = 66 bytes; a
		// wrong-sized hash also fails here.
		if (mHash.length != hLen || emLen < hLen + sLen + 2) {
			return false;
		}
		// the block as emLen bytes: the recovery may add or drop leading zeros
		byte[] block = new byte[emLen];
		// Positive extra means em has extra leading bytes, which must all be zero; negative means
		// em is short and is copied right-aligned. For example, 255 bytes against emLen 256 land
		// at offset 1.
		int extra = em.length - emLen;
		for (int i = 0; i < extra; i++) {
			if (em[i] != 0) {
				return false;
			}
		}
		System.arraycopy(em, Math.max(extra, 0), block, Math.max(-extra, 0), Math.min(em.length, emLen));
		if ((block[emLen - 1] & 0xff) != 0xbc) {
			return false;
		}
		// DB fills the first dbLen bytes, H the next hLen, and 0xbc the last one: 223, 32 and 1
		// bytes for a 256-byte block with SHA-256.
		int dbLen = emLen - hLen - 1;
		// Masks the bits above emBits in the first byte: 8 * 256 - 2047 = 1 gives 0x7f, and a
		// modulus whose bit length is a multiple of 8 plus one gives 0xff.
		int topMask = 0xff >>> (8 * emLen - emBits);
		if ((block[0] & ~topMask) != 0) {
			return false;
		}
		byte[] h = new byte[hLen];
		System.arraycopy(block, dbLen, h, 0, hLen);
		// The mask comes from H alone, so XOR with the masked DB restores padding, separator and
		// salt.
		byte[] db = mgf1(mgfDigest, h, dbLen);
		for (int i = 0; i < dbLen; i++) {
			db[i] ^= block[i];
		}
		// Clears the bits above emBits, which the mask may have set.
		db[0] &= topMask;
		// For 256 bytes, SHA-256 and a 32-byte salt: 190 zero bytes, 0x01 at db[190], and the salt
		// in db[191..222].
		int psLen = emLen - hLen - sLen - 2;
		for (int i = 0; i < psLen; i++) {
			if (db[i] != 0) {
				return false;
			}
		}
		if (db[psLen] != 1) {
			return false;
		}
		// H must be the hash of M' = eight zero bytes, mHash and the salt; isEqual compares the
		// two hashes.
		digest.update(new byte[8]);
		digest.update(mHash);
		digest.update(db, dbLen - sLen, sLen);
		return MessageDigest.isEqual(h, digest.digest());
	}

	private static RSASSAPSSparams parse(byte[] der) throws IOException {
		return RSASSAPSSparams.getInstance(ASN1Primitive.fromByteArray(der));
	}

	private static ASN1ObjectIdentifier mgfHash(RSASSAPSSparams params) {
		AlgorithmIdentifier mgf = params.getMaskGenAlgorithm();
		if (!PKCSObjectIdentifiers.id_mgf1.equals(mgf.getAlgorithm())) {
			throw new IllegalArgumentException("Only MGF1 is supported");
		}
		return AlgorithmIdentifier.getInstance(mgf.getParameters()).getAlgorithm();
	}

	private static String hashName(ASN1ObjectIdentifier oid) {
		return new DefaultAlgorithmNameFinder().getAlgorithmName(oid);
	}

	/**
	 * Each round hashes seed followed by a 4-byte big-endian counter; the last block is cut to
	 * fit. 223 bytes from SHA-256 take 7 rounds, and the last one copies 31 bytes.
	 */
	private static byte[] mgf1(MessageDigest digest, byte[] seed, int length) {
		byte[] mask = new byte[length];
		int done = 0;
		for (int counter = 0; done < length; counter++) {
			digest.update(seed);
			digest.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
			byte[] block = digest.digest();
			int n = Math.min(block.length, length - done);
			System.arraycopy(block, 0, mask, done, n);
			done += n;
		}
		return mask;
	}
}
