// Stand-in for Simulated's ClientRopeStrand: the client's point list of one rope strand.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class ClientRopeStrand {
    private final List<ClientRopePoint> points;

    public ClientRopeStrand(List<ClientRopePoint> points) {
        this.points = points;
    }

    /** A straight, resting strand from a to b with one segment per block of length (at least one). */
    public static ClientRopeStrand between(Vec3 a, Vec3 b) {
        int segments = Math.max(1, (int) Math.ceil(a.distanceTo(b)));
        List<ClientRopePoint> points = new ArrayList<>(segments + 1);
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            Vector3d p = new Vector3d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
            points.add(new ClientRopePoint(p, p));
        }
        return new ClientRopeStrand(points);
    }

    public List<ClientRopePoint> getPoints() { return points; }
}
