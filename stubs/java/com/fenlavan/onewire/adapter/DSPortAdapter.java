/*
 * Stand-in for a piece of the 1-Wire API, which no registry serves: only what InternalAdapter uses.
 */
package com.fenlavan.onewire.adapter;

/**
 * The base of the 1-Wire port adapters.
 */
public abstract class DSPortAdapter {

    /**
     * Tells whether a device's family passes the search's family filter. Nothing sets a filter
     * here, so every family passes.
     *
     * @param address the device's 8 ROM bytes, the family code first
     * @return true
     */
    public boolean isValidFamily(byte[] address) {
        return true;
    }
}
