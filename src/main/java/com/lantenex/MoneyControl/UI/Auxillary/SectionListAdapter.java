/*
 * Flattens a list of sections into one adapter row list: an optional title row, the section's
 * items, an optional amount footer, and one trailing total row when any rows exist. Each row
 * object is mapped to the index it had at construction. That index serves both as the stable row
 * id and as the key in the header and footer sets, so row types stay right after removals and
 * after swaps move rows. Subclasses supply the item views and their binding, and getView picks one
 * of four view types from getItemViewType.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public abstract class SectionListAdapter<T> extends BaseAdapter {

    /**
     * Footer and total row object; equals is not overridden, so each instance is its own map key
     * and gets its own id.
     */
    private class AmountItem {
        private double amount;

        public double getAmount() {
            return amount;
        }

        public AmountItem setAmount(double amount) {
            this.amount = amount;
            return this;
        }
    }


    private class TitleItem {
        private String title;

        public TitleItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class SectionHolder {

        public TextView textView;
    }


    protected List<Object> items;


    protected LayoutInflater inflater;
    protected Context context;
    /**
     * These hold row ids, not current indexes, of header and footer rows; removeItem drops ids
     * from them as those rows go.
     */
    private TreeSet<Integer> sectionHeaderPositions = new TreeSet<Integer>();
    private TreeSet<Integer> sectionFooterPositions = new TreeSet<Integer>();

    /**
     * Maps each row object to the index it had when built; HashMap keys use equals, so equal items
     * share one entry and the last index wins.
     */
    private HashMap<Object, Integer> positionIds;

    private final int noPosition = -1;

    public SectionListAdapter(Context context, List<ListSection<T>> sections) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context; // remember the context

        items = new ArrayList<Object>(); // allocate cells list

        this.sectionHeaderPositions = new TreeSet<Integer>(); // allocate header
        // positions list
        this.sectionFooterPositions = new TreeSet<Integer>(); // allocate footer
        // positions list
        // fill that array (and cells list)
        if (sections != null) {
            for (int j = 0; j < sections.size(); j++) { // for each section

                ListSection<T> section = sections.get(j);
                if (section.hasHeader()) {
                    items.add(new TitleItem().setTitle(section.getHeader()));
                    this.sectionHeaderPositions.add(items.size() - 1);
                }
                items.addAll(section);
                if (section.hasFooter()) {
                    double amount = section.getFooterAmount();
                    items.add(new AmountItem().setAmount(amount));
                    this.sectionFooterPositions.add(items.size() - 1);
                }

            }
        }
        // The total row is an AmountItem with amount 0, which getItemViewType reports as type 3
        // only because it is the last row.
        if (items.size() > 0)
            items.add(new AmountItem());

        positionIds = new HashMap<>();
        for (int i = 0; i < items.size(); i++)
            positionIds.put(items.get(i), i);

    }



    /**
     * Counts recorded header ids strictly below the row's id. swapItems treats two rows with equal
     * counts as being in the same section.
     */
    private int countHeadersBefore(int position) {
        int count = 0;

        // E.g. header ids {0, 5} and a row with id 3 give 1.
        for (Integer p : sectionHeaderPositions) {
            if (p < getItemId(position))
                count++;
        }
        return count;
    }



    /**
     * A linear scan with equals that returns the first match, or -1 if there is none.
     */
    public int indexOf(T object) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(object))
                return i;
        }
        return noPosition;
    }


    public abstract View newItemView(ViewGroup parent);

    public abstract Object createHolder(View view);

    /**
     * Rebuilds the item lists from runs of type-0 rows; any header, footer or total row ends the
     * current run, so a section with no items yields no list.
     */
    public List<List<T>> getSections() {
        List<List<T>> sections = new ArrayList<List<T>>();

        if (items.size() > 0) {
            List<T> section = null; // first section might not begin with header

            // Fill sections[]
            for (int i = 0; i < items.size(); i++) { // for each cell

                if (getItemViewType(i) == 0) { // if item
                    if (section == null) {
                        section = new ArrayList<T>();
                    }

                    section.add((T) getItem(i));
                } else { // if header, footer or total

                    if (section != null) {
                        sections.add(section);
                        section = null;
                    }
                }
            }

            if (section != null) {
                sections.add(section);
            }
        }
        return sections;
    }

    public void removeItem(int position, double footerAmountDegression) {
        if (position >= 0 && position < items.size()) {
            Object selectedObject = items.get(position);

            // The removed row's id leaves the map, but the other rows keep their ids, so the
            // header and footer sets still match them.
            positionIds.remove(selectedObject);
            items.remove(position);

            // After the removal, a header just before this index and a footer now at it mean the
            // section has no items left; the bound on position keeps the total row from counting
            // as a footer.
            boolean removeHeader = position > 0 && getItemViewType(position - 1) == 1;
            boolean removeFooter = position < items.size() - 1 && getItemViewType(position) == 2;

            if (removeHeader && removeFooter) {
                //remove header and footer

                // The sets hold the rows' ids, which the id map gives up as each row goes.
                selectedObject = items.get(position);
                // The footer goes first, because removing the header first would shift the footer
                // down to position - 1.
                sectionFooterPositions.remove(positionIds.remove(selectedObject));
                items.remove(position);

                selectedObject = items.get(position - 1);
                sectionHeaderPositions.remove(positionIds.remove(selectedObject));
                items.remove(position - 1);
            }
            else if (footerAmountDegression != 0.0) {
                //reduce footer amount
                for (int i = position; i < items.size(); i++) {
                    if (getItemViewType(i) == 1 || getItemViewType(i) == 3)
                        break;

                    if (getItemViewType(i) != 2)
                        continue;

                    selectedObject = items.get(i);
                    if (selectedObject instanceof SectionListAdapter.AmountItem) {
                        AmountItem amount = (AmountItem) selectedObject;
                        amount.setAmount(amount.getAmount() - footerAmountDegression);
                    }
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    public void bindAmount(TextView textView, double amount) {

        MoneyFormat.showAmount(amount, textView, false, false);
    }

    public abstract void bindView(Object holder, T item);

    public boolean isItem(int position) {
        return getItemViewType(position) == 0;
    }

    /**
     * Only two item rows of the same section swap; their ids travel with the objects because the
     * map is keyed by object.
     */
    public boolean swapItems(int prev, int next) {
        boolean isSuccessfull = false;
        if (getItemViewType(prev) == 0 && getItemViewType(next) == 0 && countHeadersBefore(prev) == countHeadersBefore(next)) {
            Object tmp = items.get(prev);
            items.set(prev, items.get(next));
            items.set(next, tmp);
            notifyDataSetChanged();
            isSuccessfull = true;
        }
        return isSuccessfull;
    }

    public int getItemCount() {
        return Math.max(0, items.size() - sectionHeaderPositions.size() - sectionFooterPositions.size());
    }

    public View newHeaderView(ViewGroup parent) {
        return inflater.inflate(R.layout.listitem__sectionheader, parent, false);
    }

    public SectionHolder createHeaderHolder(View view) {
        SectionHolder holder = new SectionHolder();
        holder.textView = (TextView) view.findViewById(R.id.listHeaderFooterTextView);
        return holder;
    }

    public boolean isSelectableAt(int position) {
        // The argument is a row id: getObjectAt finds the object built at that index, and
        // positionOf finds its current index; only item rows are selectable, and an unknown id
        // gives false.
        int itemIndex = positionOf(position);
        return itemIndex >= 0 && itemIndex < items.size() && getItemViewType(itemIndex) == 0;
    }

    public int positionOf(int position) {
        Object listItem = getObjectAt(position);
        if (listItem != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(listItem))
                    return i;
            }
        }
        return noPosition;
    }

    public View newFooterView(ViewGroup parent) {
        return inflater.inflate(R.layout.listitem__sectionfooter, parent, false);
    }

    /**
     * Scans every entry for one whose recorded id equals the argument, and returns null if none
     * matches.
     */
    public Object getObjectAt(int position) {
        Object sel = null;
        for (Map.Entry<Object, Integer> entry : positionIds.entrySet()) {
            sel = entry.getValue() == position ? entry.getKey() : sel;
        }
        return sel;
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
        // Rows whose object is not in the id map get -1.
        long itemId = noPosition;

        // The map lookup uses equals, so two equal items both get the single id stored for them.
        if(position >= 0 && position < items.size() && positionIds.containsKey(getItem(position))) {
            itemId = positionIds.get(getItem(position));
        }
        return itemId;
    }

    @Override
    public int getItemViewType(int position)
    {
        int viewType = 0; // item

        // The last row is the total whatever its id; every other row is typed by looking up its id
        // in the header and footer sets, and a row with no id counts as an item.
        if (position == items.size() - 1) { // special view for total position
            viewType = 3;
        } else {
            int hid = (int) getItemId(position);

            if (sectionHeaderPositions.contains(hid)) { // check if position is a header
                viewType = 1;
            } else if (sectionFooterPositions.contains(hid)) { // check if position is a footer
                viewType = 2;
            }
        }

        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int viewType = getItemViewType(position);
        View view = null;

        if (viewType == 0) // if section item
        {
            Object holder;

            // A recycled view comes only from the same view type because getViewTypeCount reports
            // all four, so its tag holds the holder built for that type.
            if (convertView == null) {

                // for section row create new view
                view = newItemView(parent);
                holder = createHolder(view);

                // set holder as view tag
                view.setTag(holder);

            } else {
                view = convertView;
                holder = view.getTag();
            }

            Object item = null;
            try {
                item = items.get(position);
            }
            catch (Exception e) {

            }
            bindView(holder, (T) item);

        } else if (viewType == 1) // if section header
        {

            SectionHolder holder = null;

            if (convertView == null) {
                view = newHeaderView(parent);
                holder = createHeaderHolder(view);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SectionHolder) view.getTag();
            }

            holder.textView.setText(((TitleItem) items.get(position)).getTitle());

        } else if (viewType == 2) {

            SectionHolder holder = null;

            if (convertView == null) {
                view = newFooterView(parent);
                // Footers reuse createHeaderHolder because both layouts expose the same text view
                // id.
                holder = createHeaderHolder(view);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SectionHolder) view.getTag();
            }

            bindAmount(holder.textView, ((AmountItem) items.get(position)).getAmount());
        } else if (viewType == 3) {

            if (convertView == null) {
                // The total row just shows its layout; its AmountItem is never bound.
                view = inflater.inflate(R.layout.listitem__sectionbottomfooter, parent, false);

            } else {
                view = convertView;
            }
        }

        // return built view
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids come from the object map, which is why they stay with their rows across swaps and
        // removals.
        return true;
    }
}
