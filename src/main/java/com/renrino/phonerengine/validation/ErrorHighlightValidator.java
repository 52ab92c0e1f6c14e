package com.renrino.phonerengine.validation;

/** A validator that marks its own control when the value is not valid. */
public interface ErrorHighlightValidator extends Validator {
    void highlightError(boolean show);
}
