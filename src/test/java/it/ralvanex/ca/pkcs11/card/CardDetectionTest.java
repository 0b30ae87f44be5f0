/*
 * Runs card detection through CardService against virtual cards, each a child process started by
 * insert and recorded in cards. removeCards ends every recorded process, clears the converter path
 * property, releases the modules and waits until no ATR is reported, so each test starts with
 * empty readers. The settings lines map each token label to a reader description before detection
 * runs. The tests cover family matching by ATR and the hand-off from card to token, readers that
 * match no ATR, how a family picks its library, reader-change events, and the converter process,
 * whose progress is read from its log file.
 */
package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.*;
import static testhost.TestHost.*;

import it.sellatec.ellips.capi.provider.pkcs11.PKCS11Token;
import it.sellatec.ellips.util.ATR;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Card detection on pcscd with the virtual reader: virtual cards in "Virtual PCD 00 00" (port
 * 35963) and "Virtual PCD 00 01" (35964), the tokens "CARD A" and "CARD B" through the stand-in.
 */
class CardDetectionTest {
    /**
     * System.getenv returns null when HIDTOCCID_LOG is unset, and Path.of then throws a
     * NullPointerException, so the class cannot load without it.
     */
    static final Path CONVERTER_LOG = Path.of(System.getenv("HIDTOCCID_LOG"));
    /**
     * Only processes still in this list are ended by removeCards, so a test that removes one
     * itself must also destroy it.
     */
    final List<Process> cards = new ArrayList<>();

    CardService service() throws IOException {
        return CardService.getInstance(store());
    }

    /**
     * Recording the process here is what lets removeCards take the card out again even when an
     * assertion fails.
     */
    void insert(String atr, int port) throws Exception {
        cards.add(insertCard(atr, port));
    }

    /**
     * Joining on each process exit before releasing the modules means no card is still going away
     * while the next test's detection runs.
     */
    @AfterEach
    void removeCards() throws Exception {
        for (Process card : cards) {
            card.destroy();
            card.onExit().join();
        }
        // Clearing the property matters because converter() expects that nothing starts while it
        // is unset.
        System.clearProperty(HIDtoCCIDConverter.SYS_CONVERTER_PATH);
        releaseModules();
        // Polls until no reader reports an ATR, so the removals have actually reached the reader
        // layer.
        waitFor(() -> it.ralvanex.ca.pcsc.SCardUtils.retrieveATR().isEmpty());
    }

    /**
     * Returning "" for a missing log lets the waitFor predicates poll right after the file is
     * deleted without throwing.
     */
    static String converterLog() throws IOException {
        return Files.exists(CONVERTER_LOG) ? Files.readString(CONVERTER_LOG) : "";
    }

    @Test
    void cardsByAtr() throws Exception {
        // Each description ties a token label to one of the two virtual readers.
        settings("description.CARD A=Virtual PCD 00 00", "description.CARD B=Virtual PCD 00 01");
        insert(ATR_A, 35963);
        insert(ATR_B, 35964);
        List<Card> found = service().retrieveCardList();
        assertEquals(2, found.size());
        // get() throws NoSuchElementException if no card with that family was detected, which
        // fails the test.
        Card a = found.stream().filter(c -> c.getCardFamily().getName().equals("FA")).findFirst().get();
        Card b = found.stream().filter(c -> c.getCardFamily().getName().equals("FB")).findFirst().get();
        assertEquals(ATR_A, a.getAtr().getMessage());
        assertEquals("Virtual PCD 00 01", b.getSlot().getInfo().description());
        assertEquals("stand-in", a.getCardFamily().getSelected_lib().getDriveName()); // the first library that loads
        for (Card card : found) { // detection hands over to the token
            PKCS11Token token = (PKCS11Token) card.getToken();
            assertEquals(card == a ? "CARD A" : "CARD B", token.getLabel());
            assertEquals(card.getSerial(), token.getSerialNumber());
            // getSlotId is used as an index into the list of slots with a token present, and this
            // checks that the index lands on the same native slot as the card's own.
            NativePKCS11Slot atIndex = (NativePKCS11Slot) NativePKCS11.getInstance(LIB, false).getSlotList(true)[card.getSlotId()];
            assertEquals(((NativePKCS11Slot) card.getSlot()).getNativeID(), atIndex.getNativeID());
            // Each token holds its own reference on the module, so each one is finalized here.
            token.finalizeLib();
        }

        // The card is taken out of the list before destroy, so removeCards does not end it a
        // second time; the wait keeps the new card from being inserted on port 35964 while the old
        // one is still reported.
        cards.remove(1).destroy();
        waitFor(() -> it.ralvanex.ca.pcsc.SCardUtils.retrieveATR().size() == 1);
        insert(ATR_UNKNOWN, 35964);
        found = service().retrieveCardList();
        assertEquals(1, found.size()); // no family knows the other card's ATR
        assertEquals("FA", found.get(0).getCardFamily().getName());

        // CardService keeps its singleton in a static field named instance; clearing it forces
        // getInstance to build from the missing file, and the finally block restores it so later
        // calls see the saved object.
        Field instance = CardService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object kept = instance.get(null);
        instance.set(null, null);
        try {
            assertEquals("No Card Database Found",
                    assertThrows(IOException.class, () -> CardService.getInstance(new File("no-store.json")).retrieveCardList()).getMessage());
        } finally {
            instance.set(null, kept);
        }
    }

    @Test
    void hidReaders() throws Exception {
        // No virtual reader carries the name given for CARD B, so that token reaches detection
        // only through its slot description.
        settings("description.CARD A=Virtual PCD 00 00", "description.CARD B=HID Global OMNIKEY 5422");
        insert(ATR_A, 35963);
        // Points the module name libbit4xpki.so at the STUBS directory so the library that
        // akFamily selects can load.
        NativePKCS11.addNativeLibraryPaths(Map.of("libbit4xpki.so", STUBS));
        List<Card> found = service().retrieveCardList();
        assertEquals(2, found.size());
        // The reader matched by name comes second in the list, after the card found by ATR.
        Card hid = found.get(1);
        assertSame(CardService.akFamily, hid.getCardFamily());
        assertEquals("HID Global OMNIKEY 5422", hid.getSlot().getInfo().description());
        assertNull(hid.getAtr()); // no reader has that name
        assertEquals("bit4xpki", CardService.akFamily.getSelected_lib().getWindowsDrive());
    }

    /**
     * Looks only among the regex ATR entries; get() throws if no entry's family has that name.
     */
    static CardFamily family(CardStore store, String name) {
        return store.getRegexAtr().stream().map(Atr::getCardFamily).filter(f -> f.getName().equals(name)).findFirst().get();
    }

    @Test
    void choosingTheLibrary() throws Exception {
        CardStore store = CardStore.getInstance(store());
        CardFamily fl = family(store, "FL");
        NativePKCS11 chosen = fl.getPKCS11();
        assertEquals("stand-in for label", fl.getSelected_lib().getDriveName()); // the rule's library, not the family's
        assertSame(chosen, fl.getPKCS11()); // chosen once, then reused
        CardFamily fl2 = family(store, "FL2");
        fl2.getPKCS11();
        assertEquals("stand-in", fl2.getSelected_lib().getDriveName()); // no rule matches: the probed library stays
        // libFinalizePublic is called until the reference count reaches 0, so every reference
        // taken by the getPKCS11 calls above is released and the module does not stay loaded into
        // later tests.
        while (chosen.getReferenceCount() > 0) {
            chosen.libFinalizePublic();
        }

        // The family's only library is a path that does not exist: getPKCS11 lets the
        // UnsatisfiedLinkError through, while initModule returns null instead.
        CardFamily none = new CardFamily("N", PIN, PUK, CNSStrategy.NONE, DSStrategy.NONE);
        none.addLib(new CardLibrary.CustomCardLibrary(STUBS + "/missing.so"));
        assertThrows(UnsatisfiedLinkError.class, none::getPKCS11);
        assertNull(CardService.initModule(none));

        CardFamily custom = family(store, "CustomOverride");
        // The match names the reader in lower case and the ATR comes from the same reader; the
        // assertion needs at least 4 distinct serials and prints the list size on failure.
        List<Card> everyReader = CardService.listCardsForFamily(new CardFamilyMatch(custom, "virtual pcd 00 00"), new ArrayList<>(),
                new ATR("3B0A00112233445566778899", "Virtual PCD 00 00"));
        assertTrue(everyReader.stream().map(Card::getSerial).collect(Collectors.toSet()).size() >= 4, String.valueOf(everyReader.size()));
    }

    @Test
    void watchingTheReaders() throws Throwable {
        // Each queue receives the list of reader names from every event its listener sees, so poll
        // can wait for an event with a timeout.
        LinkedBlockingQueue<List<String>> first = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<List<String>> second = new LinkedBlockingQueue<>();
        ReaderListener one = e -> first.add(e.getCardTerminals().stream().map(CardTerminal::getName).collect(Collectors.toList()));
        ReaderListener two = e -> second.add(e.getCardTerminals().stream().map(CardTerminal::getName).collect(Collectors.toList()));
        // Setting the converter path before service() is what makes the reader monitor start the
        // converter.
        System.setProperty(HIDtoCCIDConverter.SYS_CONVERTER_PATH, new File("stubs/hidtoccid").getAbsolutePath());
        // The log is deleted so the contains checks below can only match lines from this run.
        Files.deleteIfExists(CONVERTER_LOG);
        CardService service = service();
        service.addListener(one);
        service.addListener(two);
        waitFor(() -> converterLog().contains("watching for readers")); // the monitor starts the converter
        insert(ATR_A, 35963);
        // Both registered listeners get the same one-reader list for the insertion.
        assertEquals(List.of("Virtual PCD 00 00"), first.poll(10, TimeUnit.SECONDS));
        assertEquals(List.of("Virtual PCD 00 00"), second.poll(10, TimeUnit.SECONDS));
        service.removeListener(two);
        cards.remove(0).destroy();
        // After removeListener, only the first listener is told of the removal; the second's queue
        // stays empty for the full 2 seconds.
        assertEquals(List.of(), first.poll(10, TimeUnit.SECONDS));
        assertNull(second.poll(2, TimeUnit.SECONDS));
        service.finalize(); // stops the monitor, and the monitor the converter
        waitFor(() -> converterLog().contains("stopped"));
        // removeListener still works after finalize, once the monitor has stopped.
        service.removeListener(one);
    }

    @Test
    void converter() throws Exception {
        // The property is unset at this point, and later it names a missing file; in both cases no
        // start call runs anything, stopBackgroundTask returns 0 and the log is never created.
        Files.deleteIfExists(CONVERTER_LOG);
        HIDtoCCIDConverter.startAndWait();
        HIDtoCCIDConverter.startBackgroundTask();
        System.setProperty(HIDtoCCIDConverter.SYS_CONVERTER_PATH, "stubs/nowhere");
        HIDtoCCIDConverter.startAndWait();
        assertEquals(0, HIDtoCCIDConverter.stopBackgroundTask());
        assertEquals("", converterLog()); // unset or pointing nowhere: nothing starts

        // With a real path, startAndWait blocks until the converter has finished.
        System.setProperty(HIDtoCCIDConverter.SYS_CONVERTER_PATH, new File("stubs/hidtoccid").getAbsolutePath());
        HIDtoCCIDConverter.startAndWait();
        assertTrue(converterLog().contains("no HID readers to convert")); // ran to its end
        // The background run is started with "-f" and keeps going until stopBackgroundTask ends
        // it, which also returns 0; its last log line is "stopped".
        HIDtoCCIDConverter.startBackgroundTask();
        waitFor(() -> converterLog().contains("called with [-f]"));
        assertEquals(0, HIDtoCCIDConverter.stopBackgroundTask());
        assertTrue(converterLog().endsWith("stopped\n"));
        service().retrieveCardList(); // detection converts the HID readers first
        assertTrue(converterLog().endsWith("no HID readers to convert\n"));
    }
}
