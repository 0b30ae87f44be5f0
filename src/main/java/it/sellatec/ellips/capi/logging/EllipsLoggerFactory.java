package it.sellatec.ellips.capi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the library's loggers through slf4j, so the application chooses the binding.
 */
public final class EllipsLoggerFactory {

	private EllipsLoggerFactory() {
	}

	public static Logger getLogger(String name) {
		return LoggerFactory.getLogger(name);
	}
}
