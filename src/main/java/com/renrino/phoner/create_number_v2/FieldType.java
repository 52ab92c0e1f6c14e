package com.renrino.phoner.create_number_v2;

/** The kind of value a form field takes. */
public enum FieldType {
    STRING, DATE, ADDRESS
}
