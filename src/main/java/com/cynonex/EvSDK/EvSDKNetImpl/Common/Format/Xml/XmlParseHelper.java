/*
 * Reads a small XML descriptor file at a given path and returns the text of its first md5, version
 * and zipflag elements. They come back as a three-element array in that order. Entity expansion
 * and external entities are disabled before parsing. The result is null when the md5 text is
 * missing or empty, or when opening or parsing the file fails. The stream is closed in the finally
 * block whether or not parsing succeeds.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.Format.Xml;

import com.cynonex.EvUtils.Logger;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlParseHelper {
	
	private static final String TAG_MD5            = "md5";
	private static final String TAG_VERSION        = "version";
	private static final String TAG_ZIPFLAG        = "zipflag";
	
	/**
	 * Tag given to the logger for messages from this class.
	 */
	private static  String tagString = "XmlParseHelper";
	
	/*
	 * 读取当前Xml资源包的信息
	 */
	public static String[] getVersion(String path) {
		InputStream inputStream = null;
		try{
			Document dt = null;
			String[] version = new String[3];
			
			//使用当前的路径，它可能会抛异常
			inputStream = new FileInputStream(path);
			//建立DocumentBuilderFactory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//禁止解析外部实体
			dbf.setExpandEntityReferences(false);
			// If the first feature is rejected the second is never set, and parsing goes on with
			// the parser's defaults.
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e) {
				//解析器不支持这些特性时沿用默认设置
			}
			//建立DocumentBuilder
			DocumentBuilder db = dbf.newDocumentBuilder();
			dt = db.parse(inputStream);
			Element root = dt.getDocumentElement();
			if(root == null)
			{
				Logger.logTagged(tagString, "can not found <root>");
				return null;
	    	}
			
			// The first md5 element anywhere under the root is used, and only its first child
			// node's value, so the text must come before any child element.
			Element elementItem = (Element)root.getElementsByTagName(TAG_MD5).item(0);
			if (elementItem != null && elementItem.getChildNodes().item(0)!=null) {
				version[0] = elementItem.getChildNodes().item(0).getNodeValue();
			}
			
			elementItem = (Element)root.getElementsByTagName(TAG_VERSION).item(0);
			if (elementItem != null && elementItem.getChildNodes().item(0)!=null) {
				version[1] = elementItem.getChildNodes().item(0).getNodeValue();
			}
			
			elementItem = (Element)root.getElementsByTagName(TAG_ZIPFLAG).item(0);
			if (elementItem != null && elementItem.getChildNodes().item(0)!=null) {
				version[2] = elementItem.getChildNodes().item(0).getNodeValue();
			}
			
			// Only md5 is required; version and zipflag stay null when their elements or text are
			// absent, and the array is still returned.
			if ( version[0] == null || version[0].length() ==0) {
				return null;
			}
			return version;
		}
		catch (Exception e) {
			// Catches every failure, including a missing file or malformed XML, prints it and
			// falls through to return null.
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed whichever way the try block ends, and a failure while closing
			// is ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception e) {
				}
			}
		}
		return null;
	}
}
