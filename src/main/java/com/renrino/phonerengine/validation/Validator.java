package com.renrino.phonerengine.validation;

/** A rule on one form control. */
public interface Validator {
    boolean isValid();

    String getErrorMessage();
}
