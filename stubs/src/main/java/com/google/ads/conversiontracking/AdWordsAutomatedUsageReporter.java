// Stand-in for Google's AdWords conversion-tracking SDK, which no registry serves; it records nothing.
// The first commit called this member through the obfuscated class a_2.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {
    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
    }
}
