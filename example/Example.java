/*
 * Lists the cards found through the card store named by args[0] and prints each one's family,
 * serial, reader and ATR, exiting with status 1 when there is none. It then opens the first card's
 * token with the PIN in args[1] and lists its objects. It reuses the first key it finds, or
 * generates a pair under a fixed alias. Last, it signs a SHA-256 DigestInfo through the token and
 * prints the signature's length.
 */
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardService;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.provider.pkcs11.PKCS11Token;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Finds the cards, opens the first card's token with a PIN, lists its objects, makes a key pair
 * when there is none, and signs with it.
 *
 *   java ... example/Example.java STORE PIN
 */
public class Example {

    public static void main(String[] args) throws Exception {
        List<Card> cards = CardService.getInstance(new File(args[0])).retrieveCardList();
        for (Card card : cards) {
            System.out.println("Card: family " + card.getCardFamily().getName() + ", serial " + card.getSerial() + ", reader "
                    + card.getSlot().getInfo().description() + ", ATR " + card.getAtr().getMessage());
        }
        if (cards.isEmpty()) {
            System.out.println("No card found");
            System.exit(1);
        }
        // Only the first card is used; its token is cast to PKCS11Token because the object
        // listing, key generation and signing calls below belong to that class.
        PKCS11Token token = (PKCS11Token) cards.get(0).getToken();
        try {
            token.openSession(false, args[1]);
            for (String alias : token.listObjects(null, (byte) 0x1f)) {
                System.out.println("Object: " + alias + " (type " + token.getObjectType(alias) + ")");
            }
            String[] keys = token.listObjects(null, (byte) 0x08);
            // The first listed key is taken as it is; the fixed alias is used only when the list
            // is empty.
            String alias = keys.length > 0 ? keys[0] : "Example key";
            if (keys.length == 0) {
                token.genKeyPair(alias, 3, 2048, 0);
                System.out.println("Generated key pair: " + alias);
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest("Hello from the example".getBytes());
            // The hash is wrapped in a DER DigestInfo with the SHA-256 OID and NULL parameters,
            // the same form SellatecSignature builds for RSA keys before it calls doSign.
            byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded();
            // Padding type 1 is the value the Sellatec provider passes; only the signature's
            // length is printed.
            System.out.println("Signature with " + alias + ": " + token.doSign(digestInfo, alias, 1, null).length + " bytes");
            token.closeSession();
        } catch (CapiException e) {
            // A CapiException prints its numeric code and message, then the process exits with
            // status 1.
            System.out.println("Error " + e.getErrorCode() + ": " + e.getMessage());
            System.exit(1);
        } finally {
            token.finalizeLib();
        }
    }
}
