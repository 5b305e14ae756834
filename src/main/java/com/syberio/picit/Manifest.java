package com.syberio.picit;

/**
 * Contains strings used for permissions in other places in the project.
 */
public final class Manifest {
    /**
     * Contains strings used for permissions in other places in the
     * project.
     *
     */
    public static final class permission {
        /**
         * Permission used for receiving GCM messages.
         *
         */
        public static final String C2D_MESSAGE = "com.syberio.picit.permission.C2D_MESSAGE";
        
        /**
         * Permission used for receiving ADM messages.
         *
         */
        public static final String RECEIVE_ADM_MESSAGE =
                "com.syberio.picit.permission.RECEIVE_ADM_MESSAGE";
    }
}
