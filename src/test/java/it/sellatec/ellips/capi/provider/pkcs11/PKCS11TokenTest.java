/*
 * Runs PKCS11Token against the token labelled "TOKEN" through the module LIB. open builds a token
 * from the argument array of library, slot and flags, logs in with the family's PIN and deletes
 * every object, so each test starts with an empty token; close finalizes it and releases the
 * modules after each test. Failures are checked through assertCode, which compares CapiException
 * error codes such as the PIN codes set in Pkcs11ExceptionUtils. The tests cover the card-to-token
 * hand-off, argument checks, PIN and PUK sessions, data objects, key pairs and imports,
 * certificates and how they group with keys, signing and decryption mechanisms, and certificate
 * requests.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;
import static testhost.TestHost.*;

import it.ralvanex.ca.pkcs11.card.CNSStrategy;
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardFamily;
import it.ralvanex.ca.pkcs11.card.CardLibrary;
import it.ralvanex.ca.pkcs11.card.DSStrategy;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;

import esecurity.enroll.bean.GeneralNames;
import esecurity.enroll.constants.KeyAlgo;
import esecurity.enroll.constants.KeyType;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.provider.SellatecSingleton;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The token's jobs on the SoftHSM token "TOKEN" through the vendor-middleware stand-in.
 */
class PKCS11TokenTest {
    /**
     * initializeLib takes only strings, so the native slot ID is looked up once for the class and
     * kept in text form.
     */
    static String slot;
    PKCS11Token token;

    @BeforeAll
    static void findSlot() throws Exception {
        slot = String.valueOf(slotOf(LIB, "TOKEN"));
    }

    /** A token on "TOKEN" with these CKH flags, a user session open and no objects left. */
    PKCS11Token open(int flags) throws Exception {
        token = new PKCS11Token();
        // The third argument is the CKH flag mask, given in decimal.
        token.initializeLib(new String[] { LIB, slot, String.valueOf(flags) });
        token.setCardFamily(new CardFamily("T", PIN, PUK, CNSStrategy.LABEL, DSStrategy.LABEL));
        token.openSession(false, PIN);
        // The mask 0x1f covers every object type bit the tests read back: 1 data, 2 certificate,
        // and 4 and 8 for key objects.
        for (String alias : token.listObjects(null, (byte) 0x1f)) {
            token.deleteObject(alias);
        }
        return token;
    }

    /**
     * token is null when a test never called open, so the check avoids a NullPointerException.
     */
    @AfterEach
    void close() {
        if (token != null) {
            token.finalizeLib();
        }
        releaseModules();
    }

    /**
     * Fails unless the call throws CapiException with exactly this error code.
     */
    static void assertCode(int code, Executable call) {
        assertEquals(code, assertThrows(CapiException.class, call).getErrorCode());
    }

    @Test
    void cardOpensAndDescribesItsToken() throws Exception {
        // The description set here is what getLibInfo later reports at index 5.
        settings("description=Virtual PCD 00 00");
        CardFamily family = new CardFamily("T", PIN, PUK, CNSStrategy.LABEL, DSStrategy.LABEL);
        family.setSelected_lib(new CardLibrary.CustomCardLibrary(LIB));
        Card card = new Card();
        card.setCardFamily(family);
        // The module is opened only to find the slot object whose native ID matches, then
        // finalized again before getToken takes its own reference.
        NativePKCS11 pkcs11 = NativePKCS11.getInstance(LIB, true);
        card.setSlot(java.util.Arrays.stream(pkcs11.getSlotList(true))
                .filter(s -> ((NativePKCS11Slot) s).getNativeID() == Long.parseLong(slot)).findFirst().get());
        pkcs11.libFinalizePublic();
        token = (PKCS11Token) card.getToken();
        assertEquals("TOKEN", token.getLabel());
        String[] info = token.getLibInfo();
        // Index 5 is the configured reader description, and indices 7 and 8 are strings reported
        // by the module.
        assertEquals("Virtual PCD 00 00", info[5]);
        assertEquals("SoftHSM v2", info[7]);
        assertEquals("SoftHSM project", info[8]);
        assertTrue(token.getSerialNumber().length() > 0);
        assertTrue(token.getFreeSpace() != 0);
        assertTrue(token.getMinPINLen() >= 4 && token.getMaxPINLen() >= token.getMinPINLen());
        assertTrue(token.getMinRSAKeyLength() <= 1024 && token.getMaxRSAKeyLength() >= 4096);
        assertTrue(token.getMechanismInfo().contains("CKF_GENERATE_KEY_PAIR"), token.getMechanismInfo());
        token.finalizeLib();
        token.initializeLib(new String[] { LIB, slot, "64" }); // CKH_TOKENSERIAL: the label is the serial
        assertEquals("TOKEN", token.getSerialNumber());
    }

    @Test
    void initializeLibRefusesBadArguments() throws Exception {
        // No arguments give 1001, a slot or flag that is not a number gives 1002, and a library
        // that will not load gives 11000.
        PKCS11Token t = new PKCS11Token();
        assertCode(1001, () -> t.initializeLib(new String[0]));
        assertCode(1002, () -> t.initializeLib(new String[] { LIB, "one" }));
        assertCode(1002, () -> t.initializeLib(new String[] { LIB, "0", "x" }));
        assertCode(11000, () -> t.initializeLib(new String[] { STUBS + "/missing.so", "0" }));
        // An unknown slot ID is accepted at initialization; the failure, code 10014, shows up only
        // once the token is queried.
        t.initializeLib(new String[] { LIB, "424242" });
        assertCode(10014, t::isTokenInserted);
        t.finalizeLib();
    }

    @Test
    void sessionsAndPins() throws Exception {
        open(0);
        assertTrue(token.isSessionOpen());
        token.closeSession();
        assertFalse(token.isSessionOpen());
        token.openPublicSession();
        assertTrue(token.isSessionOpen());
        assertCode(11001, () -> token.openSessionAuthPath(false)); // no PIN pad: CKR_FUNCTION_NOT_SUPPORTED
        // A wrong user PIN maps to 2001, and a wrong PUK in an SO login maps to 2003, as in the
        // PIN-error mapping.
        assertCode(2001, () -> token.openSession(false, "99999"));
        token.openSession(false, PIN);
        token.openSession(false, PIN); // a reload: the refused session keeps no login alive
        assertCode(2001, () -> token.openSession(false, "99999"));
        assertCode(2003, () -> token.openSession(true, "99999999"));
        // The overload that takes a slot ID reaches the same token.
        token.openSession(true, PUK, Integer.parseInt(slot));
        token.openSession(false, PIN);
        token.openSession(false, PIN, Integer.parseInt(slot)); // the session it replaces is closed
        token.openSession(true, PUK);
        assertFalse(token.isSessionOpen()); // an SO session (state 4) is not counted
        token.closeSession();

        // Once the PIN is changed the old one fails with 2001; the PUK change works the same way,
        // and unblockPIN then needs the new PUK to set the user PIN to 11111.
        token.changePIN(PIN, "54321");
        assertCode(2001, () -> token.openSession(false, PIN));
        token.openSession(false, "54321");
        token.closeSession();
        token.changePUK(PUK, "87654321");
        assertCode(2003, () -> token.unblockPIN(PUK, PIN));
        token.unblockPIN("87654321", "11111");
        token.openSession(false, "11111");
        // The data object written here shows that resetToken wipes the objects; after the reset
        // the family's PIN opens a session again.
        token.setData("left", new byte[] { 1 }, 0);
        token.closeSession();
        token.resetToken("87654321");
        token.openSession(false, PIN);
        assertEquals(0, token.listObjects(null, (byte) 0x1f).length);
        token.closeSession();
        // This SO session is left open, and close() finalizes the library anyway.
        token.openSession(true, PUK);
    }

    @Test
    void dataObjects() throws Exception {
        open(0);
        // With mode 0, an existing label is refused with 10024; mode 1 replaces the value.
        token.setData("doc", "one".getBytes(), 0);
        assertCode(10024, () -> token.setData("doc", "two".getBytes(), 0));
        token.setData("doc", "two".getBytes(), 1);
        assertArrayEquals("two".getBytes(), token.getData("doc"));
        assertTrue(token.exist("doc"));
        // A data object has type 1, and its size is the byte count of the stored value.
        assertEquals(1, token.getObjectType("doc"));
        assertEquals("two".getBytes().length, token.getObjectSize("doc"));
        token.setData("doc2", "x".getBytes(), 0);
        // With mode 2, renaming onto the taken label "doc" produces "doc___1", the only alias that
        // the filter "___" selects among data objects.
        token.renameObject("doc2", "doc", 2);
        assertArrayEquals(new String[] { "doc___1" }, token.listObjects("___", (byte) 1));
        // The mask 0x0c selects key objects, and none exist yet.
        assertEquals(0, token.listObjects(null, (byte) 0x0c).length);
        token.deleteObject("doc___1");
        assertFalse(token.exist("doc___1"));
        assertTrue(token.isOpenCns());
        assertFalse(token.exist("PDATA"));
        // Reopening the session reloads the objects from the token; a label that does not exist
        // fails with 10020.
        token.openSession(false, PIN);
        assertArrayEquals("two".getBytes(), token.getData("doc"));
        assertCode(10020, () -> token.getData("nothing"));
    }

    @Test
    void keyPairs() throws Exception {
        open(0);
        // The third argument is the usage that getKeyUsage returns later: 1 for the sign-only key,
        // 2 for decryption only, 3 for both.
        token.genKeyPair("rsa", KeyAlgo.RSA, 3, 2048, 0);
        token.genKeyPair("sign", KeyAlgo.RSA, 1, 1024, 0);
        token.genKeyPair("decrypt", KeyAlgo.RSA, 2, 1024, 0);
        token.genKeyPair("ec", KeyAlgo.EC, 1, 256, 0);
        // A 255-bit EC size is refused with 10031, and reusing an alias is refused with 10024.
        assertCode(10031, () -> token.genKeyPair("bad", KeyAlgo.EC, 1, 255, 0));
        assertCode(10024, () -> token.genKeyPair("rsa", KeyAlgo.RSA, 3, 2048, 0));
        token.openSession(false, PIN); // each pair loads again as one entry
        assertEquals(4, token.listObjects(null, (byte) 0x0c).length);
        // A generated pair is one alias carrying both key bits, 4 | 8.
        assertEquals(4 | 8, token.getObjectType("rsa"));
        RSAPublicKey pub = (RSAPublicKey) token.getPublicKey("rsa");
        assertEquals(2048, pub.getModulus().bitLength());
        // The private key wrapper carries the matching public key.
        assertEquals(pub, ((Sellatec_PrivateKey) token.getPrivateKey("rsa")).getPublicInfo());
        assertEquals(2048, token.getKeyLength("rsa"));
        // getKeyLength reports -1 for EC keys, while RSA gives the modulus bit length.
        assertEquals(-1, token.getKeyLength("ec"));
        assertEquals("EC", token.getPublicKey("ec").getAlgorithm());
        assertEquals(3, token.getKeyUsage("rsa", false));
        assertEquals(1, token.getKeyUsage("sign", true));
        assertEquals(2, token.getKeyUsage("decrypt", true));
        assertTrue(token.canExport("decrypt"));
        assertFalse(token.canExport("sign")); // sign-only keys are sensitive
        // An exportable private key comes back with the same modulus as its public key, while a
        // sign-only key fails with 11001.
        assertEquals(((RSAPublicKey) token.getPublicKey("decrypt")).getModulus(), ((RSAPrivateKey) token.expCred("decrypt")).getModulus());
        assertCode(11001, () -> token.expCred("sign"));
    }

    @Test
    void importedCredentials() throws Exception {
        open(0x80);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair pair = rsa.generateKeyPair();
        // impCred returns the alias it stored, and reading the public key back gives the original.
        assertEquals("imported", token.impCred("imported", pair.getPrivate(), 3, 0));
        assertEquals(pair.getPublic(), token.getPublicKey("imported"));
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(384);
        KeyPair ecPair = ec.generateKeyPair();
        assertEquals("imported-ec", token.impCred("imported-ec", ecPair.getPrivate(), 1, 0));
        // The imported EC key has type 8 only, not the 4 | 8 of a generated pair.
        assertEquals(8, token.getObjectType("imported-ec"));
        token.openSession(false, PIN);
        assertEquals(pair.getPublic(), token.getPublicKey("imported"));
        assertEquals(ecPair.getPublic(), token.getPublicKey("imported-ec"));
        byte[] hash = MessageDigest.getInstance("SHA-384").digest("document".getBytes());
        // Mechanism 1 signs the hash as given, so the check is NONEwithECDSA over the hash rather
        // than over the data.
        assertTrue(verify("NONEwithECDSA", ecPair.getPublic(), hash, token.doSign(hash, "imported-ec", 1, null)));
    }

    @Test
    void optionFlags() throws Exception {
        open(0);
        // With no flags, import and export are allowed and canUnblock returns 2.
        assertTrue(token.canImport());
        assertTrue(token.canExport(null));
        assertEquals(2, token.canUnblock());
        token.finalizeLib();
        // Flags 0x1 | 0x2 | 0x8 | 0x10 turn off import and export and make canUnblock 0; an import
        // is then refused with 11002.
        open(0x1 | 0x2 | 0x8 | 0x10);
        assertFalse(token.canImport());
        assertFalse(token.canExport(null));
        assertEquals(0, token.canUnblock());
        assertCode(11002, () -> token.impCred("x", null, 3, 0));
        token.finalizeLib();
        open(0x4 | 0x10); // CKH_MUSTEXPORT: even decryption keys are sensitive
        assertEquals(1, token.canUnblock());
        token.genKeyPair("decrypt", KeyAlgo.RSA, 2, 1024, 0);
        assertFalse(token.canExport("decrypt"));
    }

    @Test
    void certificates() throws Exception {
        open(0);
        token.genKeyPair("k", KeyAlgo.RSA, 1, 2048, 0);
        token.genKeyPair("other", KeyAlgo.RSA, 3, 1024, 0);
        token.genKeyPair("lonely", KeyAlgo.RSA, 3, 1024, 0);
        PublicKey pub = token.getPublicKey("k");
        // The certificate for key k allows digital signature and non-repudiation, matching that
        // key's sign-only usage.
        byte[] signing = certificate(pub, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        // A certificate for another key's public key fails with 10033, and a key-encipherment
        // certificate for a sign-only key fails with 10037.
        assertCode(10033, () -> token.instCert("k", new Certificate(certificate(token.getPublicKey("other"), KeyUsage.digitalSignature)), true, false));
        assertCode(10037, () -> token.instCert("k", new Certificate(certificate(pub, KeyUsage.keyEncipherment)), true, false));
        token.instCert("k", new Certificate(signing), true, false);
        // Installing the certificate adds type bit 2 to the key's alias, and getCert returns its
        // DER bytes in Base64.
        assertEquals(2 | 4 | 8, token.getObjectType("k"));
        assertEquals(Base64.getEncoder().encodeToString(signing), token.getCert("k"));
        byte[] renewed = certificate(pub, KeyUsage.digitalSignature);
        // installCertificate finds the key from the certificate alone, returns its alias and
        // replaces the previous certificate.
        assertEquals("k", token.installCertificate(new Certificate(renewed)));
        assertEquals(Base64.getEncoder().encodeToString(renewed), token.getCert("k"));

        byte[] forOther = certificate(token.getPublicKey("other"), KeyUsage.keyEncipherment);
        token.setCert("cert", forOther, 0, false); // its ID comes from the modulus: it joins its key
        assertFalse(token.exist("cert"));
        assertEquals(Base64.getEncoder().encodeToString(forOther), token.getCert("other"));

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        // A certificate for a key that is not on the token stays a separate object of type 2.
        byte[] alone = certificate(rsa.generateKeyPair().getPublic(), KeyUsage.keyEncipherment);
        token.setCert("alone", alone, 0, false);
        assertEquals(2, token.getObjectType("alone"));
        // getObjectID returns hex, so it is decoded to raw bytes before setCkaId gives that ID to
        // the certificate.
        byte[] lonelyId = org.bouncycastle.util.encoders.Hex.decode(token.getObjectID("lonely"));
        token.setCkaId("alone", "lonely", lonelyId);
        token.genKeyPair("spare", KeyAlgo.RSA, 3, 1024, 0);
        token.openSession(false, PIN); // the certificate now groups with the key whose ID it took
        assertFalse(token.exist("alone"));
        assertEquals(2 | 4 | 8, token.getObjectType("lonely"));

        token.cleanCard(); // keys without a matching certificate go
        assertTrue(token.exist("k") && token.exist("other"));
        assertFalse(token.exist("spare"));
        assertFalse(token.exist("lonely")); // its certificate is for another key
    }

    @Test
    void certificatesInBackwardCompatibility() throws Exception {
        // Flag 0x80 is set, and instCert is called with its last argument true.
        open(0x80);
        token.genKeyPair("k", KeyAlgo.RSA, 3, 1024, 0);
        byte[] cert = certificate(token.getPublicKey("k"), KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        token.instCert("k", new Certificate(cert), true, true);
        assertEquals(Base64.getEncoder().encodeToString(cert), token.getCert("k"));
        // Here the certificate is stored with an explicit ID, and after the reload it is still
        // found under its own alias.
        token.setCert("copy", new Certificate(cert), 0, "copy-id".getBytes(), false);
        token.openSession(false, PIN);
        assertEquals(Base64.getEncoder().encodeToString(cert), token.getCert("copy"));
        assertEquals(Base64.getEncoder().encodeToString(cert), token.getCert("copy")); // from the cache
    }

    @Test
    void signingAndDecryption() throws Exception {
        open(0);
        token.genKeyPair("rsa", KeyAlgo.RSA, 3, 2048, 0);
        token.genKeyPair("ec", KeyAlgo.EC, 1, 256, 0);
        byte[] data = "to be signed".getBytes();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        // The DER DigestInfo for SHA-256, which mechanism 1 signs as given, so the signature
        // verifies as SHA256withRSA over the plain data.
        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded();
        PublicKey rsa = token.getPublicKey("rsa");
        assertTrue(verify("SHA256withRSA", rsa, data, token.doSign(digestInfo, "rsa", 1, null)));
        // For the 2048-bit key the block is 256 bytes: 0x00, 0x01, 0xff from index 2 up to 256 -
        // 51 - 1 = 204 for the 51-byte DigestInfo, a zero at 204, then the DigestInfo at 205 to
        // 255; mechanism 3 signs it raw.
        byte[] block = new byte[256]; // PKCS#1 v1.5 block for the raw mechanism
        block[1] = 1;
        java.util.Arrays.fill(block, 2, 256 - digestInfo.length - 1, (byte) 0xff);
        System.arraycopy(digestInfo, 0, block, 256 - digestInfo.length, digestInfo.length);
        assertTrue(verify("SHA256withRSA", rsa, data, token.doSign(block, "rsa", 3, null)));
        // The PSS parameters (SHA-256, MGF1 with SHA-256, salt 32, trailer 1) go to doSign in DER
        // form with mechanism 0, and the verifier is set up with the same values.
        byte[] pss = new RSASSAPSSparams(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)),
                new ASN1Integer(32), new ASN1Integer(1)).getEncoded();
        Signature pssVerifier = Signature.getInstance("RSASSA-PSS");
        pssVerifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pssVerifier.initVerify(rsa);
        pssVerifier.update(data);
        assertTrue(pssVerifier.verify(token.doSign(hash, "rsa", 0, pss)));
        // JCA's SHA256withECDSA verifies DER signatures, so the token's EC output is in that form.
        assertTrue(verify("SHA256withECDSA", token.getPublicKey("ec"), data, token.doSign(hash, "ec", 0, null)));
        // Signing with an alias that does not exist fails with 10021.
        assertCode(10021, () -> token.doSign(hash, "none", 1, null));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsa);
        // Mechanism 1 undoes PKCS#1 v1.5 encryption padding; mechanism 4 decrypts raw, so the
        // NoPadding ciphertext gives back the whole 256-byte block.
        assertArrayEquals("secret".getBytes(), token.doDecrypt(cipher.doFinal("secret".getBytes()), "rsa", 1));
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, rsa);
        assertArrayEquals(block, token.doDecrypt(raw.doFinal(block), "rsa", 4));

        // the Sellatec provider, as a caller uses it
        Signature sellatec = Signature.getInstance("SHA256withRSA", SellatecSingleton.getSellatecProvider());
        sellatec.initSign(token.getPrivateKey("rsa"));
        sellatec.update(data);
        assertTrue(verify("SHA256withRSA", rsa, data, sellatec.sign()));
        // With no provider named, JCA chooses the provider at initSign by which one accepts the
        // token's key.
        Signature any = Signature.getInstance("SHA256withECDSA");
        any.initSign(token.getPrivateKey("ec"));
        any.update(data);
        assertTrue(verify("SHA256withECDSA", token.getPublicKey("ec"), data, any.sign()));
    }

    /**
     * Verifies with the default JCA providers, so every signature the token produces is checked
     * outside the token.
     */
    static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * A request is accepted only if it verifies with the public key it carries.
     */
    static PKCS10CertificationRequest checked(PKCS10CertificationRequest request) throws Exception {
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
        return request;
    }

    /**
     * The "MM-yyyy" date loses one leading zero, so month 3 gives "3-" followed by the year, as in
     * the date-based aliases checked below.
     */
    static String monthYear() {
        String s = new java.text.SimpleDateFormat("MM-yyyy").format(new java.util.Date());
        return s.startsWith("0") ? s.substring(1) : s;
    }

    /**
     * Swapping the family changes only the naming strategies; the keys created by earlier requests
     * stay on the token.
     */
    byte[] request(DSStrategy ds, CNSStrategy cns, KeyType type, KeyAlgo algo, int size) throws CapiException {
        token.setCardFamily(new CardFamily("T", PIN, PUK, cns, ds));
        return token.generateCertificateRequest(type, algo, size, "CN=Mario Rossi,O=Test", (List<GeneralNames>) null, null);
    }

    @Test
    void certificateRequests() throws Exception {
        open(0);
        // The email address is requested as a subject alternative name in the extension request
        // attribute, which is read back below.
        PKCS10CertificationRequest ds = checked(new PKCS10CertificationRequest(token.generateCertificateRequest(KeyType.DS, KeyAlgo.RSA, 2048,
                "CN=Mario Rossi,O=Test", List.of(new GeneralNames(GeneralName.rfc822Name, "mario@example.it")), null)));
        assertEquals("CN=Mario Rossi,O=Test", ds.getSubject().toString());
        Extensions requested = Extensions.getInstance(ds.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        assertEquals("mario@example.it", org.bouncycastle.asn1.x509.GeneralNames.fromExtensions(requested, Extension.subjectAlternativeName).getNames()[0].getName().toString());
        assertEquals(1, token.getKeyUsage("DS3", false)); // DS keys only sign
        checked(new PKCS10CertificationRequest(request(DSStrategy.LABEL2, CNSStrategy.NONE, KeyType.DS, KeyAlgo.RSA, 2048)));
        checked(new PKCS10CertificationRequest(request(DSStrategy.LABEL3, CNSStrategy.NONE, KeyType.DS, KeyAlgo.RSA, 2048)));
        checked(new PKCS10CertificationRequest(request(DSStrategy.LABEL3, CNSStrategy.NONE, KeyType.DS, KeyAlgo.EC, 256)));
        checked(new PKCS10CertificationRequest(request(DSStrategy.PORTAL, CNSStrategy.NONE, KeyType.DS, KeyAlgo.RSA, 2048)));
        checked(new PKCS10CertificationRequest(request(DSStrategy.NONE, CNSStrategy.LABEL, KeyType.CNS, KeyAlgo.RSA, 1024)));
        checked(new PKCS10CertificationRequest(request(DSStrategy.NONE, CNSStrategy.LABEL, KeyType.CNS, KeyAlgo.RSA, 2048)));
        checked(new PKCS10CertificationRequest(request(DSStrategy.NONE, CNSStrategy.PORTAL, KeyType.CNS, KeyAlgo.RSA, 1024)));
        checked(new PKCS10CertificationRequest(request(DSStrategy.NONE, CNSStrategy.NONE, KeyType.P11, KeyAlgo.EC, 256)));
        // The aliases that the requests above generated under their strategies.
        for (String alias : new String[] { "DS3", "Firma0", "DS0", "DS10", "Firma Digitale Qualificata " + monthYear(), "CNS0", "CNS1",
                "Alias Authentication/CNS " + monthYear(), "GenericKey0" }) {
            assertTrue(token.exist(alias), alias);
        }
        // A key type whose strategy is NONE fails with 3011, and so does a 1024-bit DS request
        // under LABEL.
        assertCode(3011, () -> request(DSStrategy.NONE, CNSStrategy.LABEL, KeyType.DS, KeyAlgo.RSA, 2048));
        assertCode(3011, () -> request(DSStrategy.LABEL, CNSStrategy.LABEL, KeyType.DS, KeyAlgo.RSA, 1024));
        assertCode(3011, () -> request(DSStrategy.LABEL, CNSStrategy.NONE, KeyType.CNS, KeyAlgo.RSA, 2048));
        assertCode(10032, () -> request(DSStrategy.NONE, CNSStrategy.LABEL, KeyType.CNS, KeyAlgo.RSA, 1024)); // CNS0 is taken

        PublicKey pub = token.getPublicKey("DS3");
        PrivateKey priv = token.getPrivateKey("DS3");
        X500Name subject = new X500Name("CN=Old Style");
        // The older calls take the subject and both key objects; certReq returns PEM both for an
        // alias and for explicit keys with a provider name.
        checked(new PKCS10CertificationRequest(token.generatePKCS10CertificationRequest(subject, pub, priv)));
        for (String pem : new String[] { token.certReq("DS3", subject), token.certReq(subject, pub, priv, "Sellatec") }) {
            try (PEMParser parser = new PEMParser(new StringReader(pem))) {
                assertEquals(subject, checked((PKCS10CertificationRequest) parser.readObject()).getSubject());
            }
        }
    }
}
