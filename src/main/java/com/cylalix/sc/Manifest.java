/*
 * Holds one custom permission name as a string constant in a nested class.
 */
package com.cylalix.sc;

public final class Manifest {
    public static final class permission {
        public static final String hyj = "getui.permission.GetuiService.com.cylalix.hyj";
    }
}
