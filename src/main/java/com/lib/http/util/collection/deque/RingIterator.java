package com.lib.http.util.collection.deque;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over a RingDeque.
 *
 * @param <T> the type of elements in this collection.
 */
final class RingIterator<T> implements Iterator<T> {

    // the RingDeque to iterate.
    private RingDeque<T> ringQueue;

    //the index of next element to return.
    private int nextIndex;

    // the index of end
    private int endIndex;

    // the index of last element returned;
    private int lastIndex;

    /**
     * Creates a new iterator for this RingDeque.
     * @param ringQueue the RingDeque.
     */
    RingIterator(RingDeque<T> ringQueue) {

        this.ringQueue = ringQueue;
        nextIndex = ringQueue.head;
        endIndex = ringQueue.tail;
        lastIndex = -1;
    }

    @Override
    public final boolean hasNext() {
        return nextIndex != endIndex;
    }

    @Override
    public final T next() {
        // if next is equals end, throw exception.
        if (nextIndex == endIndex) {
            throw new NoSuchElementException();
        }

        // get the element at the nextIndex.
        T result = (T) ringQueue.elements[nextIndex];
        // the deque was modified outside this iterator, throw exception.
        if (ringQueue.tail != endIndex || result == null) {
            throw new ConcurrentModificationException();
        }

        lastIndex = nextIndex;
        // The mask wraps the index only because the element array length is a power of two; with 8
        // slots, index 7 advances to 0.
        nextIndex = (nextIndex + 1) & (ringQueue.elements.length - 1);
        return result;
    }

    @Override
    public final void remove() {

        if (lastIndex < 0) {
            throw new IllegalStateException();
        }
        // if remove the element success.
        if (ringQueue.remove(lastIndex)) {
            // Removing shifts later elements back one slot, so the next index steps back with the
            // same wrap, and the end follows the new tail.
            nextIndex = (nextIndex - 1) & (ringQueue.elements.length - 1);
            endIndex = ringQueue.tail;
        }
        // Clearing this allows only one remove per call to next.
        lastIndex = -1;
    }
}
