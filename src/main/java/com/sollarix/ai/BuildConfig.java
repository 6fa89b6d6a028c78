package com.sollarix.ai;

/**
 * BuildConfig.java - Android5 Static Build Configuration
 *
 * This file provides build-time configuration values for Android5.
 * All build info is embedded directly in this file.
 *
 * Build date: Dec 9, 2026
 * Update channel: release
 */
public final class BuildConfig {
    
    // Application package name
    public static final String APPLICATION_ID = "com.sollarix.ai";
    
    // Build generation info
    public static final String BUILD_TYPE = "release";
    public static final String UPDATE_CHANNEL = "release";
    
    // Debug mode - false for release, true for debug
    public static final boolean DEBUG = false;
    
    // Android5 Version info
    public static final String VERSION_NAME = "1.1.8";
    public static final int VERSION_CODE = 261019037;
    public static final String BUILD_NUMBER = "261209"; // YYMMDD build date
    public static final String BUILD_DATE = "Dec 9, 2026"; // Human readable build date
}
