package com.renrino.phoner.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrino.phoner.R;
import com.renrino.phoner.library.ThemeAwareHost;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phonerengine.DataListener;
import com.renrino.phonerengine.PhonerEngine;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the main screen's number dropdown: the account's numbers, then "claim a free number"
 * while the account may, and "choose a number". Each row is a node with a "number".
 */
public class NumberDropdownAdapter extends BaseAdapter {
    public enum Option {
        CHOOSE_OWN_NUMBER("chooseOwnNumber"),
        CLAIM_FREE_NUMBER("claimFreeNumber");

        private final String value;

        Option(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface Listener {
        /** The rows changed: the selected number is to be shown again. */
        void onNumberSelectionRefresh();

        void onUpgradeBannerClick(String number);

        void onNumberSettingsClick(String number);

        void onSessionRequested();

        void onSelectNumber(String defaultNumber);
    }

    private final Context context;
    private final Listener listener;
    private final ThemeAwareHost themeHost;
    private boolean granted;
    private final DataListener numbersListener;

    public NumberDropdownAdapter(Context context, Listener listener, ThemeAwareHost themeHost) {
        this.context = context;
        this.listener = listener;
        this.themeHost = themeHost;
        numbersListener = (key, numbers) -> {
            notifyDataSetChanged();
            listener.onNumberSelectionRefresh();
        };
    }

    /** While a list shows the rows, they follow the account's numbers. */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        PhonerEngine.getInstance().getEvents().subscribe("numbers", numbersListener);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        PhonerEngine.getInstance().getEvents().unsubscribe("numbers", numbersListener);
    }

    /** Whether the account may claim a free number, which adds its row. */
    public void setGranted(Boolean granted) {
        this.granted = granted;
        notifyDataSetChanged();
        listener.onNumberSelectionRefresh();
    }

    private List<PhonerObject> rows() {
        List<PhonerObject> rows = new ArrayList<>();
        for (PhonerObject number : PhonerSdk.getNumbers()) rows.add(number);
        if (granted) rows.add(PhonerObject.parse("{\"number\":\"" + Option.CLAIM_FREE_NUMBER.getValue() + "\"}"));
        rows.add(PhonerObject.parse("{\"number\":\"" + Option.CHOOSE_OWN_NUMBER.getValue() + "\"}"));
        return rows;
    }

    @Override
    public int getCount() {
        return rows().size();
    }

    @Override
    public Object getItem(int position) {
        return rows().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** A number's row names it; a long press opens its settings. A free number's row has the upgrade banner. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean free = rows().get(position).getBoolean("isFree", false);
        TextView row = convertView instanceof TextView && !free ? (TextView) convertView : new TextView(context);
        row.setPadding(32, 32, 32, 32);
        String number = rows().get(position).getString("number", "");
        row.setOnLongClickListener(null);
        if (number.equals(Option.CHOOSE_OWN_NUMBER.getValue())) {
            row.setText(R.string.choose_a_number);
        } else if (number.equals(Option.CLAIM_FREE_NUMBER.getValue())) {
            row.setText(R.string.free_number_offer_title);
        } else {
            row.setText(PhoneFormatter.getDisplayName(number));
            row.setOnLongClickListener(v -> {
                listener.onNumberSettingsClick(number);
                return true;
            });
        }
        themeHost.registerThemeAwareViews(row);
        if (!free) return row;
        // a free number's row carries the banner that upgrades it; its row is a new view, as the list reuses the one it passed
        TextView banner = new TextView(context);
        banner.setPadding(32, 0, 32, 32);
        banner.setText(R.string.upgrade_free_number);
        banner.setOnClickListener(v -> listener.onUpgradeBannerClick(number));
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(row);
        box.addView(banner);
        return box;
    }
}
