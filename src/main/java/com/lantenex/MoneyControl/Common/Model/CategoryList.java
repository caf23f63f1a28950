/*
 * Keeps the categories stored under one owner key in an ordered map, loaded once from
 * DatabaseManager, and serves them whole, by index, by id or filtered by a flag mask. Two cached
 * filtered lists are kept: one for categories that have the mask and one for those that lack it.
 * Each remembers the mask it was built for and is rebuilt when a different mask is asked for, or
 * when save or move may change its contents. save, move and delete persist to the store and
 * dispatch added, updated or removed events. The list also listens to each category and turns its
 * Flags changes into FlagsChangedEvent.
 */
package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.MoneyControl.Common.preferences.FlagSet;
import com.lantenex.util.ActivityAction;
import com.lantenex.util.OrderedMap;
import com.lantenex.util.PropertyListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class CategoryList implements PropertyListener {

    /**
     * The map's order is what getByIndex and getAll expose; move re-sorts it by sortOrder.
     */
    private OrderedMap<UUID, Category> byId;
    private DatabaseManager store;
    /**
     * Passed with every store call so these categories stay apart from entities stored under other
     * keys.
     */
    private String ownerKey;

    /**
     * Null until the first filtered load. activeList holds categories having activeFlags;
     * inactiveList holds those lacking inactiveFlags.
     */
    private List<Category> activeList;
    private List<Category> inactiveList;

    /**
     * The mask each cached list was built for; a request with a different mask rebuilds that list.
     */
    private int activeFlags = 0;
    private int inactiveFlags = 0;

    public Category getByIndex(int selection) {
        // The index follows map order, which matches sortOrder only after move has re-sorted the
        // map.
        return byId.valueAt(selection);
    }

    /**
     * Creates a new instance of this class with the entities stored under
     * ownerKey.
     * @param store     The store to load the entities from
     * @param ownerKey  The key the entities are stored under
     */
    public CategoryList(DatabaseManager store, String ownerKey) {
        this.store=store;
        this.ownerKey = ownerKey;

        // The fetched order becomes the map order; stored sortOrder values are not used to sort
        // here.
        List<Category> fetchedList = this.store.getEntities(ownerKey);
        this.byId = new OrderedMap<UUID, Category>();
        for (Category c : fetchedList) {
            this.byId.put(c.getId(), c);
            // Listening lets a Flags change on any loaded category be re-dispatched as a
            // FlagsChangedEvent.
            c.addListener(this);
        }

        this.activeFlags = 0;
        this.inactiveFlags = 0;
    }

    /**
     * Loads the Category having the given id.
     * @param id	the ID of the category to load
     * @return The loaded Category or null if a Category with the passed id was not found.
     */
    public Category getById(String id) {
        UUID guid = null;
        // A malformed or null id string is swallowed here, so the method returns null instead of
        // throwing.
        try { guid = UUID.fromString(id); } catch (Exception e) {}

        return (guid != null)&&(byId.containsKey(guid)) ? byId.get(guid) : null;
    }

    public Category getById(UUID id) {
        return byId.containsKey(id) ? byId.get(id) : null;
    }

    /**
     * Obtains a list of all elements in this list.
     * @return A list containing all elements in this list.
     */
    public List<Category> getAll() {
        return byId.valueList();
    }

    /**
     * Obtains a list of all enabled/disabled elements in this list.
     * @return A list containing all elements with the specified flags.
     */
    public List<Category> getFiltered(boolean active, int flags) {
        // Uses the cached list when its mask matches; otherwise it rebuilds.
        return loadFiltered(active, flags, false);
    }

    /**
     * Obtains a list of all enabled/disabled elements in this list.
     * @return A list containing all elements with the specified flags.
     */
    public List<Category> loadFiltered(boolean active, int flags, boolean forceReload) {
        List<Category> returnList = null;
        List<Category> l = null;

        if(!forceReload) {
            if(active) {
                // Callers always get a fresh ArrayList, so editing the result leaves the cache
                // untouched.
                if((this.activeList != null) && (this.activeFlags == flags)) returnList = new ArrayList<Category>(this.activeList);
            } else {
                if((this.inactiveList != null) && (this.inactiveFlags == flags)) returnList = new ArrayList<Category>(this.inactiveList);
            }
        }

        if(returnList == null) {
            if(active) {
                // The new empty list replaces the cache and the mask is recorded before filling,
                // so the cache and its mask always match, even on forceReload.
                l = new ArrayList<Category>();
                this.activeList = l;
                this.activeFlags = flags;
            } else {
                l = new ArrayList<Category>();
                this.inactiveList = l;
                this.inactiveFlags = flags;
            }

            boolean inverse = !active;
            List<Category> cats = byId.valueList();

            for( Category current : cats ) {
                boolean b = current.getFlags().hasFlag(flags);
                // XOR with inverse keeps matches for active and non-matches for inactive. With
                // active false, inverse is true: a category whose hasFlag is true gives
                // true^true=false and is skipped, and one with false gives false^true=true and is
                // kept.
                if( b ^ inverse ) {
                    l.add(current);
                }
            }

            // A separate copy is returned so the cache itself never leaves this class.
            returnList = new ArrayList<Category>(l);
        }

        return returnList;
    }

    /**
     * Stores the given category to the database.
     * @param category	The Category to persist in storage
     */
    public void save(Category category) {
        if(category != null) {
            boolean inserted = false;

            // An existing entry is updated in place from the passed object, so the caller's
            // instance is not stored and the existing sortOrder is kept.
            Category effectiveCategory = byId.get(category.getId());

            if( effectiveCategory != null ) {
                effectiveCategory.setName(category.getName());
                effectiveCategory.setIconGuid(category.getIconGuid());
                effectiveCategory.getFlags().setValue(category.getFlags().getValue());
            } else {
                // New categories go last: with 5 categories already present, the new one gets
                // sortOrder 5.
                category.setSortOrder(byId.size());
                inserted = true;
                byId.put(category.getId(), category);
                category.addListener(this);
                effectiveCategory = category;
            }

            boolean needsActiveRefresh = false;
            boolean needsInactiveRefresh = false;

            // A refresh is needed only when cached membership disagrees with the current flags:
            // the category is listed but no longer matches, or is missing but now matches.
            // contains relies on Category.equals, which compares field values, not ids.
            if(this.activeList != null) {
                if(((this.activeList.contains(effectiveCategory))&&
                        (!effectiveCategory.getFlags().hasFlag(this.activeFlags))) ||
                        ((!this.activeList.contains(effectiveCategory))&&
                                (effectiveCategory.getFlags().hasFlag(this.activeFlags)))) {
                    needsActiveRefresh = true;
                }
            }

            // The inactive list applies the opposite test: listed but now matching, or missing
            // while not matching.
            if(this.inactiveList != null) {
                if(((this.inactiveList.contains(effectiveCategory))&&
                        (effectiveCategory.getFlags().hasFlag(this.inactiveFlags))) ||
                        ((!this.inactiveList.contains(effectiveCategory))&&
                                (!effectiveCategory.getFlags().hasFlag(this.inactiveFlags)))) {
                    needsInactiveRefresh = true;
                }
            }

            if(needsActiveRefresh) {
                // A category now joining the active list gets the next active position, for
                // example sortOrder 3 when 3 were active. It is removed and put again in byId
                // before the list is rebuilt from the map.
                if(effectiveCategory.getFlags().hasFlag(activeFlags)) {
                    effectiveCategory.setSortOrder(this.activeList.size());
                    byId.remove(effectiveCategory.getId());
                    byId.put(effectiveCategory.getId(), effectiveCategory);
                }

                loadFiltered(true, this.activeFlags, true);
            }

            if(needsInactiveRefresh) {
                // The same repositioning applies when a category now joins the inactive list.
                if(!effectiveCategory.getFlags().hasFlag(inactiveFlags)) {
                    effectiveCategory.setSortOrder(this.inactiveList.size());
                    byId.remove(effectiveCategory.getId());
                    byId.put(effectiveCategory.getId(), effectiveCategory);
                }

                loadFiltered(false, this.inactiveFlags, true);
            }

            // Persisted only after the caches are settled, so any sortOrder change made above is
            // stored too.
            this.store.saveEntity(effectiveCategory, this.ownerKey);

            // Listeners learn whether the save created a new entry or changed an existing one.
            if(inserted) {
                (new CategoryAddedEvent(this, effectiveCategory)).dispatch();
            } else {
                (new CategoryUpdatedEvent(this, effectiveCategory)).dispatch();
            }
        }
    }

    /**
     * Moves a category from oldPos to newPos, in full map order when filter is below 0, or else in
     * the filtered list for mode and filter. It then renumbers sortOrder 0..n-1 along that list
     * and saves and announces only the categories whose number changed. For example, moving
     * position 0 to 2 in [A,B,C] gives [B,C,A] with sortOrders 0, 1, 2. Returns true only when
     * something moved.
     */
    public boolean move(int oldPos, int newPos, int filter, boolean mode) {
        boolean result = false;

        List<Category> list = byId.valueList();

        if( filter > -1 ) {
            // getFiltered returns a copy, so reordering it does not disturb the cache.
            list = getFiltered(mode, filter);
        }

        // Out-of-range or equal positions move nothing, yet the map is still re-sorted and the
        // filtered cache is still reloaded below.
        if(((oldPos >= 0)&&(oldPos < list.size()))&&
                ((newPos >= 0)&&(newPos < list.size()))) {
            if(oldPos != newPos) {
                Category category = list.get(oldPos);

                list.remove(oldPos);
                list.add(newPos, category);

                for(int i = 0; i < list.size(); i++) {
                    Category currCat = list.get(i);
                    if(currCat.getSortOrder() != i) {
                        currCat.setSortOrder(i);
                        this.store.saveEntity(currCat, this.ownerKey);
                        (new CategoryUpdatedEvent(this, currCat)).dispatch();
                    }
                }
                result = true;
            }
        }

        // Re-sorts the whole map by sortOrder so that map order follows the new numbering; equal
        // sortOrders compare as 0.
        byId.sortByValue(new Comparator<Category>() {
            public int compare(Category lhs, Category rhs) {
                int result = 0;

                if(lhs.getSortOrder() == rhs.getSortOrder()) {
                    result = 0;
                } else if(lhs.getSortOrder() < rhs.getSortOrder()) {
                    result = -1;
                } else {
                    result = 1;
                }

                return result;
            }

        });

        if( filter > -1 ) {
            // Rebuilds the cached filtered list from the re-sorted map so its order matches.
            loadFiltered(mode, filter, true);
        }

        return result;
    }

    public int size() {
        return byId.size();
    }

    /**
     * Deletes the category with the given id from the database.
     * @param categoryGuid The id of the category to delete
     * @return True if the category has now been removed from the database, false if it could not be deleted.
     */
    public boolean delete(UUID categoryGuid) {
        boolean result = false;

        Category category = byId.get(categoryGuid);
        // The category leaves memory only when the store reports a successful delete; an unknown
        // id returns false without calling the store.
        if((category != null)&&(this.store.deleteEntity(category, this.ownerKey))) {
            byId.remove(category.getId());

            if(this.activeList != null) {
                // remove relies on Category.equals, so it drops the first cached entry whose
                // fields are equal.
                this.activeList.remove(category);
            }

            if(this.inactiveList != null) {
                this.inactiveList.remove(category);
            }

            (new CategoryRemovedEvent(this, category)).dispatch();

            result = true;
        }

        return result;
    }

    @Override
    public void propertyChanged(Object sender, String propertyName, Object oldValue, Object newValue) {
        // Only Flags changes are forwarded. The sender is always a Category because this list
        // registers only on categories.
        if(propertyName.equalsIgnoreCase("Flags")) {
            Category category = (Category) sender;
            FlagSet oldFlags = (FlagSet) oldValue;
            FlagSet newFlags = (FlagSet) newValue;

            (new FlagsChangedEvent(this, category, oldFlags, newFlags)).dispatch();
        }
    }

    /**
     * The added, removed and updated events carry the affected category; dispatching is done
     * through ActivityAction.
     */
    public final class CategoryAddedEvent extends ActivityAction {

        private Category category;

        public CategoryAddedEvent(Object sender, Category category) {
            super(sender);

            this.category = category;
        }

    }

    public class CategoryRemovedEvent extends ActivityAction {

        private Category category;

        public CategoryRemovedEvent(Object sender, Category category) {
            super(sender);

            this.category = category;
        }

        public Category getCategory() {
            return this.category;
        }

    }

    public class CategoryUpdatedEvent extends ActivityAction {

        private Category category;

        public CategoryUpdatedEvent(Object sender, Category category) {
            super(sender);

            this.category = category;
        }

    }

    /**
     * oldFlags is a FlagSet rebuilt from the previous raw value, while newFlags is the category's
     * live FlagSet.
     */
    public final class FlagsChangedEvent extends ActivityAction {
        private Category category;
        private FlagSet oldFlags;
        private FlagSet newFlags;

        public FlagsChangedEvent(Object sender, Category category, FlagSet oldFlags, FlagSet newFlags) {
            super(sender);

            this.category = category;
            this.oldFlags = oldFlags;
            this.newFlags = newFlags;
        }

        public Category getCategory() {
            return this.category;
        }
    }

}
