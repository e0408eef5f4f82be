/*
 * Decodes a received packet in order from a wrapped byte array: each getter reads little-endian at
 * the cursor and advances it, and reading past the array's end throws BufferUnderflowException.
 * getLength reports the length passed in, which the buffer does not enforce, so reads can run past
 * it up to the array's end.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PackageReader extends Package {
	private int nLenPackage = 0;
	
	public PackageReader(byte[] buf, int nLenPackage) {
		// wrap shares the array without copying, so getBuf returns the caller's own array.
		m_bb = ByteBuffer.wrap(buf);
		m_bb.order(BYTEORDER);
		this.nLenPackage  = nLenPackage;
		
		((Buffer) m_bb).position(POS_DATA);
	}
	
	public byte[] getBuf() {
		return m_bb.array();
	}
	
	public int getLength() {
		return nLenPackage;
	}

	/**
	 * Only the byte 1 counts as true; 0, 2 or any other value reads as false.
	 */
	public boolean getBoolean() {
		boolean result = false;
		
		byte v = m_bb.get();
		if (v == V_TRUE) {
			result = true;
		} else {
			result = false;
		}
		
		return result;
	}
	
	public byte getByte() {
		byte result = 0;
		
		result = m_bb.get();
		
		return result;
	}
	
	/**
	 * Returns length unchanged, because ByteBuffer.get either copies all the requested bytes or
	 * throws.
	 */
	public int getBytes(byte[] dst, int pos, int length) {
		int result = 0;
		
		m_bb.get(dst, pos, length);
		result = length;
		
		return result;
	}
	
	public byte[] getBytes(int length) {
		byte[] result = new byte[length];
		
		m_bb.get(result);
		
		return result;
	}
	
	/**
	 * Decodes with the platform default charset and keeps any padding bytes, such as trailing
	 * zeros, inside the string.
	 */
	public String getString(int nLen) {
		String result = "";
		
		byte[] dst = getBytes(nLen);
		result = new String(dst);
		
		return result;
	}
	
	public char getChar() {
		char result = 0;
		
		result = m_bb.getChar();
		
		return result;
	}
	
	public double getDouble() {
		double result = 0.0;
		
		result = m_bb.getDouble();
		
		return result;
	}
	
	public float getFloat() {
		float result = 0f;
		
		result = m_bb.getFloat();
		
		return result;
	}
	
	public int getInt() {
		int result = 0;
		
		result = m_bb.getInt();
		
		return result;
	}
	
	public long getLong() {
		long result = 0;
		
		result = m_bb.getLong();
		
		return result;
	}
	
	public short getShort() {
		short result = 0;
		
		result = m_bb.getShort();
		
		return result;
	}

	public int getCurrentPos() {
		return m_bb.position();
	}
}
