// Stand-in for React Native's annotation (com.facebook.react.bridge.ReactMethod) that marks a module method
// JavaScript may call; a blocking synchronous one returns its value to the script directly.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod
{
    boolean isBlockingSynchronousMethod() default false;
}
