/*
 * Extends JSONObject with a getDate reader for "yyyy-MM-dd HH:mm:ss" strings, and with toString
 * variants that return null instead of throwing.
 */
package com.lantenex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DateJsonObject extends JSONObject {
    /**
     * Locale.US keeps parsing independent of the device locale; the default time zone applies to
     * the parsed values.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public DateJsonObject() {
    }

    public DateJsonObject(String json) throws JSONException {
        super(json);
    }

    public DateJsonObject(Map copyFrom) {
        super(copyFrom);
    }

    public Date getDate(String name) {
        Date result = null;
        try {
            // A missing key or text that does not match the pattern leaves result null.
            result = this.dateFormat.parse(getString(name));
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public String toString() {
        String result = null;
        try {
            result = super.toString();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public String toString(int indentSpaces) {
        String result = null;
        try {
            // Any exception from the superclass yields null rather than propagating.
            result = super.toString(indentSpaces);
        } catch (Exception e) {
        }
        return result;
    }
}
