/*
 * Represents one PKCS#11 object handle inside a NativePKCS11Session. Copy, destroy and attribute
 * reads and writes go through the JDK wrapper, while the size goes through the vendor
 * ExtraFunctionPointer. Each operation passes the session's sessionID with this objectID. A
 * wrapper PKCS11Exception becomes a CapiPKCS11Exception that keeps its error code; other
 * exceptions keep only their message and cause.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.LongByReference;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class NativePKCS11Object extends PKCS11Object {

	protected NativePKCS11Session session;
	/**
	 * Native handle as the module returned it. Nothing here checks or clears it, even after
	 * destroy.
	 */
	protected long objectID;

	protected NativePKCS11Object(NativePKCS11Session session, long objectID) {
		this.session = session;
		this.objectID = objectID;
	}

	@Override
	public PKCS11Session getSession() {
		return this.session;
	}


	/**
	 * Types and values are paired by index. Values past the length of the types array are ignored.
	 * A shorter values array fails with ArrayIndexOutOfBoundsException, which is rethrown as
	 * CapiPKCS11Exception. The copy is bound to this same session.
	 */
	@Override
	public PKCS11Object copy(long[] attributesType, Object[] attributesValues) throws CapiPKCS11Exception {
		try {
			CK_ATTRIBUTE[] pTemplate;
			//build template
			pTemplate = new CK_ATTRIBUTE[attributesType.length];
			for (int i=0; i<attributesType.length; i++)
			{
				pTemplate[i] = new CK_ATTRIBUTE(attributesType[i], attributesValues[i]);
			}
			//call
			long newObjectID = session.getNativePKCS11().getWrapper().C_CopyObject(this.session.sessionID, this.objectID, pTemplate);
			return new NativePKCS11Object(session, newObjectID);
		} catch(PKCS11Exception pe){
			throw new CapiPKCS11Exception(pe.getMessage(), pe, pe.getErrorCode());
		} catch(Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public void destroy() throws CapiPKCS11Exception {
		try {
			session.getNativePKCS11().getWrapper().C_DestroyObject(this.session.sessionID, this.objectID);
		} catch(PKCS11Exception pe){
			throw new CapiPKCS11Exception(pe.getMessage(), pe, pe.getErrorCode());
		} catch(Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public long size() throws CapiPKCS11Exception {
		LongByReference size = new LongByReference();
		NativeLong rv;
		// Unlike the other methods, this one goes through the vendor binding, which returns a code
		// instead of throwing. A non-zero code is thrown with that code.
		if ((rv=session.getNativePKCS11().getExtraFunctionPointer().getObjectSize(new NativeLong(session.sessionID), new NativeLong(objectID), size))
				.longValue()!=0L) {
			throw new CapiPKCS11Exception(rv.longValue());
		}
		return size.getValue();
	}

	@Override
	public Object getAttributeValue(long attributeType) throws CapiPKCS11Exception {
		try {
			// A one-element template with only the type set lets the wrapper fill in pValue, which
			// is returned as the wrapper produced it.
			CK_ATTRIBUTE[] ckAttribute = new CK_ATTRIBUTE[1];
			ckAttribute[0] = new CK_ATTRIBUTE();
			ckAttribute[0].type = attributeType;
			session.getNativePKCS11().getWrapper().C_GetAttributeValue(this.session.sessionID, this.objectID, ckAttribute);
			return ckAttribute[0].pValue;
		} catch(PKCS11Exception pe){
			throw new CapiPKCS11Exception(pe.getMessage(), pe, pe.getErrorCode());
		} catch(Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public void setAttributeValues(long[] attributesType, Object[] attributesValues) throws CapiPKCS11Exception {
		try {
			CK_ATTRIBUTE[] pTemplate;
			//build template
			pTemplate = new CK_ATTRIBUTE[attributesType.length];
			// All attributes go to the module in one C_SetAttributeValue call, as a single
			// template.
			for (int i=0; i<attributesType.length; i++)
			{
				pTemplate[i] = new CK_ATTRIBUTE(attributesType[i], attributesValues[i]);
			}
			//call
			session.getNativePKCS11().getWrapper().C_SetAttributeValue(this.session.sessionID, this.objectID, pTemplate);
		} catch(PKCS11Exception pe){
			throw new CapiPKCS11Exception(pe.getMessage(), pe, pe.getErrorCode());
		} catch(Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public void setAttributeValue(long attributeType, Object attributeValue) throws CapiPKCS11Exception {
		try {
			CK_ATTRIBUTE[] pTemplate = new CK_ATTRIBUTE[1];
			// Single-attribute form of setAttributeValues, using a one-element template.
			pTemplate[0] = new CK_ATTRIBUTE(attributeType, attributeValue);
			session.getNativePKCS11().getWrapper().C_SetAttributeValue(this.session.sessionID, this.objectID, pTemplate);
		} catch(PKCS11Exception pe){
			throw new CapiPKCS11Exception(pe.getMessage(), pe, pe.getErrorCode());
		} catch(Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}
}
