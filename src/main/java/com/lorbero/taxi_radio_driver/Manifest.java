package com.lorbero.taxi_radio_driver;

/**
 * Holds the app's permission name as a constant for code that needs the string.
 */
public final class Manifest {

    public static final class permission {
        /**
         * The permission name for c2d messaging
         */
        public static final String C2D_MESSAGE = "com.lorbero.taxi_radio_driver.permission.C2D_MESSAGE";
    }

}
