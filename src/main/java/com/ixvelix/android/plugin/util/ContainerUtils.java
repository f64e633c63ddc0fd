package com.ixvelix.android.plugin.util;

import android.text.TextUtils;

import java.util.List;

/**
 * Simple utility methods for operating on collections
 */
public class ContainerUtils {

    /**
     * Returns the items' string forms joined by the separator, or "" for an empty list.
     */
    public static String joinList(List<?> list, String separator) {
        return TextUtils.join(separator, list);
    }
}
