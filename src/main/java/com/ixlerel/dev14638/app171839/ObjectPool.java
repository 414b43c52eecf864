/*
 * Pools reusable objects in a growable stack: acquire pops the most recently released object, or
 * creates one when the pool is empty, and release resets an object and pushes it, doubling the
 * array when full.
 */
package com.ixlerel.dev14638.app171839;

/**
 * Keeps released objects for reuse; subclasses create, store and reset them.
 */
public abstract class ObjectPool {
    private Object[] free;
    private int count;

    protected abstract Object create();

    protected abstract Object[] newArray(int size);

    protected abstract void reset(Object obj);

    public synchronized Object acquire() {
        if (count == 0) {
            return create();
        }
        Object obj = free[--count];
        // Clearing the slot drops the pool's reference, so a handed-out object is held only by its
        // caller.
        free[count] = null;
        return obj;
    }

    public synchronized void release(Object obj) {
        reset(obj);
        if (free == null) {
            free = newArray(8);
        } else if (count == free.length) {
            Object[] grown = newArray(count * 2);
            System.arraycopy(free, 0, grown, 0, count);
            free = grown;
        }
        free[count++] = obj;
    }
}
