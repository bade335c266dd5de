/*
 * Sends every insert into this blocking deque to the head, while the inherited take and poll also
 * remove from the head, so items come out newest first, like a stack. For example, after offer(a)
 * then offer(b), poll returns b.
 */
package com.talronix.pepoandroid.pojos;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

    private static final long serialVersionUID = -4854985351588013457L;

    @Override
    public boolean offer(E e) {
        return super.offerFirst(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return super.offerFirst(e, timeout, unit);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.concurrent.LinkedBlockingDeque#add(java.lang.Object)
     */
    @Override
    public boolean add(E e) {
        return super.offerFirst(e);
    }

    @Override
    public void put(E e) throws InterruptedException {
        super.putFirst(e);
    }
}
