package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate, built from its DER encoding or from its Base64 (PEM armour allowed).
 */
public class Certificate {

	private final X509Certificate cert;

	public Certificate(byte[] data) throws CapiException {
		X509Certificate parsed;
		try {
			parsed = parse(data);
		} catch (CertificateException e) {
			try {
				String text = Util.newString(data).replaceAll("-----[A-Z ]+-----", "");
				parsed = parse(Util.base64DecodeStr(text));
			} catch (CertificateException | IllegalArgumentException e2) {
				throw new CapiException("Invalid certificate", 1003, e);
			}
		}
		this.cert = parsed;
	}

	private static X509Certificate parse(byte[] der) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	/**
	 * The key usage as bits: bit i is set when keyUsage[i] is true, so digitalSignature is 0x01,
	 * nonRepudiation 0x02, keyEncipherment 0x04, dataEncipherment 0x08 ... decipherOnly 0x100.
	 * A certificate without key usage gives 0.
	 */
	public int getKeyUsageBits() {
		boolean[] ku = cert.getKeyUsage();
		int bits = 0;
		if (ku != null) {
			for (int i = 0; i < ku.length; i++) {
				if (ku[i]) {
					bits |= 1 << i;
				}
			}
		}
		return bits;
	}

	public X500Principal getSubjectName() {
		return cert.getSubjectX500Principal();
	}

	public X500Principal getIssuerName() {
		return cert.getIssuerX500Principal();
	}

	public X509Certificate getInternalCert() {
		return cert;
	}

	/**
	 * The DER encoding in Base64.
	 */
	public String getEncoded() throws CapiException {
		try {
			return Util.base64EncodeStr(cert.getEncoded());
		} catch (CertificateException e) {
			throw new CapiException("Invalid certificate", 1003, e);
		}
	}
}
