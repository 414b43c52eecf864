package com.ixlerel.dev14638.app171839;

import java.util.NoSuchElementException;

/**
 * Fixed-size char ring; when full, adding overwrites an element rather than growing.
 */
public final class CharRingBuffer {

    private final char[] buffer;
    /**
     * Index of the first element
     */
    private int head;
    /**
     * Number of elements
     */
    int size;

    /**
     * Index mask (buffer length - 1).
     */
    private int mask;

    /**
     * Constructs a RingBuffer with the given capacity.
     * @param capacity the requested capacity, rounded up to a power of two of at least 4
     */
    public CharRingBuffer(int capacity) {
	// Round capacity up to the next power of two.
	// E.g. for capacity 33-64, capacity2 is 64
	if (capacity < 4) capacity = 4;
	int capacity2 = capacity;
	capacity2--;
	// Example: 5 becomes 4, the ORs spread it to 7, and the increment gives 8. An exact power
	// stays, e.g. 4 to 3 and back to 4. Above 2^30 the result overflows negative and allocation
	// throws.
	capacity2 |= capacity2 >>> 1;
	capacity2 |= capacity2 >>> 2;
	capacity2 |= capacity2 >>> 4;
	capacity2 |= capacity2 >>> 8;
	capacity2 |= capacity2 >>> 16;
	capacity2++;
	buffer = new char[capacity2];
	// Length is a power of two, so "& mask" wraps indexes, including -1 to length - 1.
	mask = buffer.length - 1;
    }

    /**
     * Returns number of unused element slots in this buffer.
     * @return number of unused element slots in this buffer.
     */
    public int remaining() {
	return buffer.length - size;
    }

    /**
     * Inserts the specified element at the beginning of this buffer.
     * @param value value to add
     */
    public void addFirst(char value) {
	// When full, the new head lands on the last element's slot, so the last element is dropped and
	// size stays the same.
	head = (head - 1) & mask;
	buffer[head] = value;

	if (size != buffer.length) size++;
    }

    /**
     * Returns true if current buffer ends with specified sequence.
     * @param sequence CharSequence to check
     * @return true if current buffer ends with specified sequence, false otherwise
     */
    public boolean endsWithSequence(final CharSequence sequence) {
	if (size < sequence.length()) return false;
	final int sequenceLength = sequence.length();
	// pos may exceed the buffer length; each index is masked in the loop. An empty sequence always
	// matches.
	int pos = head + (size - sequence.length());
	for (int i = 0; i < sequenceLength; i++) {
	    if (buffer[(pos + i) & mask] != sequence.charAt(i)) return false;
	}
	return true;
    }

    /**
     * Returns true if current buffer ends with specified chars.
     * @param chars Char array to check
     * @return true if current buffer ends with specified chars, false otherwise
     */
    public boolean endsWithChars(final char[] chars) {
	if (size < chars.length) return false;
	final int charsLength = chars.length;
	int pos = head + (size - chars.length);
	for (int i = 0; i < charsLength; i++) {
	    if (buffer[(pos + i) & mask] != chars[i]) return false;
	}
	return true;
    }

    /**
     * Removes the first element of this buffer, or throws a
     * NoSuchElementException if this buffer is empty.
     *
     * @return the first element of this buffer
     */
    public char removeFirst() {
	if (size == 0) throw new NoSuchElementException();
	char value = buffer[head];
	head = (head + 1) & mask;
	size--;
	return value;
    }

    /**
     * Inserts the specified element at the end of this buffer.
     * @param value value to add
     * @return always true
     */
    public boolean addLast(char value) {
	final int idx = (head + size) & mask;
	// When full, idx equals head, so the first element is overwritten and head advances past it.
	buffer[idx] = value;
	if (size == buffer.length) {
	    head = (head + 1) & mask;
	    // buffer is full: the first element was overwritten
	    return true;
	} else {
	    size++;
	}
	return true;
    }

    /**
     * Retrieves, but does not remove, the first element of this buffer,
     * or returns '\0' if this buffer is empty.
     *
     * @return the first element of this buffer, or '\0' if this buffer is empty
     */
    public char peekFirst() {
        if (size == 0) {
            // '\0' is also returned when the stored char is '\0', so check size to tell the two
            // apart.
            return '\0';
        }
        return buffer[head];
    }

    /**
     * Retrieves, but does not remove, the last element of this buffer,
     * or returns '\0' if this buffer is empty.
     *
     * @return the last element of this buffer, or '\0' if this buffer is empty
     */
    public char peekLast() {
        if (size == 0) {
            return '\0';
        }
        return buffer[(head + size - 1) & mask];
    }

    @Override
    public String toString() {
        char[] buf = new char[size];
        if (size > 0) {
            // idx is one past the last element. Example: length 8, head 6, size 4 gives idx 2, so
            // 2 chars come from slots 6-7 and 2 from 0-1.
            int idx = (head + size) & mask;
            if (head < idx) {
                System.arraycopy(buffer, head, buf, 0, size);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, buf, 0, size);
            } else if (head >= idx) {
                int partLength = buffer.length - head;
                System.arraycopy(buffer, head, buf, 0, partLength);
                System.arraycopy(buffer, 0, buf, partLength, idx);
            }
        }
        return new String(buf);
    }
}
