package com.renrino.phonerengine;

/** A failed server request: the server's error code (an {@link ErrorCode} name) and message. */
public class PhonerError extends Exception {
    private final String code;

    public PhonerError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ": " + getMessage();
    }
}
