/*
 * Stand-in for com.nabinbhandari.android:permissions (PermissionHandler): what runs once the
 * permissions are granted.
 */
package com.nabinbhandari.android.permissions;

public abstract class PermissionHandler {
    public abstract void onGranted();
}
