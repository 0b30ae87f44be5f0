/*
 * Holds a fixed set of named native library entries, each with one library name per operating
 * system, and picks the one for the running system. Callers take a public constant, or build a
 * CustomCardLibrary that uses one path on every system, then call getDrive, which asks Platform
 * about Windows, then Mac, then Linux. Entries can be changed through setters, and equals compares
 * the name and all three system names field by field.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.pkcs11.nat.Platform;

/**
 * Enum Library of Card with dll/so/dylib name already set.
 *
 */
public class CardLibrary {
	/**
	 * Each constant passes a display name, then the Windows, macOS and Linux library names in that
	 * order; a null name leaves that system without a library, so getDrive returns null there.
	 */
	public static final CardLibrary bit4IdUniversal=new CardLibrary("Bit4Id middleware for Incard Oberthur and Athena","bit4xpki","libbit4xpki.dylib","libbit4xpki.so"); 
	public static final CardLibrary bit4IdUniversalEmbedded=new CardLibrary("Bit4Id middleware for Incard Oberthur and Athena|embedded","driver/bit4xpki","driver/libbit4xpki.dylib","driver/libbit4xpki.so");
	public static final CardLibrary incardBit4id=new CardLibrary("Incard Bit4Id middleware","bit4ipki","libbit4ipki.dylib","libbit4ipki.so");
	public static final CardLibrary oberthurBit4id=new CardLibrary("Oberthur Bit4Id middleware","bit4opki","libbit4opki.dylib","libbit4opki.so");
	public static final CardLibrary atosSCAPIPKCS11=new CardLibrary("Atos ATe Idemia Oberthur","AtosSCAPIPKCS11","libSCAPIPKCS11.dylib","");
	public static final CardLibrary incard=new CardLibrary("Incard Pkcs11","stPKCS11","libstPKCS11.dylib","libstpkcs11.so");
	public static final CardLibrary incardold=new CardLibrary("Incard Pkcs11 Old","inp11lib","libSafeDiveP11.dylib","libSafeDiveP11.so");
	public static final CardLibrary eToken=new CardLibrary("eToken Pkcs11","eTPKCS11",null,null);
	public static final CardLibrary athena=new CardLibrary("Athena Pkcs11","asepkcs","libASEP11.dylib","libASEP11.so");
	public static final CardLibrary eutron=new CardLibrary("Eutron Pkcs11","cmP11",null,null);
	public static final CardLibrary siemens=new CardLibrary("Siemens Pkcs11","SI_PKCS11",null,null);
	public static final CardLibrary cardos=new CardLibrary("Siemens Cardos","cardos11","libcardos11.dylib","libcardos11.so");
	public static final CardLibrary cardos64=new CardLibrary("Siemens Cardos 64bit","cardos11_64","libcardos11_64.dylib","libcardos11_64.so");
	public static final CardLibrary cardosCarige=new CardLibrary("Siemens Cardos Carige","siecap11",null,null);
	public static final CardLibrary cardosCarige2=new CardLibrary("Siemens Cardos Carige2","gclib",null,null);
	public static final CardLibrary gemalto=new CardLibrary("Gemalto Pkcs11","eToken",null,null);
	public static final CardLibrary cie=new CardLibrary("Italian Electronic Identity Card Pkcs11","CIEPKI","libcie-pkcs11.dylib",null);
	public static final CardLibrary cyberneid=new CardLibrary("CyberneIdMW","cybermw","libcybermw.dylib","libcybermw.so");
	/**
	 * driveName is read by toString and equals but is never returned by getDrive.
	 */
	private String driveName;
	private String windowsDrive=null;
	private String osxDrive=null;
	private String linuxDrive=null;
	// constructor
	private CardLibrary(String driveName,String windowsDrive,String osxDrive,String linuxDrive) {
		this.driveName=driveName;
		this.windowsDrive=windowsDrive;
		this.linuxDrive=linuxDrive;
		this.osxDrive=osxDrive;
	}
	/**
	 * Returns the field for the first Platform check that passes, tested Windows, then Mac, then
	 * Linux; on any other system, or when that field is null, the result is null.
	 */
	public String getDrive() {
		if (Platform.isWindows()) return windowsDrive;
		if (Platform.isMac()) return osxDrive;
		if (Platform.isLinux()) return linuxDrive;
		return null;
	}
	public String getDriveName() {
		return driveName;
	}
	/**
	 * Setters change the instance in place, so calling one on a public constant changes it for
	 * every caller that holds that constant.
	 */
	public void setDriveName(String driveName) {
		this.driveName = driveName;
	}
	public String getWindowsDrive() {
		return windowsDrive;
	}
	public void setWindowsDrive(String windowsDrive) {
		this.windowsDrive = windowsDrive;
	}
	public String getOsxDrive() {
		return osxDrive;
	}
	public void setOsxDrive(String osxDrive) {
		this.osxDrive = osxDrive;
	}
	public String getLinuxDrive() {
		return linuxDrive;
	}
	public void setLinuxDrive(String linuxDrive) {
		this.linuxDrive = linuxDrive;
	}
	/**
	 * Lists only the non-null fields, one per line, in the order name, Windows, Linux, macOS; if
	 * all four are null the result is an empty string.
	 */
	public String toString() {
		String result="";
		if (this.driveName!=null) result+="driveName "+this.driveName+"\n";
		if (this.windowsDrive!=null) result+="windowsDrive "+this.windowsDrive+"\n";
		if (this.linuxDrive!=null) result+="linuxDrive "+this.linuxDrive+"\n";
		if (this.osxDrive!=null) result+="osxDrive "+this.osxDrive+"\n";
		return result;
	}
	/**
	 * Subclass of CardLibrary to use custom driver set on all OS on a unique path
	 *
	 */
	public static class CustomCardLibrary extends CardLibrary {
		/**
		 * Sets all three system fields to drive and prefixes the label, so new
		 * CustomCardLibrary("/opt/p11.so") gets driveName "Custom Library -> /opt/p11.so" and
		 * getDrive returns "/opt/p11.so" on any of the three systems.
		 */
		public CustomCardLibrary (String drive) {
			super("Custom Library -> "+drive,drive,drive,drive);
		}
	}
	
	/**
	 * library and its driveName must be non-null, or the first check throws NullPointerException.
	 * Each system field must be null on both sides or hold equal strings; for example eToken and
	 * gemalto already differ at the driveName check.
	 */
	public boolean equals (CardLibrary library) {
		if (!library.getDriveName().equals(this.driveName) ) return false;
		// a null windowsDrive on only one side means the libraries differ
		if ( (library.getWindowsDrive()!=null && this.windowsDrive==null) || (library.getWindowsDrive()==null && this.windowsDrive!=null)) return false;
		if (this.windowsDrive!=null && !library.getWindowsDrive().equals(this.windowsDrive) ) return false;
		// a null osxDrive on only one side means the libraries differ
		if ( (library.getOsxDrive()!=null && this.osxDrive==null) || (library.getOsxDrive()==null && this.osxDrive!=null)) return false;
		if (this.osxDrive!=null && !library.getOsxDrive().equals(this.osxDrive) ) return false;
		// a null linuxDrive on only one side means the libraries differ
		if ( (library.getLinuxDrive()!=null && this.linuxDrive==null) || (library.getLinuxDrive()==null && this.linuxDrive!=null)) return false;
		if (this.linuxDrive!=null && !library.getLinuxDrive().equals(this.linuxDrive) ) return false;
		// all checks has passed, returning true
		return true;
	}
}
