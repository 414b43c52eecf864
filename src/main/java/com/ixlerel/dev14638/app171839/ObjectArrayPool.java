/*
 * Pool subclass that hands out ObjectArray instances built with the pool's capacity. On reset it
 * nulls each used slot from the top down, so size ends at zero.
 */
package com.ixlerel.dev14638.app171839;

import android.support.v7.widget.RecyclerView;

public final class ObjectArrayPool extends ObjectPool {

    private int capacity;

    public RecyclerView.AdapterDataObserver dataObserver;

    @Override
    protected Object create() {
        return new ObjectArray(this.capacity);
    }

    @Override
    protected Object[] newArray(int size) {
        return new ObjectArray[size];
    }

    @Override
    protected void reset(Object obj) {
        ObjectArray array = (ObjectArray) obj;
        if (array.items != null) {
            while (array.size > 0) {
                array.items[--array.size] = null;
            }
        }
    }
}
