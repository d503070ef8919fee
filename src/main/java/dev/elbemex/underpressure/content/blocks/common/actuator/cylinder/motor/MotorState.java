/*
 * Lists the cylinder motor's four operating modes. Each mode pairs a lowercase serialized name for
 * StringRepresentable with a chat colour.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor;

import net.minecraft.ChatFormatting;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

/** Operating mode of the {@link CylinderMotor}. */
public enum MotorState implements StringRepresentable {
    IDLE("idle", ChatFormatting.DARK_GRAY),
    EXTENDING("extending", ChatFormatting.GREEN),
    RETRACTING("retracting", ChatFormatting.AQUA),
    STALLED("stalled", ChatFormatting.RED);

    private final String serializedName;
    private final ChatFormatting color;

    MotorState(String name, ChatFormatting color) {
        this.serializedName = name;
        this.color = color;
    }

    /**
     * Returns the lowercase name, such as "stalled", not the constant name STALLED. CylinderReport
     * persists name(), so the two forms are not interchangeable.
     */
    @Override
    public @NotNull String getSerializedName() {
        return serializedName;
    }

    /** Chat colour associated with this state. */
    public ChatFormatting color() {
        return color;
    }
}
