/*
 * Static helpers that convert IPv4 addresses between text, byte and int forms, normalise line
 * breaks, and make short hex dumps for logs. The address converters print the stack trace and
 * return null on failure.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {
	
	public static final String BROADCAST_IP = "255.255.255.255";
	public static final String LOCAL_IP = "192.168.80.68";
	public static final String STB_IP = "192.168.80.81";
	
	public static byte[] IP2Bytes(String ip){
		try {
			InetAddress i = InetAddress.getByName(ip);
			if(i!=null){
				byte[] addr = i.getAddress();
				return addr;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String Bytes2IP(byte[] addr){
		InetAddress i;
		try {
			i = InetAddress.getByAddress(addr);
			if(i!=null){
				return i.getHostAddress();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String Addr2IP(int v){
		int vA = v & 255;
		int vB = (v >> 8) & 255;
		int vC = (v >> 16) & 255;
		int vD = v >>> 24;
	
		String str = vA + "." + vB + "." + vC + "." +vD;
		return str;
	}

	// 换行符兼容
	public static String formatLinebreak(String content) {
		// Each of \r\n, \n\r and a lone \r becomes one \n; the pairs are tried before \r, so a
		// pair is not split into two breaks.
		return content.replaceAll("(\r\n)|(\n\r)|(\r)", "\n");
	}

	public static String printByteArray(byte[] bytes) {
		return printByteArray(bytes, 0, bytes.length);
	}
	
	public static String printByteArray(byte[] bytes, int offset, int size) {
		String temp = "";
		int max = 80;
		// The cap of 80 is an absolute index, not a count from offset. A space precedes each group
		// of four bytes, so {1,2,3,4,5} prints " 01020304 05".
		for (int i = offset; i < max && i < bytes.length && (i < offset + size); i++) {
			if ((i - offset) % 4 == 0) {
				temp += " ";
			}
			temp += String.format("%02X", bytes[i]);
		}
		return temp;
	}

}
