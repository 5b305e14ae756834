// Stand-in for the Adobe Creative SDK foundation (not served by any registry): starts nothing.
package com.adobe.creativesdk.foundation;

import android.content.Context;

public final class AdobeCSDKFoundation {
    private AdobeCSDKFoundation() {
    }

    /**
     * Does nothing in this stub, unlike the Adobe Creative SDK, whose call sets up its foundation
     * services with the context.
     */
    public static void initializeCSDKFoundation(Context context) {
    }
}
