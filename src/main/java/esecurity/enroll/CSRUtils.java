/*
 * Builds a PKCS#10 request for a key pair's public key under a given subject. Any alternative
 * names are added as a non-critical subjectAltName inside an extensionRequest attribute. The
 * signature algorithm is chosen from the public key's algorithm, and signing goes through the
 * given provider, so a token-held key signs through its own provider.
 */
package esecurity.enroll;

import esecurity.enroll.bean.CertificateFields;
import esecurity.enroll.bean.GeneralNames;

import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Builds PKCS#10 certificate requests.
 */
public final class CSRUtils {

	/**
	 * Private constructor: the class has only a static method.
	 */
	private CSRUtils() {
	}

	/**
	 * A request for pair's public key, signed with its private key through provider
	 * (SHA256withRSA or SHA256withECDSA by the key), with a subjectAltName extension request
	 * when names are given.
	 */
	public static PKCS10CertificationRequest generateCertificateRequest(Provider provider, KeyPair pair,
			CertificateFields fields, GeneralNames[] names) throws NoSuchAlgorithmException, OperatorCreationException, IOException {
		JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(fields.getSubject(), pair.getPublic());
		// Null or empty names add no extensionRequest attribute at all.
		if (names != null && names.length > 0) {
			GeneralName[] altNames = new GeneralName[names.length];
			for (int i = 0; i < names.length; i++) {
				// Each type is used as the GeneralName tag; for example, type 2 with a host name
				// gives a dNSName.
				altNames[i] = new GeneralName(names[i].getType(), names[i].getValue());
			}
			ExtensionsGenerator extensions = new ExtensionsGenerator();
			extensions.addExtension(Extension.subjectAlternativeName, false, new org.bouncycastle.asn1.x509.GeneralNames(altNames));
			// The CA reads requested extensions from this pkcs-9 attribute.
			builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
		}
		// Only "EC", in any case, selects ECDSA; every other key algorithm, "RSA" for example,
		// gets SHA256withRSA.
		String algorithm = "EC".equalsIgnoreCase(pair.getPublic().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
		return builder.build(new JcaContentSignerBuilder(algorithm).setProvider(provider).build(pair.getPrivate()));
	}
}
