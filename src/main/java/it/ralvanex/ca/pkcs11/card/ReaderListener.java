package it.ralvanex.ca.pkcs11.card;

/**
 * Told by CardService when the readers holding a card change.
 */
public interface ReaderListener {
    void readerEvent(ReaderEvent event);
}
