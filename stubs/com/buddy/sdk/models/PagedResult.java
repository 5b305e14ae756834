// Stand-in for the Buddy SDK (not served by any registry): one page of results.
package com.buddy.sdk.models;

import java.util.ArrayList;
import java.util.List;

public class PagedResult {
    private final List<?> pageResults;

    public PagedResult(List<?> pageResults) {
        this.pageResults = pageResults;
    }

    public <T> List<T> convertPageResults(Class<T> cls) {
        List<T> converted = new ArrayList<T>();
        for (Object item : pageResults) {
            converted.add(cls.cast(item));
        }
        return converted;
    }
}
