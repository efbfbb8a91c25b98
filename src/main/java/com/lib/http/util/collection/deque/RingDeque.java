package com.lib.http.util.collection.deque;

import java.util.AbstractQueue;
import java.util.Iterator;

/**
 * A RingQueue kept in a circular array that doubles when it is full. Null
 * elements are refused: a null slot marks a free place.
 *
 * @param <T> the type of elements in this queue.
 */
public class RingDeque<T> extends AbstractQueue<T> implements RingQueue<T> {

    // the elements; the length is always a power of two.
    Object[] elements = new Object[8];

    // the index of the first element.
    int head;

    // the index after the last element.
    int tail;

    @Override
    public boolean offer(T e) {
        if (e == null) {
            throw new NullPointerException();
        }
        elements[tail] = e;
        // The mask wraps because the length is a power of two. With length 8, tail 7 becomes 0.
        tail = (tail + 1) & (elements.length - 1);
        // A full array grows at once, so head == tail afterwards only ever means empty.
        if (tail == head) {
            doubleCapacity();
        }
        return true;
    }

    @Override
    public T poll() {
        // An empty queue has null at head, so poll and peek return null without a size check.
        T result = (T) elements[head];
        if (result != null) {
            elements[head] = null;
            head = (head + 1) & (elements.length - 1);
        }
        return result;
    }

    @Override
    public T peek() {
        return (T) elements[head];
    }

    @Override
    public int size() {
        // The mask turns a negative difference around. With head 6, tail 2 and length 8, (2 - 6) &
        // 7 = 4.
        return (tail - head) & (elements.length - 1);
    }

    @Override
    public Iterator<T> iterator() {
        return new RingIterator<T>(this);
    }

    /**
     * Removes the element at the array index by shifting the later elements back one slot.
     * @param index the array index of the element.
     * @return true if an element was removed.
     */
    boolean remove(int index) {
        // The index must lie between head and tail. A null slot holds nothing.
        if (elements[index] == null) {
            return false;
        }
        int mask = elements.length - 1;
        int i = index;
        int next = (i + 1) & mask;
        // Later elements move one slot toward head, so head stays and tail moves back by one.
        while (next != tail) {
            elements[i] = elements[next];
            i = next;
            next = (next + 1) & mask;
        }
        elements[i] = null;
        tail = i;
        return true;
    }

    // copies the elements in order into an array twice as long, from index 0.
    private void doubleCapacity() {
        int length = elements.length;
        Object[] larger = new Object[length * 2];
        // Called only when full. With length 8 and head 5, slots 5..7 go first, then 0..4, and
        // tail becomes 8.
        System.arraycopy(elements, head, larger, 0, length - head);
        System.arraycopy(elements, 0, larger, length - head, head);
        elements = larger;
        head = 0;
        tail = length;
    }
}
