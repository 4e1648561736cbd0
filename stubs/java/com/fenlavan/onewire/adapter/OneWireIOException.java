/*
 * Stand-in for a piece of the 1-Wire API, which no registry serves: only what InternalAdapter uses.
 */
package com.fenlavan.onewire.adapter;

import com.fenlavan.onewire.OneWireException;

/**
 * A communication failure on the 1-Wire network.
 */
public class OneWireIOException extends OneWireException {

    public OneWireIOException(String message) {
        super(message);
    }
}
