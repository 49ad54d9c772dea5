/*
 * Integer codes numbering four screen density buckets, from lowest to highest, starting at one.
 */
package com.briremex.helpers;

public class ENUDensities {
    public final static int LDPI                    = 1;
    public final static int MDPI                    = 2;
    public final static int HDPI                    = 3;
    public final static int XHDPI                   = 4;
}
