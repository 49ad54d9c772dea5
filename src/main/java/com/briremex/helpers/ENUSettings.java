/*
 * Integer keys identifying each persisted setting. SettingsUtils passes them to loadBySetting and
 * setSetting, with string values such as 1/0 flags, minute counts, epoch milliseconds or language
 * codes.
 */
package com.briremex.helpers;

public class ENUSettings {
    public final static int SHOWED_INTRO            = 1;
    public final static int SBLOCK_ACTIVATION       = 2;
    public final static int SBLOCK_CODE             = 3;
    public final static int IS_BLOCKED              = 4;
    public final static int AUTOMATIC_BLOCK         = 5;
    public final static int DELETE_DATA_ATTEMPTS    = 6;
    public final static int LAST_OPERATION          = 7;
    public final static int RESET_SBLOCK_CODE_ACTIVATION    = 8;
    public final static int RESET_SBLOCK_CODE_QUESTION      = 9;
    public final static int RESET_SBLOCK_CODE_ANSWARE       = 10;
    public final static int LANGUAGE                        = 11;
}
