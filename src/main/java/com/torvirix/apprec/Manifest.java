package com.torvirix.apprec;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is the app package name followed by ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="com.torvirix.apprec.permission.C2D_MESSAGE";
    }
}
