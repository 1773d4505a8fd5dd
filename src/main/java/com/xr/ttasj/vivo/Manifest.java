package com.xr.ttasj.vivo;

public final class Manifest {
    public static final class permission {
        public static final String TT_PANGOLIN="com.xr.ttasj.vivo.openadsdk.permission.TT_PANGOLIN";
    }
}
