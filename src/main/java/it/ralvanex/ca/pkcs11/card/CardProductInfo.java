/*
 * Pulls the manufacturer, platform name and platform version out of a flat JSON-like string by
 * splitting text, not by using a JSON parser. The constructor sets the defaults first and then
 * parses, so a getter returns its default for any key that is absent.
 */
package it.ralvanex.ca.pkcs11.card;

public class CardProductInfo {
	/**
	 * NONE means no manufacturer key was found; OTHER means the key was found with a value not
	 * listed here.
	 */
	public enum Manufacturer {
		NXP,
		ST,
		IDEMIA,
		OTHER,
		NONE
	};
	
	private Manufacturer manufacturer;
	private String description;
	private String version;
	private String rawJson;
	
	/**
	 * rawJson must be non-null; an empty string skips parsing and keeps the defaults.
	 */
	public CardProductInfo (String rawJson) {
		this.rawJson=rawJson;
		description="";
		version="";
		manufacturer=Manufacturer.NONE;
		this.parseRawJson();
	}
	
	public Manufacturer getManufacturer() {
		return manufacturer;
	}
	public String getDescription() {
		return description;
	}
	public String getVersion() {
		return version;
	}
	public String getRawJson() {
		return rawJson;
	}
	
	private void parseRawJson() {
		if (rawJson.isEmpty()) return;
		// remove { } and quotes, then break at ","; keys match in any case, values keep theirs
		String [] tokens=rawJson.replace("{", "").replace("}", "").replace("\"", "").split(",");
		// For {"manufacturer":"nxp","platform_version":"2.1"} the tokens are manufacturer:nxp and
		// platform_version:2.1, which give NXP and version 2.1; a repeated key overwrites the
		// earlier value.
		for (String token:tokens) {
			if (token.toLowerCase().contains("manufacturer:")) {
				token=token.replaceFirst("(?i)manufacturer:", "").trim();
				if (token.equalsIgnoreCase("IDEMIA")) manufacturer=Manufacturer.IDEMIA;
				else if (token.equalsIgnoreCase("NXP")) manufacturer=Manufacturer.NXP;
				else if (token.equalsIgnoreCase("ST")) manufacturer=Manufacturer.ST;
				else manufacturer=Manufacturer.OTHER;
			} else if(token.toLowerCase().contains("platform_version:")) {
				token=token.replaceFirst("(?i)platform_version:", "").trim();
				version=token; 
			} else if (token.toLowerCase().contains("platform_name:")) {
				token=token.replaceFirst("(?i)platform_name:", "").trim();
				description=token; 
			}
		}
	}
}
