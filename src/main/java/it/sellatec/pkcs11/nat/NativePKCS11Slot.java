/*
 * Represents one slot of a natively loaded PKCS#11 module and forwards slot-level calls to the
 * module's wrapper. A PKCS11Exception becomes a CapiPKCS11Exception carrying its error code, and
 * any other failure becomes one without a code. Slot information is read once at construction,
 * while token, mechanism and session calls query the module each time. Opened sessions are kept in
 * a list so closeAllSessions can close them, and the control methods go through the module's extra
 * function pointer, turning a non-zero result into an exception.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Notifyable;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.nat.jna.PINsComplexityStruct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;
import sun.security.pkcs11.wrapper.CK_NOTIFY;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class NativePKCS11Slot extends PKCS11Slot {
    private static int instanceCount = 0;
    protected NativePKCS11 pkcs11;
    protected long slotID;
    /**
     * Snapshot of C_GetSlotInfo taken in the constructor. getInfo returns it without asking the
     * module again.
     */
    private final PKCS11SlotInfo slotInfo;
    /**
     * Sessions opened through openSession and drained by closeAllSessions.
     */
    private final List<PKCS11Session> sessions = new ArrayList();

    protected NativePKCS11Slot(NativePKCS11 pkcs11, long slotID) throws CapiPKCS11Exception {
        try {
            this.pkcs11 = pkcs11;
            this.slotID = slotID;
            CK_SLOT_INFO info = this.pkcs11.getWrapper().C_GetSlotInfo(slotID);
            // The wrapper's text fields are turned into strings as they are, without trimming.
            this.slotInfo = new PKCS11SlotInfo(new String(info.slotDescription), new String(info.manufacturerID), info.flags, info.hardwareVersion, info.firmwareVersion);
        } catch (PKCS11Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
        } catch (Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e);
        }
    }

    final NativePKCS11 getNativePkcs11() {
        return this.pkcs11;
    }

    public long getNativeID() {
        return this.slotID;
    }

    public PKCS11SlotInfo getInfo() throws CapiPKCS11Exception {
        return this.slotInfo;
    }

    /**
     * Queried on every call, so the result reflects the token's current state. A slot without a
     * readable token throws, which callers such as CardFamily.getLabelFromSlot treat as having no
     * label.
     */
    public PKCS11TokenInfo getTokenInfo() throws CapiPKCS11Exception {
        try {
            CK_TOKEN_INFO info = this.pkcs11.getWrapper().C_GetTokenInfo(this.slotID);
            return new PKCS11TokenInfo(new String(info.label), new String(info.manufacturerID), new String(info.model), new String(info.serialNumber), info.flags, info.ulMaxSessionCount, info.ulSessionCount, info.ulMaxRwSessionCount, info.ulRwSessionCount, info.ulMaxPinLen, info.ulMinPinLen, info.ulTotalPublicMemory, info.ulFreePublicMemory, info.ulTotalPrivateMemory, info.ulFreePrivateMemory, info.hardwareVersion, info.firmwareVersion, new String(info.utcTime));
        } catch (PKCS11Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
        } catch (Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e);
        }
    }

    /**
     * Reads the full token info each time just to return its serial number.
     */
    public String getTokenSN() throws CapiPKCS11Exception {
        return this.getTokenInfo().serialNumber();
    }

    public long[] getMechanismList() throws CapiPKCS11Exception {
        long[] mechanisms;
        try {
            mechanisms = this.pkcs11.getWrapper().C_GetMechanismList(this.slotID);
        } catch (PKCS11Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
        } catch (Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e);
        }

        return mechanisms;
    }

    public PKCS11MechanismInfo getMechanismInfo(long mechanism) throws CapiPKCS11Exception {
        try {
            CK_MECHANISM_INFO info = this.pkcs11.getWrapper().C_GetMechanismInfo(this.slotID, mechanism);
            return new PKCS11MechanismInfo(info.ulMinKeySize, info.ulMaxKeySize, info.flags);
        } catch (PKCS11Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
        } catch (Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e);
        }
    }

    /**
     * Always throws UnsupportedOperationException rather than a CapiPKCS11Exception.
     */
    public void initToken(String pin, String label) throws CapiPKCS11Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * The session object is created with a handle of -1 before the native open, because the notify
     * callback must capture it. The real handle is set only after C_OpenSession succeeds, and only
     * then is the session tracked. The callback hands listeners this Java session rather than the
     * raw native handle.
     */
    public PKCS11Session openSession(long flags, PKCS11Notifyable notifyable, Object application) throws CapiPKCS11Exception {
        CK_NOTIFY notify = null;
        NativePKCS11Session session = new NativePKCS11Session(this, -1L);
        if (notifyable != null) {
            notify = new CK_NOTIFY() {
                public final void CK_NOTIFY(long hSession, long event, Object pApplication) throws PKCS11Exception {
                    notifyable.notify(session, event, pApplication);
                }
            };
        }

        try {
            long handle = this.pkcs11.getWrapper().C_OpenSession(this.slotID, flags, application, notify);
            session.setSessionID(handle);
            this.sessions.add(session);
            return session;
        } catch (PKCS11Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e, e.getErrorCode());
        } catch (Exception e) {
            throw new CapiPKCS11Exception(e.getMessage(), e);
        }
    }

    /**
     * Each session is closed before it is removed. If a close throws, that session stays in the
     * list, the remaining sessions stay open, and the exception propagates.
     */
    public void closeAllSessions() throws CapiPKCS11Exception {
        Iterator<PKCS11Session> iterator = this.sessions.iterator();

        while(iterator.hasNext()) {
            iterator.next().close();
            iterator.remove();
        }

    }

    /**
     * Works only with the Athena middleware: it calls control with command 0 and a
     * PINsComplexityStruct of declared length 152, throwing any non-zero result as an error code.
     * Any other middleware gets a CapiPKCS11Exception with code 84.
     */
    public void setPinRules() throws CapiPKCS11Exception {
        if (this.pkcs11.isMiddlewareAthena()) {
            PINsComplexityStruct pinsComplexity = new PINsComplexityStruct();
            IntByReference length = new IntByReference(152);
            long result;
            if ((result = this.pkcs11.getExtraFunctionPointer().control(new NativeLong(this.slotID), new NativeLong(0L), pinsComplexity, length)) != 0L) {
                throw new CapiPKCS11Exception(result);
            }
        } else {
            throw new CapiPKCS11Exception(84L);
        }
    }

    /**
     * The slot id and command are wrapped in JNA NativeLong so they match the native long width. A
     * non-zero return becomes a CapiPKCS11Exception carrying that code.
     */
    public void control(long command, byte[] data, int length) throws CapiPKCS11Exception {
        IntByReference lengthRef = new IntByReference(length);
        long result = this.pkcs11.getExtraFunctionPointer().control(new NativeLong(this.slotID), new NativeLong(command), data, lengthRef);
        if (result != 0L) {
            throw new CapiPKCS11Exception(result);
        }
    }

    /**
     * Works like control but addresses the target by name instead of by this slot's id.
     */
    public void control2(String name, int command, byte[] data, int length) throws CapiPKCS11Exception {
        IntByReference lengthRef = new IntByReference(length);
        long result = this.pkcs11.getExtraFunctionPointer().control2(name, new NativeLong(command), data, lengthRef);
        if (result != 0L) {
            throw new CapiPKCS11Exception(result);
        }
    }
}
