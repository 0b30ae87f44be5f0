package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.pkcs11.PKCS11Object;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry of PKCS11Token's object map: the objects that share one CKA_ID (key pair and
 * certificate), or one data or secret-key object, under one label. It holds one object of each
 * class, indexed by CKA_CLASS: data 0, certificate 1, public key 2, private key 3, secret key 4.
 */
class ObjectEntry {

	private final PKCS11Object[] objects = new PKCS11Object[5];
	private final String id;
	private String label;
	private String certificateData;
	private PublicKey publicKey;

	ObjectEntry(int cl, PKCS11Object obj, String id, String label) {
		this.id = id;
		this.label = label;
		objects[cl] = obj;
	}

	/**
	 * The type mask: bit (1 << class) is set for each class held, so data 1, certificate 2,
	 * public key 4, private key 8, secret key 16.
	 */
	byte getType() {
		int mask = 0;
		for (int cl = 0; cl < objects.length; cl++) {
			if (objects[cl] != null) {
				mask |= 1 << cl;
			}
		}
		return (byte) mask;
	}

	/**
	 * Adds obj as the object of class cl, replacing one held before; label is taken only when the
	 * entry has none.
	 */
	void add(int cl, PKCS11Object obj, String label) {
		objects[cl] = obj;
		if (this.label == null) {
			this.label = label;
		}
	}

	void setLabel(String label) {
		this.label = label;
	}

	void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	String getLabel() {
		return label;
	}

	void setCertificateData(String certificateData) {
		this.certificateData = certificateData;
	}

	/**
	 * The CKA_ID in hex, null for data and secret-key entries.
	 */
	String getId() {
		return id;
	}

	PKCS11Object getDataObject() {
		return objects[0];
	}

	PKCS11Object getCertificateObject() {
		return objects[1];
	}

	PKCS11Object getSecretKeyObject() {
		return objects[4];
	}

	PKCS11Object getPublicKeyObject() {
		return objects[2];
	}

	PKCS11Object getPrivateKeyObject() {
		return objects[3];
	}

	PKCS11Object[] getObjects() {
		List<PKCS11Object> all = new ArrayList<>();
		for (PKCS11Object o : objects) {
			if (o != null) {
				all.add(o);
			}
		}
		return all.toArray(new PKCS11Object[0]);
	}

	/**
	 * The certificate in Base64 cached under CKH_BACKWARDCOMPAT.
	 */
	String getCertificateData() {
		return certificateData;
	}
}
