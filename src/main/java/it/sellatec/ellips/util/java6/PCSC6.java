package it.sellatec.ellips.util.java6;

/**
 * PC/SC helpers.
 */
public final class PCSC6 {

	private PCSC6() {
	}

	/**
	 * "3B8F01" gives { 0x3B, 0x8F, 0x01 }; blanks are ignored.
	 */
	public static byte[] hexStringToByteArray(String hex) {
		String s = hex.replaceAll("\\s", "");
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

}
