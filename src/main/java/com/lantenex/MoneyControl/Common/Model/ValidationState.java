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

    public RecordSet getErrors() {
        return errors;
    }

    public RecordSet getWarnings() {
        return warnings;
    }

    /** Error recordset */
    private RecordSet errors = new RecordSet();

    /** Warning recordset */
    private RecordSet warnings = new RecordSet();

    public ValidationState() {}
}
