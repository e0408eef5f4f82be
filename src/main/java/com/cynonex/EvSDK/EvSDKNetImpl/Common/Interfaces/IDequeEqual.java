/*
 * Two-type comparison callback that decides whether an E element matches a V value.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces;

public interface IDequeEqual<E,V> {
    boolean isEqual(E o, V obj);
}
