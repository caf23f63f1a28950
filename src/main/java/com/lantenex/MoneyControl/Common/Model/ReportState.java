/*
 * Carries the outcome of a report run: an error, a date, and record sets of foreign and local
 * changes. Both record sets exist from construction.
 */
package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.util.ServiceError;
import java.util.Date;

public class ReportState
{
    /**
     * Stays null until setError is called.
     */
    private ServiceError error = null;

    private Date date;

    /**
     * Both change counts start empty and have no setters, so the getters never return null.
     */
    private RecordSet foreignChanges = new RecordSet();
    private RecordSet localChanges   = new RecordSet();

    public ServiceError getError() {
        return error;
    }

    public void setError(ServiceError error) {
        this.error = error;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public RecordSet getForeignChanges() {
        return foreignChanges;
    }

    public RecordSet getLocalChanges() {
        return localChanges;
    }

    /**
     * Leaves the error and date null; only the two record sets are created here.
     */
    public ReportState()
    {
    }

    public Date getDate() {
        return date;
    }
}
