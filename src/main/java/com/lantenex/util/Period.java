package com.lantenex.util;

/**
 * Length of the groups into which bookings are separated. The codes are the stored values of
 * the "BookingsList_DateSeparationType" preference; its default 2 is Month.
 */
public enum Period {
    Day(0),
    Week(1),
    Month(2),
    Quarter(3),
    Year(4);

    private int code;

    Period(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static Period fromCode(int code) {
        for (Period p : values())
            if (p.code == code)
                return p;
        return Month;
    }
}
