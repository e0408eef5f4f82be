/*
 * Queue type that inherits all behaviour from EvLinkedBlockingDeque with the same E and V
 * parameters; only its no-argument constructor is public.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.Package;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.Deque.EvLinkedBlockingDeque;

import java.util.Collection;

public class PackageQueue<E,V> extends EvLinkedBlockingDeque<E,V> {
    public PackageQueue() {
        super();
    }

    private PackageQueue(int capacity) {
        super(capacity);
    }

    private PackageQueue(Collection<? extends E> c) {
        super(c);
    }
}
