package com.cyvirel.permission;

/**
 * One permission of a request and whether it was granted.
 */
public class PermissionModel {
    private String permissionName;
    private boolean granted;

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }
}
