package app.sales;

import java.nio.charset.Charset;

/**
 * Characters of the files written by the old MS-DOS programs, one byte each in code page 850.
 */
final class ByteDecoder
{
	private static final char[] TABLE = new char[256];

	static {
		byte[] bytes = new byte[256];
		for (int i = 0; i < 256; i++)
			bytes[i] = (byte)i;
		new String(bytes, Charset.forName("IBM850")).getChars(0, 256, TABLE, 0);
	}

	private ByteDecoder()
	{
	}

	static char decode(int b)
	{
		return TABLE[b & 0xFF];
	}
}
