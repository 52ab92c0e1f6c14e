package com.renrino.phoner.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListView;

import com.renrino.phoner.utils.PhoneFormatter;

/**
 * ListView that limits its height to the screen height minus a fixed margin,
 * with a minimum of 200dp.
 */

public class AVListView extends ListView {
    public AVListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The height is worked out in dp and converted to px at the end. For example, a 760 dp tall
     * screen gives 760 - 170 = 590 dp. A 300 dp screen would give 130 dp, which is raised to 200
     * dp.
     */
    private int computeHeight() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int height = ((int) (metrics.heightPixels / metrics.density)) - 170;
        if (height < 200) {
            return PhoneFormatter.dpToPx(200);
        } else {
            // The layout editor always gets a fixed 200 dp.
            if (isInEditMode()) {
                return PhoneFormatter.dpToPx(200);
            } else {
                return PhoneFormatter.dpToPx(height);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = computeHeight();
        // The computed height is an upper bound. A parent limit that is smaller still wins, and
        // UNSPECIFIED is turned into AT_MOST so the list cannot grow without limit.
        if (height > 0) {
            int specSize = MeasureSpec.getSize(heightMeasureSpec);
            int specMode = MeasureSpec.getMode(heightMeasureSpec);

            switch (specMode) {
                case MeasureSpec.EXACTLY:
                    // We were told how big to be
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(specSize, height), MeasureSpec.EXACTLY);
                    break;
                case MeasureSpec.AT_MOST:
                    // Child can be as large as it wants up to the specified size.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(specSize, height), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    // Child can be as large as it wants
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
