/*
 * Describes a failure by an integer code plus a map of extras. An inner exception or a nested
 * ServiceError can be stored under fixed keys and read back, as getInnerError does for the nested
 * error.
 */
package com.lantenex.util;

import java.util.HashMap;

public class ServiceError {
    private int code;
    private HashMap<String, Object> extras;
    private String message;

    public ServiceError(int code) {
        this.code = code;
        this.extras = new HashMap();
    }

    public ServiceError(int newCode, Exception innerException) {
        this.code = newCode;
        this.extras = new HashMap();
        setInnerException(innerException);
    }

    public ServiceError(int newCode, ServiceError innerError) {
        this.code = newCode;
        this.extras = new HashMap();
        setInnerError(innerError);
    }

    public int getCode() {
        return this.code;
    }

    public Object getExtra(String key) {
        // Returns null for a null key or a key that was never stored. findExtra gives the same
        // result but does not check whether the map is null.
        return (key == null || this.extras == null || !this.extras.containsKey(key)) ? null : this.extras.get(key);
    }

    public void setInnerError(ServiceError error) {
        if (error != null) {
            // A null argument is ignored, so an inner error set earlier stays in place.
            putExtra("INNER_ERROR_KEY", error);
        }
    }

    public void setInnerException(Exception ex) {
        if (ex != null) {
            putExtra("INNER_EXCEPTION_KEY", ex);
        }
    }

    public void putExtra(String key, Object value) {
        this.extras.put(key, value);
    }

    public Object findExtra(String key) {
        return (key == null || !this.extras.containsKey(key)) ? null : this.extras.get(key);
    }

    public String getMessage() {
        return this.message;
    }

    public ServiceError getInnerError() {
        // Throws ClassCastException if putExtra stored something other than a ServiceError under
        // this key.
        return (ServiceError) findExtra("INNER_ERROR_KEY");
    }
}
