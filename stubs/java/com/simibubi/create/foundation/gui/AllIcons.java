// Stand-in for Create's AllIcons: icons on Create's icon sheet, by their cell on the sheet.
package com.simibubi.create.foundation.gui;

public class AllIcons {
    public static final AllIcons I_CONFIG_UNLOCKED = new AllIcons(4, 4);
    public static final AllIcons I_CONFIG_LOCKED = new AllIcons(5, 4);
    public static final AllIcons I_SEQ_REPEAT = new AllIcons(3, 7);

    // Pixel position of the icon on the sheet
    private final int iconX;
    private final int iconY;

    public AllIcons(int x, int y) {
        iconX = x * 16;
        iconY = y * 16;
    }
}
