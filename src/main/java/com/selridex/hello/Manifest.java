package com.selridex.hello;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selridex.hello.permission.C2D_MESSAGE";
    }  
}
