/*
 * Names the supported card families, each paired with the string that get returns; that string
 * usually equals the constant name but not always, e.g. CYBERNEID gives ARUBA_CNS and INC_ST gives
 * INC-ST.
 */
package it.ralvanex.ca.pkcs11.card;

public enum FamilyName {
    OCS("OCS"),
    OCS2("OCS2"),
    OCS3("OCS3"),
    ATOS_ATE("ATE"),
    INCNEW("INCNEW"),
    INCV2("INCV2"),
    INC_ST("INC-ST"),
    INC("INC"),
    ETOK("ETOK"),
    ATH("ATH"),
    EUT("EUT"),
    SIM("SIM"),
    SIM2("SIM2"),
    CARDOSCARIGE("CARDOSCARIGE"),
    CARDOS_CARIGE2("CARDOS_CARIGE2"),
    GEMALTO("GEMALTO"),
    CIE("CIE"),
    CYBERNEID("ARUBA_CNS"),
    GENERIC_INCARD("GenericIncard"),
    GENERIC_OBERTHUR("GenericOberthur"),
    GENERIC_ATHENA("GenericAthena"),
    CUSTOM("CustomOverride"),;

    private String value;

    FamilyName(String val) {
        value = val;
    }

    public final String get() {
        return value;
    }
}
