package it.ralvanex.ca.pkcs11.card;

/**
 * A card family recognised from an ATR, with the reader that holds the card.
 */
public class CardFamilyMatch {
    /**
     * Terminal name of a custom-override family: its cards are listed from every reader.
     */
    static final String CUSTOM_OVERRIDE_TERMINAL = "CUSTOMOVERRIDE";

    private final CardFamily family;
    private final String terminalName;

    public CardFamilyMatch(CardFamily family, String terminalName) {
        this.family = family;
        this.terminalName = terminalName;
    }

    public CardFamily getFamily() {
        return this.family;
    }

    /**
     * The reader's name, or "CUSTOMOVERRIDE" for a custom-override family.
     */
    public String getTerminalName() {
        return this.family.isCustomOverride() ? CUSTOM_OVERRIDE_TERMINAL : this.terminalName;
    }
}
