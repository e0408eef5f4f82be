/*
 * Base for the little-endian byte buffers that readers and writers share; subclasses supply m_bb,
 * and setPos and resetPos move its cursor.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Package {
	
	protected static final ByteOrder BYTEORDER = ByteOrder.LITTLE_ENDIAN;
	protected static final int POS_DATA = 0;
	protected static final byte V_TRUE = 1;
	protected static final byte V_FALSE = 0;
	
	protected ByteBuffer m_bb = null;
	
	public abstract byte[] getBuf();
	
	public abstract int getLength();
	
	/**
	 * The cast to Buffer binds the call to Buffer.position(int) rather than the ByteBuffer
	 * override that newer Java releases add and older runtimes lack.
	 */
	public void setPos(int pos) {
		((Buffer) m_bb).position(pos);
	}
	
	public void resetPos() {
		((Buffer) m_bb).position(POS_DATA);
	}
	
}
