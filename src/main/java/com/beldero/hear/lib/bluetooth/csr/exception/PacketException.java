/*
 * The exception message is the Reason constant's name, so getMessage tells which Reason caused it.
 */
package com.beldero.hear.lib.bluetooth.csr.exception;

/**
 * Thrown by PacketBuilder when a frame cannot be built.
 */
public class PacketException extends Exception {
    public enum Reason { ILLEGAL_ARGUMENTS_PAYLOAD_LENGTH_TOO_LONG }

    public PacketException(Reason reason) {
        super(reason.name());
    }
}
