package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.util.ServiceError;
import java.util.Date;

public class ReportState
{
    /**
     * Starts null.
     */
    private ServiceError error = null;

    private Date date;

    /**
     * Records and summaries start empty and have no setters, so the getters never return null.
     */
    private RecordSet records   = new RecordSet();
    private RecordSet summaries = new RecordSet();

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

    public RecordSet getRecords() {
        return records;
    }

    public RecordSet getSummaries() {
        return summaries;
    }

    public ReportState()
    {
    }

    public Date getDate() {
        return date;
    }
}
