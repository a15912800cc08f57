/*
 * Pairs a fixed element array with mutable position, limit and progress values.
 */
package com.jalvibex.library;

public class BufferHolder {
    public final ElementInfo[] items;
    public int position;
    public int limit;
    public float progress;

    public BufferHolder(ElementInfo[] items)
    {
        this.items = items;
    }
}
