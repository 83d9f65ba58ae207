// Stand-in for the Nuix engine API (host program, not rebuilt): a size in bytes as a metadata value.
package com.nuix.common;

public class ByteSize {
    private final long value;

    public ByteSize(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
