package com.renrino.phoner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The dial code dialog's OK: the code entered (or the picked "France (+33)") is checked with the
 * recipient's number on the new message screen.
 */
public class DialCodeClickListener implements Function1<String, Unit> {
    private final CreateNewMessageActivity activity;
    private final String number;

    public DialCodeClickListener(CreateNewMessageActivity activity, String number) {
        this.activity = activity;
        this.number = number;
    }

    @Override
    public Unit invoke(String dialCode) {
        activity.validateNumber(number, dialCode);
        return Unit.INSTANCE;
    }
}
