// Stand-in for the Buddy SDK (not served by any registry): the outcome of a Buddy call.
package com.buddy.sdk;

public class BuddyResult<T> {
    private final boolean success;
    private final T result;
    private final String errorMessage;

    BuddyResult(boolean success, T result, String errorMessage) {
        this.success = success;
        this.result = result;
        this.errorMessage = errorMessage;
    }

    public boolean getIsSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
