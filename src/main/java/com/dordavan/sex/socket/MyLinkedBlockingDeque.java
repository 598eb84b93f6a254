/*
 * Adds nothing to LinkedBlockingDeque; the constructor only fixes the capacity, and once it is
 * reached offer returns false.
 */
package com.dordavan.sex.socket;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Bounded blocking deque used for the send queue and the response queue.
 */
public class MyLinkedBlockingDeque<E> extends LinkedBlockingDeque<E> {

    public MyLinkedBlockingDeque(int capacity) {
        super(capacity);
    }
}
