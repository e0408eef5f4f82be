// Stand-in for React Native's JavaScriptContextHolder (com.facebook.react.bridge): the address of the
// JavaScript runtime for JSI libraries; 0 while no native runtime is loaded (there is none here).
package com.facebook.react.bridge;

public class JavaScriptContextHolder
{
    private final long mContext;

    public JavaScriptContextHolder(long context)
    {
        mContext = context;
    }

    public long get()
    {
        return mContext;
    }
}
