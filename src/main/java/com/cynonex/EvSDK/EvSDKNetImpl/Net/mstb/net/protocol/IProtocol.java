/*
 * Constants shared by the network code: protocol type tags and UDP port numbers. MSTBHeaderParser
 * and MSTBRequestPackage tag packets PROTOCOL_TYPE_MSTB, and slave requests go to
 * SLAVE2MASTER_PORT.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

public interface IProtocol {

	public static final int PROTOCOL_TYPE_HOTMOVE = 1;//协议类型-热播
	public static final int PROTOCOL_TYPE_MSTB = 2;//协议类型-主从一体机

//	主控机-监听端口
	public static final int MASTER2SLAVE_PORT = 5900;
	//主控机-数据发送端口
	public static final int SLAVE2MASTER_PORT = 5901;

	//TSServer-接收TS的广播，唱点歌接口需要
	public static final int TSSERVER_RECV_PORT = 5691;
	//TSServer-返回数据的端口
	public static final int TSSERVER_SEND_PORT = 5692;

	//AD广告-接收端口
	public static final int ADSERVER_RECV_PORT = 5792;
	//AD广告-发送端口
	public static final int ADSERVER_SEND_PORT = 5791;


}
