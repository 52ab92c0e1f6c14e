package com.renrino.phoner.create_number_v2;

/** A screen of the regulatory-compliance flow that picks or changes the profile to register with. */
public abstract class ProfileBaseActivity extends BaseFormActivity {
}
