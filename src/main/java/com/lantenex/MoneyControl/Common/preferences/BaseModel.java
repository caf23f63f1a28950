package com.lantenex.MoneyControl.Common.preferences;

import com.lantenex.util.ObservableBase;

import java.util.UUID;

/**
 * Base of the model entities: a GUID identity plus property-change notification.
 */
public class BaseModel extends ObservableBase {
    private UUID guid;

    /** A new entity gets a fresh random GUID. */
    public BaseModel() {
        this(UUID.randomUUID());
    }

    public BaseModel(UUID guid) {
        this.guid = guid;
    }

    public UUID getGuid() {
        return guid;
    }

    public UUID getId() {
        return getGuid();
    }

    public UUID getUuid() {
        return getGuid();
    }
}
