package devices;

/**
 * CRC-16 "ANSI" (polynomial 0x8005, processed reflected as 0xA001, no final xor; CRC-16/ARC with
 * init 0) over characters taken as bytes.
 */
public class Crc16Ansi {

	public static int calcCrc(int init, CharSequence data, int offset, int length) {
		int crc = init & 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data.charAt(i) & 0xFF;
			for (int b = 0; b < 8; b++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}
}
