package com.brivono.fs.trframework;

/**
 * A collection of utility methods for reading from and writing to byte arrays.
 * You can find useful methods such as reading and writing unsigned integers, reading
 * BCD values and reading strings.
 * All offsets are in array indexes, this class does not have any concept of header/body,
 * and does not make any assumptions about the format of the byte data.
 *
 */
final class ByteReader
{
	public static final byte readByte(byte[] bufferData, int offset)
	{
		return bufferData[offset];
	}
	
	/**
	 * Read the broker's date and time at the given offset.
	 * @param bufferData	A byte array to read data from; offsets are byte offsets
	 * @param offset		The offset to begin the reading at; offsets are byte offsets
	 */
	static long readDateTime(byte[] bufferData, int offset)
	{
		// The reader's setup is not shown here; this only forwards the buffer and offset and
		// returns its value.
		BrokerDateReader reader = new BrokerDateReader();
		reader.load(bufferData, offset);
		
		return reader.value();
	}
	
	/**
	 * Read 4 bytes from the RTC buffer and return the corresponding UTC time value.
	 * The time will be returned as the number of milliseconds since Epoch time.
	 * This can be passed to one of the Date constructors to build the equivalent Date object.
	 * 
	 * The first two bytes are the time ticks (1/16 minute each) and the next two bytes
	 * are the day count, both read as little-endian unsigned 16-bit values.
	 * 
	 * @param bufferData 	The buffer to read this value from.
	 * @param offset		The offset of the time value in the buffer; offsets are byte offsets.
	 * @return				The epoch time, calculated from 2000/1/1; this will be a UTC time value.
	 */
	public static final long readRtcTime(byte[] bufferData, int offset)
	{
		// Both fields are read little-endian (endianness 0): ticks at offset, days at offset + 2.
		long tickCount = ByteReader.readUInt16(0, bufferData, offset);
		long dayCount = ByteReader.readUInt16(0, bufferData, offset + 2);
		
		int millisPerDay = 24 * 60 * 60 * 1000;
		
		// Absolute base day 2000.01.01 00:00:00
		long fpStamp = UtcDates.utcMillis(2000, 1, 1, 0, 0, 0);
		// dayCount is a long, so this product cannot overflow int; 65535 days is about 179 years.
		fpStamp += dayCount * millisPerDay;
		
		double tickMillisPerTick = 1000.0 * 60.0 / 16.0; // 1 Tick Count  = 1/16 minute (60000ms / 16) = 3750ms/Tick
		// This is a compound assignment, so the double product is truncated back to long. With
		// ticks 16 and days 1 the result is 2000-01-01 plus 86,400,000 ms plus 60,000 ms, one day
		// and one minute.
		fpStamp += tickCount * tickMillisPerTick;
		
		// Milliseconds since EPOCH
		long stamp = fpStamp;
		String time = UtcDates.formatUtcMillis(stamp);
		
		FrameworkLogger.logDebug(ByteReader.class, "rtcTimeAtIndex", "DayTicks: " + dayCount + ", TimeTicks: " + tickCount + ", Time: " + time);
		
		return stamp;
	}
	
	/**
	 * Two BCD digits come from one byte; 0x42 gives 42. Nibbles above 9 are not rejected, so 0x1A
	 * gives 20.
	 */
	public static final int readBcd2(byte[] bufferData, int offset)
	{
		int i = 0;
		i += ((bufferData[offset + 0] & 0xF0) >> 4) * 10;
		i += ((bufferData[offset + 0] & 0x0F) >> 0) * 1;
		
		return i;
	}
	
	/**
	 * Read a 24-bit value and return it as a 4-byte (ie. integer) value; NOTE: endianness is important here,
	 * with endianness 0 the value is read as
	 * <code><pre>
	 *     i = 0 + (int) (d[0] &amp; 0xFF) &lt;&lt; 0
	 *           + (int) (d[1] &amp; 0xFF) &lt;&lt; 8
	 *   		 + (int) (d[2] &amp; 0xFF) &lt;&lt; 16
	 * </pre></code>
	 * Note the use of the unsigned byte mask (0xFF) or else sign extension will occur
	 * @param endianness	0 to read the first byte as the lowest, any other value to read it as the highest
	 * @param bufferData	The byte buffer holding the 24-bits
	 * @return			The value of the 24-bit field, or 0 if the buffer is not 3 bytes long
	 */
	public static final int readUInt24(int endianness, byte[] bufferData)
	{
		// Both a null buffer and a wrong length return 0, so 0 cannot tell an error from a real
		// zero.
		if (bufferData != null && bufferData.length == 3)
		{
			int uint24 = 0;
			if (endianness == 0)
			{
				uint24 += (int) (bufferData[0] & 0xFF) << 0;
				uint24 += (int) (bufferData[1] & 0xFF) << 8;
				uint24 += (int) (bufferData[2] & 0xFF) << 16;
			}
			else
			{
				uint24 += (int) (bufferData[2] & 0xFF) << 0;
				uint24 += (int) (bufferData[1] & 0xFF) << 8;
				uint24 += (int) (bufferData[0] & 0xFF) << 16;
			}
			
			// Ensure we strip any extra bits that may have leaked in
			uint24 = uint24 & 0xFFFFFF;
			return uint24;
		}
		
		return 0;
	}
	
	/**
	 * Four BCD digits come from two bytes, high digits first; 0x12 0x34 gives 1234.
	 */
	public static final int readBcd4(byte[] bufferData, int offset)
	{
		int i = 0;
		i += ((bufferData[offset + 0] & 0xF0) >> 4) * 1000;
		i += ((bufferData[offset + 0] & 0x0F) >> 0) * 100;
		i += ((bufferData[offset + 1] & 0xF0) >> 4) * 10;
		i += ((bufferData[offset + 1] & 0x0F) >> 0) * 1;
		
		return i;
	}
	
	/**
	 * Read an unsigned int u-int16 value as an integer; NOTE: endianness is important here,
	 * with endianness 0 the value is read as
	 * <code><pre>
	 *     i = 0 + (int) (d[o + 0] &amp; 0xFF) &lt;&lt; 0
	 *           + (int) (d[o + 1] &amp; 0xFF) &lt;&lt; 8
	 * </pre></code>
	 * Note the use of the unsigned byte mask (0xFF) or else sign extension will occur
	 * @param endianness	0 to read the first byte as the lowest, any other value to read it as the highest
	 * @param bufferData	The byte buffer holding the data
	 * @param offset		Offset index in the buffer for where the data starts
	 * @return			The value of the short value as an integer
	 */
	static public final int readUInt16(int endianness, byte[] bufferData, int offset)
	{
		// The result is never above 0xFFFF; bytes 0x34 0x12 give 0x1234 with endianness 0 and
		// 0x3412 otherwise.
		int uint16 = 0;
		
		if (endianness == 0)
		{
			uint16 += (int) (bufferData[offset + 0] & 0xFF) << 0;
			uint16 += (int) (bufferData[offset + 1] & 0xFF) << 8;
		}
		else
		{
			uint16 += (int) (bufferData[offset + 1] & 0xFF) << 0;
			uint16 += (int) (bufferData[offset + 0] & 0xFF) << 8;
		}
		
		return uint16;
	}
	
	/**
	 * Write an unsigned 16-bit value into the byte array starting at byteStartIndex.
	 * @param endianness		0 to write the lowest byte first, any other value to write the highest byte first
	 * @param byteArray		byte array to store the values into
	 * @param byteStartIndex	Start index of the byte array
	 * @param data			The value to write
	 * 
	 * @return 				The number of bytes consumed by the write
	 * @throws 				IllegalArgumentException if out of bounds
	 */
	public static final int writeUInt16(int endianness, byte[] byteArray, int byteStartIndex, int data)
	{
		if (data < 0)
		{
			throw new IllegalArgumentException(outOfBoundsMessage(data, 0, '<'));
		}
		
		if (data > 0xFFFF)
		{
			throw new IllegalArgumentException(outOfBoundsMessage(data, 0xFFFF, '>'));
		}
		
		if (endianness == 0)
		{
			byteArray[byteStartIndex++] = (byte) (((data & 0xFF) >> 0) & 0xFF);
			byteArray[byteStartIndex++] = (byte) (((data & 0xFF00) >> 8) & 0xFF);
		}
		else
		{
			// The post-increment makes this write the low byte at start + 1. The next line writes
			// the high byte at (start + 1) - 1, which is start. The result is big-endian.
			byteArray[byteStartIndex++ + 1] = (byte) (((data & 0xFF) >> 0) & 0xFF);
			byteArray[byteStartIndex++ - 1] = (byte) (((data & 0xFF00) >> 8) & 0xFF);
		}
		
		return 2;
	}
	
	/**
	 * Write an unsigned 32-bit value into the byte array starting at bufferIndex.
	 * @param endianness	0 to write the lowest byte first, any other value to write the highest byte first
	 * @param byteArray		byte array to store the values into
	 * @param bufferIndex	Start index of the byte array
	 * @param data			The value to write
	 * 
	 * @return 				The number of bytes consumed by the write
	 * @throws 				IllegalArgumentException if out of bounds
	 */
	public static final int writeUInt32(int endianness, byte[] byteArray, int bufferIndex, long data)
	{
		if (data < 0)
		{
			throw new IllegalArgumentException(outOfBoundsMessage(data, 0, '<'));
		}
		
		if (data > 0xFFFFFFFFL)
		{
			throw new IllegalArgumentException(outOfBoundsMessage(data, 0xFFFFFFFFL, '>'));
		}
		
		// 0x12345678 is written as 78 56 34 12 with endianness 0 and as 12 34 56 78 otherwise.
		if (endianness == 0)
		{
			// Mask out one byte at a time
			long bitmask = 0xFF;
			for (int ii = 0; ii < 4; ii++)
			{
				// The narrowing cast keeps only the low 8 bits of the shifted value.
				byte writeData = (byte) ((data & bitmask) >> (long) (ii * 8));
				byteArray[bufferIndex + ii] = writeData;
				
				bitmask = bitmask << 8;
			}
		}
		else
		{
			long bitmask = 0xFF;
			for (int ii = 0; ii < 4; ii++)
			{
				byte writeData = (byte) ((data & bitmask) >> (long) (ii * 8));
				byteArray[bufferIndex + 3 - ii] = writeData;
				
				bitmask = bitmask << 8;
			}
		}
		
		return 4;
	}
	
	public static final int writeByte(byte[] bufferData, int offset, byte data)
	{
		bufferData[offset] = data;
		return 1;
	}
	
	/**
	 * Only 0 to 255 is accepted; larger values throw rather than wrap.
	 */
	public static final int writeUInt8(byte[] byteArray, int byteStartIndex, int b)
	{
		if (b < 0)
		{
			throw new IllegalArgumentException(outOfBoundsMessage(b, 0, '<'));
		}
		
		if (b > 0xFF)
		{
			throw new IllegalArgumentException(outOfBoundsMessage(b, 0xFF, '>'));
		}
		
		byte data = (byte) (0xFF & b);
		byteArray[byteStartIndex] = data;
		
		return 1;
	}
	
	/**
	 * This is true only when every bit of mask is set, so a mask of 0 is always true.
	 */
	public static final boolean hasFlag(int flags, int mask)
	{
		return (flags & mask) == mask;
	}
	
	/**
	 * Read an unsigned int byte value
	 * @param bufferData The buffer to read this value from.
	 * @param offset The offset of the value in the buffer.
	 * @return The value as an integer, unsigned.
	 */
	public static final int readUInt8(byte[] bufferData, int offset)
	{
		return bufferData[offset] & 0xFF;
	}
	
	/**
	 * Set the bit into the byte array or remove the bit from the byte array
	 * @param allBits	The bits value to edit
	 * @param bitToSet	The bit to set/remove
	 * @param on		If the bit should be set (true) or removed (false)
	 * @return	the updated allBits value reflecting the updated bits
	 */
	public static final int setBit(int allBits, int bitToSet, boolean on)
	{
		// bitToSet is a mask, so several bits can be set or cleared at once.
		if (on)
		{
			// |= to set the bit to the all bits
			allBits |= bitToSet;
		}
		else
		{
			// &= ~bitToSet keeps every bit except the one we want removed
			allBits &= ~bitToSet;
		}
		
		return allBits;
	}
	
	/**
	 * Read the u-int32 value at the given offset.
	 * This value is returned as a long because there is no uint32 primitive type in Java.
	 * @param endianness	0 to read the first byte as the lowest, any other value to read it as the highest
	 * @param bufferData	A byte array to read data from
	 * @param offset		The offset at which to begin reading data
	 * @return				The unsigned 32-bit value
	 */
	public static final long readUInt32(int endianness, byte[] bufferData, int offset)
	{
		long uint32 = 0;
		if (endianness == 0)
		{
			// The 0xFFL mask widens each byte without sign extension, so byte 0xFF adds 255, not
			// -1.
			uint32 = uint32 + ((bufferData[offset + 0] & 0xFFL) << 0L);
			uint32 = uint32 + ((bufferData[offset + 1] & 0xFFL) << 8L);
			uint32 = uint32 + ((bufferData[offset + 2] & 0xFFL) << 16L);
			uint32 = uint32 + ((bufferData[offset + 3] & 0xFFL) << 24L);
		}
		else
		{
			uint32 = uint32 + ((bufferData[offset + 3] & 0xFFL) << 0L);
			uint32 = uint32 + ((bufferData[offset + 2] & 0xFFL) << 8L);
			uint32 = uint32 + ((bufferData[offset + 1] & 0xFFL) << 16L);
			uint32 = uint32 + ((bufferData[offset + 0] & 0xFFL) << 24L);
		}
		
		return uint32 & 0xFFFFFFFFL;
	}
	
	public static final void clear(byte[] bufferData, int offset, int length)
	{
		// A zero or negative length writes nothing.
		for (int ii = offset; ii < offset + length; ii++)
		{
			bufferData[ii] = 0;
		}
	}
	
	public static final int readUInt24At(int endianness, byte[] bufferData, int offset)
	{
		byte[] data = new byte[3];
		// Exactly 3 bytes are copied, so readUInt24's length check always passes. An offset too
		// close to the end throws from the copy instead.
		copyBytes(bufferData, offset, data, 0, data.length);
		
		return readUInt24(endianness, data);
	}
	
	/**
	 * Reads byte data into the destination, a lower level copyBytes method
	 * @param bufferData			The raw byte data
	 * @param bufferDataOffset	The offset into the buffer
	 * @param destination		The new destination for the given data
	 * @param destinationIndex	The offset for the destination byte array
	 * @param length			The number of bytes being copied
	 * 
	 * @return The number of bytes copied
	 */
	public static final int copyBytes(byte[] bufferData, int bufferDataOffset, byte[] destination, int destinationIndex, int length)
	{
		// System.arraycopy throws on null arrays or out-of-range indexes; nothing is copied
		// partially by this method.
		System.arraycopy(bufferData, bufferDataOffset, destination, destinationIndex, length);
		return length;
	}
	
	/**
	 * Write the string data to the byte array at the given position. Write will take place for the number of bytes required to write the length provided.
	 */
	public static final int writeString(byte[] bufferData, int offset, String data, int length)
	{
		// The whole field is zeroed first, so a shorter string leaves zero padding. If no bytes
		// come back, the field stays all zero.
		clear(bufferData, offset, length);
		
		byte[] dataBytes = CodecUtil.toLatin1Bytes(data);
		
		if (dataBytes != null)
		{
			// Longer strings are cut to length; the return value is always length, however many
			// bytes were copied.
			int limit = (dataBytes.length > length ? length : dataBytes.length);
			System.arraycopy(dataBytes, 0, bufferData, offset, limit);
		}
		
		return length;
	}
	
	private static final String outOfBoundsMessage(long input, long bounds, char sign)
	{
		// The message reads, for example, "Data out of bounds, 70000 > 65535".
		return new StringBuffer().append("Data out of bounds, ").append(String.valueOf(input)).append(" ").append(sign).append(" ").append(String.valueOf(bounds)).toString();
	}
	
	/**
	 * Pad to a multiple of the given block byte array.
	 * If the input data is already a multiple of the block size, then nothing will happen.
	 * If the data is two bytes short, and the block size is 8, the old data will be copied in and the last 6 bytes will be '0'
	 * @param data		The data to pad
	 * @param block	The block to pad to the next multiple of
	 * 
	 * @return 			the new array
	 */
	public static final byte[] padToMultiple(byte[] data, byte[] block)
	{
		byte[] paddedData = null;
		if (data != null)
		{
			// Only block's length is used, never its contents. An empty block divides by zero and
			// throws ArithmeticException.
			int blockSize = block.length;
			int numBlocks = data.length / blockSize;
			if (data.length % blockSize != 0)
			{
				numBlocks += 1;
			}
			
			// 6 bytes with block size 8 gives 8; 16 gives 16; an empty data array gives an empty
			// result.
			int adjustedSize = numBlocks * blockSize;
			
			paddedData = new byte[adjustedSize];
			clear(paddedData, 0, adjustedSize);
			
			ByteReader.copyBytes(data, 0, paddedData, 0, data.length);
		}
		
		return paddedData;
	}
	
	/**
	 * Rotate the byte array by a given number of bits.
	 * The bits will be rotated left. This means that bits that roll 'off the end' will be added to the start of the byte array.
	 * bits rotated left by 1:
	 * ```
	 * <code>
	 * 1000 0010
	 * 0000 0101
	 * <code>
	 * ```
	 * @param dataToRotate	The data to rotate in a new bit array.
	 * @param bitsToShiftLeft	the number of bits to shift left
	 * @return The shifted bit array.
	 */
	public static final byte[] rotateBits(byte[] dataToRotate, int bitsToShiftLeft)
	{
		// The input needs at least one byte, and bitsToShiftLeft / 8 must not exceed its length,
		// or the copies throw.
		int byteSize = dataToRotate.length;
		byte[] rotatedData = new byte[byteSize];
		
		// Bit shifting is easier with shorts
		int wholeBytes = bitsToShiftLeft / 8;
		int leftBitsToShift = bitsToShiftLeft % 8;
		int rightBitsToShift = 8 - leftBitsToShift;
		
		int ii;
		if (wholeBytes > 0)
		{
			System.arraycopy(dataToRotate, wholeBytes, rotatedData, 0, dataToRotate.length - wholeBytes);
			System.arraycopy(dataToRotate, 0, rotatedData, dataToRotate.length - wholeBytes, wholeBytes);
		}
		else
		{
			System.arraycopy(dataToRotate, 0, rotatedData, 0, dataToRotate.length);
		}
		
		// The first byte is saved before the loop overwrites it; it supplies the bits that wrap
		// into the last byte.
		byte lastByte = rotatedData[0];
		for (ii = 0; ii < byteSize - 1; ii++)
		{
			// get the bytes next to each other, shift the bits left and combine the last byte
			short bitstitched = 0;
			// With a shift of 0, rightBitsToShift is 8, so the neighbour adds nothing and bytes
			// pass through unchanged.
			bitstitched = (short) (((rotatedData[ii] & 0xFF) << leftBitsToShift) | ((rotatedData[ii + 1] & 0xFF) >> rightBitsToShift));
			rotatedData[ii] = (byte) (bitstitched & 0xFF);
		}
		
		short finalByte = (short) (((rotatedData[ii] & 0xFF) << leftBitsToShift) | ((lastByte & 0xFF) >> rightBitsToShift));
		rotatedData[ii] = (byte) (finalByte & 0xFF);
		
		return rotatedData;
	}
	
	public static final String readCString(byte[] data, int start, int len)
	{
		return CodecUtil.readCString(data, start, len);
	}
}
