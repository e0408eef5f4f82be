// Stand-in for React Native's IllegalViewOperationException (com.facebook.react.uimanager).
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException
{
    public IllegalViewOperationException(String message)
    {
        super(message);
    }
}
