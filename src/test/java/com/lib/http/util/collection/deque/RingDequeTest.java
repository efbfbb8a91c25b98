/*
 * Exercises RingDeque only through RingQueue. It checks first-in-first-out order while head and
 * tail wrap round the eight-slot array and after the array doubles, iterator removal across the
 * wrap, and the iterator's refusals.
 */
package com.lib.http.util.collection.deque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class RingDequeTest {

    @Test
    public void firstInFirstOutAcrossTheWrapAndPastItsCapacity() {
        RingQueue<Integer> queue = new RingDeque<Integer>();
        for (int i = 0; i < 6; i++) {
            queue.offer(i);
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(Integer.valueOf(i), queue.poll());
        }
        // the next ones wrap past the array's end, then outgrow it
        for (int i = 6; i < 20; i++) {
            queue.offer(i);
        }
        // After the five polls head is 5 and tail is 6. Offering 6 to 12 brings tail round to meet
        // head at 5, so the array doubles to 16 with 5 to 12 at slots 0 to 7. Offering 13 to 19
        // then leaves tail at 15, so size is 15.
        assertEquals(15, queue.size());
        assertEquals(Integer.valueOf(5), queue.peek());
        assertEquals(range(5, 20), new ArrayList<Integer>(queue));
        for (int i = 5; i < 20; i++) {
            assertEquals(Integer.valueOf(i), queue.poll());
        }
        // poll on an empty queue returns null instead of throwing.
        assertNull(queue.poll());
    }

    @Test
    public void iteratorRemoveKeepsTheOrder() {
        RingQueue<Integer> queue = new RingDeque<Integer>();
        // starts the elements at index 5, so that they wrap
        for (int i = 0; i < 5; i++) {
            queue.offer(i);
            queue.poll();
        }
        // After the five offer/poll pairs head and tail are both 5, so 0 to 6 fill slots 5, 6, 7,
        // 0, 1, 2 and 3.
        for (int i = 0; i < 7; i++) {
            queue.offer(i);
        }
        Iterator<Integer> it = queue.iterator();
        List<Integer> seen = new ArrayList<Integer>();
        while (it.hasNext()) {
            Integer value = it.next();
            seen.add(value);
            // Removes the first element, one past the wrap and the last; seen must still hold all
            // seven, so no removal may make the iterator skip or repeat.
            if (value == 0 || value == 3 || value == 6) {
                it.remove();
            }
        }
        assertEquals(range(0, 7), seen);
        assertEquals(Arrays.asList(1, 2, 4, 5), new ArrayList<Integer>(queue));
        // The new element lands after 5 only if remove moved tail back.
        queue.offer(7);
        assertEquals(Integer.valueOf(1), queue.poll());
        assertEquals(Arrays.asList(2, 4, 5, 7), new ArrayList<Integer>(queue));
    }

    @Test
    public void iteratorRefusesChangesBehindItAndASecondRemove() {
        RingQueue<Integer> queue = new RingDeque<Integer>();
        queue.offer(1);
        queue.offer(2);
        Iterator<Integer> it = queue.iterator();
        it.next();
        it.remove();
        try {
            it.remove();
            fail();
        } catch (IllegalStateException expected) {
        }

        // The iterator's own remove was accepted, but an offer made outside it makes the next call
        // to next throw.
        queue.offer(3);
        try {
            it.next();
            fail();
        } catch (ConcurrentModificationException expected) {
        }
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> values = new ArrayList<Integer>();
        for (int i = from; i < to; i++) {
            values.add(i);
        }
        return values;
    }
}
