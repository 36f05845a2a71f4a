package com.dallelor.EmbeddedHelpers;

/**
 * This class provides helper functions for debugging code, and helps in printing
 * the contents of an array
 *
 */
public class Utils {

	/**
	 * This method will perform a hex dump of a byte array to a formatted
	 * string of HexBytes | ASCII summary view
	 *
	 * @param bytes The bytes to represent
	 * @return A formatted string with the bytes presented in a hex dump format
	 */
	public static String hexDump (byte[] bytes) {
		// Each row holds 16 bytes as hex, with an extra gap after the eighth, then a two space gap
		// and the printable characters.
		StringBuffer sb = new StringBuffer(64);
		StringBuffer chars = new StringBuffer(64);
		int i;

		for (i = 0; i < bytes.length; i++) {
			// At i == 0 this adds an empty character column and a line break, so the output always
			// starts with "  \r\n".
			if (i %16 == 0) {
				sb.append("  ");
				sb.append(chars.toString());
				chars = new StringBuffer();
				sb.append ("\r\n");
			}else
			if (i %16 == 8) {
				chars.append (" ");
				sb.append ("  ");
			}
			// Bytes are signed, so values of 0x80 and above are negative and are shown as '.', as
			// are control bytes below 0x20.
			if (bytes [i] >= 0x20) {
				chars.append((char)bytes [i]);
			}else{
				chars.append ('.');
			}
			sb.length ();
			// Upper and lower nibble as one hex digit each, so 0x0A prints as "0a" rather than
			// "a".
			sb.append(Integer.toHexString((bytes[i] & 0xff) / 0x10));
			sb.append(Integer.toHexString((bytes[i] & 0xff) % 0x10));
			sb.append (" ");
		}
		int mod = i %16;
		if (mod != 0) {
			// Pad a short last row to full width so its characters line up with the rows above:
			// each missing byte takes three spaces, plus two for the gap after byte 8 when it was
			// not reached.
			if (mod <= 8) sb.append ("  ");
			for (i = 16 - mod; i > 0; i--) {
				sb.append ("   ");
			}
			sb.append("  ");
			sb.append(chars.toString());
		}else
		if (chars.length () > 0) {
			// a full last row still gets its characters
			sb.append("  ");
			sb.append(chars.toString());
		}
		return sb.toString();
	}


}
