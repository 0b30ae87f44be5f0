package it.ralvanex.ca.pkcs11.card.athena;

import it.ralvanex.ca.pkcs11.card.FSStrategyParameters;

/**
 * What the Athena DS file system needs: the SO PIN, the DS PIN to create, and the two option
 * bytes of the middleware's C_InitPIN4.
 */
public class AthenaFsStrategyParameters implements FSStrategyParameters {
    private final String soPin;
    private final String dsPin;
    private final byte option1;
    private final byte option2;

    public AthenaFsStrategyParameters(String soPin, String dsPin, byte option1, byte option2) {
        this.soPin = soPin;
        this.dsPin = dsPin;
        this.option1 = option1;
        this.option2 = option2;
    }

    public String getSoPin() {
        return this.soPin;
    }

    public String getDsPin() {
        return this.dsPin;
    }

    public byte getOption1() {
        return this.option1;
    }

    public byte getOption2() {
        return this.option2;
    }
}
