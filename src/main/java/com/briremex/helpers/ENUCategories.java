/*
 * Integer category codes stored with each setting row by SettingsUtils.
 */
package com.briremex.helpers;

public class ENUCategories {
    public final static int GENERAL                 = 1;
    public final static int BLOCK_APPLICATION       = 2;
    public final static int RESET_SBLOCK_CODE       = 3;
}
