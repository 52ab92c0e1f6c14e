/*
 * Shows a long-duration Material snackbar on any view with the given message.
 */
package com.renrino.phoner

import android.view.View
import com.google.android.material.snackbar.Snackbar

fun View.showSnackbar(message: String) = Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
