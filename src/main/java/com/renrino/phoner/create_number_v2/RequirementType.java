package com.renrino.phoner.create_number_v2;

/** What a number asks of its buyer before it is sold. */
public final class RequirementType {
    public static final int NONE = 0;
    /** A service address, without documents. */
    public static final int ADDRESS_NO_PROOF = 1;
    /** A bundle of identity documents (the regulatory compliance screens). */
    public static final int DOCUMENTS = 2;

    private RequirementType() {
    }
}
