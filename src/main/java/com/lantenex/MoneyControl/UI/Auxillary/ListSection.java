package com.lantenex.MoneyControl.UI.Auxillary;

import java.util.ArrayList;

/**
 * One section of a SectionListAdapter: its rows, plus an optional header (the title) and an
 * optional footer (the total). A section shows a footer once a total has been set, unless
 * setShowTotal says otherwise; a section without a title shows no header.
 */
public class ListSection<T> extends ArrayList<T> {

    private String title;
    private double total;
    private boolean showTotal;
    private boolean collapsible;

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasHeader() {
        return title != null;
    }

    public String getHeader() {
        return title;
    }

    public void setTotal(double total) {
        this.total = total;
        this.showTotal = true;
    }

    public double getTotal() {
        return total;
    }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

    public boolean hasFooter() {
        return showTotal;
    }

    public double getFooterAmount() {
        return total;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }
}
