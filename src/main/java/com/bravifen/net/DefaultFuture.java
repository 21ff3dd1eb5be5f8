/*
 * Hands one value from the thread that calls set to any threads blocked in get, through a latch
 * with a count of one. Cancellation is never done: cancel returns false and isCancelled is always
 * false.
 */
package com.bravifen.net;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future completed by set(); the waiting thread gets the value that was set.
 */
public class DefaultFuture<V> implements Future<V> {

    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written before the latch counts down, so a get woken by that countdown reads the value that
     * set stored.
     */
    private volatile V value;

    public void set(V value) {
        this.value = value;
        done.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        done.await();
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A latch still closed after the timeout becomes a TimeoutException rather than a null
        // result.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return value;
    }
}
