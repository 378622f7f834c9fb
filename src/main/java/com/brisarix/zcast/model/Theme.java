/*
 * Integer codes for the four theme choices, numbered 0 to 3.
 */
package com.brisarix.zcast.model;

public class Theme {
    public static final int LIGHT = 0;
    public static final int DARK = 1;
    public static final int BLACK = 2;
    public static final int CUSTOM = 3;
}
