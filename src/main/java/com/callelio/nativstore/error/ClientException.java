package com.callelio.nativstore.error;

import java.io.IOException;

/**
 * A Play request refused for the item or the device (e.g. 102 not found, 103 incompatible).
 */
public class ClientException extends IOException {
    private final int code;

    public ClientException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
