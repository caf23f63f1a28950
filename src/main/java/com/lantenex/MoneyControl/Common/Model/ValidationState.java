package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.MoneyControl.Common.Model.enums.OperationResult;

/**
 * ValidationState holds the results and error messages
 * that can occur during input or update of any data
 */
public class ValidationState
{
    public OperationResult getResult()
    {
        return result;
    }

    public void setResult(OperationResult result)
    {
        this.result = result;
    }

    /** Result of validation work */
    private OperationResult result = OperationResult.OK;

    public RecordSet getLocalChanges() {
        return localChanges;
    }

    public RecordSet getForeignChanges() {
        return foreignChanges;
    }

    /** Changes merged into the local database */
    private RecordSet localChanges = new RecordSet();

    /** Changes merged into the foreign database */
    private RecordSet foreignChanges = new RecordSet();

    public ValidationState() {}
}
