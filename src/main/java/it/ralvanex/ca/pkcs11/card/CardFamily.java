/*
 * Describes one family of cards: its name, default PIN and PUK, its strategies, and the PKCS#11
 * libraries that can drive it; it then loads one of those libraries and remembers it as the
 * family's native module. Library names are kept as strings in libReferences and in the
 * MatchableLibReference rules, while the CardLibrary objects, the chosen library and the
 * rule-to-library map are transient, so rebuild resolves the names against a CardStore and must
 * run before loading when those fields are empty. getPKCS11 returns the already selected library
 * if there is one. Otherwise it uses the default strategy, which takes the first list entry that
 * loads, or the LABEL strategy, which reads a token label and lets the label rules choose. A
 * successful load in findLibAndInstancePkcs11, or when a library is kept by the label check,
 * records the library through selectLibrary, so later calls skip the search.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class CardFamily {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private String name;
    /**
     * Transient, so it is not carried across serialization. It is set only by selectLibrary or
     * setSelected_lib, and once set it short-circuits getPKCS11.
     */
    private transient CardLibrary selected_lib;
    private String defaultPIN;
    private String defaultPUK;
    private CNSStrategy cnsStrategy = CNSStrategy.NONE;
    private DSStrategy dsStrategy = DSStrategy.NONE;
    private FSStrategy fsStrategy = FSStrategy.NONE;
    private LibStrategy libStrategy = LibStrategy.NONE;
    /**
     * Resolved CardLibrary objects in trial order. Because the field is transient, rebuild
     * recreates the list when it is null and refills it from libReferences.
     */
    private transient LinkedList<CardLibrary> libs = null;
    /**
     * Drive names that survive serialization. addLib appends here together with libs, and rebuild
     * resolves each one back to a CardLibrary.
     */
    private final List<String> libReferences = new ArrayList();
    private List<MatchableLibReference> matchableLibReferences = new ArrayList();
    /**
     * Candidate libraries per rule, built by rebuild only under the LABEL strategy and read by
     * getPkcs11FromLabel.
     */
    private transient HashMap<MatchableLibReference, LinkedList<CardLibrary>> cardLibraryReferences = null;

    public CardFamily(String name, String defaultPIN, String defaultPUK, CNSStrategy cnsStrategy, DSStrategy dsStrategy) {
        this(name, defaultPIN, defaultPUK, cnsStrategy, dsStrategy, FSStrategy.NONE);
    }

    public CardFamily(String name, String defaultPIN, String defaultPUK, CNSStrategy cnsStrategy, DSStrategy dsStrategy, FSStrategy fsStrategy) {
        this.name = name;
        this.defaultPIN = defaultPIN;
        this.defaultPUK = defaultPUK;
        this.cnsStrategy = cnsStrategy;
        this.dsStrategy = dsStrategy;
        this.fsStrategy = fsStrategy;
        this.libs = new LinkedList();
    }

    public String getName() {
        return this.name;
    }

    public boolean isCustomOverride() {
        return this.name.equals(FamilyName.CUSTOM.get());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultPIN() {
        return this.defaultPIN;
    }

    public void setDefaultPIN(String defaultPIN) {
        this.defaultPIN = defaultPIN;
    }

    public String getDefaultPUK() {
        return this.defaultPUK;
    }

    public void setDefaultPUK(String defaultPUK) {
        this.defaultPUK = defaultPUK;
    }

    /**
     * Equality depends on the name alone, matching hashCode, so two families with the same name
     * but different libraries or strategies count as equal in sets and maps.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof CardFamily)) {
            return false;
        } else {
            CardFamily that = (CardFamily)o;
            return this.name.equals(that.name);
        }
    }

    public int hashCode() {
        int result = 7;
        result = 97 * result + (this.name != null ? this.name.hashCode() : 0);
        return result;
    }

    public LinkedList<CardLibrary> getLib() {
        return this.libs;
    }

    /**
     * Skips a library that libs already contains, so each added library's drive name is recorded
     * once in libReferences.
     */
    public void addLib(CardLibrary lib) {
        if (!this.libs.contains(lib)) {
            this.libs.add(lib);
            this.libReferences.add(lib.getDriveName());
        }

    }

    /**
     * Builds a multi-line listing with one "key value" line per non-null field, then each library
     * with its per-OS drives indented, then each rule's regex with its library names indented.
     */
    public String toString() {
        String response = "";
        if (this.name != null) {
            response = response + "name " + this.name + "\n";
        }

        if (this.selected_lib != null) {
            response = response + "selected_lib " + this.selected_lib.getDrive() + "\n";
        }

        if (this.defaultPIN != null) {
            response = response + "defaultPIN " + this.defaultPIN + "\n";
        }

        if (this.defaultPUK != null) {
            response = response + "defaultPUK " + this.defaultPUK + "\n";
        }

        if (this.cnsStrategy != null) {
            response = response + "cnsStrategy " + this.cnsStrategy.name() + "\n";
        }

        if (this.dsStrategy != null) {
            response = response + "dsStrategy " + this.dsStrategy.name() + "\n";
        }

        if (this.fsStrategy != null) {
            response = response + "fsStrategy " + this.fsStrategy.name() + "\n";
        }

        if (this.libReferences != null) {
            for (String libRef : this.libReferences) {
                response = response + "lib ref " + libRef + "\n";
            }
        }

        if (this.libs != null) {
            for (CardLibrary lib : this.libs) {
                response = response + "lib " + lib.getDriveName() + "\n";
                if (lib.getWindowsDrive() != null) {
                    response = response + "    " + lib.getWindowsDrive() + "\n";
                }

                if (lib.getLinuxDrive() != null) {
                    response = response + "    " + lib.getLinuxDrive() + "\n";
                }

                if (lib.getOsxDrive() != null) {
                    response = response + "    " + lib.getOsxDrive() + "\n";
                }
            }
        }

        if (this.matchableLibReferences != null) {
            for (MatchableLibReference ref : this.matchableLibReferences) {
                response = response + "regex " + ref.getLabelRegex() + "\n";
                for (String libRef : ref.getLibReferences()) {
                    response = response + "    " + libRef + "\n";
                }
            }
        }

        return response;
    }

    public CardLibrary getSelected_lib() {
        return this.selected_lib;
    }

    public void setSelected_lib(CardLibrary selected_lib) {
        this.selected_lib = selected_lib;
    }

    /**
     * Resolves every name in libReferences against the store's libraries and appends the matches
     * to libs; the first unknown name aborts with an IOException that names it. Under any strategy
     * other than LABEL it stops there. Under LABEL it also initializes each rule and maps the rule
     * to the libraries it names, failing the same way on an unknown name.
     */
    void rebuild(CardStore currentStore) throws IOException {
        if (this.libs == null) {
            this.libs = new LinkedList();
        }

        for (String libName : this.libReferences) {
            CardLibrary found;
            if ((found = this.searchLibraryFromName(currentStore, libName)) == null) {
                throw new IOException("No Drive Found --> " + libName);
            }
            this.libs.add(found);
        }

        if (LibStrategy.LABEL != this.libStrategy) {
            return;
        }

        if (this.cardLibraryReferences == null) {
            this.cardLibraryReferences = new HashMap();
        }

        for (MatchableLibReference ref : this.matchableLibReferences) {
            // Each rule is initialized here, before getPkcs11FromLabel later calls match on it.
            ref.init();
            for (String libName : ref.getLibReferences()) {
                CardLibrary found;
                if ((found = this.searchLibraryFromName(currentStore, libName)) == null) {
                    throw new IOException("No Drive Found --> " + libName);
                }

                // Entries are keyed by rule, and every library the rule names is appended under
                // it, so getPkcs11FromLabel finds the candidates of the rule that matched.
                this.cardLibraryReferences.computeIfAbsent(ref, (k) -> {
                    return new LinkedList<>();
                }).add(found);
            }
        }
    }

    /**
     * Linear search by exact drive-name equality. Returns the first match in store order, or null
     * when no library has that name.
     */
    private CardLibrary searchLibraryFromName(CardStore currentStore, String libName) {
        for (CardLibrary lib : currentStore.getCardLibraries()) {
            if (lib.getDriveName().equals(libName)) {
                return lib;
            }
        }

        return null;
    }

    public NativePKCS11 getPKCS11() throws CapiPKCS11Exception, IOException {
        return this.getPKCS11(true);
    }

    /**
     * A selected library is loaded directly, with no strategy or label check. Otherwise the
     * strategy decides, and both strategy paths throw UnsatisfiedLinkError rather than return null
     * when nothing loads.
     */
    public NativePKCS11 getPKCS11(boolean cache) throws CapiPKCS11Exception, IOException {
        if (this.getSelected_lib() != null) {
            logger.info("pkcs11: {}", this.getSelected_lib().getDriveName());
            return NativePKCS11.getInstance(this.getSelected_lib().getDrive(), cache);
        } else {
            return LibStrategy.LABEL == this.libStrategy ? this.getPkcs11LabelStrategy(cache) : this.getPkcs11DefaultStrategy(cache);
        }
    }

    /**
     * Walks libs in order and returns the first module that loads. If none loads, it throws
     * instead of returning null.
     */
    private NativePKCS11 getPkcs11DefaultStrategy(boolean cache) {
        NativePKCS11 nativePkcs11 = this.findLibAndInstancePkcs11(this.getLib(), cache);
        if (nativePkcs11 == null) {
            throw new UnsatisfiedLinkError("Unable to link any library of family " + this.getName());
        } else {
            return nativePkcs11;
        }
    }

    /**
     * Runs the label check below on each library in libs, in order, and returns the first non-null
     * result. A library that fails to load or shows no readable token label is skipped.
     */
    private NativePKCS11 getPkcs11LabelStrategy(boolean cache) {
        for (CardLibrary library : this.getLib()) {
            NativePKCS11 pkcs11 = this.getPkcs11LabelStrategy(library, cache);
            if (pkcs11 != null) {
                return pkcs11;
            }
        }

        throw new UnsatisfiedLinkError("Unable to link any library of family " + this.getName());
    }

    /**
     * Loads the module with caching on so the token label can be read, then finalizes it when
     * caching was not requested. No label means null, so the caller moves on; a label with no
     * usable rule still selects and returns this library. Example: rule R lists libB, and libA
     * loads and shows a label that R matches; libA is not in R's list, so libB is tried and
     * returned if it loads.
     */
    private NativePKCS11 getPkcs11LabelStrategy(CardLibrary library, boolean cache) {
        logger.info("look for library {}", library.getDriveName());

        try {
            NativePKCS11 pkcs11 = NativePKCS11.getInstance(library.getDrive(), true);
            String label = this.getLabelFromPkcs11(pkcs11);
            if (!cache) {
                pkcs11.libFinalizePublic();
            }

            if (label == null) {
                return null;
            } else {
                NativePKCS11 matchedPkcs11 = this.getPkcs11FromLabel(library, label, pkcs11, cache);
                if (matchedPkcs11 != null) {
                    return matchedPkcs11;
                } else {
                    this.selectLibrary(library);
                    return pkcs11;
                }
            }
        } catch (Throwable e) {
            // Throwable is caught so that a library failing with an Error as well as an exception
            // only causes a skip to the next candidate.
            logger.debug("library not found {}", library.getDrive(), e);
            return null;
        }
    }

    /**
     * Rules are checked in list order. For a matching rule, the current library is kept if the
     * rule names it; otherwise the rule's libraries as mapped by rebuild are tried, and if none
     * loads, the next matching rule is checked. This relies on rebuild having filled
     * cardLibraryReferences. Null means no matching rule produced a module.
     */
    private NativePKCS11 getPkcs11FromLabel(CardLibrary library, String label, NativePKCS11 pkcs11, boolean cache) {
        for (MatchableLibReference ref : this.matchableLibReferences) {
            if (ref.match(label)) {
                if (this.isLibraryCompatible(library, ref.getLibReferences())) {
                    this.selectLibrary(library);
                    return pkcs11;
                }

                NativePKCS11 nativePkcs11 = this.findLibAndInstancePkcs11(this.cardLibraryReferences.get(ref), cache);
                if (nativePkcs11 != null) {
                    return nativePkcs11;
                }
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive comparison of drive names.
     */
    private boolean isLibraryCompatible(CardLibrary library, String[] libReferences) {
        for (String ref : libReferences) {
            if (ref.equals(library.getDriveName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries each library in list order and selects the first one that loads. A load error of any
     * kind is logged at debug level and the next library is tried; null comes back when all fail
     * or the list is empty.
     */
    private NativePKCS11 findLibAndInstancePkcs11(List<CardLibrary> libs, boolean cache) {
        for (CardLibrary library : libs) {
            logger.info("look for library {}", library.getDriveName());

            try {
                NativePKCS11 pkcs11 = NativePKCS11.getInstance(library.getDrive(), cache);
                this.selectLibrary(library);
                return pkcs11;
            } catch (Throwable e) {
                logger.debug("library not found {}", library.getDrive(), e);
            }
        }

        return null;
    }

    private void selectLibrary(CardLibrary library) {
        this.setSelected_lib(library);
        logger.info("library selected");
    }

    /**
     * Returns the label of the first slot whose token info can be read, or null when there are no
     * slots or every read fails.
     */
    private String getLabelFromPkcs11(NativePKCS11 pkcs11) {
        PKCS11Slot[] slotArray = this.getSlotArray(pkcs11);
        logger.info("Number of cards found into the pkcs11 module slots: {}", slotArray.length);
        for (PKCS11Slot slot : slotArray) {
            String label = this.getLabelFromSlot(slot);
            if (label != null) {
                return label;
            }
        }

        return null;
    }

    /**
     * Never returns null: a null list and a CapiPKCS11Exception both become an empty array, so the
     * caller's loop simply finds no label.
     */
    private PKCS11Slot[] getSlotArray(NativePKCS11 pkcs11) {
        try {
            PKCS11Slot[] slotList = pkcs11.getSlotList(true);
            return slotList != null ? slotList : new PKCS11Slot[0];
        } catch (CapiPKCS11Exception e) {
            logger.error(e.getMessage());
            logger.debug("no card associated to this module was found into the slots");
            return new PKCS11Slot[0];
        }
    }

    /**
     * A token whose info cannot be read yields null, so that slot is skipped rather than ending
     * the search.
     */
    private String getLabelFromSlot(PKCS11Slot slot) {
        try {
            return slot.getTokenInfo().label();
        } catch (CapiPKCS11Exception e) {
            return null;
        }
    }

    public CNSStrategy getCnsStrategy() {
        return this.cnsStrategy;
    }

    public DSStrategy getDsStrategy() {
        return this.dsStrategy;
    }

    public FSStrategy getFsStrategy() {
        return this.fsStrategy;
    }

    public LibStrategy getLibStrategy() {
        return this.libStrategy;
    }

    /**
     * Only LABEL changes behaviour in rebuild and getPKCS11; every other value follows the default
     * path.
     */
    public void setLibStrategy(LibStrategy libStrategy) {
        this.libStrategy = libStrategy;
    }

    public List<MatchableLibReference> getMatchableLibReferences() {
        return this.matchableLibReferences;
    }

    public void setMatchableLibReferences(List<MatchableLibReference> matchableLibReferences) {
        this.matchableLibReferences = matchableLibReferences;
    }
}
