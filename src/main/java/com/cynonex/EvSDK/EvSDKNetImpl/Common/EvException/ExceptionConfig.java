/*
 * Turns an XML exception configuration stream into a map from exception name to ExceptionItem. It
 * can also collect a comma-separated list of handler class names from the handlers element into
 * the caller's vector. readConfig hands off to readFile, which walks the exception children of the
 * first exceptions element and reads name, describe, curhandlers and isthrowexception for each
 * through getSingleSubElemet. It returns null when a required element is missing or when parsing
 * or reading fails. Entity expansion and external entities are switched off before the builder is
 * made.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

import com.cynonex.EvUtils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 该类读取configXml的文件
 *
 */
public class ExceptionConfig {
    /**
     * Tag names the parser looks up; every lookup uses getElementsByTagName, which searches all
     * descendants, not only direct children.
     */
    static class _ExXmlTag {
        // 异常处理器句柄
        public static final String HANDLERS = "handlers";
        // 单个异常的集合
        public static final String EXCEPTIONS = "exceptions";
        // 单个异常
        public static final String EXCEPTION = "exception";
        // 名字
        public static final String NAME = "name";
        // 描述
        public static final String DESCRIBE = "describe";
        // 异常对象对应的对象句柄集合
        public static final String CUR_HANDLRES = "curhandlers";
        // 是否需要抛出当前的异常
        public static final String IS_THROW_EXCEPTION = "isthrowexception";

        private _ExXmlTag() {}
    }

    /**
     * 得到NODE节点值，应该只有一个
     *
     * @param e
     *            父元素
     * @param childName
     *            其孩子节点名字
     *
     *
     * @return 孩子节点的值
     */
    private String getSingleSubElemet(Element e, String childName) {
        // Only the first match is read, and only if it has a first child; for
        // "<name>networkException</name>" the result is "networkException", while an element whose
        // first child is another element yields that element's null node value.
        NodeList nodelist = e.getElementsByTagName(childName);

        if (nodelist != null && nodelist.getLength() > 0 && nodelist.item(0).getFirstChild() != null) {
            return nodelist.item(0).getFirstChild().getNodeValue();
        }

        return null;
    }

    /**
     * 解析文件
     *
     * @param io
     *            xml文件流
     *
     * @return MAP： key为异常字符串 VALUE为 异常对象
     */
    private Map<String, ExceptionItem> readFile(InputStream io, Vector<String> vHandlerNames) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Map<String, ExceptionItem> exceptionsMap = new HashMap<String, ExceptionItem>();

        // 禁止解析外部实体
        dbf.setExpandEntityReferences(false);
        // The features are set one after the other, so if the first is rejected the second is
        // skipped too, and parsing goes ahead with the parser's own defaults.
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e) {
            // 解析器不支持这些特性时沿用默认设置
        }

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dt = db.parse(io);
            Element root = dt.getDocumentElement();
            if (root == null) {
                Logger.log("can not found <root>");
                return null;
            }

            // A null vector skips the handlers element entirely; a non-null one makes it required,
            // and without it the method returns null.
            if (vHandlerNames != null) {
                Logger.log("read handlers");
                NodeList nodelist = root.getElementsByTagName(_ExXmlTag.HANDLERS);
                Element itemE = (Element) nodelist.item(0);
                if (itemE == null) {
                    Logger.log("cannot find handlers");
                    return null;
                }

                if (itemE.getFirstChild() != null) {
                    String hanlders = itemE.getFirstChild().getNodeValue();
                    // Splits on commas and trims each part, so "LogHandler, WriteFileHandler" adds
                    // "LogHandler" and "WriteFileHandler"; whitespace-only text adds one empty
                    // string. Names go into the caller's vector as they are read, so they stay
                    // there even if a later step returns null.
                    String[] values = hanlders.split(",");
                    for (int i = 0; i < values.length; i++) {
                        vHandlerNames.add(values[i].trim());
                    }
                }
            }

            // 得到exceptions对象,应该只有一个
            NodeList nodelist = root.getElementsByTagName(_ExXmlTag.EXCEPTIONS);
            // Only the first exceptions element is used, and its absence makes the whole read
            // return null.
            Element itemE = (Element) nodelist.item(0);
            if (itemE == null) {
                Logger.log("can not find tag:" + _ExXmlTag.EXCEPTIONS);
                return null;
            }

            // 得到exception对象,该节点包含着多个子类
            NodeList exceptionNodeList = itemE.getElementsByTagName(_ExXmlTag.EXCEPTION);
            if (exceptionNodeList == null) {
                Logger.log("can not find tag:" + _ExXmlTag.EXCEPTION);
                return null;
            }

            // 循环TAG:exception
            int nCount = exceptionNodeList.getLength();
            // An exception with no name child is stored under a null key, and a later exception
            // with the same name replaces the earlier entry.
            for (int i = 0; i < nCount; ++i) {
                ExceptionItem exIItem = new ExceptionItem();

                // 得到exception I
                Element itemE2 = (Element) exceptionNodeList.item(i);

                // 得到name
                exIItem.mNameString = getSingleSubElemet(itemE2, _ExXmlTag.NAME);

                // 得到describe
                exIItem.mDescribeString = getSingleSubElemet(itemE2, _ExXmlTag.DESCRIBE);

                // 得到curhandlers
                String tempCurhandlers = getSingleSubElemet(itemE2, _ExXmlTag.CUR_HANDLRES);

                // 得到是否抛出异常
                String tempbThrow = getSingleSubElemet(itemE2, _ExXmlTag.IS_THROW_EXCEPTION);
                // Without isthrowexception the item keeps its default of false; parseBoolean reads
                // "true" in any letter case as true and any other text as false.
                if (tempbThrow != null) {
                    exIItem.mbThrowException = Boolean.parseBoolean(tempbThrow);
                }

                // 得到curhandlers中的值并对其进行分隔
                if (tempCurhandlers != null) {
                    // Uses the same comma split and trim as the handlers list, into this item's
                    // own list; without curhandlers that list stays empty.
                    String[] values = tempCurhandlers.split(",");
                    for (int k = 0; k < values.length; k++) {
                        exIItem.mHandlersName.add(values[k].trim());
                    }
                }

                // 添加到MAP中
                exceptionsMap.put(exIItem.mNameString, exIItem);
            }

            // The map is empty, not null, when the exceptions element has no exception children.
            return exceptionsMap;
        }
        catch (SAXException e) {
            e.printStackTrace();
            Logger.log("sacEception");
        }
        catch (IOException e) {
            e.printStackTrace();
            Logger.log("ioException");
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
            Logger.log("factory");
        }

        // Reached only after a parse, I/O or builder-configuration error has been printed and
        // logged.
        return null;
    }

    /**
     * Public entry point with readFile's exact results, including null on failure and a partly
     * filled vHandlerNames.
     */
    public Map<String, ExceptionItem> readConfig(InputStream io, Vector<String> vHandlerNames) {
        return readFile(io, vHandlerNames);
    }
}
