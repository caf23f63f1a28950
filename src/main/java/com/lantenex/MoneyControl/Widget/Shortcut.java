/*
 * Holds one widget shortcut as parsed back from the saved widget data file.
 */
package com.lantenex.MoneyControl.Widget;

public class Shortcut {
    String name;
    String iconGUID;
    String guid;
    boolean isExpense;
}
