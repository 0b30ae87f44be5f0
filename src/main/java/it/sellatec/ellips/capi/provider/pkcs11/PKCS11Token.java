/*
 * Adapts a native PKCS#11 library to the TokenSpi contract for one slot and at most one session at
 * a time. initializeLib loads the library and parses a flag word that changes many later branches.
 * isTokenInserted and findSlot resolve the slot. The openSession variants open a read-write
 * session, may log in, and call loadObjects to index token objects by alias. Alias-based
 * operations such as getCert, doSign, genKeyPair and setCert read objectMap, so they need an open
 * session and fail with 10013 after closeSession. Creating methods call clearAlias before writing
 * to the token and addObject after it, so objectMap and objectsById stay in step with the token.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import esecurity.enroll.CSRUtils;
import esecurity.enroll.bean.CertificateFields;
import esecurity.enroll.bean.GeneralNames;
import esecurity.enroll.constants.KeyAlgo;
import esecurity.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.rsa.PSSUtils;
import it.sellatec.ellips.capi.util.ECUtils;
import it.sellatec.ellips.capi.util.KeyUtils;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.Pkcs11ExceptionUtils;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.pkcs11.card.CNSStrategy;
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardFamily;
import it.ralvanex.ca.pkcs11.card.DSStrategy;
import it.ralvanex.ca.pkcs11.card.FSStrategy;
import it.ralvanex.ca.pkcs11.card.FSStrategyParameters;
import it.ralvanex.ca.pkcs11.card.athena.AthenaDsFsGenerator;
import it.ralvanex.ca.pkcs11.card.athena.AthenaFsStrategyParameters;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

import sun.security.pkcs11.wrapper.CK_RSA_PKCS_PSS_PARAMS;
import sun.security.util.ECUtil;

/**
 * Each open method closes the previous session before opening a new one, so the alias index always
 * reflects the last session opened by this instance.
 */
public class PKCS11Token extends TokenSpi {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    
    /**
     * Set by initializeLib(TokenParameters) or setCardFamily and stays null after
     * initializeLib(String[]). addObject, generateCertificateRequest, isOpenCns, resetToken and
     * createDsFs consult its strategies, and addObject dereferences it whenever flag 0x80 is
     * clear.
     */
    private CardFamily cardFamily = null;
    /**
     * Consulted only by doSign, after a first signing attempt fails, to ask for a signature PIN.
     */
    private DsPinCallBack dsPinCallBack = null; 
    /**
     * Static and public, so it applies to every instance; it chooses the output format of
     * uniqueId.
     */
    public static boolean mcccompatibilitymode=true;
 
    /**
     * Also the monitor that loadObjects synchronizes on while it rebuilds the alias index.
     */
    private PKCS11 pkcs11 = null;

    private PKCS11Slot slot = null;
    private PKCS11SlotInfo slotInfo = null;
    /**
     * Cached copy served by cachedTokenInfo when flag 0x80 is set, together with the time it was
     * read.
     */
    private PKCS11TokenInfo tokenInfo = null;
    
    /**
     * Milliseconds from System.currentTimeMillis when tokenInfo was last read; 0 forces the first
     * read.
     */
    private long tokenInfoTime = 0L;

    /**
     * The single open session; null when none is open, and closeSession resets it to null.
     */
    private PKCS11Session session = null;

    /**
     * Nine entries filled by initializeLib. Entries 5 to 8 stay "N/A" here, and getLibInfo returns
     * a copy with those filled from the slot.
     */
    private String[] libInfo = null;
    private String libName = null;
    /**
     * A value of -1 makes findSlot take the first slot holding a token instead of matching a
     * native slot ID.
     */
    private int slotNumber = -1;
    /**
     * Bit word from args[2]; the comment block in initializeLib names each bit, and methods test
     * single bits such as 0x80 or 0x40.
     */
    private int flags = 0;

    /**
     * Turned into a string by Util.newString. loadObjects uses it as the prefix of placeholder
     * labels when flag 0x100 is set, and replaces labels that still start with it.
     */
    private byte[] labelPrefix = {'z', '{', '|', '}', '~', '\u007f'};
    /**
     * Numbers placeholder labels; reset at each loadObjects, so placeholders restart at 1 on every
     * reload.
     */
    private int dummyCounter = 0;
    /**
     * Static, so every instance shares it. initializeLib resets it to false, and genKeyPair sets
     * it when flag 0x200 is set. It only feeds CKA_PRIVATE of the RSA public key template.
     */
    private static boolean ckaPrivate = false;

    /**
     * Alias to entry index. A null value means no objects are loaded, and every alias method then
     * throws 10013.
     */
    private HashMap<String, ObjectEntry>  objectMap = null;
    /**
     * Index keyed by lowercase hex CKA_ID. Keys and certificates sharing an ID are grouped into
     * one entry through it. closeSession does not clear it; loadObjects rebuilds it.
     */
    private HashMap<String, ObjectEntry>  objectsById = null;
    
    /**
     * When true, every template written to the token gets CKA_DESTROYABLE false, added at the end
     * of both the type list and the value list.
     */
    private boolean lockGeneratedTokenObject = false;
    
    /**
     * Tri-state. DEFAULT defers to a system property, read in effectiveGuiParam and
     * effectiveCnsPinParam, and pushes nothing when that property is unset.
     */
    private Bit4IDConfigPkcs11Params enableSessionGui = Bit4IDConfigPkcs11Params.DEFAULT;
    private Bit4IDConfigPkcs11Params enableDsPinIsCnsPin = Bit4IDConfigPkcs11Params.DEFAULT;
    
    /**
     * True after a successful user login in openSession(boolean, String). It decides whether
     * getHwProductInfo, changePIN and changePUK can reuse the open session, and doSign checks it
     * before its PIN retry.
     */
    private boolean loggedInAsUser = false;

    
    public PKCS11Token() {
        logger.debug("build new PKCS11Token");
    }

    /**
     * Answers from the in-memory index built by loadObjects, not from a fresh token query.
     */
    public boolean exist(String alias) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        return objectMap.containsKey(alias);
    }

    /**
     * Only parses, but it still overwrites libName and slotNumber. For example, {"lib.so", "2"}
     * gives "lib.so(slot=2)", and a missing slot gives "lib.so(slot=-1)". A non-numeric slot
     * throws NumberFormatException to the caller.
     */
    public String generateID(String[] args) {
        libName = args[0];
        slotNumber = -1;
        if (args.length > 1 && args[1] != null) {
            slotNumber = Integer.parseInt(args[1]);
        }
        return libName + "(slot=" + slotNumber + ")";
    }
    
    
    /**
     * @deprecated 
     * usare initializeLib(String[] params)
     */
    @Deprecated
    public void initializeLib(String [] params, boolean tokenSoftSia) throws CapiException {
    	logger.debug("[PKCS11TokenConstants.initializeLib] con parametro tokenSoftSia");
    	// The tokenSoftSia argument is ignored.
    	this.initializeLib(params);
    }    

    public void initializeLib(String[] args) throws CapiException {
        // Runs before the argument checks, so it happens even when the call then fails with 1001
        // or 1002.
        initProviders(this);

        logger.debug("parsing pkcs11 args");
        if (args == null || args.length <= 0 || args[0] == null) {
            // library non caricata
            throw new CapiException("Null parameters", 1001);
        }
        // The resets below stop values from an earlier initialization, including the static
        // ckaPrivate, from surviving into this one.
        libName = args[0];
        slotNumber = -1;
        flags = 0;
        ckaPrivate = false;

        // args[0] : libName
        // args[1] : slot (or -1 if dontcare)
        // args[2] : flags
        //     0x00000001 CKH_NOIMPORT
        //     0x00000002 CKH_NOEXPORT
        //     0x00000004 CKH_MUSTEXPORT
        //     0x00000008 CKH_NOUNBLOCKABLE
        //     0x00000010 CKH_MUSTUNBLOCKABLE
        //     0x00000020 CKH_LOGINONFIRSTUSE ?
        //     0x00000040 CKH_TOKENSERIAL
        //     0x00000080 CKH_BACKWARDCOMPAT
        //     0x00000100 CKH_SECKEYS
        //     0x00000200 CKH_PRIVKEYS
        // args[3] : numerico, solo validato
        // args[4] : NA
        // args[5] : NA or CKA_PRIVATE for key generation
        // args[6] : NA

        try {
            if (args.length > 1 && args[1] != null) {
                slotNumber = Integer.parseInt(args[1]);
            }
            if (args.length > 2 && args[2] != null) {
                flags = Integer.parseInt(args[2]);
            }
            if (args.length > 3 && args[3] != null) {
                // Parsed only to reject a non-numeric value; the result is discarded.
                Long.parseLong(args[3]);
            }
            // Any value whose lowercase form starts with "y", such as "Yes", enables CKA_PRIVATE
            // for generated RSA public keys.
            if (args.length > 5 && args[5] != null && args[5].toLowerCase().startsWith("y")) {
                ckaPrivate = true;
            }
            logger.debug("using ckaprivate attribute set to {}", ckaPrivate);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Invalid parameters", 1002);
        }

        try {
            // caricamento libreria PKCS11 nativa
            logger.debug("loading actalisjpkcs11 library, then loading p11library: {}", args[0]);
            pkcs11 = NativePKCS11.getInstance(args[0], true);
            logger.debug("loaded actalisjpkcs11 library");

            PKCS11Info info = pkcs11.getInfo();
            logger.info("library info:\n{}", info);

            // Layout: 0 Cryptoki and bridge versions, 1 library name with slot and flags, 2
            // description, 3 library version, 4 manufacturer, 5 to 8 slot and token fields filled
            // later.
            libInfo = new String[9];
            libInfo[0] = "Cryptoki " + info.cryptokiVersion()
                + " (java bridge v" + pkcs11.getBridgeVersion()
                + ")";
            libInfo[1] = libName + " (slot=" + slotNumber + " flags=" + flags + ")";
            libInfo[2] = info.libraryDescription();
            libInfo[3] = info.libraryVersion().toString();
            libInfo[4] = info.manufacturerID();
            libInfo[5] = "N/A";
            libInfo[6] = "N/A";
            libInfo[7] = "N/A";
            libInfo[8] = "N/A";

        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (Exception | Error e) {
            logger.error(e.getMessage());
            throw new CapiException("Cannot link Library", 11000);
        }
    }
    
    /**
     * Builds the same argument array as the String[] variant: driver path, native slot ID and, for
     * one family matched by name, a flag word of 4, which is the CKH_MUSTEXPORT bit. Any
     * TokenParameters that is not a Card is refused.
     */
    public void initializeLib(TokenParameters params) throws CapiException {
        if (!(params instanceof Card)) {
            throw new UnsupportedOperationException("Not supported TokenParameters.");
        }
        Card pkcs11Params = (Card) params;
        this.cardFamily = pkcs11Params.getCardFamily();
        
        List<String> list = new LinkedList<>();
        list.add(this.cardFamily.getSelected_lib().getDrive());
        // The slot must be a NativePKCS11Slot; any other slot type fails with ClassCastException.
        list.add(String.format("%d",((NativePKCS11Slot)pkcs11Params.getSlot()).getNativeID()));
        
        if (this.cardFamily.getName().equalsIgnoreCase("GEMALTO")){
            list.add("4");
        }
        this.initializeLib(list.toArray(new String[0]));
    }
    
    public void setCardFamily(CardFamily cardFamily) {
        this.cardFamily = cardFamily;
    }

    /**
     * Chiude la sessione; salvo che per le librerie scapi, finalizza anche la libreria PKCS11
     * e rimuove il provider Sellatec.
     */
    public void finalizeLib() {

        // Logout and close each swallow their own failure, so a dead or null session does not stop
        // the rest of the teardown.
        try {
            session.logout();
            loggedInAsUser = false;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }

        try {
            session.close();
        } catch (Exception e) {
            logger.info(e.getMessage(), e);
        }        

        // Needs libName, so it must follow initializeLib. For the two matched library names only
        // the session is dropped. The library stays loaded, the provider stays registered, and
        // slot and flags are kept.
        if (libName.toLowerCase().contains("atosscapipkcs11")
                 || libName.toLowerCase().contains("libscapipkcs11") ){

            session = null;
            return;
        }
	        
        try {
            logger.debug("unloadLibrary ?");
            ((NativePKCS11)pkcs11).libFinalizePublic();
        } catch (Exception | Error e) {
            logger.debug(e.getMessage(), e);
        }
        // After this reset the instance must be initialized again before any token call.
        pkcs11 = null;
        session = null;
        slot = null;
        slotInfo = null;
        libName = null;
        slotNumber = -1;
        flags = 0;
        libInfo = null;
        removeProvider("Sellatec");
        logger.debug("closed Sellatec security provider");
    }

    /**
     * Without a token, or on any error, returns the libInfo array itself rather than a copy.
     * Otherwise it copies entries 0 to 4 and fills 5 to 8.
     */
    public String[] getLibInfo() {
        try {
            if (!isTokenInserted()) {
                return libInfo;
            }
            String [] li = new String[9];
            System.arraycopy(libInfo, 0, li, 0, 5);
            // Uses the slotInfo field refreshed by the isTokenInserted call just above and the
            // token info cache, instead of asking the driver again.
            if ((flags & 0x80) != 0 ) { //CKH_BACKWARDCOMPAT
                li[5] = slotInfo.description();
                li[6] = slotInfo.manufacturer();            
                PKCS11TokenInfo ti = cachedTokenInfo();
                logger.debug("get info from token");
                li[7] = ti.model();
                li[8] = ti.manufacturer();
            } else {
                logger.debug("getting info ... ");
                PKCS11SlotInfo si = slot.getInfo();
                logger.debug("get info from tokenslot.");
                li[5] = si.description();
                li[6] = si.manufacturer();
                PKCS11TokenInfo ti = slot.getTokenInfo();
                logger.debug("get info from token.");
                li[7] = ti.model();
                li[8] = ti.manufacturer();
            }
            return li;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            return libInfo;
        }
    }

    /**
     * Fast path: ask the known slot for token presence. If that slot is unset, empty or failing,
     * findSlot resolves the slot again, which may replace the slot field. Errors 10014 (no slot
     * with that number) and 11004 propagate; every other failure counts as not inserted.
     */
    public boolean isTokenInserted() throws CapiException {
        logger.debug("isTokenInserted?");
        if (slot != null) {
            try {
                // Under flag 0x80 the slot info is stored in slotInfo so that getLibInfo can reuse
                // it.
                if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
                    slotInfo = slot.getInfo();
                    logger.debug("get info from tokenslot");
                    if (slotInfo.tokenPresent()) {
                        return true;
                    }
                } else {
                    if (slot.getInfo().tokenPresent()) {
                        logger.debug("tokenPresent into tokenslot");
                        return true;
                    }
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
                logger.info("...but the exception is ignored");
            }
        }
        // Without flag 0x80, a slot found by findSlot counts as inserted without a presence check.
        try {
            findSlot();
            if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
                slotInfo = slot.getInfo();
                logger.debug("get info after gettokenslot");
                if (slotInfo.tokenPresent()) {
                    logger.debug("token present");
                    return true;
                }
                return false;
            } else {
                return true;
            }
        } catch (CapiException ce) {
            if (ce.getErrorCode() == 10014) {
                throw ce;
            }
            if (ce.getErrorCode() == 11004) {
                throw ce;
            }
            logger.info(ce.getMessage());
        } catch (Exception e) {
            logger.info(e.getMessage());
            logger.info("exception is ignored");
        }
        return false;
    }

    /** ritorna il nome della libreria PKCS#11
     */
    public String getLibName() {
        return libName;
    }

    public String getHwProductInfo() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        // True when no session is open or the open one has no user login. A temporary public
        // session is then used and closed in finally. That also closes a session of that kind the
        // caller had open before.
        boolean closesess = (!isSessionOpen() || isSessionOpen() && !loggedInAsUser);
        try {
            if (closesess) {
                if (isSessionOpen()) {
                    closeSession();
                }
                openPublicSession();
            }
            String productinfo ;
            logger.debug("get hardware product info by CKH_PRODUCT_INFOS");
            // Search template: CKO_HW_FEATURE objects of the given feature type. Only the first
            // match is read.
            long[] types = new long[] {
                    0L,    // CKA_CLASS
                    0x300L // CKA_HW_FEATURE_TYPE
            };
            Object[] values = new Object[] {
                    5L,    // CKO_HW_FEATURE
                    -1879048182L
            };

            // find object
            session.findObjectsInit(types, values);
            PKCS11Object o[];
            // No match becomes CKR_FUNCTION_NOT_SUPPORTED (84), which the catch below turns into
            // CapiException 84.
            if ((o = session.findObject()).length == 0) {
                session.findObjectsFinal();
                throw new CapiPKCS11Exception(84L);
            }
            // product info
            byte[] pi = o[0].getByteArrayAttributeValue(0x00000011L);
            // Decoded with the platform default charset. An empty value is treated like a missing
            // object.
            productinfo = new String(pi);
            session.findObjectsFinal();
            if (productinfo.isEmpty()) {
                throw new CapiPKCS11Exception(84L);
            }
            return productinfo;
        } catch (CapiPKCS11Exception e) {
            throw new CapiException(e.getMessage(), 84, e);
        } finally {
            if (closesess) {
                closeSession();
            }
        }
    }

    public String getLabel() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            // With flag 0x80 the label may come from the token info cache, which holds a value for
            // up to 4.5 seconds.
            if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
                PKCS11TokenInfo ti = cachedTokenInfo();
                logger.debug("get info from token");
                return ti.label();
            }
            return slot.getTokenInfo().label();
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
    }

    /** ritorna il serial number del token
     */
    public String getSerialNumber() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            // With flag 0x40 the token label is returned in place of the serial number.
            if ((flags & 0x40) != 0) { //CKH_TOKENSERIAL
                if ((flags & 0x80) != 0 ) { //CKH_BACKWARDCOMPAT
                    PKCS11TokenInfo ti = cachedTokenInfo();
                    logger.debug("get info from token");
                    return ti.label();
                }
                return slot.getTokenInfo().label();
            }
            return slot.getTokenInfo().serialNumber();
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
    }

    /**
     * Returns the free private memory as the driver reports it, without conversion.
     */
    public long getFreeSpace() throws CapiException {
        try {
            if (!isTokenInserted()) {
                throw new CapiException("Token not inserted", 10011);
            }
            if ((flags & 0x80) != 0 ) { //CKH_BACKWARDCOMPAT
                PKCS11TokenInfo ti = cachedTokenInfo();
                logger.debug("get info from token");
                return ti.freePrivateMemory();
            }
            return slot.getTokenInfo().freePrivateMemory();
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
    }

    public void changePIN(String oldPIN, String newPIN) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        // Reuses a session only if it is logged in as user. Otherwise any open session is replaced
        // by a user session opened with oldPIN and closed afterwards. A wrong oldPIN fails in
        // openSession, before this method's try.
        boolean closesess = (!isSessionOpen() || isSessionOpen() && !loggedInAsUser);
        if (closesess) {
            if (isSessionOpen()) {
                closeSession();
            }
            openSession(false, oldPIN);
        }
        try {
        	try {
                session.setPIN(oldPIN, newPIN);
            } catch (CapiPKCS11Exception e) {
                logger.error("Error changing pin");
                logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
                throw Pkcs11ExceptionUtils.toCapiException(e);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new CapiException("Internal error", 10040);
            }
        } finally {
            if (closesess) {
                closeSession();
            }
        }
    }

    public void changePUK(String oldPUK, String newPUK) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        // The reverse of changePIN: any open session without a user login is reused, including a
        // public one. Otherwise a new SO session is opened with oldPUK.
        boolean closesess = (!isSessionOpen() || isSessionOpen() && loggedInAsUser);
        if (closesess) {
            if (isSessionOpen()) {
                closeSession();
            }
            openSession(true, oldPUK);
        }
        try {
            try {
                session.setPIN(oldPUK, newPUK);
            } catch (CapiPKCS11Exception e) {
                logger.error("Error changing puk");
                logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
                throw Pkcs11ExceptionUtils.toCapiException(e);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new CapiException("Internal error", 10040);
            }
        } finally {
            if (closesess) {
                closeSession();
            }
        }
    }

    public void unblockPIN(String PUK, String newPIN) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        // Any open session is closed first, since both branches need their own SO login.
        if (isSessionOpen()) {
            closeSession();
        }
        if ((flags & 0x40) != 0) { //CKH_TOKENSERIAL
            // With flag 0x40 the PUK is hex-encoded and passed as both arguments. For example,
            // "12" becomes the ASCII bytes of "3132".
            byte[] b = Hex.encode(PUK.getBytes());
            openSessionEllips(PUK);
            try {
                logger.debug("setPIN ... ");
                session.setPINellips(b, b);
                try {
                    session.logout();
                    loggedInAsUser = false;
                } catch(Exception e){}
            } catch (CapiPKCS11Exception e) {
                logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
                throw Pkcs11ExceptionUtils.toCapiException(e);
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 10040);
            }
            logger.debug("unblocking to default Ellips PIN done");
            // Here session is still open but loggedInAsUser is false, so changePIN reopens a user
            // session with the fixed PIN and closes it. closeSession then runs on a null session,
            // and it ignores the resulting errors.
            changePIN("12345", newPIN); //unblocking Ellips
            logger.debug("unblocking PIN done");
            closeSession();
            return;
        }
        // Ordinary path: log in as SO with the PUK, then set the user PIN with initPIN.
        openSession(true, PUK); // == PUK
        logger.debug("unblocking PIN ... ");

        try {
            session.initPIN(newPIN);
        } catch (CapiPKCS11Exception e) {
            logger.debug(e.getMessage() + " code: "+e.getErrorCode());
            // Error 160 (CKR_PIN_INCORRECT) from initPIN is reported as 2011 instead of the
            // generic mapping.
            if (e.getErrorCode() == 160L || "CKR_PIN_INCORRECT".equals(e.getMessage())) {
                throw new CapiException("PIN not blocked or operation invalid", 2011);
            }
            throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 10040);
        }
        logger.debug("unblocking PIN done");
        closeSession();        
    }

    /**
     * Re-resolves the slot only when newslot differs from slotNumber. Like openSession(boolean,
     * String), it closes an existing session first; unlike it, it does not update loggedInAsUser.
     */
    public void openSession(boolean SO, String PIN, int newslot) throws CapiException {
        try {
            if (session != null) {
                session.close();
            }
            // se cambia lo slot lo ricerca
            if (slotNumber != newslot) {
                slotNumber = newslot;
                findSlot();
            }
            logger.debug("before openSession");

            session = slot.openSession(6L, null, null); // CKF_SERIAL_SESSION | CKF_RW_SESSION
            applySessionParams( (NativePKCS11Session) session);
            logger.debug(session.getInfo().toString());
            logger.debug("before login");

            // With flag 0x20 the session stays unauthenticated here. Objects are still loaded, but
            // only those visible without login.
            if ((flags & 0x20) == 0) {  //CKH_LOGINONFIRSTUSE ?
                session.login(SO, PIN);
            }
            logger.debug(session.getInfo().toString());

            logger.debug("after openSession loading objects");

            // SO sessions skip loadObjects, so objectMap keeps whatever it held before.
            if (!SO) {
                loadObjects();
            }
            logger.debug("after openSession loaded objects");

        } catch (CapiPKCS11Exception e) {
            // Failure cleanup goes through closeSession, so no half-open session is left and
            // objectMap becomes null.
            closeSession();
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e, SO);
        }
    }

    @Override
    public void openSession(boolean SO, String PIN) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            logger.debug("before closeAllSessions");
            // The old session is closed directly, not through closeSession. objectMap therefore
            // survives until loadObjects replaces it, and for SO logins it is never replaced.
            if (session != null) {
                session.close();
            }
            logger.debug("before openSession");

            session = slot.openSession(6L, null, null); // CKF_SERIAL_SESSION | CKF_RW_SESSION
            applySessionParams( (NativePKCS11Session) session);
            if (logger.isDebugEnabled()) {
                logger.debug(session.getInfo().toString());
            }
            logger.debug("before login");

            if ((flags & 0x20) == 0) {  //CKH_LOGINONFIRSTUSE ?
                session.login(SO, PIN);
                // Updated only when a login actually happens. With flag 0x20 it keeps its previous
                // value.
                loggedInAsUser = !SO;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(session.getInfo().toString());
            }

            logger.debug("after openSession loading objects");

            if (!SO) {
                loadObjects();
            }
            logger.debug("after openSession loaded objects");
            logger.info("Session opened");

        } catch (CapiPKCS11Exception e) {
            closeSession();

            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());

            throw Pkcs11ExceptionUtils.toCapiException(e, SO);
        }
    }

    /**
     * Opens a session without login. loadObjects then indexes only objects visible in a public
     * session, and loggedInAsUser is left unchanged.
     */
    public void openPublicSession() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        logger.debug("openPublicSession loading public objects");
        try {
            logger.debug("before closeAllSessions");
            if (session != null) {
                session.close();
            }
            logger.debug("before openSession");

            session = slot.openSession(6L, null, null); // CKF_SERIAL_SESSION | CKF_RW_SESSION
            applySessionParams( (NativePKCS11Session) session);
            logger.debug(session.getInfo().toString());
            loadObjects();

        } catch (CapiPKCS11Exception e) {
            closeSession();
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());

            throw Pkcs11ExceptionUtils.toCapiException(e, false);
        }
    }

    public void openSessionAuthPath(boolean SO) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            // This local shadows the field. The token flags are read into it, while the instance
            // flags are reached through this.flags.
            long flags = 0;
            if ((this.flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
                PKCS11TokenInfo ti = cachedTokenInfo();
                logger.debug("get info from token");
                flags = ti.flags();
                logger.debug("Flags: {}", ti.flagsToString(" | "));
            } else {
                flags = slot.getTokenInfo().flags();
                logger.debug("Flags: {}", slot.getTokenInfo().flagsToString(" | "));
            }
            // CKF_PROTECTED_AUTHENTICATION_PATH
            if ((flags & 0x00000100L) == 0L) {
                throw new CapiPKCS11Exception(84L);
            }
            logger.debug("before closeAllSessions");
            if (session != null) {
                session.close();
            }

            session = slot.openSession(6L, null, null); // CKF_SERIAL_SESSION | CKF_RW_SESSION
            applySessionParams( (NativePKCS11Session) session);
            logger.debug("before login");

            // The PIN is entered outside this code. loggedInAsUser is not updated here even when
            // the user logs in.
            session.loginAuthPath(SO);
            if (!SO) {
                logger.debug(session.getInfo().toString());
                logger.debug("after openSession loading objects");
                loadObjects();
                logger.debug("after openSession loaded objects");
            }
        } catch (CapiPKCS11Exception e) {
            closeSession();
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e, SO);
        }
    }

    @Override
    public void closeSession() throws CapiException {
        // Every step ignores failures, including a null session, so calling this twice or without
        // a session is harmless. objectsById is left for the next loadObjects to rebuild.
        try {
            session.logout();
            loggedInAsUser = false;
        } catch (Exception e) {
        }
        try {
            session.close();
        } catch (Exception e) {
        }
        session = null;
        objectMap = null;
        logger.info("Session closed");
    }

    /**
     * Any failure to read the state counts as closed. States 2 and 3 count as open, and any other
     * value, for example 4, returns false.
     */
    public boolean isSessionOpen() throws CapiException {
        logger.debug("isSessionOpen ?");
        if (session == null) {
            return false;
        }
        long state;
        try {
            logger.debug("isSessionOpen: session.getInfo().state() ? ");
            state = session.getInfo().state();
            logger.debug("isSessionOpen: session.getInfo().state() = {}", state);
            if ((flags & 0x20) != 0 && state == 2L) {
                return true;
            }
        } catch (Exception e) {
            logger.debug(e.getMessage());
            return false;
        }
        if (state == 3L) {
            return true;
        }
        if (state == 2L) {
            return true;
        }
        return false;
    }

    public String[] listObjects(String classAlias, byte classType) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            // Sized for the worst case and trimmed to cnt afterwards. With an empty map the
            // zero-length array is returned directly.
            String[] tmp = new String[objectMap.size()];
            if (objectMap.isEmpty()) {
                return tmp;
            }
            int cnt = 0;
            String alias;
            for (Iterator it = objectMap.keySet().iterator(); it.hasNext();) {
                alias = (String)it.next();
                // classType is a bit mask matched against the entry type. Any shared bit selects
                // the alias, and a non-null classAlias further requires it as a substring. Order
                // follows HashMap iteration and is not stable.
                if ((getObjectType(alias) & classType) != 0) {
                    if (classAlias == null) {
                        tmp[cnt++] = alias;
                        continue;
                    }
                    if (alias.contains(classAlias)) {
                        tmp[cnt++] = alias;
                    }
                }
            }
            if (cnt == 0) {
                return new String[0];
            }
            String[] ret = new String[cnt];
            System.arraycopy(tmp, 0, ret, 0, cnt);
            return ret;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error: " + e.getMessage(), 10040);
        }
    }

    /**
     * Returns the bit mask that ObjectEntry builds for the entry. Other methods test it with masks
     * such as 0xc.
     */
    public byte getObjectType(String alias) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            ObjectEntry obj = objectMap.get(alias);
            if (obj == null) {
                throw new CapiException("Object not found", 10023);
            }
            return obj.getType();
        } catch (CapiException ce) {
            throw ce;
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new CapiException("Object not found", 10023);
        }
    }

    /**
     * Entries for data and secret objects are created with a null ID, so the result is null for
     * them. Key and certificate entries hold the lowercase hex CKA_ID.
     */
    public String getObjectID(String alias) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            ObjectEntry obj = objectMap.get(alias);
            if (obj == null) {
                throw new CapiException("Object not found", 10023);
            }
            return obj.getId();
        } catch (CapiException ce) {
            throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Object not found", 10023);
        }
    }

    /**
     * Class type 1 takes the full-delete path of clearAlias: every object under the alias is
     * destroyed and the alias removed. An unknown alias does nothing and raises no error.
     */
    public void deleteObject(String alias) throws CapiException {
        clearAlias(alias, 1);
    }

    public void renameObject(String oldAlias, String alias, int classType) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            ObjectEntry obj = objectMap.get(oldAlias);
            if (obj == null) {
                throw new CapiException("Object not found", 10023);
            }
            // Frees the target alias first according to classType. Type 0 throws 10024 if the
            // target exists, type 2 leaves it in place, and type 9 on a key entry only drops its
            // certificate.
            clearAlias(alias, classType);
            // Each object is relabeled on the token one by one. A failure partway leaves the
            // earlier objects already renamed.
            for (PKCS11Object ob : obj.getObjects()) {
                try {
                    logger.debug("renaming {}", alias);
                    ob.setAttributeValue(0x00000003L, alias); // label e non eliminiamo l'oggetto.
                    logger.debug("renamed  {}", alias);
                } catch (CapiPKCS11Exception e) {
                    logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
                    throw Pkcs11ExceptionUtils.toCapiException(e);
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                    throw new CapiException("Internal error", 1003);
                }
            }
            obj.setLabel(alias);
            objectMap.remove(oldAlias);
            // putUnique may still add a "___N" suffix when the target alias remained taken, as
            // with classType 2.
            putUnique(alias, obj);
        } catch (CapiException ce) {
            throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 10040);
        }
    }

    public int getObjectSize(String alias) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (!objectMap.containsKey(alias)) {
            throw new CapiException("Object not found", 10023);
        }
        try {
            ObjectEntry obj = objectMap.get(alias);
            int size = 0;
            for (PKCS11Object ob : obj.getObjects()) {
                // Adds the object sizes in long and narrows the total to int. For example, 1200
                // plus 300 gives 1500. A negative total is reported as -1.
                size = (int) (size + ob.size());
            }
            if (size < 0) {
                size = -1;
            }
            return size;
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            // Drivers that cannot report size or refuse for sensitive objects give -1 rather than
            // an error.
            if (e.getErrorCode() == 84L || "CKR_FUNCTION_NOT_SUPPORTED".equals(e.getMessage())) { //CKR_FUNCTION_NOT_SUPPORTED
                return -1;
            }
            if (e.getErrorCode() == 368L || "CKR_INFORMATION_SENSITIVE".equals(e.getMessage())) { //CKR_INFORMATION_SENSITIVE
                return -1;
            }            
            if (e.getErrorCode() == 130L || "CKR_OBJECT_HANDLE_INVALID".equals(e.getMessage())) { //CKR_OBJECT_HANDLE_INVALID
                // An invalid handle is tolerated, as -1, only for library names starting with
                // "etpk". Elsewhere it is mapped and thrown.
                if (libName.startsWith("etpk")) {
                    logger.debug("object handle invalid for etoken");
                    return -1;
                }
            }
            throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 10040);
        }
    }

    /** Uso della chiave privata
     * @param alias private key alias
     * @param fromCert true richiede che il controllo venga fatto anche sulla cert
     * @return usage
     *    1 (SIGN)<br>
     *    2 (DECRYPT)<br>
     *    3 (SIGN-DECRYPT)
     * @throws CapiException 
     */
    public int getKeyUsage(String alias, boolean fromCert) throws CapiException {
        logger.info("Get key usage alias = {}", alias);
        PKCS11Object ob;
        if ((ob = getObjectOfKind(alias, 3)) == null) {
            throw new CapiException("Object not found", 10021);
        }
        boolean sign, decrypt;
        try {
            logger.debug("getting BOOL attribute SIGN ");
            sign = ob.getBoolAttributeValue(264L); // CKA_SIGN
            logger.debug("get BOOL attribute SIGN ");
            decrypt = ob.getBoolAttributeValue(261L); // CKA_DECRYPT
            logger.debug("get BOOL attribute DECRYPT ");
            // Sign-only attributes return 1 at once, and decrypt-only return 2 just below. When
            // both attributes are true, or both false, the decision moves on to fromCert.
            if (sign && !decrypt) {
                return 1;
            }
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
        if (!sign && decrypt) {
            return 2;
        }
        if (!fromCert) {
            return 3;
        }
        try {
            int keyUsage = 3;
            Certificate c;
            String certStr;
            certStr = getCert(alias);
            c = new Certificate(Util.getBytes(certStr));
            // Only the low byte of the certificate key usage counts: mask 0x63 means signing and
            // 0xc means decryption. For example, 0x20 gives sign true and decrypt false, so 1.
            // 0x80 matches neither mask and gives 3.
            byte b = (byte)(c.getKeyUsageBits() % 256);
            sign = ((b & 0x63) > 0);
            decrypt = ((b & 0xc) > 0);
            if (sign && !decrypt) {
                return 1;
            }
            if (decrypt && !sign) {
                return 2;
            }
            return keyUsage;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            logger.debug("exception ignored");
        }
        return 3;
    }

    /**
     * The error 10020 marks a missing data object; isOpenCns relies on that code to tell absence
     * from other failures.
     */
    public byte[] getData(String alias) throws CapiException {
        PKCS11Object ob;
        if ((ob = getObjectOfKind(alias, 0)) == null) {
            throw new CapiException("Object not found", 10020);
        }
        try {
            logger.info("Get DATA attribute value");
            return ob.getByteArrayAttributeValue(0x00000011L); // value
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
    }

    public void setData(String alias, byte[] data, int classType) throws CapiException {
        try {
            // Class type 0 refuses an existing alias with 10024. Other types destroy what the
            // alias holds and then write the new object.
            clearAlias(alias, classType);
            long[] types = {
                    0L,  // CKA_CLASS
                    1L,  // CKA_TOKEN
                    2L,  // CKA_PRIVATE
                    16L, // CKA_APPLICATION
                    3L,  // CKA_LABEL
                    17L  // CKA_VALUE
            };
            Object[] values = {
                    PKCS11Object.DATA,
                    Boolean.TRUE,
                    Boolean.TRUE,
                    "Ellips",
                    alias,
                    data
            };
            logger.debug("creating DATA object");
            PKCS11Object newDataObj = session.createObject(types, values);
            logger.debug("created  DATA object");

            // A data entry is indexed only by label. A "___N" suffix from putUnique is not
            // returned to the caller.
            addObject(newDataObj, alias, 0, null);

        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
    }

    public String getCert(String alias) throws CapiException {
        PKCS11Object ob;
        if ((ob = getObjectOfKind(alias, 1)) == null) {
            throw new CapiException("Object not found", 10022);
        }
        try {
            logger.info("Get certificate with alias = {}", alias);
            // Under flag 0x80 the base64 text is cached in the entry on first read. Later calls
            // serve the cache after checking that the object's CKA_LABEL still equals the alias.
            if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
                if (objectMap == null) {
                    throw new CapiException("Session not opened", 10013);
                }
                String certStr = objectMap.containsKey(alias) ? objectMap.get(alias).getCertificateData() : null;
                if (certStr == null) {
                    byte[] certBin = ob.getByteArrayAttributeValue(0x00000011L);
                    logger.debug("getCert Attribute alias={}", alias);
                    if (certBin == null) {
                        logger.debug("getCert null alias={}", alias);
                        return null;
                    }
                    // cert base64
                    certStr = Util.base64EncodeStr(certBin);
                    setCertificateData(alias, certStr);
                    logger.debug("getCert alias={}", alias);
                    return certStr;
                }
                if (!alias.equals(ob.getStringAttributeValue(3L))) {
                    throw new CapiException("alias not found", 10023);
                }
                logger.debug("getCert b64 alias={}", alias);
                return certStr;
            }
            // Ordinary path: the DER value is read fresh on each call and returned as base64. A
            // missing value gives null.
            byte[] certBin = ob.getByteArrayAttributeValue(0x00000011L);
            logger.debug("getCert alias={}", alias);
            if (certBin == null) {
                return null;
            }
            return Util.base64EncodeStr(certBin);
        } catch (CapiException ce) {
            throw ce;
        } catch (CapiPKCS11Exception ce) {
            logger.error("{} code: {}", ce.getMessage(), ce.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(ce);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
    }

    /** Installa il certificato se la chiave pubblica è già installata
     * @return l'alias della chiave corrispondente
     */
    public String installCertificate(Certificate c) throws CapiException {
        logger.info("Install certificate");
        PublicKey pk = null;
        String pkAlias = null;
        // verifica le chiavi dello stesso tipo (o chiave pub o chiave priv)
        for (String alias : objectMap.keySet()) {
            if ((getObjectType(alias) & 0xc) <= 0) {
                continue;
            }
            PublicKey pubKey = getPublicKey(alias);
            if (c.getPublicKey().equals(pubKey)) {
                int keyUsage = getKeyUsage(alias, true);
                int keyUsageCert = c.getKeyUsageBits();
                if (checkKeyUsage(keyUsage, keyUsageCert)) {
                    pk = pubKey;
                    pkAlias = alias;
                    break;
                }
            }
        }
        if (pk==null) {
            throw new CapiException("Public key not corresponding", 10033);
        }
        logger.debug("Public key Found {}", pkAlias);
        byte[] ckaId;
        try {
            PKCS11Object ob = getObjectOfKind(pkAlias, 3);
            logger.debug("instCert getting prvkey ID");
            // The private key's CKA_ID is copied to the certificate, so addObject files the
            // certificate under the same objectsById entry as the key pair.
            ckaId = ob.getByteArrayAttributeValue(0x00000102L); // ID
            logger.debug("instCert get prvkey ID");
        } catch (CapiPKCS11Exception ce) {
            logger.error("{} code: {}", ce.getMessage(), ce.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(ce);
        }
        // Class type 9 keeps the key pair and destroys only a certificate already under that
        // alias.
        setCert(pkAlias, c, 9, ckaId, false);
        return pkAlias;
    }

    public void setCert(String alias, byte[] certBin, int classType, boolean priv) throws CapiException {
        Certificate c = new Certificate(certBin);
        // The ID comes from the hashed RSA modulus through uniqueId, so a certificate without an
        // RSA key fails the cast.
        byte[] certID = uniqueId( hash(((RSAKey)c.getPublicKey()).getModulus().toByteArray()));
        setCert(alias, c, classType, certID, priv);
    }
    
    public void setCert(String alias, Certificate c, int classType, byte [] certID, boolean priv) throws CapiException {
    	logger.debug("setCert alias = {}", alias);
    	logger.debug("setCert ckapriv = {}", priv);

    	try {
    		// Removes or clears the alias according to classType before the new certificate object
    		// is created.
    		clearAlias(alias, classType);

    		ArrayList<Long> types = new ArrayList<>();
    		types.add(0L);   // CKA_CLASS
    		types.add(1L);   // CKA_TOKEN
    		types.add(128L); // CKA_CERTIFICATE_TYPE
    		types.add(2L);   // CKA_PRIVATE
    		types.add(258L); // CKA_ID
    		types.add(3L);   // CKA_LABEL
    		types.add(257L); // CKA_SUBJECT
    		types.add(129L); // CKA_ISSUER
    		types.add(130L); // CKA_SERIAL_NUMBER
    		types.add(17L);  // CKA_VALUE
    		
    		if (lockGeneratedTokenObject) {
    		    types.add(370L); // CKA_DESTROYABLE
    		}     		

    		// Each value below must stay at the same index as its type. The optional
    		// CKA_DESTROYABLE pair is appended last in both lists for that reason.
    		long[] lti = Util.longArrayFromList(types);

    		ArrayList<Object> vals = new ArrayList<>();
    		vals.add(PKCS11Object.CERTIFICATE);
    		vals.add(Boolean.TRUE);
    		vals.add(PKCS11Object.X_509);
    		vals.add(priv?Boolean.TRUE:Boolean.FALSE);
    		vals.add(certID);
    		vals.add(alias.toCharArray());
    		vals.add(c.getSubjectName().getEncoded());
    		vals.add(c.getIssuerName().getEncoded());
    		vals.add(c.getInternalCert().getSerialNumber().toByteArray());
    		// c.getEncoded() yields base64 text here, so it is decoded to DER for CKA_VALUE.
    		vals.add(Util.base64DecodeStr(c.getEncoded()));
    		
    		if (lockGeneratedTokenObject) {
    		    vals.add(Boolean.FALSE);
    		}    		

    		Object[] lvi = vals.toArray(new Object[0]);
    		logger.debug("creating cert object");
    		PKCS11Object newCertObj = session.createObject(lti, lvi);
    		logger.debug("set cert object");

    		String aliasi = addObject(newCertObj, alias, 1, certID);
    		logger.debug("setCert addobj done");

    		// Under flag 0x80 the base64 text is cached so getCert need not read CKA_VALUE again.
    		if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
    			setCertificateData(aliasi, c.getEncoded());
    		}
    	} catch (CapiPKCS11Exception ce) {
			logger.error("{} code: {}", ce.getMessage(), ce.getErrorCode());
			throw Pkcs11ExceptionUtils.toCapiException(ce);
		}
    }    
    
    /**
     * Searches every object with an empty template and keeps the last certificate whose CKA_LABEL
     * equals idOld. It sets that certificate's CKA_ID and label. The in-memory indexes are not
     * updated, so they differ from the token until the next loadObjects. A missing certificate,
     * and any failure, only produce a log line.
     */
    public void setCkaId(String idOld, String idt, byte[] ckaId) throws CapiException{
    	PKCS11Object newCertObj = null ;
    	boolean objFound = false; 
			try {
				session.findObjectsInit(new long [] { }, new Object [] { });
				for (PKCS11Object o : session.findObject()){
					int cl = o.getIntAttributeValue(0L); // CKA_CLASS
					String objidt = o.getStringAttributeValue(3L); // CKA_LABEL
					if (cl == PKCS11Object.PRIVATE_KEY.longValue()) {
						objidt.equals(idOld);
					}
					if (cl == PKCS11Object.PUBLIC_KEY.longValue()) {
						objidt.equals(idOld);
					}
					if ((cl == PKCS11Object.CERTIFICATE.longValue()) && objidt.equals(idOld)){
						newCertObj = o; 
						objFound = true; 
						logger.debug(new StringBuilder().append("trovato certificato ").append(idOld).toString());
					}

				}
				session.findObjectsFinal();

				logger.debug("OBJECT LIST END\n");
				if ( (!objFound) || (null ==  newCertObj)) {
					logger.debug(new StringBuilder().append("Non trovato certificato ").append(idOld).toString());
					return ;
				}
				
				newCertObj.setAttributeValue(258L,  ckaId ); // CKA_ID
				newCertObj.setAttributeValue(3L, idt); // CKA_LABEL
				logger.debug("ckaId e label changed.");	
				return ;
			} catch (Exception e) {
				e.printStackTrace();
			    logger.debug(new StringBuilder().append(" --> change ID and/or label ").append(idOld).append(" non performed: ").append(e.getMessage()).toString());
			}
	}

    public boolean canImport() {
        // Bit 0x1 (CKH_NOIMPORT) disables impCred.
        if ((flags & 0x00000001) > 0) { //CKH_NOIMPORT
            return false;
        }
        return true;
    }

    public boolean canExport(String alias) {
        logger.debug(new StringBuilder().append("canExport: alias=").append(alias).toString());
        // Bit 0x2 refuses every alias. Otherwise a null alias means "in general" and gets true
        // without looking at any key.
        if ((flags & 0x00000002) > 0) { //CKH_NOEXPORT
            return false;
        }
        logger.debug(new StringBuilder().append("canExport: alias null=").append(alias).toString());
       
        if (alias == null) {
            return true;
        }
        logger.debug(new StringBuilder().append("canExport: findObj =").append(alias).toString());
        PKCS11Object ob;
        try {
            // Exportable only when a private key exists under the alias and its CKA_SENSITIVE is
            // false. Any read failure counts as not exportable.
            if ((ob = getObjectOfKind(alias, 3)) == null) {
                return false;
            }
            logger.debug("canExport: getbool ");
            boolean sensitive = ob.getBoolAttributeValue(259L); // CKA_SENSITIVE
            logger.debug(new StringBuilder().append("canExport: sensitive= ").append(sensitive).toString());
            if (sensitive) {
                return false;
            }
            logger.debug("canExport: return true ");
            return true;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            return false;
        }
    }

    public int canUnblock() {
        // The not-unblockable bit is tested first, so it wins when both bits are set.
        if ((flags & 0x00000008) > 0) { //CKH_NOUNBLOCKABLE
            return 0; //PIN_NOT_BLOCKABLE
        }
        if ((flags & 0x00000010) > 0) { //CKH_MUSTUNBLOCKABLE
            return 1; //PIN_MUST_BLOCKABLE
        }
        return 2; //PIN_CAN_BLOCKABLE
    }

    public void genKeyPair(String alias, int keyUsage, int keyLen, int classType) throws CapiException {
        genKeyPair(alias, KeyAlgo.RSA, keyUsage, keyLen, classType);
    }
    
    public void genKeyPair(String alias, KeyAlgo keyAlgo, int keyUsage, int keyLen, int classType) throws CapiException {
        clearAlias(alias, classType);
        try {
            logger.info("Generate key pair");
            // keyUsage 1 gives sign only, 2 gives decrypt only, and 3 or any other value gives
            // both. For example, 1 gives sign=true, decrypt=false.
            boolean sign = (keyUsage != 2);
            boolean decrypt = (keyUsage != 1);
            if (keyUsage == 3) {
                sign = true;
                decrypt = true;
            }
            // Decrypting keys are created non-sensitive, and so extractable, unless flag 0x4
            // forces sensitivity. keyUsage 1 yields sensitive true in either case.
            Boolean sensitive = decrypt ? Boolean.FALSE:Boolean.TRUE;
            if ((flags & 0x00000004) > 0) { //CKH_MUSTEXPORT
                sensitive = Boolean.TRUE;
            }
            if ((flags & 0x00000200) > 0) { //CKH_PRIVKEYS
                // Sets the static field, so it stays on for later calls and other instances until
                // the next initializeLib.
                ckaPrivate = true;
            }
            // template chiave pubblica
            ArrayList<Long> ptypes = new ArrayList<>();
            ArrayList<Object> pvals = new ArrayList<>();

            // template chiave privata
            ArrayList<Long> qtypes = new ArrayList<>();
            ArrayList<Object> qvals = new ArrayList<>();
            
            ptypes.add(1L);   // CKA_TOKEN
            ptypes.add(262L); // CKA_WRAP
            ptypes.add(266L); // CKA_VERIFY
            ptypes.add(260L); // CKA_ENCRYPT
            ptypes.add(258L); // CKA_ID
            ptypes.add(3L);   // CKA_LABEL
            if (lockGeneratedTokenObject) {
                ptypes.add(370L); // CKA_DESTROYABLE
            }
            pvals.add(Boolean.TRUE);
            pvals.add(decrypt?Boolean.TRUE:Boolean.FALSE);
            pvals.add(sign?Boolean.TRUE:Boolean.FALSE);
            pvals.add(decrypt?Boolean.TRUE:Boolean.FALSE);
            // Both templates start with CKA_ID set to the alias bytes. destroyKeyObject searches
            // by that ID, and the loop below depends on this. The final ID is written only after a
            // pair of the right size exists.
            pvals.add(Util.getBytes(alias));
            pvals.add(alias);
            if (lockGeneratedTokenObject) {
                pvals.add(Boolean.FALSE);
            }                         
            qtypes.add(1L);   // CKA_TOKEN
            qtypes.add(2L);   // CKA_PRIVATE
            qtypes.add(259L); // CKA_SENSITIVE
            qtypes.add(263L); // CKA_UNWRAP
            qtypes.add(264L); // CKA_SIGN
            qtypes.add(261L); // CKA_DECRYPT
            qtypes.add(258L); // CKA_ID
            qtypes.add(3L);   // CKA_LABEL
            if (lockGeneratedTokenObject) {
                qtypes.add(370L); // CKA_DESTROYABLE
            }            

            qvals.add(Boolean.TRUE);
            qvals.add(Boolean.TRUE);
            qvals.add(sensitive);
            qvals.add(decrypt?Boolean.TRUE:Boolean.FALSE);
            qvals.add(sign?Boolean.TRUE:Boolean.FALSE);
            qvals.add(decrypt?Boolean.TRUE:Boolean.FALSE);
            qvals.add(Util.getBytes(alias));
            qvals.add(alias);
            if (lockGeneratedTokenObject) {
                qvals.add(Boolean.FALSE);
            }      

            if (keyAlgo == KeyAlgo.RSA) {

                // parti relative a chiave pubblica e privata RSA 
                ptypes.add(2L);   // CKA_PRIVATE
                ptypes.add(267L); // CKA_VERIFY_RECOVER
                ptypes.add(290L); // CKA_PUBLIC_EXPONENT
                // CKA_MODULUS_BITS belongs to RSA keys only: EC templates holding it are refused
                ptypes.add(289L); // CKA_MODULUS_BITS
                pvals.add(ckaPrivate?Boolean.TRUE:Boolean.FALSE);
                pvals.add(sign?Boolean.TRUE:Boolean.FALSE);
                // Public exponent 65537; keyLen goes in as the requested modulus size in bits.
                pvals.add((BigInteger.valueOf(65537)).toByteArray());
                pvals.add(keyLen);

                qtypes.add(265L); // CKA_SIGN_RECOVER
                qvals.add(sign?Boolean.TRUE:Boolean.FALSE);
            } else {
                    ASN1ObjectIdentifier algParam = null;
                    // For EC, keyLen selects the named curve: 256, 384 or 521 map to the matching
                    // SEC curves. Any other size fails with 10031 before anything is generated.
                    if (keyLen == 521) {
                            algParam = SECObjectIdentifiers.secp521r1;
                    } else if (keyLen == 384) {
                            algParam = SECObjectIdentifiers.secp384r1;
                    } else if (keyLen == 256) {
                            algParam = SECObjectIdentifiers.secp256r1;
                    } else {
                            throw new CapiException("Unsupported Curve Bits", 10031);
                    }

                    // parti relative a chiave pubblica e privata EC
                    ptypes.add(384L); // CKA_EC_PARAMS
                    ptypes.add(268L); // CKA_DERIVE
                    pvals.add(algParam.getEncoded());
                    pvals.add(Boolean.FALSE);

                    // the private key takes its curve from the public template: PKCS#11 refuses
                    // CKA_EC_PARAMS in a private key generation template
                    qtypes.add(268L); // CKA_DERIVE
                    qvals.add(Boolean.FALSE);
            }

            long[] ptypearray = Util.longArrayFromList(ptypes);
            Object[] pvalarray = pvals.toArray(new Object[0]);

            long[] qtypearray = Util.longArrayFromList(qtypes);
            Object[] qvalarray = qvals.toArray(new Object[0]);

            byte[] id = null;
            PKCS11Object[] ko = null;

            boolean ok = true;
            int q = 0;
            int keylenresult = 0;
            // RSA pairs are regenerated up to five times until the modulus has exactly keyLen
            // bits. Each wrong-size pair is destroyed first. For example, asking 2048 and
            // receiving 2047 bits deletes both keys and retries. EC makes a single attempt.
            do {
                if (keyAlgo == KeyAlgo.RSA) {
                    // CKM_RSA_PKCS_KEY_PAIR_GEN
                    ko = session.generateKeyPair(0L, null, ptypearray, pvalarray, qtypearray, qvalarray);
                    keylenresult = ko[0].getBigIntegerAttributeValue(288L).bitLength(); // CKA_MODULUS
                    ok = keylenresult == keyLen;
                    if (ok) {
                        logger.debug("keypair length ok: {} bit", keylenresult);
                    } else {
                        logger.debug("keypair length ko: {} bit", keylenresult);
                        destroyKeyObject(session, alias, PKCS11Object.PRIVATE_KEY);
                        logger.debug("private key deleted");
                        destroyKeyObject(session, alias, PKCS11Object.PUBLIC_KEY);
                        logger.debug("public key deleted");
                    }
                    q++;
                } else {
                    // CKM_EC_KEY_PAIR_GEN
                    ko = session.generateKeyPair(4160L, null, ptypearray, pvalarray, qtypearray, qvalarray);
                    ok = true;
                }
            } while (!ok & q < 5);
            // After five RSA pairs of the wrong size the error reports the last length seen
            // against the requested one.
            if (!ok) {
                throw new CapiException("keypair length error ("+keylenresult+" <> "+keyLen+")", 10031);
            }
            logger.debug("generated keypair");
            boolean fix = alias.getBytes() != null;
            try {
                if (fix) {
                    logger.debug("get modulus key pair");
                    BigInteger mod = ko[0].getBigIntegerAttributeValue(288L); // CKA_MODULUS
                    logger.debug("get unique ID");
                    // The final CKA_ID comes from the hashed public key's modulus through
                    // uniqueId. It is written to both halves so that addObject groups them under
                    // one objectsById entry.
                    id = uniqueId( hash(mod.toByteArray()));
                    ko[0].setAttributeValue(258L, id); //public
                    ko[1].setAttributeValue(258L, id); //private
                    logger.debug("set ID key pair");            
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                logger.debug("Unable to change the ID - go on anyway");
                // If reading the modulus or writing the ID fails, the alias bytes are used as the
                // ID for indexing instead.
                id = alias.getBytes();
                logger.warn("id is set to alias as default");
            }
            // addObject si fa dopo xk il token potrebbe non supportare il cambio ID
            addObject(ko[0], alias, 2, id);
            // The public key is added first and opens the entry. The private key then joins the
            // same ID, and its returned alias is the one used for caching.
            String alias2 = addObject(ko[1], alias, 3, id);
            if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
                setPublicKey(alias2, getPublicKey(alias2));
            }
        } catch (CapiPKCS11Exception ce) {
            logger.error("{} code: {}", ce.getMessage(), ce.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(ce);
        } catch (IOException e){
			throw new CapiException("Unable to generate Key", 1003, e);
		}
    }

    /**
     * Finds the first object with the given class, the alias bytes as CKA_ID and the alias as
     * label, then destroys it. Every failure is only logged, so a missing object does not stop
     * genKeyPair's retry loop.
     */
    private static void destroyKeyObject(PKCS11Session session, String alias, Object class_type) {
        PKCS11Object ko = null;
        try {
            session.findObjectsInit(new long[] { 0L, 258L, 3L }, new Object [] {
                    class_type,
                    Util.getBytes(alias),
                    alias
                }
            );
            PKCS11Object[] found = session.findObject();
            ko = found.length > 0 ? found[0] : null;
            ko.destroy();
            session.findObjectsFinal();
        } catch (Exception e) {
            logger.debug(e.getMessage());
            e.printStackTrace();
        }
    }
    public String impCred(String alias, PrivateKey priv, int keyUsage, int classType) throws CapiException {
        if (!canImport()) {
            throw new CapiException("Cannot import", 11002);
        }
        logger.debug("impcred {}", alias);
        // evita alias di qualsiasi tipo
        clearAlias(alias, classType);

        boolean sign = (keyUsage != 2);
        boolean decrypt = (keyUsage != 1);

        logger.debug("impcred sign {} ciph {}", sign, decrypt);

        // Same rule as genKeyPair: decrypting keys are non-sensitive unless flag 0x4 forces
        // sensitivity.
        Boolean sensitive = decrypt ? Boolean.FALSE : Boolean.TRUE ;
        if ((flags & 0x00000004) > 0) { //CKH_MUSTEXPORT
            sensitive = Boolean.TRUE;
        }

        ArrayList<Long> ptypes = new ArrayList<>();
        ArrayList<Object> pvals = new ArrayList<>();

        byte[] id;
        try {
        	// RSA keys must be RSAPrivateCrtKey, since all CRT parts are written. Any other
        	// algorithm is treated as EC.
        	if ( priv.getAlgorithm().equalsIgnoreCase("RSA")){
        		// ID = mod
        		id = uniqueId(hash(((RSAPrivateKey)priv).getModulus().toByteArray()));
        		logger.debug("impcred getUniqueID");

        		ptypes.add(0L);   // CKA_CLASS
        		ptypes.add(256L); // CKA_KEY_TYPE
        		ptypes.add(1L);   // CKA_TOKEN
        		ptypes.add(2L);   // CKA_PRIVATE
        		ptypes.add(259L); // CKA_SENSITIVE
        		ptypes.add(258L); // CKA_ID
        		ptypes.add(3L);   // CKA_LABEL
        		ptypes.add(261L); // CKA_DECRYPT
        		ptypes.add(264L); // CKA_SIGN
        		ptypes.add(265L); // CKA_SIGN_RECOVER
        		ptypes.add(263L); // CKA_UNWRAP
        		ptypes.add(288L); // CKA_MODULUS
        		ptypes.add(290L); // CKA_PUBLIC_EXPONENT
        		ptypes.add(291L); // CKA_PRIVATE_EXPONENT
        		ptypes.add(292L); // CKA_PRIME_1
        		ptypes.add(293L); // CKA_PRIME_2
        		ptypes.add(294L); // CKA_EXPONENT_1
        		ptypes.add(295L); // CKA_EXPONENT_2
        		ptypes.add(296L); // CKA_COEFFICIENT
 
        		pvals.add(PKCS11Object.PRIVATE_KEY);
        		pvals.add(PKCS11Object.RSA);
        		pvals.add(Boolean.TRUE);
        		pvals.add(Boolean.TRUE);
        		pvals.add(sensitive);// forza a esportabile se puo' decifrare
        		pvals.add(id);
        		pvals.add(alias.toCharArray());
        		pvals.add(decrypt ? Boolean.TRUE : Boolean.FALSE);
        		pvals.add(sign ? Boolean.TRUE : Boolean.FALSE);
        		pvals.add(sign ? Boolean.TRUE : Boolean.FALSE);
        		pvals.add(decrypt ? Boolean.TRUE : Boolean.FALSE);
        		pvals.add(((RSAPrivateCrtKey)priv).getModulus().toByteArray());
        		pvals.add(((RSAPrivateCrtKey)priv).getPublicExponent().toByteArray());
        		pvals.add(((RSAPrivateCrtKey)priv).getPrivateExponent().toByteArray());
        		pvals.add(((RSAPrivateCrtKey)priv).getPrimeP().toByteArray());
        		pvals.add(((RSAPrivateCrtKey)priv).getPrimeQ().toByteArray());
        		pvals.add(((RSAPrivateCrtKey)priv).getPrimeExponentP().toByteArray());
        		pvals.add(((RSAPrivateCrtKey)priv).getPrimeExponentQ().toByteArray());
        		pvals.add(((RSAPrivateCrtKey)priv).getCrtCoefficient().toByteArray());
        	}else{
        		id = uniqueId( hash(priv.getEncoded()));

        		ptypes.add(258L); // CKA_ID
        		ptypes.add(3L);   // CKA_LABEL
        		ptypes.add(0L);   // CKA_CLASS
        		ptypes.add(256L); // CKA_KEY_TYPE
        		ptypes.add(1L);   // CKA_TOKEN
        		ptypes.add(2L);   // CKA_PRIVATE
        		ptypes.add(259L); // CKA_SENSITIVE
        		ptypes.add(261L); // CKA_DECRYPT
        		ptypes.add(264L); // CKA_SIGN
        		ptypes.add(17L);  // CKA_VALUE
        		ptypes.add(384L); // CKA_EC_PARAMS

        		pvals.add(id);
        		pvals.add(alias.toCharArray());     
        		pvals.add(PKCS11Object.PRIVATE_KEY);
        		pvals.add(PKCS11Object.ECDSA);
        		pvals.add(Boolean.TRUE);
        		pvals.add(Boolean.TRUE);
        		pvals.add(sensitive);// forza a esportabile se puo' decifrare
        		pvals.add(decrypt ? Boolean.TRUE : Boolean.FALSE);
        		pvals.add(sign ? Boolean.TRUE : Boolean.FALSE);

        		// Unwraps PKCS#8 to the inner EC private key sequence. Its element 1 is the octet
        		// string holding the private value. The curve comes from the algorithm identifier
        		// parameters.
        		PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(priv.getEncoded()));
        		
        		ASN1Primitive privateKey = pki.parsePrivateKey().toASN1Primitive();        		
        		ASN1Primitive privKey = ((DLSequence) privateKey).getObjectAt(1).toASN1Primitive();
        		byte[] privValueBlob = ((DEROctetString) privKey).getOctets();        		
        		pvals.add(privValueBlob);
        		pvals.add(pki.getPrivateKeyAlgorithm().getParameters().toASN1Primitive().getEncoded());
        	}

        	if (lockGeneratedTokenObject) {
        	    ptypes.add(370L); // CKA_DESTROYABLE
        	    pvals.add(Boolean.FALSE);
            }

        	logger.debug("impcred creating object");
        	long[] pt = Util.longArrayFromList(ptypes);
        	Object[] pv = pvals.toArray(new Object[0]);
        	// Only a private key object is created. No public key object is written, so
        	// readPublicKey will later fall back to the private key.
        	PKCS11Object src = session.createObject(pt, pv);
        	logger.debug("impcred created object");
        	String aliasi = addObject(src, alias, 3, id);
        	logger.debug("impcred addobj done ");

        	// Under flag 0x80 the public key is rebuilt from the private key and cached in the
        	// entry.
        	if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
        		setPublicKey(aliasi, KeyUtils.rebuildPublicKeyFromPrivate(priv));
        	}
        	return aliasi;
        } catch (CapiException ceo){
        	throw ceo;
        } catch (CapiPKCS11Exception ce) {
            logger.error("{} code: {}", ce.getMessage(), ce.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(ce);
        } catch (Exception e) {
            logger.debug("Generic Erron on Credential Imports");
            throw new CapiException("Generic Erron on Credential Imports", 1003, e);
        }
    }

    /**
     * Tries the public key object first. On any failure it reads the public part from the private
     * key object instead.
     */
    public PublicKey getPublicKey(String alias) throws CapiException {
        try {
            return readPublicKey(alias, false);
        } catch (Exception e) {
            return readPublicKey(alias, true);
        }
    }

    private PublicKey readPublicKey(String alias, boolean mustReadPrivate) throws CapiException {
        logger.info("getting public key...");
        PKCS11Object ob;
        // mustReadPrivate forces the private key object even when a public one exists.
        if (((ob = getObjectOfKind(alias, 2)) == null) || mustReadPrivate) {
            logger.debug("public key not present, trying with private key");
            ob = getObjectOfKind(alias, 3);
        }
        if (ob == null) {
            logger.debug("private key not present");
            throw new CapiException("public key not present", 10021);
        }
        PublicKey publicKey;
        try {
            logger.debug("getting BigInteger Modulus key...");
        	synchronized(ob){
        		// The key type attribute decides between EC and RSA. For EC a failed CKA_EC_PARAMS
        		// read passes null params on to ECUtils.
        		if (ob.getIntAttributeValue(256L) == PKCS11Object.ECDSA.intValue()){ // CKA_KEY_TYPE
        			byte[] ecPoint = ob.getByteArrayAttributeValue(385L) ; // CKA_EC_POINT
        			byte[] ecParams = null ; 
        			try{
        				ecParams = ob.getByteArrayAttributeValue(384L) ; // CKA_EC_PARAMS
        			}catch (Exception e2){
        				logger.error(e2.getMessage(), e2);
        				logger.warn("use default params 1.2.840.10045.3.1.7");        				
        				ecParams = null ;
        			}
        			publicKey = ECUtils.rebuildPublicKeyFromRawCard(ecParams, ecPoint);        			
        		} else {
        			BigInteger modulus = ob.getBigIntegerAttributeValue(288L); // modulo
        		logger.debug("get BigInteger Modulus key");
        		BigInteger pubexp;
        		try {
        			// With flag 0x40 the public exponent is not read and is assumed to be 65537.
        			if ((flags & 0x40) != 0) { //CKH_TOKENSERIAL
        				pubexp = BigInteger.valueOf(65537);
        			} else {
        				pubexp = ob.getBigIntegerAttributeValue(290L); // CKA_PUBLIC_EXPONENT
        			}
        			logger.debug("get BigInteger PublicExponent key {}", pubexp);
        		} catch(Exception e){
        			logger.error("KO retrieving public exponent attribute");
        			throw e;
        		}
        		RSAPublicKeySpec keyspec = new RSAPublicKeySpec(modulus, pubexp);
        		KeyFactory keyfactory = KeyFactory.getInstance("RSA");
        		publicKey = keyfactory.generatePublic(keyspec);        			
        		}
        	
        	}

            // Under flag 0x80 the result is cached in the entry.
            if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
                setPublicKey(alias, publicKey);
            }
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
        logger.debug("getPubKey OK");
        return publicKey;
    }

    /**
     * Builds a non-CRT RSA key from the modulus and private exponent. It fails through the driver
     * error when the token refuses to reveal the exponent. canExport is not consulted here.
     */
    public PrivateKey expCred(String alias) throws CapiException {
        PKCS11Object ob;
        if ((ob = getObjectOfKind(alias, 3)) == null) {
            throw new CapiException("Object not found", 10021);
        }
        RSAPrivateKey privateKey ;
        RSAPrivateKeySpec keyspec;
        KeyFactory keyfactory;
        try {
            logger.debug("getting modulus");
            BigInteger modulus = ob.getBigIntegerAttributeValue(288L); // modulo
            logger.debug("get modulus");
            BigInteger privexp = ob.getBigIntegerAttributeValue(291L);  // esponente privato
            logger.debug("get private exponent");
            keyspec = new RSAPrivateKeySpec(modulus, privexp);
            keyfactory = KeyFactory.getInstance("RSA");
            privateKey = (RSAPrivateKey) keyfactory.generatePrivate(keyspec);
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
        logger.debug("expCred OK");
        return privateKey;
    }

    /**
     * Returns a key object tied to the alias and to this token instead of raw key material. Its
     * public part is read from the private key object.
     */
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        PKCS11Object ob;
        if ((ob = getObjectOfKind(alias, 3)) == null) {
            throw new CapiException("Object not found", 10021);
        }
        Sellatec_PrivateKey key = new Sellatec_PrivateKey(alias);
        key.setCryptoDev(this);
        key.setPublicInfo(readPublicKey(alias, true));
        return key;
    }

    public int getKeyLength(String alias) throws CapiException {
        PrivateKey priv = getPrivateKey(alias);
        if (priv instanceof Sellatec_PrivateKey) {
            PublicKey pub = ((Sellatec_PrivateKey)priv).getPublicInfo();
            if (pub instanceof RSAPublicKey) {
                int bitLen = ((RSAPublicKey)pub).getModulus().bitLength();
                // Rounds the modulus size up to a multiple of 256 bits. For example, 2047 gives
                // 2048 and 2049 gives 2304. Non-RSA keys give -1.
                int byteLen = ((bitLen + 255) / 256) << 8;
                logger.debug("getKeyLength value = {} -> {}", bitLen, byteLen);
                return byteLen;
            }
            return -1;
        }
        return 0;
    }

    public long getMaxRSAKeyLength() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            PKCS11MechanismInfo mi;
            // The key-pair generation mechanism is preferred; the raw RSA mechanism is used when
            // the former reports no info.
            if ((mi = slot.getMechanismInfo(0L)) != null) { // CKM_RSA_PKCS_KEY_PAIR_GEN
                return mi.maxKeySize();
            }
            if ((mi = slot.getMechanismInfo(1L)) != null) { // CKM_RSA_PKCS
                return mi.maxKeySize();
            }
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
        throw new CapiException("RSA not supported", 11013);
    }

    public long getMinRSAKeyLength() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            PKCS11MechanismInfo mi;
            if ((mi = slot.getMechanismInfo(0L)) != null) { // CKM_RSA_PKCS_KEY_PAIR_GEN
                return mi.minKeySize();
            }
            if ((mi = slot.getMechanismInfo(1L)) != null) { // CKM_RSA_PKCS
                return mi.minKeySize();
            }
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
        throw new CapiException("RSA not supported", 11013);
    }

    public String getMechanismInfo() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            PKCS11MechanismInfo mi;
            if ((mi = slot.getMechanismInfo(0L)) != null) { // CKM_RSA_PKCS_KEY_PAIR_GEN
                return mi.flagsToString("|");
            }
            if ((mi = slot.getMechanismInfo(1L)) != null) { // CKM_RSA_PKCS
                return mi.flagsToString("|");
            }
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
        throw new CapiException("Unable to get mechanism informations", 11013);
    }

    public  void instCert(String alias, Certificate c, boolean verifyUsage, boolean priv) throws CapiException {
        logger.info("Install certificate");
        logger.debug("instCert alias = {}", alias);
        // The alias must hold a public or private key. The certificate is then accepted only if
        // its public key equals the one read for the alias.
        if ((getObjectType(alias) & 0xc) <= 0) {
            throw new CapiException("Object not found", 10021);
        }
        PublicKey pub = getPublicKey(alias);
        logger.debug("instCert pk = {}", pub);
        PublicKey certpub = c.getPublicKey();
        if (!certpub.equals(pub)) {
            throw new CapiException("Public key not corresponding", 10033);
        }
        logger.debug("instCert check keyusage");
        byte[] id;
        if (verifyUsage) {
            int keyUsage = getKeyUsage(alias, true);
            int keyUsageCert = c.getKeyUsageBits();
            if (!checkKeyUsage(keyUsage, keyUsageCert)) {
                throw new CapiException("Key usage not corresponding", 10037);
            }
        }
        try {
            PKCS11Object ob = getObjectOfKind(alias, 3);
            logger.debug("instCert getting prvkey ID");
            // The private key's CKA_ID is reused, so the certificate joins the key pair's entry.
            // Class type 9 keeps the keys.
            id = ob.getByteArrayAttributeValue(0x00000102L); // ckaid
            logger.debug("instCert get prvkey ID");
        } catch (CapiPKCS11Exception ce) {
            logger.error("{} code: {}", ce.getMessage(), ce.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(ce);
        }
        setCert(alias, c, 9, id, priv);
    }

    public byte[] doSign(byte[] hash, String alias, int paddingType, byte[] pssParams) throws CapiException {
        logger.debug("doSign alias = {}", alias);
        PKCS11Object ob;
        if ((ob = getObjectOfKind(alias, 3)) == null) {
            throw new CapiException("Object not found", 10021);
        }
        try {
            byte[] res = null;
            // Read from the private key object. It picks the mechanism and also serves to verify
            // the result below.
            PublicKey pubk = readPublicKey(alias, true);

            if (pubk.getAlgorithm().equalsIgnoreCase("ec")){
                // The token returns raw ECDSA output, which ECUtil.encodeSignature converts to a
                // DER signature.
                session.signInit(4161L, null, ob, null); // CKM_ECDSA
                byte[] rawdata = session.sign(hash);            

                rawdata = ECUtil.encodeSignature(rawdata);
                res = rawdata ;
            } else {
                // Used only for the log line below.
                int keyLen = getKeyLength(alias) / 8;
                logger.debug("signing RSA LENGTH: in = {} out = {}", hash.length, keyLen);
                if (pssParams != null) {
                    CK_RSA_PKCS_PSS_PARAMS pkcs11Params = PSSUtils.derToCKParams(pssParams);
                    session.signInit(13L, null, ob, pkcs11Params); // CKM_RSA_PKCS_PSS
                } else {
                    // The data is signed as given: type 3 uses raw RSA, and anything else uses
                    // PKCS#1 v1.5 padding over the supplied bytes.
                    if (paddingType == 3) {
                        // CKM_RSA_X_509
                        session.signInit(3L, null, ob, null);
                    } else {
                        // CKM_RSA_PKCS
                        session.signInit(1L, null, ob, null);
                    }
                }
                try {
                    res = session.sign(hash);
                    logger.debug("sign OK");

                } catch (CapiPKCS11Exception ce) {

                    // Without a callback, the original driver error is rethrown unchanged.
                    if (dsPinCallBack == null) {
                        throw ce;
                    }
                    // CKR_PIN_INCORRECT
                    if (ce.getErrorCode() == 160L && isSessionDsPinIsCnsPin() && loggedInAsUser) {
                        ((NativePKCS11Session) session).setTokenParam("dspiniscnspin", "false");
                        // Retries after telling the driver that the signature PIN is not the CNS
                        // PIN. A signature from this retry is the result; only a
                        // CKR_USER_NOT_LOGGED_IN from it replaces the original error.
                        try {
                            res = session.sign(hash);
                            logger.debug("sign OK");

                        } catch (CapiPKCS11Exception e) {
                            if (e.getErrorCode() == 257L || "CKR_USER_NOT_LOGGED_IN".equals(e.getMessage())) {
                                ce = e;
                            }
                        }
                    }
                    // A second chance applies only to CKR_USER_NOT_LOGGED_IN, only when the driver
                    // reports its PIN dialog disabled, and only when the callback returns a PIN.
                    // The context-specific login then precedes the final attempt.
                    if (res == null) {
                        // CKR_USER_NOT_LOGGED_IN
                        if (ce.getErrorCode() != 257L  && !"CKR_USER_NOT_LOGGED_IN".equals(ce.getMessage())) {
                            throw ce;
                        }
                        if (!isSessionDsPinGuiDisabled()) {
                            throw ce;
                        }
                        String pin = dsPinCallBack.getPin();
                        if (pin == null) {
                            throw ce;
                        }

                        ((NativePKCS11Session) session).loginContextSpecific(pin);
                        res = session.sign(hash);
                        logger.debug("sign OK");
                    }
                }
            }

            // Every signature is checked with the public key before it is returned.
            try {
                if(pubk.getAlgorithm().equalsIgnoreCase("ec")){
                    Signature verifica = Signature.getInstance("NONEwithECDSA", ProvUtils.bcProvider);
                    verifica.initVerify(pubk);
                    verifica.update(hash);
                    if (!verifica.verify(res)) {
                        throw new Exception("Invalid signature");
                    }
                }else{
                    Cipher dec;
                    // Raw RSA and PSS are decrypted without padding removal. PKCS#1 results must
                    // then match the input bytes exactly, while PSS goes through PSSUtils.verify.
                    if ((paddingType == 3) || pssParams != null) {
                        dec = Cipher.getInstance("RSA", ProvUtils.bcProvider);
                    } else {
                        dec = Cipher.getInstance("RSA/ECB/PKCS1Padding", ProvUtils.bcProvider);
                    }
                    dec.init(Cipher.DECRYPT_MODE, pubk);
                    byte[] digReal = dec.doFinal(res);
                    if (pssParams == null) {
                        if (!Util.equalsBlock(digReal, hash)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("hash  : {}", new String(Hex.encode(hash)));
                                logger.debug("result: {}", new String(Hex.encode(digReal)));
                                logger.debug("Invalid signature");
                            }
                            throw new CapiException("Internal error", 50050);
                        }
                    } else {
                        if (!PSSUtils.verify(hash, pssParams, (RSAPublicKey)pubk, digReal)) {
                            logger.debug("Invalid signature");
                            throw new CapiException("Internal error", 50050);
                        }
                    }
                }
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Invalid signature", 3010);
            }            
            return res;
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (CapiException ce) {
        	throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 50050);
        }
    }

    public byte[] doDecrypt(byte[] crypt, String alias, int padding) throws CapiException {
        logger.debug("doDecrypt alias = {}", alias);
        PKCS11Object ob;
        if ((ob = getObjectOfKind(alias, 3)) == null) {
            throw new CapiException("Object not found", 10021);
        }
        try {
            // Output buffer sized from the rounded key length. For example, a 2048-bit key gives
            // 256 bytes.
            int keyLen = getKeyLength(alias) / 8;
            logger.debug("LENGTH: in = {} out = {}", crypt.length, keyLen);
            byte[] pt_data = new byte[ keyLen ];
            logger.debug("mode = {}", padding);
            // Padding 4 selects raw RSA; any other value uses PKCS#1 v1.5.
            if (padding == 4) {
                session.decryptInit(3L, null, ob); // CKM_RSA_X_509
            } else {
                session.decryptInit(1L, null, ob); // CKM_RSA_PKCS
            }
            int len = session.decrypt(crypt, 0, crypt.length, pt_data, 0, pt_data.length);
            if (logger.isDebugEnabled()) {
                logger.debug("decrypted len = {}", len);
            }
            logger.debug("decrypt OK");
            // Only the len bytes the driver reported are returned. For example, a 32-byte secret
            // in a 256-byte buffer yields 32 bytes.
            byte[] retB = new byte[len];
            System.arraycopy(pt_data, 0, retB, 0, len);
            return retB;
        } catch (CapiPKCS11Exception e) {
            logger.debug(e.getMessage());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 50050);
        }
    }

    public long getMinPINLen() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
                PKCS11TokenInfo ti = cachedTokenInfo();
                logger.debug("get info from token");
                return ti.minPinLen();
            }
            return slot.getTokenInfo().minPinLen();
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
    }

    public long getMaxPINLen() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            if ((flags & 0x80) != 0) { //CKH_BACKWARDCOMPAT
                PKCS11TokenInfo ti = cachedTokenInfo();
                logger.debug("get info from token");
                return ti.maxPinLen();
            }
            return slot.getTokenInfo().maxPinLen();
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        }
    }

    private void findSlot() throws CapiException {
        try {
            boolean slotfound = false;
            // A requested slot is matched by native ID among all slots, including empty ones. A
            // non-native slot object gives 10015, and no match gives 10014. In both cases the slot
            // field keeps its previous value.
            if (slotNumber >= 0) { //slot richiesto

                logger.debug("getting token in slot {}", slotNumber);
                PKCS11Slot[] sls = pkcs11.getSlotList(false);
                try {
                    logger.debug("{} slots found", sls.length);
                }catch(Exception e){}
                for ( PKCS11Slot pkcs11Slot : sls ) {
                	if ( pkcs11Slot instanceof NativePKCS11Slot)  {
                		NativePKCS11Slot s = (NativePKCS11Slot) pkcs11Slot;
                		try {
                			logger.debug(" - slotId: {}", s.getNativeID());
                		}catch(Exception e){}
                		if (s.getNativeID() == slotNumber) {
                			this.slot = s;
                			slotfound = true;
                			break;
                		}
                	} else {
                		logger.error("Invalid slot object");
                		throw new CapiException("Invalid slot object", 10015);
                	}

                }
                if (!slotfound) {
                    logger.error("Invalid slot number");
                    throw new CapiException("Invalid slot number", 10014);
                }
            } else { // primo slot libero ritornato da pkcs11
                logger.debug("getting token in first available slot");
                // With no slot number, the library picks the first slot holding a token.
                slot = pkcs11.getFirstTokenSlot();
            }
            if (slot != null) {
                // Without flag 0x80 both info calls run even when their output is not logged, so
                // driver errors show up here rather than later.
                if ((flags & 0x00000080) != 0) { //CKH_BACKWARDCOMPAT
                    logger.debug("opt_get_info");
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info(slot.getInfo().toString());
                    } else {
                        slot.getInfo();
                    }
                    if (logger.isInfoEnabled()) {
                        logger.info(slot.getTokenInfo().toString());
                    } else {
                        slot.getTokenInfo();
                    }
                }
            }
            logger.debug("end get token slot");
        } catch (CapiPKCS11Exception e) {
            slot = null;
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (CapiException ce) {
            throw ce;
        } catch (Exception e) {
            slot = null;
            logger.error(e.getMessage());
            throw new CapiException("Internal error", 10040);
        }
        // A null slot, for example no slot with a token, becomes "Token not inserted" (10011).
        if (slot == null) {
            throw new CapiException("Token not inserted", 10011);
        }
    }

    private void loadObjects() throws CapiException {
    	// Rebuilds both indexes from scratch while holding the library object's monitor.
    	synchronized(pkcs11){
	        objectMap = new HashMap<String, ObjectEntry>() ;
	        objectsById = new HashMap<String, ObjectEntry> () ;
	        List<PKCS11Object>certs = new ArrayList<PKCS11Object>();
	        dummyCounter = 0;
	        try {
	            logger.debug("before findobjectsInit");
	            session.findObjectsInit(new long [] { }, new Object [] { });
	            logger.debug("after  findobjectsInit");
	            for(PKCS11Object ob: session.findObject()) {
	                logger.debug("after obj=session.findobject");
	                int cl = ob.getIntAttributeValue(0L); // CKA_CLASS
	                logger.debug("after obj.getAttrVal CLASS = {}", cl);
	                // filtra: data(0), cert(1), pubk(2), prvk(3), seck(4)
	                if ((cl != 1) &&
	                    (cl != 0) &&
	                    (cl != 3) &&
	                    (cl != 2) &&
	                    (cl != 4)) {
	                    continue;
	                }
	                // With flag 0x100, secret keys are left out entirely.
	                if ((cl == 4) &&
	                    ((flags & 0x00000100) != 0)) { //CKH_SECKEYS
	                    logger.debug("skip SECRET_KEY CLASS {}", cl);
	                    continue;
	                }
	                // Certificates are set aside until every key is grouped, so they can attach to
	                // a key entry with the same ID.
	                if (cl == 1) {
	                    certs.add(ob);
	                    logger.debug("end   PKCS11_CERT    CLASS = {}", cl);
	                    continue;
	                }

	                String label = null;
	                if ((flags & 0x00000100) == 0) { //CKH_SECKEYS
	                    label = ob.getStringAttributeValue(3L);
	                    logger.debug("after obj.getAttrVal LABEL = {}", label);
	                }
	                // Keys are grouped by hex CKA_ID. For example, ID bytes 01 AB give the key
	                // "01ab", shared by the public and private halves. Data and secret objects go
	                // straight into objectMap under their label.
	                if ((cl != 0) && (cl != 4)) {
	                    String iid = new String(Hex.encode(ob.getByteArrayAttributeValue(0x00000102L))); // id
	                    logger.debug("after obj.getAttrVal ID   = {}", iid);
	                    if (objectsById.containsKey(iid)) {
	                        ObjectEntry entry = objectsById.get(iid);
	                        if ((flags & 0x00000100) != 0) { //CKH_SECKEYS
	                            label = entry.getLabel();
	                            logger.debug("after objsID.getLABEL = {}", label);
	                        }
	                        entry.add(cl, ob, label);
	                    } else {
	                        // With flag 0x100, key labels are not read here. New entries get a
	                        // placeholder such as prefix plus "_1" that later steps replace.
	                        if ((flags & 0x00000100) != 0) { //CKH_SECKEYS
	                            label = Util.newString(labelPrefix) + "_" + (++dummyCounter);
	                            logger.debug("after dummy PUBK-PRVK LABEL = {}", label);
	                        }
	                        ObjectEntry entry = new ObjectEntry(cl, ob,iid,label);
	                        objectsById.put(iid, entry);
	                    }
	                } else {
	                    if ((flags & 0x00000100) != 0) { //CKH_SECKEYS
	                        label = ob.getStringAttributeValue(3L);
	                        logger.debug("after obj.getAttrVal DATA-SECK LABEL = {}", label);
	                    }
	                    putUnique(label, new ObjectEntry(cl, ob,null, label));
	                    logger.debug("end   PKCS11_DATA || SECK CLASS = {}", cl);
	                }
	            }
	            session.findObjectsFinal();
	            logger.debug("after obj=session.findobjectsfinal");
	            for (PKCS11Object cert : certs) {
	                String alias = cert.getStringAttributeValue(3L);
	                logger.debug("after CERT.getAttrVal LABEL = {}", alias);
	                String iid = new String(Hex.encode(cert.getByteArrayAttributeValue(0x00000102L))); // id
	                logger.debug("after CERT.getAttrVal ID    = {}", iid);
	                // A certificate whose ID matches a key entry joins it, and under flag 0x100
	                // its label names the entry. Otherwise it becomes an entry of its own.
	                if (objectsById.containsKey(iid)) {
	                    ObjectEntry entry = objectsById.get(iid);
	                    if ((flags & 0x00000100) != 0) { //CKH_SECKEYS
	                        entry.setLabel(alias);
	                        logger.debug("after objsID.getLABEL = {}", alias);
	                    }
	                    entry.add(1, cert, alias);
	                    logger.debug("end CERT ID credential = {}", iid);
	                } else {
	                    putUnique(alias, new ObjectEntry(1, cert, iid,alias));
	                    logger.debug("end CERT ID alone = {}", iid);
	                }
	            }

	            for (ObjectEntry entry : objectsById.values()) {
	                if ((flags & 0x00000100) != 0) { //CKH_SECKEYS
	                    String alias = entry.getLabel();
	                    logger.debug("objectsID LABEL = {}", alias);
	                    // Placeholders not replaced by a certificate label take the label of the
	                    // entry's first object.
	                    if (alias.startsWith(Util.newString(labelPrefix))) {
	                        PKCS11Object[] o = entry.getObjects();
	                        logger.debug("objectsID n. = {}", o.length);
	                        PKCS11Object ob = o[0];
	                        alias = ob.getStringAttributeValue(3L);
	                        logger.debug("after obj.getAttrVal PUBK-PRVK LABEL = {}", alias);
	                        entry.setLabel(alias);
	                    }
	                    // putUnique adds "___N" when two entries share a label, so both stay
	                    // reachable.
	                    putUnique(alias, entry);
	                } else {
	                    putUnique(entry.getLabel(), entry);
	                }
	            }
	            logger.debug("after enumeration objectsid");
	        } catch (CapiPKCS11Exception e) {
	            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
	            throw Pkcs11ExceptionUtils.toCapiException(e);
	        } catch (Exception e) {
	        	logger.debug(e.getMessage());
	            throw new CapiException("Internal error", 1003);
	        }
    	}
    }

    private String addObject(PKCS11Object obj, String alias, int cl, byte [] id) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            logger.debug("adding object");
            // Under flag 0x80 the caller's alias and class are trusted. Otherwise both are read
            // back from the token.
            String label = ((flags & 0x80) != 0) ? alias : obj.getStringAttributeValue(3L); //CKH_BACKWARDCOMPAT ? impostato : ottenuto
            logger.debug("added object LABEL");
            int cla = ((flags & 0x80) != 0) ? cl : obj.getIntAttributeValue(0L); //CKH_BACKWARDCOMPAT ? impostato : ottenuto
            logger.debug("added object CLASS");
            // Data objects bypass the ID index and are keyed only by label.
            if (cla == 0) {
                return putUnique(label, new ObjectEntry(cla, obj, null, label));
            }
            // The caller's ID is used under flag 0x80 or the LABEL3 strategy. Otherwise the
            // token's CKA_ID is read. Either way it is hex-encoded to match loadObjects.
            String iid = ((flags & 0x80) != 0) || (cardFamily.getDsStrategy() == DSStrategy.LABEL3)
                    ? new String(Hex.encode(id)) //CKH_BACKWARDCOMPAT ? impostato : ottenuto
                    : new String(Hex.encode(obj.getByteArrayAttributeValue(0x00000102L))); // id
            logger.debug("added object ID");
            // Joining an existing entry does not touch objectMap and returns the plain label. A
            // new entry is registered under a possibly suffixed alias, which is returned.
            if (objectsById.containsKey(iid)) {
                ObjectEntry entry = objectsById.get(iid);
                entry.add(cla, obj,label);
            } else {
                ObjectEntry entry = new ObjectEntry(cla, obj, iid,label);
                objectsById.put(iid, entry);
                return putUnique(label, entry);
            }
            return label;
        } catch (CapiPKCS11Exception e) {
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
    }

    private String putUnique(String alias, ObjectEntry obj) throws CapiException {
        if (!objectMap.containsKey(alias)) {
            objectMap.put(alias, obj);
            return alias;
        }
        int cnt = 1;
        String nextAlias;
        // Appends "___" and the first free counter. For example, with "A" and "A___1" taken, the
        // entry lands under "A___2".
        for (; objectMap.containsKey(nextAlias = alias + "___" + cnt); cnt++) { }
        objectMap.put(nextAlias, obj);
        return nextAlias;
    }

    private void clearAlias(String alias, int classType) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        // Class type 2 never clears anything; callers then rely on putUnique to avoid collisions.
        if (classType == 2) {
            return;
        }
        if (objectMap.containsKey(alias)) {
            if (classType == 0) {
                // altrimenti non crea niente
                throw new CapiException("Object already exist", 10024);
            }
            try {
                ObjectEntry entry = objectMap.get(alias);
                byte type = entry.getType();
                // For key entries, type 9 installs a certificate: only a certificate already in
                // the entry is destroyed, and the key pair and alias stay. Any other type drops
                // the ID index entry and destroys everything.
                if ((type & 0xc) > 0) { // chiave pubblica o privata
                    if (classType == 9) { // installazione certificato
                        PKCS11Object cert = entry.getCertificateObject();
                        if (cert != null) {
                            logger.info("Deleting installed cert with alias {}", alias);
                            cert.destroy();
                            logger.debug("deleted already installed.");
                        }
                        return;
                    } else { // riusa un oggetto key pair
                        objectsById.remove(entry.getId());
                    }
                }
                if ((type & 2) > 0) {
                    objectsById.remove(entry.getId());
                }
                logger.info("Deleting {}", alias);
                // Destroys every object in the entry on the token before removing the alias. A
                // failure partway leaves the alias indexed.
                for (PKCS11Object ob : entry.getObjects()) {
                    ob.destroy();
                }
                logger.debug("Deleted {}", alias);
                objectMap.remove(alias);
            } catch (CapiPKCS11Exception e) {
                logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
                throw Pkcs11ExceptionUtils.toCapiException(e);
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 1003);
            }
        }
    }

    /**
     * Maps class numbers 0 to 4 (data, certificate, public, private, secret) to the entry getter.
     * An unknown alias or class gives null, never an exception.
     */
    private PKCS11Object getObjectOfKind(String alias, int objectClass) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        PKCS11Object obj;
        ObjectEntry entry;
        if (objectMap.containsKey(alias)) {
            entry = objectMap.get(alias);
            switch (objectClass) {
                case 0: // data
                    obj = entry.getDataObject();
                    break;
                case 1: // certificato
                    obj = entry.getCertificateObject();
                    break;
                case 2: // chiave pubblica
                    obj = entry.getPublicKeyObject();
                    break;
                case 3: // chiave privata
                    obj = entry.getPrivateKeyObject();
                    break;
                case 4: // chiave segreta
                    obj = entry.getSecretKeyObject();
                    break;
                default :
                    obj = null;
            }
        } else {
            obj = null;
        }
        return obj;
    }

    private byte[] uniqueId(byte[] idb) {
        if (idb == null) {
            Util.secureRandom.nextBytes(idb);
        }
        // In compatibility mode the ID is the first 8 base64 characters of the digest, returned as
        // ASCII bytes. For example, a digest starting with six 0xFF bytes gives "////////".
        // Otherwise the raw digest is returned, and its hex form is checked for collisions.
        String id = mcccompatibilitymode ? Util.base64EncodeStr(idb).substring(0, 8) : new String(Hex.encode(idb));
        // On a collision the digest is overwritten in place with random bytes until the derived ID
        // is not in objectsById.
        while (objectsById.containsKey(id)) {
            logger.debug("getUniqueID: generating random");
            Util.secureRandom.nextBytes(idb);
            id = mcccompatibilitymode ? Util.base64EncodeStr(idb).substring(0, 8) : new String(Hex.encode(idb));
        }
        return mcccompatibilitymode ? id.getBytes() : idb;
    }

    public String versionString(int v) {
        StringBuffer sb = new StringBuffer();
        // High byte is the major number, low byte the minor. For example, 0x0214 gives "2.2"
        // because the trailing zero is dropped, and 0x0215 gives "2.21".
        int mayor = (v >> 8);
        int minor = (v & 0xFF);
        sb.append(mayor);
        sb.append(".");
        sb.append(minor / 10);
        if ((minor % 10) != 0) {
            sb.append(minor % 10);
        }
        return sb.toString();
    }
    private PKCS11TokenInfo cachedTokenInfo() throws CapiPKCS11Exception{
    	logger.debug("getting info from token");
    	// Only under flag 0x80 is the token info cached, for up to 4500 ms. Otherwise every call
    	// asks the slot.
    	if ((flags & 0x80) != 0 ){
	    	long millisec = System.currentTimeMillis();
	    	long diff = millisec - tokenInfoTime;
	    	if (tokenInfo == null || diff > 4500) {
	    		tokenInfo = slot.getTokenInfo();
	    		tokenInfoTime = System.currentTimeMillis();
	    	} else {
	    		logger.debug("getting info from token buffer");
	    	}
	    	return tokenInfo;
    	} else {
    		return slot.getTokenInfo();
    	}
    }
    /**
     * Caches a public key in the entry for flag 0x80 callers; an unknown alias is ignored.
     */
    private void setPublicKey(String alias, PublicKey pub) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (objectMap.containsKey(alias)) {
            ObjectEntry entry = objectMap.get(alias);
            entry.setPublicKey(pub);
        }
    }
    /**
     * Caches base64 certificate text for getCert; an unknown alias is ignored.
     */
    private void setCertificateData(String alias, String cert) throws CapiException {
        if (objectMap == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (objectMap.containsKey(alias)) {
            ObjectEntry entry = objectMap.get(alias);
            entry.setCertificateData(cert);
        }
    }
    
    /**
     * SO login with no presence check and no object loading, and loggedInAsUser is not touched.
     * unblockPIN pairs it with setPINellips.
     */
    public void openSessionEllips(String pin) throws CapiException {
        try {
            logger.debug("before closeAllSessions");
            if (session != null) {
                session.close();
            }
            session = slot.openSession(6L, null, null); // CKF_SERIAL_SESSION | CKF_RW_SESSION
            applySessionParams( (NativePKCS11Session) session);

            logger.debug("before login");
            session.login(true, pin);
        } catch (CapiPKCS11Exception e) {
            closeSession();
            logger.error("{} code: {}", e.getMessage(), e.getErrorCode());
            throw Pkcs11ExceptionUtils.toCapiException(e, true);
        }
    }

    /**
     * Genera una PKCS#10 certification request firmata SHA1withRSA con il provider Sellatec.
     */
	public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey publicKey, PrivateKey signingKey) throws Exception {
		if (subject == null) {
			throw new IllegalArgumentException("subject must not be null");
		}
		if (publicKey == null) {
			throw new IllegalArgumentException("public key must not be null");
		}
		
		SubjectPublicKeyInfo pInfo;
		CertificationRequestInfo tbsInfo;
		try {
			// The public key bits are always labeled rsaEncryption, whatever the key's algorithm.
			pInfo = new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getPublicKeyData().getBytes());
			tbsInfo = new CertificationRequestInfo(subject, pInfo, null);

		} catch (Exception e) {
			throw new IllegalArgumentException("can't encode public key");
		}

		// generazione certReq

		Signature sig;
		// The signature comes from the singleton provider, so signingKey must be a key that
		// provider accepts. A null key fails in initSign.
		sig = Signature.getInstance("SHA1withRSA", SellatecSingleton.getSellatecProvider());

		sig.initSign(signingKey);
		try {
			sig.update(tbsInfo.getEncoded("DER"));
		} catch (Exception e) {
			throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
		}
		// Built again from the same subject and key info; its DER matches what was signed.
		CertificationRequestInfo reqInfo = new CertificationRequestInfo(subject, pInfo, null);

		return new CertificationRequest(reqInfo,
				new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE),
				new DERBitString(sig.sign()));
	}

	/*
	 * generazione certReq utilizzando library bouncy 
	 */
	public  String certReq(X500Name x509Name, PublicKey pub, PrivateKey priv, String provider) throws CapiException {
		// The provider is looked up by name and passed to the Provider overload.
		return certReq(x509Name, pub, priv, Security.getProvider(provider));
	}
	
	
	@Deprecated
	public String certReq(String alias, X500Name x509Name) throws CapiException {
		// Signs with the token key for alias through the provider in ProvUtils.
		PublicKey pub = getPublicKey(alias);
		PrivateKey priv = getPrivateKey(alias);
		return certReq(x509Name, pub, priv, ProvUtils.sellatecProvider);
	}	
	
	public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String subjectDN, List<GeneralNames> namesss, String message) throws CapiException {

		GeneralNames[] namess = null;
		// A null or empty list becomes a null array, which CSRUtils receives as "no names".
		if (namesss!=null && !namesss.isEmpty()) {
			namess = namesss.toArray(new GeneralNames[] {});
		}	
		
		return generateCertificateRequest(keyType, keyAlgo, keySize, subjectDN, namess, message);
	}
        
	public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String subjectDN, GeneralNames[] namess, String message) throws CapiException {
		CertificateFields certificateFields;
		try {
			certificateFields = new CertificateFields(subjectDN);
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Invalid CN: " + subjectDN, 1003);
		}
		
		// Configure KeyAlgo, KeySize and KeyAlias(prefix)
		KeyPair pair = null;
		int startIndex = 0;
		String prfxAlias = "GenericKey%d";
		String alias = "";
		// Non-DS keys are generated for sign and decrypt (3). DS keys are sign-only (1) and must
		// pass the strategy and minimum-size checks that follow.
		int keyUsage = 3;
                       
		DSStrategy dsStrategy = null;
		if (keyType == KeyType.DS) {
			keyUsage = 1;
			if (cardFamily==null) {
				throw new CapiException("No strategy to generate qualified signature key (1)", 3011) ;
			}
			if (cardFamily.getDsStrategy()==DSStrategy.NONE) {
			    throw new CapiException("No strategy to generate qualified signature key (2)", 3011) ;
			}
			if (keyAlgo==KeyAlgo.RSA) {
				if (keySize<2048) {
				    throw new CapiException(String.format("Invalid Key Size %d for qualified signature key (1)", keySize), 3011) ;
				}
			} else {
			    if (keySize<256) { // EC
			    	throw new CapiException(String.format("Invalid Key Size %d for qualified signature key (2)", keySize), 3011) ;
			    }
			}
			dsStrategy = cardFamily.getDsStrategy();			
		} else if (keyType == KeyType.CNS) {
			if (cardFamily==null) {
				throw new CapiException("No strategy to generate cns key (1)", 3011) ;
			}
			if (cardFamily.getCnsStrategy()==CNSStrategy.NONE)  {
				throw new CapiException("No strategy to generate cns key (2)", 3011) ;
			}
		}
		
		if (keyType == KeyType.DS) {
			// Alias patterns per strategy. For example, LABEL tries DS3, DS4 and DS5, and LABEL3
			// with EC tries DS10, DS11 and DS12. Patterns without %d, such as the month-year ones,
			// repeat the same alias three times because extra format arguments are ignored.
			if (dsStrategy==DSStrategy.LABEL) {
				startIndex = 3;
				prfxAlias = "DS%d";
			}
			if ( dsStrategy==DSStrategy.LABEL3){
				prfxAlias = "DS%d";
				if (keyAlgo==KeyAlgo.EC){
					prfxAlias = "DS1%d";
				}				
			}
			if (dsStrategy==DSStrategy.LABEL2) {
				prfxAlias = "Firma%d";
			}
			if (dsStrategy==DSStrategy.PORTAL) {
				// Month and year in "MM-yyyy" form with one leading zero removed, as in "09"
				// becoming "9".
				SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
				String test = df.format(new Date());
				//Rimuovo uno 0 iniziale es: 09 -> 9
				if (test.startsWith("0")) {
					test=test.substring(1);
				}
				prfxAlias = "Firma Digitale Qualificata " + test;
			}
		} else if (keyType == KeyType.CNS) {
			if (cardFamily.getCnsStrategy()==CNSStrategy.LABEL) {
				if (keySize<=1024) {
					prfxAlias = "CNS0";
				} else {
					prfxAlias = "CNS1";
				}
			}

			if (cardFamily.getCnsStrategy()==CNSStrategy.PORTAL) {
				SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
				String test = df.format(new Date());
				//Rimuovo uno 0 iniziale es: 09 -> 9
				if (test.startsWith("0")) {
					test=test.substring(1);
				}
				prfxAlias = "Alias Authentication/CNS " + test;
			}
		}
		
		// Generate Key
		for(int i=startIndex; i<startIndex+3; i++){
			try {
				alias = String.format(prfxAlias, i);
				logger.info("Tentativo Creazione Chiave {}", alias ) ;
				// Class type 0 makes an occupied alias fail with 10024, so DS and generic keys
				// move on to the next index. For CNS any failure ends the loop with 10032, and
				// 11002 always propagates.
				genKeyPair(alias, keyAlgo, keyUsage, keySize, 0);
				PublicKey PubKey = getPublicKey(alias);
				PrivateKey PrivKey = getPrivateKey(alias);
				pair = new KeyPair(PubKey, PrivKey);
			} catch (CapiException e) {
				if (e.getErrorCode()==11002) {
					throw e ;
				}
				logger.error("Errore tentativo {}: {} (1)", alias, e.getMessage());
				if(keyType == KeyType.CNS)  {
					throw new CapiException("Unable To Generate Key", 10032, e);
				}
			} catch (Exception e) {
				logger.error("Errore tentativo {}: {} (2)", alias, e.getMessage());
				if(keyType == KeyType.CNS)  {
					throw new CapiException("Unable To Generate Key", 10032, e);
				}
			}
			if(pair!=null) {
				break;
			}
			
		}
		
		
		if (pair == null) {
		    throw new CapiException("Unable To Generate Key", 10032);  
		}
		
		try {
			PKCS10CertificationRequest certreq = CSRUtils.generateCertificateRequest(ProvUtils.sellatecProvider, pair, certificateFields, namess);			
			return certreq.getEncoded();
		} catch (NoSuchAlgorithmException | OperatorCreationException | IOException e) {
			// When the request cannot be built, the freshly generated key pair is deleted so no
			// orphan key stays under the alias.
			deleteObject(alias);
			throw new CapiException("Unable To Generate Csr", 1003, e);
		}

	}

	public boolean requiredExtendedAuth(){
	    return false ;
	}
	@Override
	public RecoverySessionCredential openSessionWithExtendedAuth(boolean SO, String PIN, ExtendedCredentials extendedCredentials) throws CapiException{
	    throw new UnsupportedOperationException("Not supported yet.");
	}

	/*
	 * generazione certReq utilizzando library bouncy 
	 */
	public  String certReq(X500Name x509Name, PublicKey pub, PrivateKey priv, Provider provider) throws CapiException {
		PKCS10CertificationRequest certreq ;
		try {
			logger.debug("creating and signing certreq...");
			logger.debug("subject: " + x509Name.toString());
			try {
				PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(x509Name,pub);
				// Always signs with SHA-1 RSA through the given provider. Errors other than
				// IllegalStateException are all reported as 1003 with one fixed message.
				JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder("SHA1WithRSAEncryption").setProvider(provider);
				certreq = requestBuilder.build(contentSignerBuilder.build(priv));
			} catch (Exception e) {
				throw e;
			}
			logger.debug("certRequest ok");
		} catch (IllegalStateException e) {
			logger.debug(e.getMessage());
			throw new CapiException("IllegalStateException", 1003);
		} catch (Exception e) {
			logger.debug(e.getMessage());
			throw new CapiException("NoSuchProviderException", 1003);
		}

		try {
			StringWriter writer = new StringWriter();
			// Returns the request as PEM text.
			PEMWriter pWrt = new PEMWriter(writer);
			pWrt.writeObject(certreq);
			pWrt.close();
			String pem = new String(writer.getBuffer());
			return pem;
			
		} catch (Exception e) {
			logger.debug(e.getMessage());
			throw new CapiException("Exception saving PEM certificate Requet", 1003);
		}
	}	
	
	public boolean isOpenCns() {
		// Without a CNS strategy the card is reported closed without touching it.
		if (cardFamily==null || cardFamily.getCnsStrategy()== CNSStrategy.NONE){
			return false;
		}
		
		byte[] pd = null;
		try {
			pd = getData("PDATA");
		} catch (CapiException e) {
			// 10020 just means no PDATA object exists, so only other errors are logged.
			if (e.getErrorCode() != 10020) {
				logger.error(e.getMessage(), e);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		try {
			// prova di scrittura: se riesce la carta e' considerata aperta
			if(pd == null){
				setData("PDATA",
						"ciao                                                                                                                                                                                                                                                                                                                                                                                                           "
						.getBytes(), 1);
				deleteObject("PDATA");
				return true;
			} else {
				setData("PDATA", pd, 1);
				return true;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public void cleanCard() throws CapiException {
		if (objectMap == null) {
			throw new CapiException("Session not opened", 10013);
		}
		logger.debug("cleanCard...");
		// Aliases are collected first and deleted after the scan, since deleting while iterating
		// objectMap would break the iteration.
		List<String> kotbd = new ArrayList<String>();
		for (String alias : objectMap.keySet()) {
			// A key entry is kept when some certificate under any alias carries the same public
			// key. Otherwise it is scheduled for deletion.
			if ((getObjectType(alias) & 0xc) > 0) {
				PublicKey pubKeyPriv = getPublicKey(alias);
				boolean found = false;
				for (String aliasCert : objectMap.keySet()) {
					if ((getObjectOfKind(aliasCert, 1) == null)) {
						continue;
					}
					String certStr = getCert(aliasCert);
					if (certStr == null) {
						continue;
					}

					Certificate c = new Certificate(certStr.getBytes());
					PublicKey certPub = c.getPublicKey();
					if (certPub.equals(pubKeyPriv)) {
						found = true;
						break;
					}
				}
				if (!found) {
					kotbd.add(alias);
				}
			}
		}
		for (String alias : kotbd) {
			deleteObject(alias);
		}

	}
	
	public void resetToken(String PUK) throws CapiException {
		try {
			// Needs a card family with a default PUK; otherwise 11002 before any token call.
			if (cardFamily==null || cardFamily.getDefaultPUK()==null){
				throw new CapiException("Unable to reset unknown cards", 11002) ;
			}
			logger.debug("resetCard...");
			// Order matters: the PUK is reset to the default first so unblockPIN can use it. Then
			// the PIN is set to the default and a user session opens with it.
			changePUK(PUK, cardFamily.getDefaultPUK());
			unblockPIN(cardFamily.getDefaultPUK(), cardFamily.getDefaultPIN());
			openSession(false, cardFamily.getDefaultPIN());
			if (!objectMap.isEmpty()) {
	
				// A copy of the keys is iterated because deleteObject removes entries from
				// objectMap. The finally block closes the session even on failure.
				ArrayList<String> alias=new ArrayList<>(objectMap.keySet());
				for (Iterator<String> it = alias.iterator(); it.hasNext();) {
					deleteObject(it.next());
				}
			}
		} finally {
			closeSession();
		}
	}
	
	public void changePassword(String currPswd, String newPswd, String otpSMS) throws CapiException {
		throw new CapiException("Pkcss11 doesn't support password changing", 1004);
	}
	
	@Override
	public void finalize() throws Throwable {
	    //Finalize della libreria
		if (pkcs11!=null){
			logger.info("Token pkcs11 non chiuso");
			finalizeLib();
		}
		super .finalize();
	}
	
	public void createDsFs(FSStrategyParameters params) throws CapiException {
		try {
			// Needs cardFamily set. Strategy NONE is refused, and any open session is closed
			// before the generator works on the library and slot directly.
			if (cardFamily.getFsStrategy()==FSStrategy.NONE) {
				throw new UnsupportedOperationException("Not supported TokenParameters.");
			}

			if (!isTokenInserted()) {
				throw new CapiException("Token not inserted", 10011);
			}
			
			if (isSessionOpen()) {
				closeSession();
			}
			
			// Only this one strategy does anything; other non-NONE strategies return without
			// change.
			if (cardFamily.getFsStrategy()==FSStrategy.ATHENA){
				if (!(params instanceof AthenaFsStrategyParameters)) {
					throw new CapiException("Invalid Parameters", 1002);
				}
				AthenaDsFsGenerator fsGenerator = new AthenaDsFsGenerator(((NativePKCS11)pkcs11), ((NativePKCS11Slot)slot), (AthenaFsStrategyParameters)params);
				fsGenerator.generateDsFs();
			}
		} catch (CapiPKCS11Exception e) {
			throw Pkcs11ExceptionUtils.toCapiException(e);
		}
	}

    public DsPinCallBack getDsPinCallBack() {
        return dsPinCallBack;
    }

    public void setDsPinCallBack(DsPinCallBack dsPinCallBack) {
        this.dsPinCallBack = dsPinCallBack;
    }
       
    private boolean isTokenParamSupported() throws CapiException {
    	if (this.session == null) {
    		throw new CapiException("session object not found", 10040);
    	}    	
		try {
			((NativePKCS11Session) this.session).getTokenParam("dspinusegui");
			return true;
		} catch (CapiPKCS11Exception capiEx) {
			return false;
		}
    }

	private boolean isSessionDsPinGuiDisabled() throws CapiException {
		try {
			boolean supported = isTokenParamSupported();
			if (!supported) {
				return false;
			}

			String dspinusegui = ((NativePKCS11Session) this.session).getTokenParam("dspinusegui");
			// True only for the exact text "false".
			return dspinusegui.equals("false");
		} catch (CapiPKCS11Exception capiEx) {
			throw Pkcs11ExceptionUtils.toCapiException(capiEx);
		}
	}    
    
    /*
     * Valore effettivo del parametro: se DEFAULT, la system property
     * (se vale "true" o "false") decide ENABLE o DISABLE.
     */
    private Bit4IDConfigPkcs11Params effectiveGuiParam() {
    	// Only a DEFAULT field consults the property, and only the exact texts "true" and "false"
    	// count. For example, "TRUE" leaves the result DEFAULT.
    	if (enableSessionGui==Bit4IDConfigPkcs11Params.DEFAULT) {

    		String param = System.getProperty("esecurity.pkcs11.dsPinUseGuiSys");
    		if (param!=null){    			
	    		if (param.equals("true")){
	    			return Bit4IDConfigPkcs11Params.ENABLE;
	    		} else if (param.equals("false")) {
	    			return Bit4IDConfigPkcs11Params.DISABLE;
	    		}
    		}
    	}
    	return enableSessionGui;
    }
    
    public void setEnableSessionGui(Bit4IDConfigPkcs11Params enableSessionGui) {
        this.enableSessionGui = enableSessionGui;
    }

    private Bit4IDConfigPkcs11Params effectiveCnsPinParam() {
    	// Same rules as effectiveGuiParam, for its own property and field.
    	if (enableDsPinIsCnsPin==Bit4IDConfigPkcs11Params.DEFAULT) {

    		String param = System.getProperty("esecurity.pkcs11.dsPinIsCnsPinSys");
    		if (param!=null){    			
	    		if (param.equals("true")){
	    			return Bit4IDConfigPkcs11Params.ENABLE;
	    		} else if (param.equals("false")) {
	    			return Bit4IDConfigPkcs11Params.DISABLE;
	    		}
    		}
    	}
    	return enableDsPinIsCnsPin;
    }
    
    public void setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params enableDsPinIsCnsPin) {
        this.enableDsPinIsCnsPin = enableDsPinIsCnsPin;
    }

    public boolean isSessionDsPinIsCnsPin() throws CapiException {
		try {
			boolean supported = isTokenParamSupported();
			if (!supported) {
				return false;
			}

			String dspiniscnspin = ((NativePKCS11Session) this.session).getTokenParam("dspiniscnspin");
			// True only for the exact text "true"; an unsupported driver gives false.
			return dspiniscnspin.equals("true");
		} catch (CapiPKCS11Exception capiEx) {
			logger.error("{} code: {}", capiEx.getMessage(), capiEx.getErrorCode());
			throw Pkcs11ExceptionUtils.toCapiException(capiEx);
		}
    }
    
    public boolean isSessionDsPinGuiEnable() throws CapiException {
		try {
			boolean supported = isTokenParamSupported();
			if (!supported) {
				return false;
			}

			String dspinusegui = ((NativePKCS11Session) this.session).getTokenParam("dspinusegui");
			// True only for the exact text "true".
			return dspinusegui.equals("true");
		} catch (CapiPKCS11Exception capiEx) {
			logger.error("{} code: {}", capiEx.getMessage(), capiEx.getErrorCode());
			throw Pkcs11ExceptionUtils.toCapiException(capiEx);
		}
    }
    
    public boolean isLockGeneratedTokenObject() {
        return lockGeneratedTokenObject;
    }

    public void setLockGeneratedTokenObject(boolean lockGeneratedTokenObject) {
        this.lockGeneratedTokenObject = lockGeneratedTokenObject;
    }   
    
    private void applySessionParams(NativePKCS11Session session) throws CapiException, CapiPKCS11Exception {
    	
    	// Called right after each session opens and before login. The check reads this.session, so
    	// callers assign the new session to the field before calling this.
    	if(!this.isTokenParamSupported()){
    		return;
    	}
    	
        // DS PIN USE GUI
        
        if (effectiveGuiParam()!=Bit4IDConfigPkcs11Params.DEFAULT){
        	
        	if (effectiveGuiParam()==Bit4IDConfigPkcs11Params.ENABLE){
        		session.setTokenParam("dspinusegui", "true");
        	} else {
        		session.setTokenParam("dspinusegui", "false");
        	}
        }
        
        // DS PIN IS CNS  PIN
        if (effectiveCnsPinParam()!=Bit4IDConfigPkcs11Params.DEFAULT){
        	
        	if (effectiveCnsPinParam()==Bit4IDConfigPkcs11Params.ENABLE){
        		session.setTokenParam("dspiniscnspin", "true");
        	} else {
        		session.setTokenParam("dspiniscnspin", "false");
        	}        	
        }
        
    }    

}
