/*
 * Models a category with a name, icon guid, sort order and a FlagSet, and defines a fixed id that
 * marks the general category. Each category registers as a listener on its own FlagSet. It
 * re-raises every raw "intValue" change as a "Flags" property change carrying old and new FlagSet
 * objects, which CategoryList turns into flag events. Copies keep the id but get their own
 * FlagSet.
 */
package com.lantenex.MoneyControl.Common.Model;

import android.content.Context;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.preferences.BaseModel;
import com.lantenex.MoneyControl.Common.preferences.FlagSet;
import com.lantenex.util.PropertyListener;

import java.util.UUID;

/**
 * equals and hashCode use flags value, icon guid, name and sortOrder, not the BaseModel id. Two
 * distinct ids with identical fields compare equal, which matters for List.contains and remove.
 */
public class Category extends BaseModel implements PropertyListener, Cloneable {

    public static Category createGeneral(Context context) {
        // The Context is needed only for the localized name; sort order stays at its default 0.
        Category generalCategory = new Category(getGeneralId());
        generalCategory.setName(context.getString(R.string.LOC_Category_General));
        // The general category is identified by its id. Its icon guid is set separately to the
        // shared price-tag guid.
        generalCategory.setIconGuid(DatabaseManager.PRICE_TAG_GUID);
        return generalCategory;
    }

    public static UUID getGeneralId() {
        return UUID.fromString("00000000-0000-0000-0000-000000000000");
    }

    public static boolean isGeneral(Category c) {
        // A null category gives false; the test compares ids only, unlike equals.
        return c != null && c.getId().equals(getGeneralId());
    }

    private String name;
    private UUID iconGuid;
    private int sortOrder;

    /**
     * Created once per instance and never replaced here, so the listener added in the constructor
     * stays attached.
     */
    private FlagSet flags = new FlagSet();

    public Category(UUID guid) {
        super(guid);
        // Registering in the constructor means every later change to the raw flag value reaches
        // propertyChanged.
        flags.addListener(this);
    }

    public Category() {
        flags.addListener(this);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if( this == o ) {
            result = true;
        } else if( null == o ) {
            result = false;
        } else if (! (o instanceof Category)) {
            result = false;
        } else {
            Category that = (Category) o;
            if (this.flags == null) {
                if (that.flags != null) {
                    result = false;
                }
            } else if (this.flags.getValue() != that.flags.getValue()) {
                result = false;
            } else if (this.iconGuid == null ? that.iconGuid != null : !this.iconGuid.equals(that.iconGuid)) {
                result = false;
            } else if (this.name == null ? that.name != null : !this.name.equals(that.name)) {
                result = false;
            } else if (this.sortOrder != that.sortOrder) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields as equals, using the usual multiply-by-31 chaining.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.flags == null) ? 0 : this.flags.hashCode());
        result = prime * result + ((this.iconGuid == null) ? 0 : this.iconGuid.hashCode());
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = prime * result + this.sortOrder;
        return result;
    }

    public String getName() {
        // Returns "" instead of null so callers can use the name directly; toString returns the
        // raw field and can still give null.
        return name != null ? name : "";
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public void propertyChanged(Object sender, String propertyName, Object oldValue, Object newValue) {
        // Events from other senders, or with other property names, are ignored.
        if(sender == flags) {
            if (propertyName != null && propertyName.equalsIgnoreCase("intValue")) {
                // rebuild the previous flag set from its raw value and report it as the old Flags value
                int value = (int) oldValue;
                // The new value passed on is the live FlagSet itself, not a snapshot, so a
                // listener that reads it later sees its current bits.
                firePropertyChanged("Flags", new FlagSet(value), flags);
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconGuid(UUID tagGuid) {
        this.iconGuid = tagGuid;
    }

    public UUID getIconGuid() {
        return this.iconGuid;
    }

    @Override
    public Object clone() {
        // Delegates to copy instead of super.clone, so no CloneNotSupportedException can arise.
        return copy();
    }

    public Category copy() {
        // Same id, but the copy's flags get only the raw value, so changing the copy's flags does
        // not touch this category or fire its listeners.
        Category newMe = new Category(getId());
        newMe.setName(this.name);
        newMe.setIconGuid(this.iconGuid);
        newMe.getFlags().setValue(flags.getValue());
        newMe.setSortOrder(this.sortOrder);
        return newMe;
    }

    public FlagSet getFlags() {
        // Returns the live FlagSet. Setting a value on it raises a Flags change from this
        // category.
        return flags;
    }
}
