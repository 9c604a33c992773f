/*
 * Exposes the package's ngpush permission name as a string constant.
 */
package com.netease.mrzh.vivo;

public final class Manifest {
    public static final class permission {
        public static final String ngpush = "com.netease.mrzh.vivo.permission.ngpush";
    }
}
