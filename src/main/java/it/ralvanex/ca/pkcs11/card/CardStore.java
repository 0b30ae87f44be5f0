package it.ralvanex.ca.pkcs11.card;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The card database: libraries, card families and the ATRs that identify them, read with Gson
 * from a JSON file of the form
 * <pre>
 * { "libraries": [ { "driveName": "...", "windowsDrive": "...", "osxDrive": "...", "linuxDrive": "..." } ],
 *   "families":  [ { "name": "...", "defaultPIN": "...", "defaultPUK": "...", "cnsStrategy": "LABEL",
 *                    "dsStrategy": "LABEL", "fsStrategy": "NONE", "libStrategy": "NONE",
 *                    "libReferences": [ "driveName", ... ],
 *                    "matchableLibReferences": [ { "labelRegex": "...", "libReferences": [ "driveName" ] } ] } ],
 *   "atrs":      [ { "type": "COMPLETE", "value": "3b...", "family": "name" } ] }
 * </pre>
 * A family's libraries are named by driveName, among the CardLibrary constants and the store's
 * own libraries.
 */
public class CardStore {
    /**
     * The store bundled with the library, read when no file is given.
     */
    static final String BUNDLED_STORE = "cardstore.json";

    private List<CardLibrary> libraries = new ArrayList<>();
    private List<CardFamily> families = new ArrayList<>();
    private List<Atr> atrs = new ArrayList<>();
    private transient List<CardLibrary> cardLibraries;

    /**
     * Reads the store from file, or the bundled store when file is null, and links its families
     * to their libraries and its ATRs to their families.
     *
     * @throws IOException when the store can't be read, or names a library or family it lacks
     */
    public static CardStore getInstance(File file) throws IOException {
        InputStream in = file == null ? CardStore.class.getResourceAsStream(BUNDLED_STORE) : new FileInputStream(file);
        if (in == null) {
            throw new IOException("No bundled card store");
        }
        CardStore store;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            store = new Gson().fromJson(reader, CardStore.class);
        } catch (JsonParseException e) {
            throw new IOException("Invalid card store: " + e.getMessage(), e);
        }
        if (store == null) {
            throw new IOException("Empty card store");
        }
        store.init();
        return store;
    }

    private void init() throws IOException {
        this.cardLibraries = new ArrayList<>();
        for (Field field : CardLibrary.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == CardLibrary.class) {
                try {
                    this.cardLibraries.add((CardLibrary) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
        }
        if (this.libraries != null) {
            this.cardLibraries.addAll(this.libraries);
        }
        if (this.families == null) {
            this.families = new ArrayList<>();
        }
        for (CardFamily family : this.families) {
            family.rebuild(this);
        }
        if (this.atrs == null) {
            this.atrs = new ArrayList<>();
        }
        for (Atr atr : this.atrs) {
            CardFamily family = findFamily(atr.getFamilyName());
            if (family == null) {
                throw new IOException("No Family Found --> " + atr.getFamilyName());
            }
            atr.setCardFamily(family);
        }
    }

    private CardFamily findFamily(String name) {
        for (CardFamily family : this.families) {
            if (family.getName().equals(name)) {
                return family;
            }
        }
        return null;
    }

    /**
     * The CardLibrary constants, then the libraries the store defines.
     */
    public List<CardLibrary> getCardLibraries() {
        return this.cardLibraries;
    }

    public List<Atr> getCompleteAtr() {
        return atrsOfType(AtrType.COMPLETE);
    }

    public List<Atr> getRegexAtr() {
        return atrsOfType(AtrType.REGEX);
    }

    public List<Atr> getHistoricalAtr() {
        return atrsOfType(AtrType.HISTORICAL);
    }

    private List<Atr> atrsOfType(AtrType type) {
        List<Atr> result = new ArrayList<>();
        for (Atr atr : this.atrs) {
            if (atr.getType() == type) {
                result.add(atr);
            }
        }
        return result;
    }
}
