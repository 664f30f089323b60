/*
 * count is public, so callers may read or change it directly or through the accessors.
 */
package com.fennoto.sdk.reader;

/**
 * Mutable int passed by reference; carries frame lengths in and out.
 */
class IntHolder {
    public int count;

    IntHolder(int count) {
        this.count = count;
    }

    int getCount() {
        return this.count;
    }

    void setCount(int count) {
        this.count = count;
    }
}
