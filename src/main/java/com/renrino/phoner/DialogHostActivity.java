package com.renrino.phoner;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that only hosts a dialog over what is below it. */
public class DialogHostActivity extends AppCompatActivity {
}
