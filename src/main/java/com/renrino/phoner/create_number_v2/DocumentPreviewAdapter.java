/*
 * Feeds a grid of page thumbnails, one per image path. Each page is decoded to a square of the
 * preview height and turned by the rotation at the same index. Views handed back for reuse are
 * refilled rather than rebuilt.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renrino.phoner.R;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;

import java.util.ArrayList;

/** The pages of a document as thumbnails, each turned by its rotation (degrees). */
public class DocumentPreviewAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> paths;
    /**
     * Read in parallel with paths: it needs at least as many entries as paths, and entry i applies
     * to page i.
     */
    private final int[] rotations;

    public DocumentPreviewAdapter(Context context, ArrayList<String> paths, int[] rotations) {
        this.context = context;
        this.paths = paths;
        this.rotations = rotations;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled ImageView is reused; any other view type is replaced with a new one.
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        int size = PhoneFormatter.getDimenPx(R.dimen.rc_image_preview_height);
        image.setLayoutParams(new AbsListView.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The bitmap is decoded again on each bind, scaled for a view of the preview size.
        image.setImageBitmap(DialogUtils.decodeScaledBitmap(paths.get(position), size));
        // The rotation is applied to the view, so the decoded bitmap stays as stored.
        image.setRotation(rotations[position]);
        return image;
    }
}
