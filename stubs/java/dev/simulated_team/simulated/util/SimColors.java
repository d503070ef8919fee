// Stand-in for Simulated's SimColors: RGB colour constants for outlines and tooltips.
package dev.simulated_team.simulated.util;

public final class SimColors {
    public static final int SUCCESS_LIME = 0x8BE04A;
    public static final int NUH_UH_RED = 0xE0443F;
    public static final int STRESSED_RED = 0xD1393C;
    public static final int PERCHANCE_ORANGE = 0xF0A23B;

    private SimColors() {}
}
