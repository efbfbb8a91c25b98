package com.lib.http.util.collection.deque;

import java.util.Queue;

/**
 * A Queue.
 *
 * @param <T> the type of elements in this Queue.
 */
public interface RingQueue<T> extends Queue<T> {

}
