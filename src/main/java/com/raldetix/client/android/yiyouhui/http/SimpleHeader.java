package com.raldetix.client.android.yiyouhui.http;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Basic implementation for Http Headers.
 */
public class SimpleHeader implements Header {

    /**
     * The array of key names found in the headers.
     */
    protected String[] keys;

    /**
     * The array of values found in the headers. Corresponds to the "keys" array.
     */
    protected String[] values;

    /**
     * The number of entries in the keys and values arrays.
     */
    protected int length;

    /**
     * Creates an instance with no headers.
     */
    public SimpleHeader() {
        // Starts with room for 4 entries, so keys and values are never null after construction.
        this.grow();
    }

    /**
     * Adds a header. It is possible to add headers with the same name multiple times.
     *
     * @param key   the key for the header name
     * @param value the value associated with this entry
     */
    public synchronized void add(String key, String value) {
        // grow guarantees a free slot at index length before it is written.
        this.grow();
        this.keys[this.length] = key;
        this.values[this.length] = value;
        this.length++;
    }

    /**
     * Gets the value associated with a header name. This method returns the most recently added
     * value associated with the name (as there may be more than one value). This method only
     * returns one value even if there is more than one header with the name. If multiple values
     * are available, use {@link #getKey} and {@link #getValue} and manually cycle through the
     * headers.
     *
     * @param key a String object containing the header name or null
     * @return the String value of the header, or null if not found
     */
    public synchronized String findValue(String key) {
        if (key == null) {
            // A null key matches entries stored with a null key. Scanning from the end returns the
            // most recently added match.
            for (int i = this.length; --i >= 0; ) {
                if (this.keys[i] == null) {
                    return this.values[i];
                }
            }
        } else {
            for (int i = this.length; --i >= 0; ) {
                if (key.equalsIgnoreCase(this.keys[i])) {
                    return (this.values[i]);
                }
            }
        }
        return null;
    }

    /**
     * Gets the number of headers.
     *
     * @return the number of the header.
     */
    public int size() {
        return length;
    }

    /**
     * Returns the key associated with a given index. This object can contain multiple
     * headers with the same name.
     *
     * @return a String giving the key of the header with the given index. Returns null if there
     * are no headers or the index is out of range.
     */
    public synchronized String getKey(int i) {
        return (i < 0 || i >= this.length) ? null : this.keys[i];
    }

    /**
     * Returns the index of the header with the given name. This object can contain multiple
     * headers with the same name.
     *
     * @param key a String containing the header name for which the index is requested
     * @return index of the key in the headers. Returns -1 if there are no headers or the header is
     * not found.
     */
    public synchronized int getKey(String key) {
        for (int i = this.length; --i >= 0; ) {
            // == lets a null key match a null entry; otherwise names compare case-insensitively.
            if (this.keys[i] == key || (key != null && key.equalsIgnoreCase(this.keys[i]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the value associated with a given index. This object can contain multiple
     * headers with the same name.
     *
     * @return a String giving the value of the header with the given index. Returns null if there
     * are no headers or the index is out of range.
     */
    public synchronized String getValue(int i) {
        return (i < 0 || i >= this.length) ? null : this.values[i];
    }

    /**
     * Adds spaces to the header
     */
    protected void grow() {

        // Capacity grows 4 slots at a time.
        this.grow(4);
    }

    protected synchronized void grow(int n) {
        // Reallocates only when full: with length 4 and capacity 4, the new arrays hold 8. At most
        // min(length, capacity) entries are copied.
        if (this.keys == null || this.length >= this.keys.length) {
            String[] newKeys = new String[this.length + n];
            String[] newValues = new String[this.length + n];
            if (this.keys != null) {
                System.arraycopy(this.keys, 0, newKeys, 0, (this.length < this.keys.length) ? this.length : this.keys.length);
            }
            if (this.values != null) {
                System.arraycopy(this.values, 0, newValues, 0, (this.length < this.values.length) ? this.length : this.values.length);
            }
            this.keys = newKeys;
            this.values = newValues;
        }
    }

    /**
     * Removes all headers with the given header name.
     *
     * @param key the name of the header used to find headers to remove.
     */
    public synchronized void remove(String key) {
        if (key == null) {
            for (int i = 0; i < this.length; ++i) {
                // The while repeats at the same i because shifting moves the next entry into slot
                // i, which may also match. The shift keeps the remaining entries in order.
                while (this.keys[i] == null && i < this.length) {
                    for (int j = i; j < this.length - 1; ++j) {
                        this.keys[j] = this.keys[j + 1];
                        this.values[j] = this.values[j + 1];
                    }
                    this.length--;
                }
            }
        } else {
            for (int i = 0; i < this.length; ++i) {
                while (key.equalsIgnoreCase(this.keys[i]) && i < this.length) {
                    for (int j = i; j < this.length - 1; ++j) {
                        this.keys[j] = this.keys[j + 1];
                        this.values[j] = this.values[j + 1];
                    }
                    this.length--;
                }
            }
        }
    }

    /**
     * Removes all this headers.
     */
    public synchronized void reset() {
        // Drops both arrays and starts again with capacity 4.
        this.keys = null;
        this.values = null;
        this.length = 0;
        this.grow();
    }

    /**
     * Replaces in the current key/value pair if there is a header, and adds the key/value pair if
     * one doesn't exist.
     *
     * @param i     index used to find a header to replace
     * @param key a String object containing the new name of the header
     * @param value a String object containing the new value of the header
     * @see #add
     */
    public synchronized void set(int i, String key, String value) {
        // A negative index is ignored. An index at or past length appends rather than leaving a
        // gap.
        this.grow();
        if (i >= 0) {
            if (i >= this.length) {
                this.add(key, value);
            } else {
                this.keys[i] = key;
                this.values[i] = value;
            }
        }
    }

    /**
     * Replaces the current header if there is one, and adds the header if one doesn't exist.
     *
     * @param key the name of the header
     * @param value the new value of the header
     * @see #add
     */
    public synchronized void set(String key, String value) {
        // Only the most recently added match is replaced; older duplicates keep their values. key
        // must be non-null here.
        for (int i = this.length; --i >= 0; ) {
            if (key.equalsIgnoreCase(this.keys[i])) {
                this.values[i] = value;
                return;
            }
        }
        this.add(key, value);
    }

    /**
     * Conditionally adds a new key/value pair. If the key exists, then the value is not set.
     *
     * @param key the name of the header
     * @param value the value of the header
     */
    public synchronized void setIfNotSet(String key, String value) {
        // A key stored with a null value counts as not set, so a second entry is added.
        String tmp = this.findValue(key);
        if (tmp == null) {
            this.add(key, value);
        }
    }

    /**
     * The iterator reads the live arrays, so entries added during iteration are also returned.
     */
    public Iterator<KeyValue> headersIterator() {
        return new HeaderKeyValueIterator(this);
    }

    /**
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public synchronized String toString() {
        String key;
        String value;
        key = super.toString();
        key = key + this.length + " pairs: ";
        // Bounded by both the count and the capacity.
        for (int i = 0; i < this.keys.length && i < this.length; ++i) {
            key += "{" + this.keys[i] + ": " + this.values[i] + "}";
        }
        return key;
    }

    /**
     * An iterator for headers.
     */
    class HeaderKeyValueIterator implements Iterator<KeyValue> {

        /**
         * The object used to synchronise this iterator.
         */
        Object lock;

        /**
         * The index of the current header.
         */
        volatile int index;

        /**
         * The index of the last returned header.
         */
        volatile int last;

        /**
         * Constructs an instance.
         *
         * @param lock an item to use for synchronisation
         */
        public HeaderKeyValueIterator(Object lock) {
            this.lock = lock;
            this.index = 0;
            this.last = -1;
        }

        /**
         * Returns true if there is more elements.
         *
         * @return true if there is more elements; false if there is no more elements
         */
        public boolean hasNext() {
            // Compares against the current size of the outer header, not a snapshot.
            return this.index != size();
        }

        /**
         * Returns the next element. Unlike the method in Enumeration, this is synchronised.
         *
         * @return the next element
         * @throws NoSuchElementException - if no more elements exist.
         * @see Enumeration#nextElement
         */
        public KeyValue next() {
            KeyValue entry;
            // Locking on the header shuts out its synchronized mutators while one entry is read
            // and the index advances.
            synchronized (lock) {
                if (hasNext()) {
                    entry = new KeyValue(SimpleHeader.this.keys[this.index], SimpleHeader.this.values[this.index]);
                    this.last = this.index;
                    this.index++;
                } else {
                    throw new NoSuchElementException("No more elements");
                }
                return entry;
            }
        }

        /**
         * Removing is not supported.
         *
         * @throws UnsupportedOperationException
         *  the implementation of this iterator does not support this
         *  optional method.
         */
        public void remove() {
            throw new UnsupportedOperationException("remove not allowed");
        }
    }
}
