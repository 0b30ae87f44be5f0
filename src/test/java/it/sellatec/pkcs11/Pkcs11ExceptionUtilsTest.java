package it.sellatec.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import it.sellatec.ellips.capi.core.CapiException;

import org.junit.jupiter.api.Test;

class Pkcs11ExceptionUtilsTest {

    static int code(long ckr, boolean so) {
        return Pkcs11ExceptionUtils.toCapiException(new CapiPKCS11Exception(ckr), so).getErrorCode();
    }

    @Test
    void mapsPkcs11Errors() {
        assertEquals(2001, code(0xA0, false)); // CKR_PIN_INCORRECT
        assertEquals(2003, code(0xA0, true));
        assertEquals(2002, code(0xA4, false)); // CKR_PIN_LOCKED
        assertEquals(2004, code(0xA4, true));
        assertEquals(2005, code(0xA1, false)); // CKR_PIN_INVALID
        assertEquals(2005, code(0xA2, true)); // CKR_PIN_LEN_RANGE
        assertEquals(11004, code(0xE0, false)); // CKR_TOKEN_NOT_PRESENT
        assertEquals(11004, code(0x32, false)); // CKR_DEVICE_REMOVED
        CapiException other = Pkcs11ExceptionUtils.toCapiException(new CapiPKCS11Exception(0x101)); // CKR_USER_NOT_LOGGED_IN
        assertEquals(11001, other.getErrorCode());
        assertEquals("CKR_USER_NOT_LOGGED_IN", other.getMessage());
        // a failure known by its name only, as the wrapper reports some
        assertEquals(2001, Pkcs11ExceptionUtils.toCapiException(new CapiPKCS11Exception("CKR_PIN_INCORRECT", null)).getErrorCode());
    }
}
