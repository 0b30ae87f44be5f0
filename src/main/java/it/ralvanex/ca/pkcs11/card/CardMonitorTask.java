/*
 * Polls the PC/SC readers once a second and tells registered reader listeners whenever the set of
 * readers holding a card changes. run only prepares shared static state in CardService and starts
 * the HID-to-CCID converter, then hands the loop to the daemon CardMonitor thread. That thread
 * runs until CardService.stopMonitor is set and then stops the converter.
 */
package it.ralvanex.ca.pkcs11.card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import it.ralvanex.ca.pcsc.SCardUtils;

final class CardMonitorTask implements Runnable {

    final CardService service;

    CardMonitorTask(CardService main) {
        this.service = main;
    }

    public final void run() {
        // The converter starts before the first poll so the readers it exposes can show up in the
        // first list.
        HIDtoCCIDConverter.startBackgroundTask();

        if (CardService.terminalFactory == null) {
            CardService.terminalFactory = TerminalFactory.getDefault();
        }
        CardService.keyHandlers.clear();
        // Reset so that a monitor started again after a stop keeps looping; the loop checks this
        // flag once at the top of each pass.
        CardService.stopMonitor = false;

        CardService.monitorThread = new Thread(new Runnable() {

            public final void run() {
                // Maps an error key (the message, or the class name when there is none) to the
                // time it was last logged.
                HashMap<String, Long> errors = new HashMap<String, Long>();

                while(!CardService.stopMonitor) {
                    try {
                        try {
                            CardTerminals cardTerminals;
                            List polledTerminals = null;
                            try {
                                cardTerminals = CardService.terminalFactory.terminals();
                                // Only readers holding a card are listed, so inserting or removing
                                // a card counts as a change, just like plugging in a reader.
                                polledTerminals = cardTerminals.list(CardTerminals.State.CARD_PRESENT);
                            } catch (CardException cardException) {
                                // Only the two named PC/SC causes are absorbed, leaving
                                // polledTerminals null; any other CardException goes to the outer
                                // handler.
                                if (cardException.getCause() == null) {
                                    throw cardException;
                                }
                                if ("SCARD_E_NO_READERS_AVAILABLE".equals(cardException.getCause().getMessage())) {
                                    // no reader
                                } else if ("SCARD_E_SERVICE_STOPPED".equals(cardException.getCause().getMessage())) {
                                    // After the service stops, the cached terminals and the old
                                    // factory are dropped so the next pass reaches the restarted
                                    // service.
                                    SCardUtils.clearTerminalsList();
                                    // Refresh the TerminalFactory too
                                    CardService.terminalFactory = TerminalFactory.getDefault();
                                } else {
                                    throw cardException;
                                }
                            }
                            boolean terminalsChanged = false;
                            // When the known list is already empty it is left alone, so no event
                            // repeats while no reader is present.
                            if (polledTerminals == null) {
                                // no readers connected
                                if (!CardService.terminals.isEmpty()) {
                                    CardService.terminals = new ArrayList<CardTerminal>();
                                    terminalsChanged = true;
                                }
                            } else {
                                // Membership is checked both ways: known [A] and polled [A, B] is
                                // a change, while the same readers in another order are not.
                                if (service.hasNewTerminals(polledTerminals) || service.hasRemovedTerminals(polledTerminals)) {
                                    CardService.terminals = (List<CardTerminal>) polledTerminals;
                                    terminalsChanged = true;
                                }
                            }

                            if (terminalsChanged) {
                                // send reader changed event
                                final ReaderEvent evt = new ReaderEvent();
                                evt.setCardTerminals(CardService.terminals);
                                evt.setType(ReaderEvent.ReaderEventType.onChange);
                                // Each listener runs on its own thread so a slow one cannot delay
                                // polling.
                                synchronized (CardService.readerListeners) {
                                    for (final ReaderListener listener : CardService.readerListeners) {
                                        new Thread(new Runnable() {
                                            public void run() {
                                                listener.readerEvent(evt);
                                            }
                                        }).start();
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            String errorKey = e.getMessage() == null ?  e.getClass().getName() : e.getMessage();
                            Long loggedAt = errors.get(errorKey);
                            // we log the same error at most once every 30 seconds to prevent log filling
                            if (loggedAt == null || (System.currentTimeMillis() - loggedAt) > (30 * 1000)) {
                                CardService.logger.error(e.getMessage(), e);
                                errors.put(errorKey, System.currentTimeMillis());
                            }
                        }
                    } finally {
                        try {
                            // The sleep sits in finally so the one-second pace holds after errors
                            // too; an interrupt is only logged and does not end the loop.
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            CardService.logger.error(e1.getMessage(), e1);
                        }
                    }
                }

                HIDtoCCIDConverter.stopBackgroundTask();
            }
        }, "CardMonitor");
        CardService.monitorThread.setDaemon(true);
        CardService.monitorThread.start();
    }
}
