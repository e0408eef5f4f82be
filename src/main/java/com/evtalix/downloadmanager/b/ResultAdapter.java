/*
 * Binds each ResultItem to a row inflated from the given layout, reusing the recycled row when one
 * is passed, with a checked or unchecked box image chosen from the item's selected flag.
 */
package com.evtalix.downloadmanager.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtalix.downloadmanager.R;
import com.evtalix.downloadmanager.c.ResultItem;

import java.util.List;

/** The rows of a parse result: check box, name, extension and size. */
public class ResultAdapter extends ArrayAdapter<ResultItem> {
    private final int layout;

    public ResultAdapter(Context context, int layout, List<ResultItem> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the list attach the row itself while the parent
        // still supplies its layout params.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ResultItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.itemCheckbox)).setImageResource(item.isSelected() ? R.drawable.checkbox_choosed : R.drawable.checkbox);
        ((TextView) view.findViewById(R.id.itemName)).setText(item.getName());
        ((TextView) view.findViewById(R.id.itemExtension)).setText(item.getExtension());
        ((TextView) view.findViewById(R.id.itemSize)).setText(item.getSize());
        return view;
    }
}
