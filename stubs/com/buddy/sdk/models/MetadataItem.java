// Stand-in for the Buddy SDK (not served by any registry): one metadata value.
package com.buddy.sdk.models;

public class MetadataItem {
    public Object value;

    public MetadataItem(Object value) {
        this.value = value;
    }
}
