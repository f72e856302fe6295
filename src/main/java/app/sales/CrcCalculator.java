package app.sales;

import java.nio.charset.StandardCharsets;

/**
 * CRC-8 of the TicketBAI QR address (polynomial x^8+x^2+x+1, initial value 0), written as three
 * decimal digits.
 */
final class CrcCalculator
{
	private CrcCalculator()
	{
	}

	static String checksum(String text)
	{
		int crc = 0;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
		}
		return String.format("%03d", crc);
	}
}
