// Stand-in for NeoForge's PlayerTickEvent: posted on the game bus before and after each player tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class PlayerTickEvent extends Event {
    /**
     * The player is dropped in this stub; NeoForge keeps it for getEntity.
     */
    protected PlayerTickEvent(Player player) {
    }

    public static class Post extends PlayerTickEvent {
        public Post(Player player) {
            super(player);
        }
    }
}
