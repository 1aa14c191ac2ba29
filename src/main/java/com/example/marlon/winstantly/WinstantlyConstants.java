/*
 * Shared values: server base URL, preferences file name, and the polling service's running flag
 * and intent.
 */
package com.example.marlon.winstantly;

import android.content.Intent;

public class WinstantlyConstants {
    public static final String SERVER = "https://www.app-server.example/";
    public static final String FILE_NAME = "SysDS.Waterfall.Winstantly";
    public static boolean isServiceRunning = false;
    public static Intent winstantly_Service;
}
