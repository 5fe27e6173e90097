package com.callelio.nativstore.error;

import java.io.IOException;

/**
 * A Play answer that names no such item (HTTP 404).
 */
public class StorageException extends IOException {
    private final int code;

    public StorageException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
