package com.lantenex.util;

import java.util.Date;

/**
 * An entry that can be placed into a TransactionIndex: it only has to tell its date.
 */
public interface Record {
    Date getDate();
}
