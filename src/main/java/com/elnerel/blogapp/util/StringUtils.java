/*
 * Joins the items' string forms with the separator placed only between neighbours, so one item
 * gives no separator and an empty list gives "".
 */
package com.elnerel.blogapp.util;

import java.util.List;

public class StringUtils {

    /**
     * [12, 34] with "," gives "12,34"; an empty list gives "".
     */
    public static String join(List<?> list, String sep) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                builder.append(sep);
            }
            builder.append(list.get(i));
        }
        return builder.toString();
    }
}
