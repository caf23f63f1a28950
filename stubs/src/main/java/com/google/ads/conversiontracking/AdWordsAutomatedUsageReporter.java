// Stand-in for Google's AdWords conversion-tracking SDK, which no registry serves; it records nothing.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {
    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
    }
}
