package com.cyvotro;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission names that the manifest declares, built from the package name "com.cyvotro".
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyvotro.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.cyvotro.permission.MAPS_RECEIVE";
    }
}
