package it.ralvanex.ca.pcsc;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.vol.utils.Constants;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

/**
 * PC/SC access through javax.smartcardio.
 */
public final class SCardUtils {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * The readers of the PC/SC service, kept between calls; each call lists them anew.
     */
    private static CardTerminals terminals = null;

    private SCardUtils() {
    }

    /**
     * The ATR of the card in each PC/SC reader that holds one, with the reader's name. No
     * readers, or no PC/SC service, give an empty list; a reader whose card can't be read is
     * left out.
     */
    public static synchronized List<ATR> retrieveATR() {
        List<ATR> atrs = new ArrayList<>();
        List<CardTerminal> present;
        try {
            if (terminals == null) {
                terminals = TerminalFactory.getDefault().terminals();
            }
            present = terminals.list(CardTerminals.State.CARD_PRESENT);
        } catch (CardException e) {
            logger.info("No PC/SC readers: {}", e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            return atrs;
        }
        for (CardTerminal terminal : present) {
            try {
                Card card = terminal.connect("*");
                try {
                    String atr = HexFormat.of().withUpperCase().formatHex(card.getATR().getBytes());
                    logger.debug("ATR {} in {}", atr, terminal.getName());
                    atrs.add(new ATR(atr, terminal.getName()));
                } finally {
                    card.disconnect(false);
                }
            } catch (CardException e) {
                logger.error("Unable to read the card in {}: {}", terminal.getName(), e.getMessage());
            }
        }
        return atrs;
    }

    /**
     * Forgets the readers, so the next call asks the PC/SC service again.
     */
    public static synchronized void clearTerminalsList() {
        terminals = null;
    }
}
