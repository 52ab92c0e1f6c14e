package com.renrino.phonerengine;

/** A failed server request: the server's error code (an {@link ErrorCode} name) and message. */
public class PhonerError {
    private final String code;
    private final String message;

    public PhonerError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
