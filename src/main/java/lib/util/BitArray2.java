/*
 * Packs a fixed number of boolean flags into a byte array, eight per byte, with bit i stored under
 * mask 1 << (i & 7) in byte i >> 3.
 */
package lib.util;

public final class BitArray2
{
	public final static int byteCount(int size)
	{
		int n = size >> 3;
		// Rounds up for a partial byte: size 10 gives 1 full byte plus one more, so 2 bytes.
		if ((size & 7) != 0)
			n++;
		return n;
	}

	private final int size;
	private final byte[] bytes;
	
	public BitArray2(int size)
	{
		this.size = size;
		bytes = new byte[byteCount(size)];
	}

	public void set(int i, boolean v)
	{
		assert i < size;
		byte b = bytes[i >> 3];
		int mask = 1 << (i & 7);
		bytes[i >> 3] = (byte)(v ? (b | mask) : (b & ~mask));
	}

	public boolean get(int i)
	{
		assert i < size;
		byte b = bytes[i >> 3];
		int mask = 1 << (i & 7);
		return (b & mask) != 0;
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
