/*
 * Encodes an outgoing packet into a fixed-size little-endian buffer. Each put writes at the cursor
 * and advances it, getLength is the number of bytes written so far, and a write past capacity
 * throws BufferOverflowException.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PackageWriter extends Package {

	public PackageWriter(int capacity) {
		m_bb = ByteBuffer.allocate(capacity);
		m_bb.order(BYTEORDER);
		((Buffer) m_bb).position(POS_DATA);
	}

	public byte[] getBuf() {
		return m_bb.array();
	}

	public int getLength() {
		return m_bb.position();
	}
	
	/**
	 * The second argument is an end index, not a count. Each byte is added, the 32-bit sum is
	 * rotated left one bit, and the high 16 bits are then folded into the low ones until the value
	 * fits. Bytes 01 02 give: 1, rotated to 2; plus 2 is 4, rotated to 8; result 8.
	 */
	public int checkSum(int pos, int length){
		long result = 0L;
		
		for(int i = pos; i<length; i++){
			result = (result + (m_bb.get(i) & 0xff)) & 0xFFFFFFFFL;
			// rotate left by one bit within 32 bits
			long temp  = (result>>>31) | (result<<1); 
			result = temp & 0xFFFFFFFFL;
		}
		
		while ((result >>> 16)!=0){
			long temp = result >>> 16;
			result &= 0x0000FFFF;
			result += temp;
		}

		return (int)result;
	}
	
	public void putBoolean(boolean value) {
		m_bb.put(value ? V_TRUE : V_FALSE);
	}

	public void putByte(byte value) {
		m_bb.put(value);
	}

	public void putByte(byte[] value) {
		m_bb.put(value);
	}

	public void putBytes(byte[] src, int pos, int length) {
		// A negative length writes all of src starting at pos, which throws unless pos is 0.
		int nLen = length<0 ? src.length : length;
		m_bb.put(src, pos, nLen);
	}

	/**
	 * Writes the default-charset bytes with no length prefix or terminator, so the reader must
	 * already know the length.
	 */
	public void putString(String value) {
		putByte(value.getBytes());
	}

	public void putChar(char value) {
		m_bb.putChar(value);
	}

	public void putDouble(double value) {
		m_bb.putDouble(value);
	}

	public void putFloat(float value) {
		m_bb.putFloat(value);
	}

	public void putInt(int value) {
		m_bb.putInt(value);
	}

	public void putLong(long value) {
		m_bb.putLong(value);
	}

	public void putShort(short value) {
		m_bb.putShort(value);
	}

}
