/*
 * Fills a list view from a list of RegistrationDisplayObject, inflating a two-line cell per row
 * and setting its first line, second line and optional status badge from the item. The list is
 * kept by reference, so the count and lookups follow its current contents, and each row id is its
 * position.
 */
package com.pelvivio.aps.onsite.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;

import java.util.List;

/**
 * The RegList adapter provides double line cells. The first and second line
 * of each cell can be specified. Additionally, status information, if present,
 * is displayed upper-cased on a background colored with the item's color.
 */
public final class RegListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater mInflater;
    List<RegistrationDisplayObject> items;

    public RegListAdapter(Context context, List<RegistrationDisplayObject> items) {
        super();
        this.context = context;
        this.items = items;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is not reused, so nothing from an
        // earlier row carries over.
        View listItem = mInflater.inflate(R.layout.v3_list_double_line_cell, null);
        RegistrationDisplayObject rdo = (RegistrationDisplayObject) getItem(position);

        TextView line1 = (TextView) listItem.findViewById(R.id.list_item_double_line_first_line_text);
        line1.setText(rdo.getLine1());

        TextView line2 = (TextView) listItem.findViewById(R.id.list_item_double_line_second_line_text);
        line2.setText(rdo.getLine2());

        TextView status = (TextView) listItem.findViewById(R.id.list_item_double_status_text);

        // The badge is filled only for a non-null, non-empty status; otherwise it keeps the
        // layout's own visibility.
        if (rdo.getStatus() != null && rdo.getStatus().length() > 0) {

            status.setVisibility(View.VISIBLE);
            status.setText(rdo.getStatus().toUpperCase());

            // mutate() gives this badge its own drawable state, so setting the item's color leaves
            // views sharing the background untouched; the cast needs the layout background to be a
            // GradientDrawable.
            GradientDrawable gd = (GradientDrawable) status.getBackground().mutate();
            gd.setColor(rdo.getColor());
        }

        return listItem;
    }

}
