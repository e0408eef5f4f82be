/*
 * One configured exception: its name, description, handler names and throw flag. The flag starts
 * false and the name list starts empty, never null.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

import java.util.Vector;

/**
 * 异常相关的数据属性
 *
 */
public class ExceptionItem {
    // 异常的名称
    public String mNameString;
    // 异常的描述
    public String mDescribeString;
    // 异常对象对应的handler的类名集合
    public Vector<String> mHandlersName;
    // 是否抛出exception
    public boolean mbThrowException;

    /**
     * 默认构造器
     */
    public ExceptionItem() {
        mbThrowException = false;
        mHandlersName = new Vector<String>();
    }
}
