/*
 * Shows each detail as a TextView row with a left icon. The icon comes from DatabaseManager by the
 * item's icon id.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;

import java.util.List;

/**
 * One row per booking detail (category, account, person or group): its icon left of its name.
 */
public class CategoryAdapter extends ArrayAdapter<Category>
{
    public CategoryAdapter(Context context, List<Category> items)
    {
        // The row layout's root must be a TextView, because getView casts the recycled row to one.
        super(context, R.layout.listitem__bookingdetail, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView row = (TextView)super.getView(position, convertView, parent);
        Category item = getItem(position);

        row.setText(item.getName());
        row.setCompoundDrawablesWithIntrinsicBounds(DatabaseManager.getIconResId(item.getIconGuid()), 0, 0, 0);
        // The 10 dp padding is truncated, not rounded. For example, density 1.5 gives 15 px, and
        // density 1.33 gives 13 px.
        row.setCompoundDrawablePadding((int)(10 * getContext().getResources().getDisplayMetrics().density));

        return row;
    }
}
