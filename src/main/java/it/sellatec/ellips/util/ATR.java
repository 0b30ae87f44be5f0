package it.sellatec.ellips.util;

/**
 * The answer to reset of a card, with the name of the reader that holds the card.
 */
public class ATR {

	private final String message;
	private final String terminalName;

	/**
	 * @param message the ATR in hex
	 * @param terminalName the PC/SC name of the reader
	 */
	public ATR(String message, String terminalName) {
		this.message = message;
		this.terminalName = terminalName;
	}

	/**
	 * The ATR in hex.
	 */
	public String getMessage() {
		return message;
	}

	public String getTerminalName() {
		return terminalName;
	}
}
