/*
 * Extends HashMap and also keeps its entries in a list, so keys and values can be read back in
 * insertion order or in the order left by sortByValue. put appends an entry and moves an existing
 * key to the end, while remove and clear drop entries from the list. keyList, valueList, valueAt
 * and indexOfKey all read the list. The list is changed only inside these three overrides and
 * sortByValue.
 */
package com.lantenex.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderedMap<K, V> extends HashMap<K, V> {
    // Keeps the entries in insertion order alongside the hash map
    private List<Map.Entry<K, V>> entries = new ArrayList();

    /**
     * Linear scan of the list using equals, so each call costs O(n); -1 means the key is absent.
     */
    public int indexOfKey(Object key) {
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.entries.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public V valueAt(int index) {
        // An out-of-range index returns null rather than throwing.
        return (index < 0 || index >= this.entries.size()) ? null : this.entries.get(index).getValue();
    }

    public List<V> valueList() {
        List<V> valuesList = new ArrayList();
        for (Map.Entry<K, V> entry : this.entries) {
            valuesList.add(entry.getValue());
        }
        return valuesList;
    }

    public void sortByValue(final Comparator<? super V> comparator) {
        if (comparator != null) {
            // Only the list is reordered, with a stable sort. Later puts still append at the end,
            // so the sorted order is not kept. A null comparator leaves the order unchanged.
            Collections.sort(this.entries, new Comparator<Map.Entry<K, V>>() {
                @Override
                public int compare(Map.Entry<K, V> lhs, Map.Entry<K, V> rhs) {
                    return comparator.compare(lhs.getValue(), rhs.getValue());
                }
            });
        }
    }

    public List<K> keyList() {
        List<K> keysList = new ArrayList();
        for (Map.Entry<K, V> entry : this.entries) {
            keysList.add(entry.getKey());
        }
        return keysList;
    }

    @Override
    public void clear() {
        this.entries.clear();
        super.clear();
    }

    @Override
    public V put(K key, V value) {
        int indexOfKey;
        // Re-putting a key removes its old list entry first, so putting a=1, b=2 and then a=3
        // leaves the order b, a.
        if (containsKey(key)) {
            indexOfKey = indexOfKey(key);
            if (indexOfKey >= 0) {
                this.entries.remove(indexOfKey);
            }
        }
        // The list holds its own entry objects, separate from the hash map's.
        this.entries.add(new AbstractMap.SimpleEntry(key, value));
        return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        // Presence is checked before super.remove, because afterwards containsKey would be false
        // and the list entry would stay.
        boolean present = containsKey(key);
        V superRemoveResult = super.remove(key);
        if (present) {
            int indexOfKey = indexOfKey(key);
            if (indexOfKey >= 0) {
                this.entries.remove(indexOfKey);
            }
        }
        return superRemoveResult;
    }
}
