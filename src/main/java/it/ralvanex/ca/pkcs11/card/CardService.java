package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.KeyHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.ellips.util.java6.PCSC6;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.Pkcs11ExceptionUtils;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import it.sellatec.pkcs11.nat.Platform;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.pcsc.SCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

/**
 * Card service main class
 */
public class CardService {

    /**
     * Shared with CardMonitorTask, whose polling thread logs through this same logger.
     */
    static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    // family
    public static final CardFamily akFamily;

    static {
        // Fixed family used for the HID slot scan in retrieveCardList. Its libraries are added
        // only when the service is constructed.
        akFamily = new CardFamily("AK", "12345", "12345678", CNSStrategy.LABEL, DSStrategy.LABEL);
    }

    // store
    private CardStore cardStore = null;

    // terminals
    static List<CardTerminal> terminals = new ArrayList<>();
    /**
     * Created lazily by the monitor task, and replaced when the smart card service reports that it
     * stopped.
     */
    static TerminalFactory terminalFactory = null;

    // key handlers
    final static List<KeyHandler> keyHandlers = new ArrayList<>();

    // monitor
    static boolean stopMonitor = false;
    /**
     * Set by CardMonitorTask. Cleared only by finalize, through stopMonitor.
     */
    static Thread monitorThread = null;
    /**
     * Set when the first listener starts monitoring. Cleared only in finalize, so a later
     * addListener can start a new monitor.
     */
    private static boolean monitoring = false;
    /**
     * Locked on itself both when listeners are added or removed and while the monitor thread
     * dispatches events.
     */
    static final List<ReaderListener> readerListeners = new ArrayList<>();

    private static CardService instance = null;

    /**
     * Get the service instance
     * @return card service
     */
    public static CardService getInstance() {
        // The first call decides which store file is used. Later calls return the existing
        // instance.
        if (instance == null) {
            instance = new CardService(null);
        }
        return instance;
    }

    /**
     * Get the service instance
     * @param filePath file containing all the card store definition
     * @return card service
     */
    public static CardService getInstance(File filePath) {
        // If an instance already exists, filePath is ignored and the earlier store is kept.
        if (instance == null) {
            instance = new CardService(filePath);
        }
        return instance;
    }

    /**
     * On IOException the store stays null and akFamily gets no libraries, since addLib follows
     * getInstance in the same try. retrieveCardList then throws "No Card Database Found".
     */
    private CardService(File filePath) {
        try {
            cardStore = CardStore.getInstance(filePath);
            akFamily.addLib(CardLibrary.bit4IdUniversalEmbedded);
            akFamily.addLib(CardLibrary.bit4IdUniversal);
        } catch (IOException e) {
            logger.error("Impossibile inizializzare lo store delle carte {}", e.getMessage(), e);
        }
    }

    /**
     * Return the internal store of card definitions
     * @return the card store
     */
    public CardStore getCardStore() {
        return cardStore;
    }

    /**
     * Find the matching cards, family and card manufacturer for the given ATR
     * @param atr the ATR
     * @return The matching card
     */
    public CardFamilyMatch getFromAtr(ATR atr) {
        // Both values are lowercased, and the regex entries are lowercased too, so every
        // comparison below ignores case.
        String atrValue = atr.getMessage().toLowerCase();
        String terminalName = atr.getTerminalName().toLowerCase();
        logger.debug("Search matching for ATR {}", atrValue);

        // Lookup order: exact ATR, then regex, then historical byte. The first hit wins, so an
        // exact entry takes precedence over a regex that also matches.
        for (Atr a : cardStore.getCompleteAtr()) {
            if (a.getType() == AtrType.COMPLETE) {
                if (a.getValue().equalsIgnoreCase(atrValue)) {
                    return new CardFamilyMatch(a.getCardFamily(), terminalName);
                }
            }
        }

        for (Atr a : cardStore.getRegexAtr()) {
            // matches() requires the whole lowercased ATR to fit the pattern, not just a
            // substring.
            Pattern p = Pattern.compile(a.getValue().toLowerCase());
            Matcher m = p.matcher(atrValue);
            if (m.matches()) {
                return new CardFamilyMatch(a.getCardFamily(), terminalName);
            }
        }

        // Parses the original hex string rather than the lowercased copy.
        javax.smartcardio.ATR cardTerminalAtr = new javax.smartcardio.ATR(PCSC6.hexStringToByteArray(atr.getMessage()));
        byte[] bbb = cardTerminalAtr.getHistoricalBytes();
        // Only the fourth historical byte (index 3) is compared. An ATR with fewer than four
        // historical bytes skips this stage and the method returns null.
        if (bbb != null && bbb.length >= 4) {
            byte b = bbb[3];
            for (Atr a : cardStore.getHistoricalAtr()) {
                // The stored value is parsed as a signed decimal byte, e.g. "-96" matches
                // historical byte 0xA0. A non-numeric value, or one outside -128..127, throws
                // NumberFormatException out of this method.
                byte pb = new Byte(a.getValue());
                if (pb == b)
                    return new CardFamilyMatch(a.getCardFamily(), terminalName);
            }
        }

        // null means no family was recognised, and retrieveCardList skips that ATR.
        return null;
    }

    /**
     * Look for all cards connected to the HID reader by reading ATR, name associated to the reader and general token informations
     *
     * @return List of found cards at moment of invocation
     * @throws IOException
     * @throws CapiException
     * @throws CapiPKCS11Exception
     */
    public List<Card> retrieveCardList() throws IOException, CapiException, CapiPKCS11Exception {
        List<Card> lstCards = new ArrayList<Card>();

        if (cardStore == null)
        {
            throw new IOException("No Card Database Found");
        }

        // Runs the converter before ATRs are read so the readers it exposes can be listed. Returns
        // at once if no path is set or the background converter is alive.
        HIDtoCCIDConverter.startAndWait();
        List<ATR> atrList = SCardUtils.retrieveATR();
        logger.info("Individuati {} ATR", atrList.size());

        // list cards and for each one find slot information
        for (ATR atr : atrList) {
            CardFamilyMatch family = getFromAtr(atr);
            if (family == null) {
                continue;
            }

            // Only the first matching card for each ATR is kept.
            List<Card> tempLstCards = listCardsForFamily(family, lstCards, atr);

            if (tempLstCards != null && tempLstCards.size() > 0) {
                lstCards.add(tempLstCards.get(0));
            }
        }

        List<Card> newCards = new ArrayList<Card>();

        // Second pass: HID slots seen by the fixed family that were not already matched through an
        // ATR. If the module is null (library not loadable or already initialized), this pass is
        // skipped.
        NativePKCS11 pkcs1 = initModule(akFamily);
        if (pkcs1 != null) {
            try {
                // list all the slots
                PKCS11Slot[] slots = pkcs1.getSlotList(true);
                if (slots != null) {
                    for (PKCS11Slot s : slots) {
                        if (isNewHidSlot(s, lstCards)) {
                            // new slot identified!
                            Card card = new Card();
                            card.setCardFamily(akFamily);
                            card.setSerial(s.getTokenInfo().serialNumber());
                            card.setSlot(s);
                            card.setpData(PData.getInstance(card));

                            // retrieve associated ATR
                            for (ATR atr : atrList) {
                                // The ATR is linked by exact terminal name. If no name matches,
                                // the card has no ATR.
                                if (s.getInfo().description().equals(atr.getTerminalName())) {
                                    card.setAtr(atr);
                                    break;
                                }
                            }

                            newCards.add(card);
                        }
                    }
                }
            } finally {
                // Releases the module even when the slot scan throws.
                pkcs1.libFinalizePublic();
            }
        }

        // New cards are appended only after the loop, so isNewHidSlot compares against ATR-matched
        // cards alone. Two HID slots with the same description are therefore both added.
        if (!newCards.isEmpty()) {
            lstCards.addAll(newCards);
        }

        return lstCards;
    }

    /**
     * Check if an HID slot is new
     *
     * @param targetSlot targe slot to check
     * @param lstCards   current list of cards
     * @return true if targe slot is not in the list
     * @throws CapiPKCS11Exception
     */
    private static boolean isNewHidSlot(PKCS11Slot targetSlot, List<Card> lstCards) throws CapiPKCS11Exception {
        String targetSlotDescription = targetSlot.getInfo().description();
        logger.debug("Description dello slot che sto analizzando: {}", targetSlotDescription);

        // Only slots whose description starts with "HID" are candidates. The check is
        // case-sensitive.
        if (!targetSlotDescription.startsWith("HID")) {
            logger.debug("Ritorno false, la description non inizia per HID");
            return false;
        }

        if (lstCards.isEmpty()) {
            logger.debug("Ritorno true, la lista lstCards e' vuota");
            return true;
        }

        // Guarded because building each line queries every card's slot info.
        if (logger.isDebugEnabled()) {
            logger.debug("Lista lstCards contiene {} elementi:", lstCards.size());
            for (Card card : lstCards) {
                logger.debug("-> Card serial: {}, Family name: {}, Slot description: {}",
                        card.getSerial(),
                        card.getCardFamily().getName(),
                        card.getSlot().getInfo().description()
                );
            }
        }

        // A slot is identified by its description, not by card serial.
        for (Card card : lstCards) {
            if(targetSlotDescription.equals(card.getSlot().getInfo().description())) {
                // the slot is not new... it's already in the list
                logger.debug("Ritorno false, targetSlot-description [{}] coincide con card slot description [{}]", targetSlotDescription, card.getSlot().getInfo().description());
                return false;
            }
        }

        logger.debug("Ritorno true, targetSlot ancora non riconosciuto");
        return true;
    }

    /**
     * Returns list of reader and matched card for a specific family
     *
     * @param family Card family
     * @param lstCards list containing all cards found into previous fw iteraion
     * @param atr ATR hex value associated to the current reader
     *
     * @return list of matched cards or null if the slots can't be read
     */
    static List<Card> listCardsForFamily(CardFamilyMatch family, List<Card> lstCards, ATR atr) {
        logger.debug("start listing all card supported by family");
        logger.info("Search card for family {}", family.getFamily().getName());
        if (logger.isDebugEnabled()) {
            logger.debug("Referenced libraries: ");
            for (CardLibrary lib : family.getFamily().getLib()) {
                logger.debug("{}\n windows:{}\n osx:{}\n linux:{}", lib.getDriveName(), lib.getWindowsDrive(), lib.getOsxDrive(), lib.getLinuxDrive());
            }
        }
        logger.info("Terminal name: {}", family.getTerminalName());

        // targets of this very method
        List<Card> cards = new ArrayList<Card>();
        NativePKCS11 pkcs11 = null;

        try {
            // A null module throws here and is caught by the Throwable handler below, so the
            // method returns an empty list rather than null.
            if((pkcs11 = family.getFamily().getPKCS11(true)) == null) {
                throw new CapiException("pkcs11 null", 11000);
            }

            String driverManufacturer = pkcs11.getInfo().manufacturerID();
            logger.info("Drive manufacturer: {}", driverManufacturer);

            // get first array of available cards/slots
            PKCS11Slot[] slots = null;
            try {
                // An empty slot list throws IOException, which this inner catch does not handle.
                // It reaches the outer handler, and the result is an empty list. A
                // CapiPKCS11Exception instead returns null.
                if ((slots = pkcs11.getSlotList(true)) == null || slots.length == 0) {
                    throw new IOException("No card found");
                }
            } catch (CapiPKCS11Exception e) {
                logger.error(e.getMessage());
                logger.debug("no card associated to this module was found into the slots");
                return null;
            }

            logger.info("Number of cards found into the pkcs11 module slots: {}", slots.length);

            // foreach card...
            for (int i = 0; i < slots.length; i++) {
                PKCS11Slot s = slots[i];
                if (s instanceof NativePKCS11Slot) {
                    logger.info("Slot native ID......: {}", ((NativePKCS11Slot) s).getNativeID());
                }

                try {
                    String cardManufacturer, cardSerial, slotName;
                    /* get the card serial */
                    try {
                        PKCS11TokenInfo pti = s.getTokenInfo();
                        cardManufacturer = pti.manufacturer().trim();
                        cardSerial = pti.serialNumber().trim();
                        slotName = s.getInfo().description().trim();

                        logger.info("Card manufacturer...: [{}]", cardManufacturer);
                        logger.info("Card serial.........: [{}]", cardSerial);
                        logger.info("Card slot name......: [{}]", slotName);

                        // .. continue to next card if athena driver is used and smartcard manufacturer its not athena
                        if (cardManufacturer.toUpperCase().contains("ATHENA")) {
                            if (!driverManufacturer.toUpperCase().contains("ATHENA")) {
                                logger.info("Smartcard Athena on non-Athena driver!");
                                continue;
                            }
                        }

                        // .. skip card slot if is not the slot this thread is looking for
                        if (!family.getTerminalName().equals("CUSTOMOVERRIDE") && !family.getTerminalName().toLowerCase().startsWith(slotName.toLowerCase())) {
                            logger.debug("Carta skippata in quanto il lettore non corrisponde a quello rilevato in fase di match atr");
                            continue;
                        }

                        // .. log if this card was already recognized
                        for (Card card : lstCards) {
                            // Only logs: a card already in lstCards is still added again below.
                            if (card.getSerial().equals(cardSerial)) {
                                logger.debug("Carta skippata in quanto già rilevata precedentemente");
                            }
                        }
                    } catch (CapiPKCS11Exception ex) {
                        logger.debug(ex.getMessage(), ex);
                        // Either the code or the message identifies CKR_TOKEN_NOT_RECOGNIZED. Any
                        // other error is rethrown to the catch below, which logs it and skips the
                        // slot.
                        if (ex.getErrorCode() == 0xE1 || "CKR_TOKEN_NOT_RECOGNIZED".equals(ex.getMessage())) {
                            // skip card slot if the card was recognized by (only by) another driver
                            logger.info("skip: found a smartcard that matches with another manufacturer driver");
                            continue;
                        } else {
                            throw ex;
                        }
                    }

                    // retrieve card object
                    Card card = new Card();
                    card.setCardFamily(family.getFamily());
                    card.setSerial(cardSerial);
                    card.setSlot(slots[i]);
                    // The index within this slot array, not the native slot ID.
                    card.setSlotId(i);
                    card.setAtr(atr);
                    card.setpData(PData.getInstance(card));

                    cards.add(card);
                    logger.info("This card is added to the module card list");

                    // On Mac the scan stops after the first added card for this module.
                    if (Platform.isMac()) {
                        /* for Mac only (don't change benahvior of other os!)
                         * no more cards are contained into the module for this family
                         * avoid to check card */
                        logger.info("for Mac only: no more cards are considered for this module!");
                        break;
                    }
                } catch (Exception ex) {
                    // A failure on one slot skips only that slot. Cards already collected are
                    // kept.
                    logger.error("skip: " + ex.getMessage(), ex);
                    continue;
                }
            }

        } catch (Throwable ex) {
            // if there's a problem finding a card for a family it is ignored
            logger.error(ex.getMessage(), ex);
            logger.debug("Generic exception! The card list may be incomplete!");
        } finally {
            logger.debug("end listing all card supported by family");
            // Runs on every exit path, including the early null return.
            if (pkcs11 != null) {
                pkcs11.libFinalizePublic();
            }
        }

        return cards;
    }

    /**
     * Load the PKCS11 library for a GIVEN family.
     *
     * @param family card family
     * @return the loaded module, or null if it couldn't be loaded
     * @throws CapiException
     */
    public static NativePKCS11 initModule(CardFamily family) throws CapiException{
        logger.debug("initModule() start");

        NativePKCS11 pkcs11 = null;
        try {
            logger.debug("module need to be initialized");
            pkcs11 = family.getPKCS11(true);
            logger.debug("initialization done");
        } catch (CapiPKCS11Exception cp) {
            // The already-initialized case is ignored, but pkcs11 stays null, so the caller
            // receives null.
            if (cp.getErrorCode() == 0x191 || "CKR_CRYPTOKI_ALREADY_INITIALIZED".equals(cp.getMessage())) {
                // avoid double initialization
                logger.debug("module is already intialized and a 'double initialization' exception was generated, but the exception is ignored");
            } else {
                logger.error(cp.getMessage(), cp);
                throw Pkcs11ExceptionUtils.toCapiException(cp);
            }
        } catch (UnsatisfiedLinkError e) {
            // If the native library cannot be linked, the selected library is cleared and null is
            // returned without an exception.
            family.setSelected_lib(null);
            logger.error(e.getMessage());
        } catch (Exception ce) {
            logger.error(ce.getMessage(), ce);
            // Other failures are wrapped with code 11000, the same code used for a null module in
            // listCardsForFamily.
            throw new CapiException(ce.getMessage(), 11000);
        } finally {
            logger.debug("initModule() end");
        }

        return pkcs11;
    }

    /**
     * Only sets flags. The monitor loop sees stopMonitor at its next iteration, within about one
     * second.
     */
    public void finalize() throws Throwable {
        logger.debug("CardMonitor -> stop()");
        monitoring = false;
        if (monitorThread != null) {
            stopMonitor = true;
        }

        super.finalize();
    }

    /**
     * Uses contains(), so terminals are compared with CardTerminal.equals.
     */
    static boolean hasNewTerminals(List<CardTerminal> polledTerminals) {
        for (CardTerminal t : polledTerminals) {
            if (!terminals.contains(t)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasRemovedTerminals(List<CardTerminal> polledTerminals) {
        for (CardTerminal t : terminals) {
            if (!polledTerminals.contains(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add reader card event listener
     *
     * @param tListener listener
     */
    public void addListener(ReaderListener tListener) {
        if (tListener == null)
            return;

        synchronized (readerListeners) {
            readerListeners.add(tListener);
        }

        // Monitoring starts with the first listener. Removing every listener does not stop it.
        if (!monitoring) {
            logger.info("Start card monitoring");
            monitoring = true;
            // CardMonitorTask starts its own "CardMonitor" thread, so this thread ends soon after
            // starting it.
            Thread thread = new Thread(new CardMonitorTask(this));
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Detach listener
     *
     * @param tListener listener to remove
     */
    public void removeListener(ReaderListener tListener) {
        if (tListener == null)
            return;
        synchronized (readerListeners) {
            readerListeners.remove(tListener);
        }
    }
}
