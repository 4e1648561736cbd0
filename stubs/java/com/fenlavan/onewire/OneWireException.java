/*
 * Stand-in for a piece of the 1-Wire API, which no registry serves: only what InternalAdapter uses.
 */
package com.fenlavan.onewire;

/**
 * A failure on the 1-Wire network or its adapter.
 */
public class OneWireException extends Exception {

    public OneWireException(String message) {
        super(message);
    }
}
