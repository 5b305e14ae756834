// Stand-in for the Buddy SDK (not served by any registry): the result of a notification post.
package com.buddy.sdk.models;

public class NotificationResult {
}
