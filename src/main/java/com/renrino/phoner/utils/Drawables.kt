package com.renrino.phoner.utils

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import com.renrino.phonerengine.AppContextHolder

/** A drawable of the app's resources, loaded with the application context. */
fun loadDrawable(@DrawableRes id: Int): Drawable? =
    AppCompatResources.getDrawable(AppContextHolder.instance.getContext(), id)
