// Stand-in for React Native's promise (com.facebook.react.bridge.Promise): a module settles it once, and the
// script's promise resolves or rejects with that value.
package com.facebook.react.bridge;

public interface Promise
{
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code, Throwable throwable);

    void reject(String code, String message);
}
