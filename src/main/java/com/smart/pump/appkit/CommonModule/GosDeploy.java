/*
 * Gives every screen the same contrast colour from one constant, so changing it changes them all.
 */
package com.smart.pump.appkit.CommonModule;

/**
 * The app's look.
 */
public class GosDeploy {
    private static final int CONTRAST_COLOR = 0xFF2E5B4B;

    /**
     * The colour that stands out against the app's light green bars.
     */
    public static int appConfig_Contrast() {
        return CONTRAST_COLOR;
    }
}
