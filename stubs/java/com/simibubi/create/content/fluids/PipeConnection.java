// Stand-in for Create's PipeConnection: one face of a pipe with its inbound/outbound pressure.
package com.simibubi.create.content.fluids;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.Direction;

/**
 * Pressure only; Create's connection also carries a flow.
 */
public class PipeConnection {
    public final Direction side;
    // first = inbound, second = outbound
    private final Couple<Float> pressure = Couple.create(() -> 0f);

    public PipeConnection(Direction side) {
        this.side = side;
    }

    public Couple<Float> getPressure() {
        return pressure;
    }

    public void addPressure(boolean inbound, float amount) {
        pressure.set(inbound, pressure.get(inbound) + amount);
    }

    public void wipePressure() {
        pressure.set(true, 0f);
        pressure.set(false, 0f);
    }
}
