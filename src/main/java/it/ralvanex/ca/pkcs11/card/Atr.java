package it.ralvanex.ca.pkcs11.card;

/**
 * An ATR entry of the card store. In the store the family is given by name; the store links it
 * to the family when it is loaded.
 */
public class Atr {
    private AtrType type;
    private String value;
    private String family;
    private transient CardFamily cardFamily;

    public AtrType getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }

    public CardFamily getCardFamily() {
        return this.cardFamily;
    }

    String getFamilyName() {
        return this.family;
    }

    void setCardFamily(CardFamily cardFamily) {
        this.cardFamily = cardFamily;
    }
}
