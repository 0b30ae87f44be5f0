/*
 * Checks the parts of card handling that need no card or module: how the card store file loads,
 * how an ATR and its reader resolve to a card family, and how the product-info JSON is parsed. The
 * family helper wraps CardService.getFromAtr and returns null when nothing matches, and storeFile
 * turns the checked IOException into an unchecked one so the helper can be used inside assertion
 * lambdas.
 */
package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.*;
import static testhost.TestHost.*;

import it.sellatec.ellips.util.ATR;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The rules that need no card and no module: the card store, ATR matching, product info.
 */
class CardRulesTest {

    /**
     * The reader is always "Virtual PCD 00 00"; a null match yields null rather than a family
     * name.
     */
    static String family(String atr) {
        CardFamilyMatch match = CardService.getInstance(storeFile()).getFromAtr(new ATR(atr, "Virtual PCD 00 00"));
        return match == null ? null : match.getFamily().getName();
    }

    /**
     * Rethrows IOException as IllegalStateException so callers need no throws clause.
     */
    static File storeFile() {
        try {
            return store();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void atrMatching() {
        // The lowercased ATR still hits the exact entry, so ATR matching does not depend on hex
        // case.
        assertEquals("FA", family(ATR_A.toLowerCase())); // the exact entry wins over the regex that also matches
        assertEquals("FL", family("3B8F8001804F0CA000000306030001000000FF"));
        assertEquals("FATH", family("3B0441424 3A0".replace(" ", ""))); // fourth historical byte 0xA0 is -96
        assertNull(family(ATR_UNKNOWN)); // "8F80" matches a part only, and there are no historical bytes to try
        // getFromAtr lets the NumberFormatException raised on this ATR reach the caller.
        assertThrows(NumberFormatException.class, () -> family("3B0441424344"));
        // A CustomOverride match reports "CUSTOMOVERRIDE" as its terminal name whatever reader the
        // ATR came from, while an ordinary match reports the reader name in lower case.
        CardFamilyMatch custom = CardService.getInstance(storeFile()).getFromAtr(new ATR("3B0A00", "Virtual PCD 00 01"));
        assertEquals("CUSTOMOVERRIDE", custom.getTerminalName());
        assertEquals("virtual pcd 00 00", CardService.getInstance(storeFile()).getFromAtr(new ATR(ATR_A, "Virtual PCD 00 00")).getTerminalName());
    }

    @Test
    void storeLoading() throws Exception {
        // The test store holds 2 complete, 4 regex and 2 historical ATR entries.
        CardStore store = CardStore.getInstance(store());
        assertEquals(2, store.getCompleteAtr().size());
        assertEquals(4, store.getRegexAtr().size());
        assertEquals(2, store.getHistoricalAtr().size());
        assertTrue(store.getCardLibraries().contains(CardLibrary.bit4IdUniversal));
        CardFamily fa = store.getCompleteAtr().get(0).getCardFamily();
        assertEquals("FA", fa.getName());
        assertEquals(2, fa.getLib().size());
        // A null file loads the bundled store, which has no complete ATR entries.
        assertTrue(CardStore.getInstance(null).getCompleteAtr().isEmpty()); // the bundled store

        // The same temporary file is rewritten twice: first with a family whose library reference
        // is unknown, then with an ATR naming a family that does not exist; both make getInstance
        // throw IOException.
        File bad = File.createTempFile("store", ".json");
        Files.writeString(bad.toPath(), "{ \"families\": [ { \"name\": \"F\", \"libReferences\": [\"nowhere\"], \"matchableLibReferences\": [] } ] }");
        assertTrue(assertThrows(IOException.class, () -> CardStore.getInstance(bad)).getMessage().startsWith("No Drive Found"));
        Files.writeString(bad.toPath(), "{ \"atrs\": [ { \"type\": \"COMPLETE\", \"value\": \"3B00\", \"family\": \"nobody\" } ] }");
        assertThrows(IOException.class, () -> CardStore.getInstance(bad));
        bad.delete();
    }

    @Test
    void productInfo() {
        CardProductInfo info = new CardProductInfo("{\"manufacturer\":\"NXP\",\"platform_name\":\"JCOP4 P71\",\"platform_version\":\"4.7\"}");
        assertEquals(CardProductInfo.Manufacturer.NXP, info.getManufacturer());
        assertEquals("JCOP4 P71", info.getDescription());
        assertEquals("4.7", info.getVersion());
        // Without platform_name, the manufacturer and version are still read from the remaining
        // keys.
        info = new CardProductInfo("{\"manufacturer\": \"NXP\", \"platform_version\": \"4.7\"}");
        assertEquals(CardProductInfo.Manufacturer.NXP, info.getManufacturer());
        assertEquals("4.7", info.getVersion());
        // An unknown manufacturer maps to OTHER, and a lowercase name still maps to its own
        // constant.
        assertEquals(CardProductInfo.Manufacturer.OTHER, new CardProductInfo("{\"manufacturer\":\"Acme\"}").getManufacturer());
        assertEquals(CardProductInfo.Manufacturer.IDEMIA, new CardProductInfo("{\"manufacturer\":\"idemia\"}").getManufacturer());
        // An empty string gives NONE and an empty description.
        CardProductInfo none = new CardProductInfo("");
        assertEquals(CardProductInfo.Manufacturer.NONE, none.getManufacturer());
        assertEquals("", none.getDescription());
    }
}
