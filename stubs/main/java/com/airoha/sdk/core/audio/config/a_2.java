// Stand-in for the outside vendor SDK, written from its callers: sample-rate codes (units of 100 Hz).
package com.airoha.sdk.core.audio.config;

public enum a_2 {
    R441(441);

    private final short code;

    a_2(int code) {
        this.code = (short) code;
    }

    public short a() {
        return code;
    }
}
