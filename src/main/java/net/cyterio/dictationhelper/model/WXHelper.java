/*
 * Holds a single public string constant, APP_ID, for other classes.
 */
package net.cyterio.dictationhelper.model;

public class WXHelper {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
