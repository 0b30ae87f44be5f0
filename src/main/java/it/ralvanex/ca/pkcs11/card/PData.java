package it.ralvanex.ca.pkcs11.card;

/**
 * The private data of a card.
 */
public class PData {
    private final Card card;

    private PData(Card card) {
        this.card = card;
    }

    public static PData getInstance(Card card) {
        return new PData(card);
    }
}
