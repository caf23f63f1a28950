/*
 * Keeps every stored template in memory, indexed by guid and split into three ordered lists:
 * account transfers, regular templates and the rest. save, moveTo, updateLastBookingDate and
 * delete change both the in-memory state and the store. save and delete then post AddEvent,
 * UpdateEvent or RemoveEvent, which BookingModel uses to regenerate or drop projections. A
 * template's list is chosen by isAccountTransfer first and isRegular second, and save and moveTo
 * set its sortOrder to its index there.
 */
package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.util.ActivityAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class RecurringBookingList {
    private DatabaseManager store;
    private List<RecurringBooking> regularList;
    private List<RecurringBooking> otherList;
    private List<RecurringBooking> transferList;
    /**
     * Lookup by guid holding the same objects as the lists, so a change made through one is seen
     * through the other.
     */
    private HashMap<UUID, RecurringBooking> byId;

    /**
     * Loads every template from the store once; transfer status is checked before isRegular, the
     * same order save and moveTo use.
     */
    public RecurringBookingList(DatabaseManager storage) {
        this.store = storage;
        List<RecurringBooking> all = this.store.getTemplates();
        this.regularList = new ArrayList<>();
        this.otherList = new ArrayList<>();
        this.transferList = new ArrayList<>();
        this.byId = new HashMap<>();

        for (RecurringBooking b : all) {
            this.byId.put(b.getGuid(), b);

            if (b.isAccountTransfer()) {
                this.transferList.add(b);
            }
            else if (b.isRegular()) {
                this.regularList.add(b);
            }
            else {
                this.otherList.add(b);
            }
        }
    }

    /**
     * Updates the known template with the same guid in place, or adds e as a new one, and returns
     * its position in the list it ends up in, or -1 for null. The existing object is kept, so
     * references held elsewhere stay valid; its lastBookingDate and sortOrder are not taken from
     * e.
     */
    public int save(RecurringBooking e) {
        int pos = -1;

        if (e != null) {
            boolean existing = false;
            RecurringBooking found = this.byId.get(e.getGuid());

            if (found != null) {
                existing = true;

                found.setValue(e.getValue());
                found.setCurrency(e.getCurrency());
                found.setNote(e.getNote());
                found.setCategory(e.getCategory());
                found.setPerson(e.getPerson());
                found.setGroup(e.getGroup());
                found.setAccount(e.getAccount());
                found.setStartDate(e.getStartDate());
                found.setEndDate(e.getEndDate());
                found.setBookingDay(e.getBookingDay());
                found.setInterval(e.getInterval());
                found.setCounterAccount(e.getCounterAccount());
                found.setAccountTransfer(e.isAccountTransfer());


                // When the edit changes the template's kind, it leaves its old lists and is
                // appended to the new one. Example: a regular template saved as a transfer while
                // transferList holds 2 entries gets sortOrder 2 and returns 2.
                if (found.isAccountTransfer()) {
                    this.otherList.remove(found);
                    this.regularList.remove(found);

                    if (this.transferList.indexOf(found) == -1) {
                        found.setSortOrder(this.transferList.size());
                        this.transferList.add(found);
                    }

                    pos = this.transferList.indexOf(found);
                }
                else if (found.isRegular()) {
                    this.otherList.remove(found);
                    this.transferList.remove(found);

                    if (this.regularList.indexOf(found) == -1) {
                        found.setSortOrder(this.regularList.size());
                        this.regularList.add(found);
                    }

                    pos = this.regularList.indexOf(found);
                }
                else {
                    this.regularList.remove(found);
                    this.transferList.remove(found);

                    if (this.otherList.indexOf(found) == -1) {
                        found.setSortOrder(this.otherList.size());
                        this.otherList.add(found);
                    }

                    pos = this.otherList.indexOf(found);
                }
            }
            else {
                this.byId.put(e.getGuid(), e);
                if (e.isAccountTransfer()) {
                    e.setSortOrder(this.transferList.size());
                    this.transferList.add(e);
                    pos = this.transferList.size() - 1;
                }
                else if (e.isRegular()) {
                    e.setSortOrder(this.regularList.size());
                    this.regularList.add(e);
                    pos = this.regularList.size() - 1;
                }
                else {
                    e.setSortOrder(this.otherList.size());
                    this.otherList.add(e);
                    pos = this.otherList.size() - 1;
                }
            }

            this.store.saveTemplate(found != null ? found : e);

            // UpdateEvent carries the kept object, so BookingModel regenerates projections from
            // the edited fields.
            if (existing) {
                new UpdateEvent(this, found).post();
            }
            else {
                new AddEvent(this, e).post();
            }
        }

        return pos;
    }

    public RecurringBooking findById(UUID guid) {
        return byId.get(guid);
    }

    public List<RecurringBooking> getOtherList() {
        return otherList;
    }

    /**
     * Moves a template within its list to position, clamped to the list size, then renumbers.
     * Nothing moves when the found template is not in the list chosen from e's flags. Example: [A,
     * B, C] with C moved to 0 gives [C, A, B]; all three sort orders change and each is saved.
     */
    public void moveTo(RecurringBooking e, int position) {
        if (e != null) {
            RecurringBooking found = byId.get(e.getGuid());

            if (found != null) {
                List<RecurringBooking> list = transferList;
                if (!e.isAccountTransfer()) {
                    if (e.isRegular()) {
                        list = regularList;
                    }
                    else {
                        list = otherList;
                    }
                }


                if (list.remove(found)) {
                    list.add((position > list.size()) ? list.size() : position, found);

                    // Renumber and store every entry whose position changed
                    for (int i = 0; i < list.size(); i++) {
                        RecurringBooking b = list.get(i);
                        if (b.getSortOrder() != i) {
                            b.setSortOrder(i);
                            store.saveTemplate(b);
                        }
                    }
                }
            }
        }
    }

    /**
     * An unknown guid changes nothing, neither in memory nor in the store.
     */
    public void updateLastBookingDate(Date d, RecurringBooking e) {
        RecurringBooking found = byId.get(e.getGuid());
        if (found != null) {
            found.setLastBookingDate(d);
            store.upsertTemplate(found, false);
        }
    }

    public List<RecurringBooking> getRegularList() {
        return regularList;
    }

    /**
     * Deletes from the store even when the guid is unknown here; the RemoveEvent then carries
     * null, which BookingModel's handler ignores.
     */
    public void delete(RecurringBooking e) {
        store.deleteTemplate(e);

        RecurringBooking found = byId.get(e.getGuid());
        if (found != null) {
            byId.remove(found.getGuid());
            regularList.remove(found);
            transferList.remove(found);
            otherList.remove(found);
        }

        new RemoveEvent(this, found).post();
    }

    public List<RecurringBooking> getTransferList() {
        return transferList;
    }

    /**
     * A new list in the order other, regular, transfer, whereas the single-list getters return the
     * live lists.
     */
    public List<RecurringBooking> getAll() {
        List<RecurringBooking> ls = new ArrayList<>(otherList);
        ls.addAll(regularList);
        ls.addAll(transferList);
        return ls;
    }

    /**
     * Posted by save for a new guid; BookingModel generates that template's projections.
     */
    public final class AddEvent extends ActivityAction {
        private RecurringBooking booking;

        public AddEvent(Object src, RecurringBooking b) {
            super(src);
            booking = b;
        }

        public RecurringBooking getBooking() {
            return booking;
        }
    }

    /**
     * Posted by save for a known guid, carrying the object kept in this list.
     */
    public final class UpdateEvent extends ActivityAction {
        private RecurringBooking booking;

        public UpdateEvent(Object src, RecurringBooking b) {
            super(src);
            booking = b;
        }

        public RecurringBooking getBooking() {
            return booking;
        }
    }

    /**
     * Posted by delete; the booking is null when the guid was not known here.
     */
    public final class RemoveEvent extends ActivityAction {
        private RecurringBooking booking;

        public RemoveEvent(Object src, RecurringBooking b) {
            super(src);
            booking = b;
        }

        public RecurringBooking getBooking() {
            return booking;
        }
    }
}
