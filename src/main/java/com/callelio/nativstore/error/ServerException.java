package com.callelio.nativstore.error;

import java.io.IOException;

/**
 * A Play authentication failure (100 bad authentication, 101 needs browser, or the HTTP status).
 */
public class ServerException extends IOException {
    private final int code;

    public ServerException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
