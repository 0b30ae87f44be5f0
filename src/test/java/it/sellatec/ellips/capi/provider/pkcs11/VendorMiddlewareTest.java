package it.sellatec.ellips.capi.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;
import static testhost.TestHost.*;

import it.ralvanex.ca.pkcs11.card.CNSStrategy;
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardFamily;
import it.ralvanex.ca.pkcs11.card.CardLibrary;
import it.ralvanex.ca.pkcs11.card.CardProductInfo;
import it.ralvanex.ca.pkcs11.card.DSStrategy;
import it.ralvanex.ca.pkcs11.card.FSStrategy;
import it.ralvanex.ca.pkcs11.card.athena.AthenaFsStrategyParameters;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The jobs that need the vendors' middleware extensions, on the token "VENDOR" through the
 * stand-in.
 */
class VendorMiddlewareTest {
    static long slot;
    PKCS11Token token;
    NativePKCS11 pkcs11;

    @BeforeAll
    static void findSlot() throws Exception {
        slot = slotOf(LIB, "VENDOR");
    }

    @AfterEach
    void close() throws Exception {
        if (token != null) {
            token.finalizeLib();
        }
        if (pkcs11 != null) {
            pkcs11.libFinalizePublic();
        }
        releaseModules();
        settings();
        System.clearProperty("esecurity.pkcs11.dsPinUseGuiSys");
        System.clearProperty("esecurity.pkcs11.dsPinIsCnsPinSys");
    }

    PKCS11Token open(String lib, FSStrategy fs) throws Exception {
        CardFamily family = new CardFamily("V", PIN, PUK, CNSStrategy.LABEL, DSStrategy.LABEL, fs);
        family.setSelected_lib(new CardLibrary.CustomCardLibrary(lib));
        Card card = new Card();
        card.setCardFamily(family);
        card.setSlot(slot(lib));
        token = (PKCS11Token) card.getToken();
        return token;
    }

    NativePKCS11Slot slot(String lib) throws Exception {
        NativePKCS11 p = NativePKCS11.getInstance(lib, true);
        try {
            for (PKCS11Slot s : p.getSlotList(true)) {
                if (((NativePKCS11Slot) s).getNativeID() == slot) {
                    return (NativePKCS11Slot) s;
                }
            }
            throw new IllegalStateException();
        } finally {
            p.libFinalizePublic();
        }
    }

    /** A session on VENDOR through lib, kept open until the test ends. */
    NativePKCS11Session session(String lib) throws Exception {
        pkcs11 = NativePKCS11.getInstance(lib, true);
        for (PKCS11Slot s : pkcs11.getSlotList(true)) {
            if (((NativePKCS11Slot) s).getNativeID() == slot) {
                return (NativePKCS11Session) s.openSession(6L, null, null);
            }
        }
        throw new IllegalStateException();
    }

    static void assertCode(long code, Executable call) {
        assertEquals(code, assertThrows(CapiPKCS11Exception.class, call).getErrorCode());
    }

    @Test
    void sessionParameters() throws Exception {
        open(LIB, FSStrategy.NONE);
        token.setEnableSessionGui(Bit4IDConfigPkcs11Params.DISABLE);
        token.setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params.ENABLE);
        token.openSession(false, PIN);
        assertFalse(token.isSessionDsPinGuiEnable());
        assertTrue(token.isSessionDsPinIsCnsPin());
        token.setEnableSessionGui(Bit4IDConfigPkcs11Params.DEFAULT);
        token.setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params.DEFAULT);
        token.openPublicSession(); // DEFAULT without a property leaves them
        assertFalse(token.isSessionDsPinGuiEnable());
        assertTrue(token.isSessionDsPinIsCnsPin());
        System.setProperty("esecurity.pkcs11.dsPinUseGuiSys", "true");
        System.setProperty("esecurity.pkcs11.dsPinIsCnsPinSys", "false");
        token.openSession(false, PIN);
        assertTrue(token.isSessionDsPinGuiEnable());
        assertFalse(token.isSessionDsPinIsCnsPin());
        token.finalizeLib();

        token = new PKCS11Token(); // plain SoftHSM has no token parameters
        token.initializeLib(new String[] { SOFTHSM, String.valueOf(slot) });
        token.setEnableSessionGui(Bit4IDConfigPkcs11Params.ENABLE);
        token.openSession(false, PIN);
        assertFalse(token.isSessionDsPinGuiEnable());
        assertFalse(token.isSessionDsPinIsCnsPin());
    }

    /** A key pair "DS" whose private key needs a context-specific login for each signature. */
    void signatureKey() throws Exception {
        NativePKCS11Session s = session(LIB);
        s.login(false, PIN);
        s.findObjectsInit(new long[] { 3L }, new Object[] { "DS".toCharArray() });
        for (it.sellatec.pkcs11.PKCS11Object o : s.findObject()) {
            o.destroy();
        }
        s.findObjectsFinal();
        s.generateKeyPair(0L, null,
                new long[] { 1L, 289L, 290L, 266L, 3L, 258L }, new Object[] { true, 2048, BigInteger.valueOf(65537).toByteArray(), true, "DS", "DS".getBytes() },
                new long[] { 1L, 2L, 264L, 0x202L, 3L, 258L }, new Object[] { true, true, true, true, "DS", "DS".getBytes() });
        s.close();
    }

    byte[] digestInfo() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes());
        return new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded();
    }

    @Test
    void signingWithDsPinCallback() throws Exception {
        signatureKey();
        open(LIB, FSStrategy.NONE);
        token.setEnableSessionGui(Bit4IDConfigPkcs11Params.DISABLE);
        token.setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params.DISABLE);
        token.openSession(false, PIN);
        byte[] di = digestInfo();
        CapiException refused = assertThrows(CapiException.class, () -> token.doSign(di, "DS", 1, null)); // no callback
        assertEquals("CKR_USER_NOT_LOGGED_IN", refused.getMessage());
        token.setDsPinCallBack(() -> null);
        assertEquals("CKR_USER_NOT_LOGGED_IN", assertThrows(CapiException.class, () -> token.doSign(di, "DS", 1, null)).getMessage());
        token.setDsPinCallBack(() -> PIN);
        assertTrue(PKCS11TokenTest.verify("SHA256withRSA", token.getPublicKey("DS"), "document".getBytes(), token.doSign(di, "DS", 1, null)));

        // the DS PIN is the CNS PIN: the middleware signs with the session's PIN, unasked
        token.setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params.ENABLE);
        token.openSession(false, PIN);
        token.setDsPinCallBack(() -> fail("the callback is asked"));
        assertTrue(PKCS11TokenTest.verify("SHA256withRSA", token.getPublicKey("DS"), "document".getBytes(), token.doSign(di, "DS", 1, null)));

        // the DS PIN is not the CNS PIN: the middleware's try with the session's PIN fails, and the
        // signature is retried with the callback's PIN
        settings("dspin=24680");
        token.setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params.ENABLE);
        token.openSession(false, PIN);
        token.setDsPinCallBack(() -> "24680");
        assertTrue(PKCS11TokenTest.verify("SHA256withRSA", token.getPublicKey("DS"), "document".getBytes(), token.doSign(di, "DS", 1, null)));
        assertFalse(token.isSessionDsPinIsCnsPin());
        token.setDsPinCallBack(() -> "13579");
        token.openSession(false, PIN);
        assertEquals(2001, assertThrows(CapiException.class, () -> token.doSign(di, "DS", 1, null)).getErrorCode());

        // the retry without dspiniscnspin signs, the middleware asking the DS PIN in its own dialog
        settings("dspin=24680", "dspingui=24680");
        token.setEnableSessionGui(Bit4IDConfigPkcs11Params.ENABLE);
        token.setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params.ENABLE);
        token.openSession(false, PIN);
        assertTrue(PKCS11TokenTest.verify("SHA256withRSA", token.getPublicKey("DS"), "document".getBytes(), token.doSign(di, "DS", 1, null)));
    }

    @Test
    void athenaDsFileSystem() throws Exception {
        open(ATHENA_LIB, FSStrategy.ATHENA);
        token.createDsFs(new AthenaFsStrategyParameters(PUK, "24680", (byte) 1, (byte) 2));
        token.openSession(false, "24680");
        token.closeSession();
        assertEquals(1002, assertThrows(CapiException.class, () -> token.createDsFs(new it.ralvanex.ca.pkcs11.card.FSStrategyParameters() {
        })).getErrorCode());
        token.createDsFs(new AthenaFsStrategyParameters(PUK, PIN, (byte) 1, (byte) 2));
        token.finalizeLib();
        open(LIB, FSStrategy.NONE);
        assertThrows(UnsupportedOperationException.class, () -> token.createDsFs(new AthenaFsStrategyParameters(PUK, PIN, (byte) 1, (byte) 2)));
    }

    @Test
    void nativeVendorCalls() throws Exception {
        NativePKCS11Session s = session(ATHENA_LIB);
        NativePKCS11Slot athenaSlot = (NativePKCS11Slot) s.getSlot();
        athenaSlot.setPinRules();
        assertEquals(slot + " 0 152", s.getTokenParam("control"));
        athenaSlot.control(7L, new byte[] { 1, 2, 3 }, 3);
        assertEquals(slot + " 7 3", s.getTokenParam("control"));
        athenaSlot.control2("reader", 9, new byte[4], 4);
        assertEquals("reader 9 4", s.getTokenParam("control2"));
        s.setTokenParam("dspinusegui", "false");
        assertEquals("false", s.getTokenParam("dspinusegui"));

        s.initPIN4(PUK, "24680", (byte) 1, (byte) 2);
        s.login(false, "24680");
        s.logout();
        s.setPIN4("24680", "97531");
        s.login(false, "97531");
        s.logout();
        s.initPIN4Bit(PUK, PIN);
        s.login(false, PIN);
        s.close();
        pkcs11.libFinalizePublic();

        NativePKCS11Session bit4id = session(LIB);
        assertCode(84, () -> bit4id.initPIN4(PUK, PIN, (byte) 1, (byte) 2));
        assertCode(84, () -> ((NativePKCS11Slot) bit4id.getSlot()).setPinRules());
        bit4id.close();
        pkcs11.libFinalizePublic();
        NativePKCS11Session plain = session(SOFTHSM);
        assertCode(84, () -> plain.getTokenParam("dspinusegui"));
        assertCode(84, () -> plain.setTokenParam("dspinusegui", "true"));
        assertCode(84, () -> plain.setPIN4(PIN, PIN));
        plain.close();
    }

    @Test
    void pinPad() throws Exception {
        settings("pinpad.VENDOR=" + PIN, "sopinpad.VENDOR=" + PUK);
        open(LIB, FSStrategy.NONE);
        token.openSession(false, PIN);
        token.setData("typed", new byte[] { 7 }, 1);
        token.closeSession();
        token.openSessionAuthPath(false);
        assertArrayEquals(new byte[] { 7 }, token.getData("typed"));
        token.deleteObject("typed");
        token.openSessionAuthPath(true);
        token.changePUK(PUK, PUK); // the reused SO session was logged in on the pad
    }

    @Test
    void productInfo() throws Exception {
        String json = "{\"manufacturer\":\"NXP\",\"platform_name\":\"JCOP4 P71\",\"platform_version\":\"4.7\"}";
        settings("productinfo.VENDOR=" + json);
        open(LIB, FSStrategy.NONE);
        assertEquals(json, token.getHwProductInfo());
        Card card = new Card();
        card.setCardFamily(new CardFamily("V", PIN, PUK, CNSStrategy.LABEL, DSStrategy.LABEL));
        card.getCardFamily().setSelected_lib(new CardLibrary.CustomCardLibrary(LIB));
        card.setSlot(slot(LIB));
        assertEquals(CardProductInfo.Manufacturer.NXP, card.getHwProductInfo().getManufacturer());
        assertEquals("4.7", card.getHwProductInfo().getVersion());
        settings();
        token.openSession(false, PIN); // a user session is kept, with its search ended
        assertEquals(84, assertThrows(CapiException.class, token::getHwProductInfo).getErrorCode());
        settings("productinfo.VENDOR=" + json);
        assertEquals(json, token.getHwProductInfo());
        settings();
        assertEquals(CardProductInfo.Manufacturer.NONE, card.getHwProductInfo().getManufacturer());
    }
}
