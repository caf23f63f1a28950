package com.lantenex.MoneyControl.UI.Auxillary;

import com.lantenex.MoneyControl.Common.Model.Category;

/**
 * The result of a pick in BookingDetailDialog: the selection type and, for Detail, the picked
 * detail. For None and Any the detail is null.
 */
public class DetailSelection {

    private final SelectionType type;
    private final Category detail;

    public DetailSelection(SelectionType type, Category detail) {
        this.type = type;
        this.detail = detail;
    }

    public SelectionType getType() {
        return type;
    }

    public SelectionType getSelectionType() {
        return getType();
    }

    public Category getDetail() {
        return detail;
    }

    public Category getItem() {
        return getDetail();
    }

    public Category getSelection() {
        return getDetail();
    }
}
