/*
 * Creates one instance of each of three click-interaction handlers when the class initializes.
 * Each instance is handed to SimClickInteractions and kept in a public constant.
 */
package dev.elbemex.underpressure.registry;

import dev.elbemex.underpressure.content.blocks.common.valve.directional.DirectionalValveHandler;
import dev.elbemex.underpressure.content.items.actuator.ActuatorCylinderItemHandler;
import dev.elbemex.underpressure.content.items.hose.RubberHoseItemHandler;
import dev.simulated_team.simulated.index.SimClickInteractions;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

public class UPInteractions {
    public static final ActuatorCylinderItemHandler ACTUATOR_ITEM_INTERACTION = register(new ActuatorCylinderItemHandler());
    public static final RubberHoseItemHandler HOSE_ITEM_INTERACTION = register(new RubberHoseItemHandler());
    public static final DirectionalValveHandler DIRECTIONAL_VALVE_HANDLER = register(new DirectionalValveHandler());

    /**
     * Returns its argument so that registering and assigning a constant happen in one expression,
     * with T keeping the concrete handler type on the field. The three registrations run only when
     * something first loads this class.
     */
    public static <T extends InteractCallback> T register(T interaction) {
        SimClickInteractions.register(interaction);
        return interaction;
    }
}
