/*
 * Pairs a label regular expression with library reference strings. setLabelRegex and then init
 * must run before match, which needs the whole label to fit the compiled pattern; the pattern is
 * transient, so it is not serialized and init has to run again after deserialization.
 */
package it.ralvanex.ca.pkcs11.card;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchableLibReference {

    private String labelRegex;
    private String[] libReferences;

    private transient Pattern labelPattern;

    public void init() {
        labelPattern = Pattern.compile(labelRegex);
    }

    public String getLabelRegex() {
        return labelRegex;
    }

    public void setLabelRegex(String labelRegex) {
        this.labelRegex = labelRegex;
    }

    public String[] getLibReferences() {
        return libReferences;
    }

    public void setLibReferences(String[] libReferences) {
        this.libReferences = libReferences;
    }

    public boolean match(String type) {
        Matcher m = labelPattern.matcher(type);
        return m.matches();
    }
}
