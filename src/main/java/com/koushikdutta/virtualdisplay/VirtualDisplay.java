package com.koushikdutta.virtualdisplay;

/**
 * A display made by a VirtualDisplayFactory. What release() frees is up to the factory.
 */
public interface VirtualDisplay {
    void release();
}
