/*
 * Sets up the mod's network channel and registers its three client-to-server packets, each decoded
 * with that packet's own codec and passed to its handle method.
 */
package dev.elbemex.underpressure.network;

import dev.elbemex.underpressure.network.packets.PlaceActuatorPacket;
import dev.elbemex.underpressure.network.packets.PlaceHosePacket;
import dev.elbemex.underpressure.network.packets.ValveDirectionPacket;

import foundry.veil.api.network.VeilPacketManager;

public class UPPacketManager {
    /**
     * Channel keyed by the mod namespace and the protocol version string "0.1".
     */
    public static final VeilPacketManager PACKET_MANAGER =
            VeilPacketManager.create("createunderpressure", "0.1");

    /**
     * These packets can only be decoded and handled once this has run.
     */
    public static void register() {
        PACKET_MANAGER.registerServerbound(
                PlaceActuatorPacket.TYPE, PlaceActuatorPacket.CODEC,
                (p, ctx) -> p.handle(ctx)
        );

        PACKET_MANAGER.registerServerbound(
                PlaceHosePacket.TYPE, PlaceHosePacket.CODEC,
                (p, ctx) -> p.handle(ctx)
        );

        PACKET_MANAGER.registerServerbound(
                ValveDirectionPacket.TYPE, ValveDirectionPacket.CODEC,
                (p, ctx) -> p.handle(ctx)
        );
    }
}
