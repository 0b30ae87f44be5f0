/*
 * JCA signature engine whose subclasses each fix one digest and the key kind. engineInitSign
 * accepts only a Sellatec_PrivateKey and starts a new digest. The update calls feed that digest,
 * and engineSign finishes it. For RSA, engineSign wraps the hash in a DigestInfo, then passes the
 * result to the key's token doSign with padding type 1. Init must come before update or sign,
 * otherwise checkInit throws. Verification and parameters are always rejected.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Signature of the Sellatec provider: hashes the data, wraps the hash in a PKCS#1 DigestInfo for
 * RSA, and has the key's token sign it with doSign (PKCS#1 padding for RSA, ECDSA for EC).
 * Only signing is offered.
 */
public abstract class SellatecSignature extends SignatureSpi {

	/**
	 * JCA digest name, used both to create the MessageDigest and to look up its OID for the
	 * DigestInfo.
	 */
	private final String digestName;
	private final boolean rsa;
	/**
	 * Stays null until engineInitSign succeeds; checkInit uses that null to refuse update and sign
	 * calls.
	 */
	private MessageDigest digest;
	private Sellatec_PrivateKey key;

	protected SellatecSignature(String digestName, boolean rsa) {
		this.digestName = digestName;
		this.rsa = rsa;
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		// The key holds no key material, only the alias and the token that signs with it, so no
		// other key type can work here.
		if (!(privateKey instanceof Sellatec_PrivateKey)) {
			throw new InvalidKeyException("Sellatec_PrivateKey expected");
		}
		try {
			// A new digest on each init drops any data fed before; a missing digest is reported as
			// InvalidKeyException because that is the only checked exception this method may
			// throw.
			digest = MessageDigest.getInstance(digestName);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeyException(e);
		}
		key = (Sellatec_PrivateKey) privateKey;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException("Verification not supported");
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		checkInit().update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		checkInit().update(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		// digest() also resets the MessageDigest, so after a signature the engine can take new
		// data without another init.
		byte[] hash = checkInit().digest();
		try {
			// For ECDSA the bare hash is signed, for example 32 bytes with SHA-256.
			byte[] toSign = hash;
			if (rsa) {
				AlgorithmIdentifier hashId = new DefaultDigestAlgorithmIdentifierFinder().find(digestName);
				// The OID is re-wrapped with explicit NULL parameters, as PKCS#1 requires; for
				// SHA-256 this gives 19 header bytes plus the 32-byte hash, 51 bytes in all.
				toSign = new DigestInfo(new AlgorithmIdentifier(hashId.getAlgorithm(), DERNull.INSTANCE), hash).getEncoded("DER");
			}
			return key.getCryptoDev().doSign(toSign, key.getAlias(), 1, null);
		} catch (CapiException | IOException e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException("Verification not supported");
	}

	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException("No parameters");
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param) {
		throw new InvalidParameterException("No parameters");
	}

	private MessageDigest checkInit() throws SignatureException {
		if (digest == null) {
			throw new SignatureException("Not initialized for signing");
		}
		return digest;
	}

	/**
	 * Each nested class pairs one digest with either RSA, where the hash is DigestInfo-wrapped, or
	 * ECDSA, where the raw hash is signed.
	 */
	public static final class SHA1withRSA extends SellatecSignature {
		public SHA1withRSA() { super("SHA-1", true); }
	}

	public static final class SHA224withRSA extends SellatecSignature {
		public SHA224withRSA() { super("SHA-224", true); }
	}

	public static final class SHA256withRSA extends SellatecSignature {
		public SHA256withRSA() { super("SHA-256", true); }
	}

	public static final class SHA384withRSA extends SellatecSignature {
		public SHA384withRSA() { super("SHA-384", true); }
	}

	public static final class SHA512withRSA extends SellatecSignature {
		public SHA512withRSA() { super("SHA-512", true); }
	}

	public static final class SHA1withECDSA extends SellatecSignature {
		public SHA1withECDSA() { super("SHA-1", false); }
	}

	public static final class SHA224withECDSA extends SellatecSignature {
		public SHA224withECDSA() { super("SHA-224", false); }
	}

	public static final class SHA256withECDSA extends SellatecSignature {
		public SHA256withECDSA() { super("SHA-256", false); }
	}

	public static final class SHA384withECDSA extends SellatecSignature {
		public SHA384withECDSA() { super("SHA-384", false); }
	}

	public static final class SHA512withECDSA extends SellatecSignature {
		public SHA512withECDSA() { super("SHA-512", false); }
	}
}
