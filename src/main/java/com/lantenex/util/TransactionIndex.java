package com.lantenex.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records grouped by period, with the groups in ascending order of their start and the records
 * of a group in ascending order of date. Changes are posted on the event bus with this index as
 * the source: ItemAddedEvent, ItemRemovedEvent (while the record's group still stands),
 * ItemMovedEvent (a record's date moved it into another group) and GroupRemovedEvent (a group
 * lost its last record). Records that are observable are watched for "Date" changes.
 */
public class TransactionIndex implements PropertyListener {
    private final List<Group> groups = new ArrayList<>();
    private final Map<Record, Group> groupOf = new IdentityHashMap<>();
    private Period period = Period.Month;
    private int monthStartOffset;

    private static class Group {
        final DateRange range;
        final List<Record> records = new ArrayList<>();

        Group(DateRange range) {
            this.range = range;
        }
    }

    public TransactionIndex() {
    }

    /**
     * Puts the record into the group of its date, grouped by the period and month start offset
     * given (they are kept for later moves). A record already in the index stays where it is.
     */
    public synchronized SortPosition add(Record record, Period period, int monthStartOffset) {
        this.period = period;
        this.monthStartOffset = monthStartOffset;
        if (groupOf.containsKey(record))
            return positionOf(record);
        Group group = insert(record);
        if (record instanceof ObservableBase)
            ((ObservableBase) record).addListener(this);
        SortPosition position = new SortPosition(groups.indexOf(group), group.records.indexOf(record));
        new ItemAddedEvent(this, record, position).post();
        return position;
    }

    public synchronized SortPosition positionOf(Record record) {
        Group group = groupOf.get(record);
        if (group == null)
            return null;
        return new SortPosition(groups.indexOf(group), indexInGroup(group, record));
    }

    public synchronized void remove(Record record) {
        Group group = groupOf.get(record);
        if (group == null)
            return;
        SortPosition position = new SortPosition(groups.indexOf(group), indexInGroup(group, record));
        group.records.remove(position.getOffset());
        groupOf.remove(record);
        if (record instanceof ObservableBase)
            ((ObservableBase) record).removeListener(this);
        new ItemRemovedEvent(this, record, position).post();
        removeIfEmpty(group);
    }

    /** Empties the index without posting events. */
    public synchronized void clear() {
        for (Record record : groupOf.keySet())
            if (record instanceof ObservableBase)
                ((ObservableBase) record).removeListener(this);
        groupOf.clear();
        groups.clear();
    }

    /** Number of records. */
    public synchronized int size() {
        return groupOf.size();
    }

    /** Number of groups. */
    public synchronized int getCycleCount() {
        return groups.size();
    }

    /** The groups' ranges in ascending order, as a new list. */
    public synchronized List<DateRange> getGroups() {
        List<DateRange> result = new ArrayList<>(groups.size());
        for (Group group : groups)
            result.add(group.range);
        return result;
    }

    public List<DateRange> getPeriods() {
        return getGroups();
    }

    public List<DateRange> getRanges() {
        return getGroups();
    }

    public synchronized DateRange groupAt(int index) {
        return groups.get(index).range;
    }

    public DateRange getPeriod(int index) {
        return groupAt(index);
    }

    public DateRange getCycle(int index) {
        return groupAt(index);
    }

    /** The range of the record's group, or null if the record is not in the index. */
    public synchronized DateRange getPeriodOf(Record record) {
        Group group = groupOf.get(record);
        return group != null ? group.range : null;
    }

    /** Index of the group with this range, or -1. */
    public synchronized int indexOf(DateRange range) {
        if (range != null)
            for (int i = 0; i < groups.size(); i++)
                if (groups.get(i).range.getKey().equals(range.getKey()))
                    return i;
        return -1;
    }

    /** The records whose day lies in the range, in ascending order of date, as a new list. */
    public synchronized List<Record> getRecords(DateRange range) {
        List<Record> result = new ArrayList<>();
        if (range == null)
            return result;
        for (Group group : groups) {
            if (DateUtils.isAfter(group.range.getStart(), range.getEnd()))
                break;
            if (DateUtils.isBefore(group.range.getEnd(), range.getStart()))
                continue;
            for (Record record : group.records)
                if (DateUtils.inRange(record.getDate(), range))
                    result.add(record);
        }
        return result;
    }

    /**
     * A record's date changed: it is moved into the group of its new date (ItemMovedEvent, then
     * GroupRemovedEvent if its old group became empty), or re-sorted within its group.
     */
    @Override
    public void propertyChanged(Object sender, String propertyName, Object oldValue, Object newValue) {
        if (propertyName == null || !propertyName.equalsIgnoreCase("Date") || !(sender instanceof Record))
            return;
        Record record = (Record) sender;
        DateRange from;
        DateRange to;
        Group old;
        synchronized (this) {
            old = groupOf.get(record);
            if (old == null)
                return;
            old.records.remove(indexInGroup(old, record));
            groupOf.remove(record);
            Group group = insert(record);
            if (group == old)
                return;
            from = old.range;
            to = group.range;
        }
        new ItemMovedEvent(this, record, from, to).post();
        removeIfEmpty(old);
    }

    private Group insert(Record record) {
        DateRange range = new DateRange(record.getDate(), period, monthStartOffset);
        String key = range.getKey();
        int i = 0;
        Group group = null;
        while (i < groups.size()) {
            Group g = groups.get(i);
            if (g.range.getKey().equals(key)) {
                group = g;
                break;
            }
            if (g.range.getStart().after(range.getStart()))
                break;
            i++;
        }
        if (group == null) {
            group = new Group(range);
            groups.add(i, group);
        }
        int j = group.records.size();
        while (j > 0 && group.records.get(j - 1).getDate().after(record.getDate()))
            j--;
        group.records.add(j, record);
        groupOf.put(record, group);
        return group;
    }

    private static int indexInGroup(Group group, Record record) {
        for (int i = 0; i < group.records.size(); i++)
            if (group.records.get(i) == record)
                return i;
        return -1;
    }

    private void removeIfEmpty(Group group) {
        synchronized (this) {
            if (!group.records.isEmpty() || !groups.remove(group))
                return;
        }
        new GroupRemovedEvent(this, group.range).post();
    }

    public static class ItemAddedEvent extends ActivityAction {
        private Record item;
        private SortPosition position;

        public ItemAddedEvent(Object source, Record item, SortPosition position) {
            super(source);
            this.item = item;
            this.position = position;
        }

        public Record getItem() {
            return item;
        }

        public SortPosition getPosition() {
            return position;
        }
    }

    public static class ItemRemovedEvent extends ActivityAction {
        private Record item;
        private SortPosition position;

        public ItemRemovedEvent(Object source, Record item, SortPosition position) {
            super(source);
            this.item = item;
            this.position = position;
        }

        public Record getItem() {
            return item;
        }

        /** Position the record had; its group is still in the index while the event is delivered. */
        public SortPosition getPosition() {
            return position;
        }
    }

    public static class ItemMovedEvent extends ActivityAction {
        private Record item;
        private DateRange from;
        private DateRange to;

        public ItemMovedEvent(Object source, Record item, DateRange from, DateRange to) {
            super(source);
            this.item = item;
            this.from = from;
            this.to = to;
        }

        public Record getItem() {
            return item;
        }

        public DateRange getFrom() {
            return from;
        }

        public DateRange getTo() {
            return to;
        }
    }

    public static class GroupRemovedEvent extends ActivityAction {
        private DateRange group;

        public GroupRemovedEvent(Object source, DateRange group) {
            super(source);
            this.group = group;
        }

        public DateRange getGroup() {
            return group;
        }
    }
}
