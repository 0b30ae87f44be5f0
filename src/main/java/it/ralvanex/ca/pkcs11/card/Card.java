/*
 * Holds the state of one detected card (its PKCS#11 slot and slot id, serial, ATR, family and
 * extra data) and serves as the TokenParameters passed to TokenHelper when a PKCS11Token is
 * initialized, so the token is built from this object's own fields. Setters fill it field by
 * field, and getToken and getHwProductInfo read it afterwards.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.pkcs11.PKCS11Token;
import it.sellatec.ellips.util.ATR;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;

import org.slf4j.Logger;

public class Card implements TokenParameters {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    public static final int KEY_DS = 0;
    public static final int KEY_AUTH = 1;
    public static final int KEY_CNS = 2;
    public static final int KEY_P11 = 3;
    private PKCS11Slot slot;
    private String serial;
    private CardFamily cardFamily;
    private ConfigParameter conf;
    private CardUtilsConfig setup;
    private PData pData = null;
    private int slotId;
    private ATR atr;

    public Card() {
    }

    public CardFamily getCardFamily() {
        return this.cardFamily;
    }

    public void setCardFamily(CardFamily cardFamily) {
        this.cardFamily = cardFamily;
    }

    public PKCS11Slot getSlot() {
        return this.slot;
    }

    public void setSlot(PKCS11Slot slot) {
        this.slot = slot;
    }

    public String getSerial() {
        return this.serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Produces familyName_serial: a family named X with serial 123 gives X_123. cardFamily must be
     * set first, because it is dereferenced.
     */
    public String toString() {
        return this.cardFamily.getName() + "_" + this.serial;
    }

    @Deprecated
    public ConfigParameter getConf() {
        return this.conf;
    }

    @Deprecated
    public void setConf(ConfigParameter conf) {
        this.conf = conf;
    }

    /**
     * Each call goes through TokenHelper.initToken with provider name PKCS11Token and this card as
     * its parameters. getHwProductInfo casts the result to PKCS11Token.
     */
    public TokenSpi getToken() throws CapiException {
        logger.info("Inizializzazione Token PKCS11");
        return TokenHelper.initToken("PKCS11Token", this);
    }

    public CardProductInfo getHwProductInfo() throws CapiException {
        String productInfo = "";

        // Any failure, including a token that is not a PKCS11Token, is logged and swallowed, so
        // the caller still receives a CardProductInfo built from an empty string.
        try {
            productInfo = ((PKCS11Token)this.getToken()).getHwProductInfo();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return new CardProductInfo(productInfo);
    }

    @Deprecated
    public CardUtilsConfig getSetup() {
        return this.setup;
    }

    @Deprecated
    public void setSetup(CardUtilsConfig setup) {
        this.setup = setup;
    }

    public void setpData(PData pData) {
        this.pData = pData;
    }

    public PData getpData() {
        return this.pData;
    }

    public ATR getAtr() {
        return this.atr;
    }

    public void setAtr(ATR atr) {
        this.atr = atr;
    }

    public int getSlotId() {
        return this.slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }
}
