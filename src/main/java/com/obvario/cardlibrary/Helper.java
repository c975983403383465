package com.obvario.cardlibrary;

/**
 * Byte conversions shared by the card classes.
 */
public class Helper {

	/**
	 * Hex text of the bytes, upper case, with a space between bytes when spaceInBetween is set.
	 * The card serial stored in the database is this text.
	 */
	public static String byteAsString(byte[] data, boolean spaceInBetween) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (spaceInBetween && i > 0)
				text.append(' ');
			text.append(String.format("%02X", data[i] & 0xFF));
		}
		return text.toString();
	}

	/**
	 * Every byte as one character, so the '|' separated fields of a card file split right.
	 */
	public static String byteArrayToString(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (byte b : data)
			text.append((char) (b & 0xFF));
		return text.toString();
	}

	/** The four bytes of value, most significant first. */
	public static byte[] intToByte(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	public static boolean byteArrayIsEqual(byte[] first, byte[] second) {
		return java.util.Arrays.equals(first, second);
	}
}
