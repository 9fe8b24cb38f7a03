package cn.zalvazo.vigor.api.common;

public class ZalvaZoStringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** length bytes of data from offset, little-endian, unsigned up to 3 bytes. */
	public static int byteArrayToBasicType(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = offset + length - 1; i >= offset; i--) {
			// {0x34, 0x12} at offset 0, length 2 gives 0x1234; four bytes can come out negative.
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}
}
