package com.renrino.phoner.create_number_v2;

/**
 * A screen of the regulatory-compliance flow that picks or changes the profile to register with;
 * it leaves with the back slide.
 */
public class ProfileBaseActivity extends BaseFormActivity {
    /** Screens that name their layout through getLayoutResId() need no other. */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    public void applyExitTransition() {
        applyBackTransition();
    }
}
