/*
 * Adapts a list of ViewDataItem to list rows of two kinds: items whose isViewType is false become
 * disabled title rows showing only a name, the rest become view rows with name and description,
 * using the filter layout when filterRows is set. getView recycles a convertView only when it is
 * of the same kind and, for view rows, has a checkbox exactly when filterRows is true.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvoza.mobile.R;

import java.util.List;

/**
 * The <tt>ArrayAdapter</tt> which manages the set of {@link ViewDataItem} objects.
 */
public class ViewItemAdapter extends ArrayAdapter<ViewDataItem> {

    private Context context;
    private List<ViewDataItem> items;
    private boolean filterRows;

    public ViewItemAdapter(Context context, int resource, List<ViewDataItem> items, boolean filterRows) {
        super(context, resource, items);
        // The same list given to the superclass, so getView reads what the adapter holds.
        this.items = items;
        this.context = context;
        this.filterRows = filterRows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewDataItem i = items.get(position);
        boolean titleRow = !i.isViewType();
        View v;
        
        if (convertView != null)
        {
            // reuse only rows of the same kind
            if (titleRow != ViewItemAdapter.isTitleRow(convertView))
            {
                convertView = null; // difference of type, do not reuse
            }
            else
            if (!titleRow && (convertView.findViewById(R.id.checkbox)!= null) != filterRows)
            {
                // A view row counts as a filter row when it contains a checkbox; a mismatch with
                // filterRows drops it so the matching layout is inflated.
                convertView = null;
            }
        }

        if (convertView != null)
        {
            v = convertView;
        }
        else
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (i.isViewType()) {
                // Rows are inflated with no parent, so the root's XML layout parameters are not
                // applied.
                v = vi.inflate(filterRows ? R.layout.view_filter_row : R.layout.view_name_row, null);
            } else {
                v = vi.inflate(R.layout.view_title_row, null);
                v.setEnabled(false);
            }
        }

        if (i != null) {
            TextView title = (TextView) v.findViewById(R.id.title);

            if (title != null) {
                title.setText(i.getName());
            }
            
            // Title rows have no description to fill.
            if (!titleRow) {
                TextView description = (TextView) v.findViewById(R.id.description);
                if (description != null) {
                    description.setText(i.getDescription());
                }
            }
        }

        return v;
    }
    
    /**
     * Relies on the title row layout's root carrying the title_row id; getView uses this to decide
     * whether a recycled row can be reused.
     */
    public static boolean isTitleRow(View row)
    {
        return (row.getId() == R.id.title_row);
    }
}
