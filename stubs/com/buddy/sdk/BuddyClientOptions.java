// Stand-in for the Buddy SDK (not served by any registry): client options.
package com.buddy.sdk;

public class BuddyClientOptions {
    public String appVersion;
    public boolean synchronousMode;
    public String sharedSecret;
}
