package it.ralvanex.ca.pkcs11.card;

import java.util.List;

import javax.smartcardio.CardTerminal;

/**
 * A change of the readers that hold a card.
 */
public class ReaderEvent {
    public enum ReaderEventType {
        onChange
    }

    private List<CardTerminal> cardTerminals;
    private ReaderEventType type;

    /**
     * The readers that hold a card after the change.
     */
    public List<CardTerminal> getCardTerminals() {
        return this.cardTerminals;
    }

    public void setCardTerminals(List<CardTerminal> cardTerminals) {
        this.cardTerminals = cardTerminals;
    }

    public ReaderEventType getType() {
        return this.type;
    }

    public void setType(ReaderEventType type) {
        this.type = type;
    }
}
