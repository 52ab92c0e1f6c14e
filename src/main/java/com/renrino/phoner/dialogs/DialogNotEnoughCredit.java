/*
 * Shows a dialog saying the user lacks credit. The host activity's onCreate only shows this
 * dialog. The fragment removes the window title and background in onCreateDialog and wires two
 * buttons in onCreateView. Because the dialog cannot be cancelled, those buttons are the only way
 * out. Both dismiss the dialog and finish the host activity, and the buy button first opens
 * BuyCreditsActivity.
 */
package com.renrino.phoner.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.renrino.phoner.DialogHostActivity;
import com.renrino.phoner.BuyCreditsActivity;
import com.renrino.phoner.R;
import com.renrino.phoner.controls.AbstractClickListener;

public class DialogNotEnoughCredit extends DialogHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is created with no arguments, so its content is the same on every launch. A
        // recreated activity gets its dialog back from the saved state.
        if (savedInstanceState == null) new NotEnoughCreditDialog().show(getSupportFragmentManager(), "");
    }

    public static class NotEnoughCreditDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // requestFeature must run before the window receives any content, so it happens here,
            // before onCreateView inflates the layout. The transparent background means only the
            // inflated layout's own drawing is visible around the buttons.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.dialog_not_enough_credits, container);

            // With cancelling switched off, back presses and taps outside the dialog do nothing.
            // That leaves the two buttons below as the only way to close it, and each one also
            // finishes the host activity.
            setCancelable(false);

            Button buyNow = rootView.findViewById(R.id.buyNow);
            TextView buyLater = rootView.findViewById(R.id.buyLater);

            buyNow.setOnClickListener(new AbstractClickListener() {
                @Override
                public void onClicked(View v) {
                    Intent buyCreditsIntent = new Intent(v.getContext(), BuyCreditsActivity.class);

                    // The purchase screen is started while the host is still alive, and only then
                    // is the dialog dismissed and the host finished. This keeps the fragment
                    // attached when startActivity runs.
                    NotEnoughCreditDialog.this.startActivity(buyCreditsIntent);
                    NotEnoughCreditDialog.this.dismiss();
                    NotEnoughCreditDialog.this.getActivity().finish();
                }
            });

            // Like buyNow, this path also finishes the host activity, so the user is not left on an
            // empty screen.
            buyLater.setOnClickListener(new AbstractClickListener() {
                @Override
                public void onClicked(View v) {
                    NotEnoughCreditDialog.this.dismiss();
                    NotEnoughCreditDialog.this.getActivity().finish();
                }
            });

            return rootView;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }

}
