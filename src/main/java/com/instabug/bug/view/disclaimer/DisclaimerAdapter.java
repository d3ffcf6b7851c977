/*
 * Backs a list of disclaimer rows, inflating the row layout only when no recycled view is given
 * and caching its two text views in a ViewHolder stored as the view's tag. Clickable items show an
 * underlined key with an empty value; other items show key and value.
 */
package com.instabug.bug.view.disclaimer;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.instabug.bug.R;

import java.util.ArrayList;

public class DisclaimerAdapter extends BaseAdapter {

    private Context context;
    /**
     * Expected to hold only DisclaimerItem objects, since getItem casts each element.
     */
    private ArrayList items;

    private static class ViewHolder {
        TextView keyView;
        TextView valueView;
    }

    public DisclaimerAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public DisclaimerItem getItem(int position) {
        return (DisclaimerItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they carry no meaning beyond the current list order.
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DisclaimerItem disclaimerItem = getItem(position);
        ViewHolder holder;

        // A recycled view already carries its holder in its tag, so inflation and lookups happen
        // once per row view.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.instabug_lyt_item_disclaimer, parent, false);

            holder.keyView = view.findViewById(R.id.tvKey);
            holder.valueView = view.findViewById(R.id.tvValue);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        CharSequence key;
        String value;

        // The underline spans the whole key, from 0 to its length; the value is blanked so a
        // clickable row shows only the key.
        if (disclaimerItem.isClickable()) {
            key = new SpannableString(disclaimerItem.getKey());
            ((SpannableString) key).setSpan(new UnderlineSpan(), 0, ((SpannableString) key).length(), 0);
            value = "";
        } else {
            key = disclaimerItem.getKey();
            // String.valueOf turns a null value into the text "null".
            value = String.valueOf(disclaimerItem.getValue());
        }

        // Each text view is set only if the layout provided it.
        if (holder.keyView != null) {
            holder.keyView.setText(key);
        }
        if (holder.valueView != null) {
            holder.valueView.setText(value);
        }

        return view;
    }

}
