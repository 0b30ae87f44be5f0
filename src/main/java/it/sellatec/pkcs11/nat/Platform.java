package it.sellatec.pkcs11.nat;

/**
 * The operating system the library runs on, as JNA sees it.
 */
public final class Platform {

	private Platform() {
	}

	public static boolean isWindows() {
		return com.sun.jna.Platform.isWindows();
	}

	public static boolean isMac() {
		return com.sun.jna.Platform.isMac();
	}

	public static boolean isLinux() {
		return com.sun.jna.Platform.isLinux();
	}
}
