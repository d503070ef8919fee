// Stand-in for Simulated's SimSoundEvents: the sound entries the mod plays.
package dev.simulated_team.simulated.index;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class SimSoundEvents {
    public static final SoundEntry SIMULATED_CONTRAPTION_MOVES = new SoundEntry("simulated_contraption_moves");

    private SimSoundEvents() {}

    /** A named sound of the simulated namespace. */
    public static final class SoundEntry {
        private final SoundEvent event;

        SoundEntry(String name) {
            this.event = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("simulated", name));
        }

        public SoundEvent event() { return event; }
    }
}
