package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp;

public interface IUDPDataParser
{
	/*
	 * 数据解析前
	 * params:nSessionID，sessionID
	 * 		nMsgID,msgid
	 * 		returnType,返回类型
	 * 		data,接收到的原始数据
	 * 		length,data的长度
	 * 		extra,额外数据
	 * return：true,继续解析；false,直接转发
	 */
	boolean PreParse(int nSessionID, int nMsgID, int returnType, byte[] data, int length, Object[] extra);
	
	/*
	 * 数据解析
	 * params:PreParse中的pararms
	 * return：true,继续解析；false,直接转发
	 */
	boolean Parse(int nSessionID, int nMsgID, int returnType, byte[] data, int length, Object[] extra);

	/*
	 *解析完成
	 * params:过滤参数
	 * return：true,继续解析；false,直接转发
	 */
	boolean PostParse(int nSessionID, int nMsgID, int returnType, byte[] data, int length, Object[] extra);
}
