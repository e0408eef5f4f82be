/*
 * A bounded, blocking FIFO that only forwards its constructors to ArrayBlockingQueue. The capacity
 * is fixed at construction, and fair=true grants waiting threads access in arrival order.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

public class PackageQueue<E> extends ArrayBlockingQueue<E> {
	public PackageQueue(int capacity) {
		super(capacity);
	}

	public PackageQueue(int capacity, boolean fair) {
		super(capacity, fair);
	}

	public PackageQueue(int capacity, boolean fair, Collection<? extends E> c) {
		super(capacity, fair, c);
	}
}
