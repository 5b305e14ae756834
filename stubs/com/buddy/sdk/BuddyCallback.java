// Stand-in for the Buddy SDK (not served by any registry): the callback of a Buddy call.
package com.buddy.sdk;

public abstract class BuddyCallback<T> {
    final Class<T> resultClass;

    public BuddyCallback(Class<T> resultClass) {
        this.resultClass = resultClass;
    }

    public abstract void completed(BuddyResult<T> result);
}
