/*
 * Small working stand-in for the MPermissions runtime-permission library; written for this project
 * from its callers. The proxy of an activity is the class named <activity class>$$PermissionProxy.
 */
package com.zhy.m.permission;

public interface PermissionProxy<T> {
    void grant(T target, int requestCode);

    void denied(T target, int requestCode);

    boolean needShowRationale(int requestCode);

    void rationale(T target, int requestCode);
}
