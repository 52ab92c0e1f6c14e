package com.renrino.phonerengine;

/** The unit of a number pack's duration, as the server numbers it; multiplier() is its length in days. */
public enum DurationUnit {
    DAY(0, 1),
    WEEK(1, 7),
    MONTH(2, 30),
    YEAR(3, 365);

    private final int value;
    private final int days;

    DurationUnit(int value, int days) {
        this.value = value;
        this.days = days;
    }

    public static DurationUnit fromValue(int value) {
        for (DurationUnit unit : values()) if (unit.value == value) return unit;
        return MONTH;
    }

    public int multiplier() {
        return days;
    }
}
