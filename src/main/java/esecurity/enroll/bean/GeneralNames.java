package esecurity.enroll.bean;

/**
 * One subject alternative name of a certificate request: its type, a tag of
 * org.bouncycastle.asn1.x509.GeneralName (rfc822Name 1, dNSName 2 ...), and its value.
 */
public class GeneralNames {

	private final int type;
	private final String value;

	public GeneralNames(int type, String value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
