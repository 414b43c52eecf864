/*
 * Keeps a count of live ArrayElement slots in an array and provides value equality, hashing and a
 * debug string over them. ObjectArrayPool creates instances with a capacity and clears their slots
 * on reset.
 */
package com.ixlerel.dev14638.app171839;

import java.util.Arrays;

public final class ObjectArray implements Poolable {

    ArrayElement[] items;
    int size;
    private int capacity;

    public ObjectArray() {
        this(10);
    }

    public ObjectArray(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!getClass().equals(o.getClass())) return false;
        ObjectArray array = (ObjectArray) o;
        // Arrays.equals compares the whole arrays, including slots past size.
        return EqualityUtils.equal(size, array.size) && Arrays.equals(items, array.items);
    }

    @Override
    public int hashCode() {
        return HashCodeUtils.hash(size + 851, items);
    }

    @Override
    public String toString() {
        String string = getClass().getName() + "{";
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                string += ", ";
            }
            // Two items give, for example, com...ObjectArray{0:x, 1:null}, using each element's
            // toString.
            string += (items[i] == null) ? i + ":null" : i + ":" + items[i].toString();
        }
        string = string + "}";
        return string;
    }
}
