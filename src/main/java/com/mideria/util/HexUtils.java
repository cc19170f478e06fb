package com.mideria.util;

public class HexUtils {

	/** Returns the hexadecimal representation of supplied byte array */
	public static StringBuffer toHexString(byte certkey[]) {
		int i;
		StringBuffer sb = new StringBuffer();
		if (certkey == null) {
			return (sb);
		}
		for (i = 0; i < certkey.length; i++) {
			// OR-ing in 0x100 forces three hex digits, so characters 1 and 2 keep the leading
			// zero: 0x0A becomes "10a", then "0A".
			sb.append(Integer.toHexString((certkey[i] & 0xff) | 0x100).substring(1,3).toUpperCase());
		}
		return (sb);
	}
}
