/*
 * Prepares an Athena card's digital signature PIN. It sets the slot's PIN rules first, then opens
 * a read-write session. In that session it calls the middleware's initPIN4 with the SO PIN, the
 * new DS PIN and the two option bytes from the parameters. The session is closed even when
 * initPIN4 fails, and the exception still propagates.
 */
package it.ralvanex.ca.pkcs11.card.athena;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * Creates the digital signature file system of an Athena card: sets the PIN rules, then creates
 * the DS PIN with the middleware's C_InitPIN4.
 */
public class AthenaDsFsGenerator {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private final NativePKCS11 pkcs11;
    private final NativePKCS11Slot slot;
    private final AthenaFsStrategyParameters params;

    public AthenaDsFsGenerator(NativePKCS11 pkcs11, NativePKCS11Slot slot, AthenaFsStrategyParameters params) {
        this.pkcs11 = pkcs11;
        this.slot = slot;
        this.params = params;
    }

    public void generateDsFs() throws CapiPKCS11Exception {
        logger.info("Creating DS file system, Athena middleware: {}", this.pkcs11.isMiddlewareAthena());
        this.slot.setPinRules();
        // The flags are CKF_SERIAL_SESSION 4 plus CKF_RW_SESSION 2, giving 6; a read-write session
        // is needed to create the PIN.
        NativePKCS11Session session = (NativePKCS11Session) this.slot.openSession(6L, null, null); // CKF_SERIAL_SESSION | CKF_RW_SESSION
        try {
            session.initPIN4(this.params.getSoPin(), this.params.getDsPin(), this.params.getOption1(), this.params.getOption2());
            logger.info("DS PIN created");
        } finally {
            session.close();
        }
    }
}
