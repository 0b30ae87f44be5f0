package esecurity.enroll.bean;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * The subject of a certificate request, parsed from its distinguished name.
 */
public class CertificateFields {

	private final X500Name subject;

	/**
	 * @throws IllegalArgumentException when subjectDN is not a distinguished name
	 */
	public CertificateFields(String subjectDN) {
		if (subjectDN == null || subjectDN.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty subject DN");
		}
		this.subject = new X500Name(subjectDN);
	}

	public X500Name getSubject() {
		return subject;
	}
}
