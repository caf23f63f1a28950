// Stand-in for Google's AdWords conversion-tracking SDK, which no registry serves; it records nothing.
// Only the member that MainActivity calls is here, under the SDK's public name
// (the first commit called it through the obfuscated class a_2).
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {

    /** The real SDK reports app usage for the given conversion id; this stand-in does nothing. */
    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
    }
}
