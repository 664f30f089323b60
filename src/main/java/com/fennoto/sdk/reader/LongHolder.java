/*
 * Holds one mutable long that can be read and written through the public field or through the
 * package-private getter and setter.
 */
package com.fennoto.sdk.reader;

class LongHolder {
    public long value;

    LongHolder(long value) {
        this.value = value;
    }

    long getValue() {
        return this.value;
    }

    void setValue(long value) {
        this.value = value;
    }
}
