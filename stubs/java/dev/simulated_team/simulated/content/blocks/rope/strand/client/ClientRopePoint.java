// Stand-in for Simulated's ClientRopePoint: one simulated point of a rope strand, with its previous position.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ClientRopePoint {
    private final Vector3d position;
    private final Vector3d previousPosition;

    public ClientRopePoint(Vector3dc position, Vector3dc previousPosition) {
        this.position = new Vector3d(position);
        this.previousPosition = new Vector3d(previousPosition);
    }

    public Vector3d position() { return position; }

    /** Position interpolated between the previous and current tick, written into dest. */
    public Vector3d renderPos(float partialTick, Vector3d dest) {
        return previousPosition.lerp(position, partialTick, dest);
    }
}
