package it.sellatec.vol.utils;

/**
 * Constants shared by the library's packages.
 */
public final class Constants {

	/**
	 * Name of the logger every class of the library writes to.
	 */
	public static final String CAPI_LOGGER_NAME = "it.sellatec.capi";

	private Constants() {
	}
}
