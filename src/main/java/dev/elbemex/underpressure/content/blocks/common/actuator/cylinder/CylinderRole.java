/*
 * Lists the three roles a cylinder block can hold. The serialized names feed the CylinderBlock
 * ROLE block-state property, while NBT stores the constant name instead.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder;

import net.minecraft.util.StringRepresentable;

/**
 * Per-BlockEntity role within a multi-block cylinder assembly.
 */
public enum CylinderRole implements StringRepresentable {
    EXTEND_CONTROLLER("extend"),
    RETRACT_CONTROLLER("retract"),
    MEMBER("member");

    private final String serializedName;

    CylinderRole(String serializedName) { this.serializedName = serializedName; }

    @Override
    public String getSerializedName() { return serializedName; }
}
