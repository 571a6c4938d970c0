/*
 * Holds one process-wide mutable status string that starts as "0".
 */
package com.quavonex.videocalllivechat.AdHelper;

public class KeyPlace {
    public static String add_status = "0";
}
