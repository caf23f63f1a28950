/*
 * Backs a list with an ArrayAdapter whose row ids are the indexes the items had when the adapter
 * was built. A hash map from item to index holds them, and they are reported as stable ids; with
 * equal items, the map keeps the last index.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

public class IndexedArrayAdapter<T> extends ArrayAdapter<T> {

    private List<T> items;

    private final int noId = -1;

    private HashMap<T, Integer> positionMap;

    // Constructor of this class:
    public IndexedArrayAdapter(Context context, int resourceId, List<T> items) {
        super(context, resourceId, items);
        this.items = items;
        positionMap = new HashMap<>();
        for (int i = 0; i < this.items.size(); ++i) {
            positionMap.put(this.items.get(i), i);
        }
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        long result = noId;
        if (position >= 0 && position < positionMap.size()) {
            T sel = getItem(position);
            // Looks up the item now at this position, so the id follows the item rather than the
            // row; a position out of range gives -1.
            result = positionMap.get(sel);
        }
        return result;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
