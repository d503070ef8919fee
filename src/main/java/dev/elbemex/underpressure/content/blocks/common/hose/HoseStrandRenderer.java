/*
 * Draws a hose along a rope strand on the client, only for the holder that owns the rope.
 * buildRenderPoints turns interpolated rope points into positions, each with an orientation whose
 * local +Y faces the next point. render then moves the first point forward and lowers the inner
 * points. It draws one stretched segment model per pair of points, with a knot at each inner
 * joint. Inside a Sable client sub-level, positions and orientations are first moved into that
 * sub-level's frame.
 */
package dev.elbemex.underpressure.content.blocks.common.hose;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.elbemex.underpressure.registry.UPModels;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.math.OrientedBoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopePoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;
import dev.simulated_team.simulated.util.SimMathUtils;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Renders a rope strand as a hose using the hose segment and knot models.
 * Render points that lie too close to each other at the start of the strand are culled.
 */
public final class HoseStrandRenderer {
    /**
     * Vertical shift added to every render point except the first and last, so the inner joints
     * droop slightly.
     */
    public static final double SAG_OFFSET = -0.025;
    /**
     * Distance the first render point is moved toward the second, along the first segment's
     * direction.
     */
    public static final double START_OFFSET = 0.175;

    private HoseStrandRenderer() {

    }

    public record HoseRenderPoint(Quaternionf orientation, Vector3d position) {}

    public static void render(final SmartBlockEntity be, final RopeStrandHolderBehavior ropeHolder, final float partialTick, final PoseStack ps, final MultiBufferSource buffer) {
        if (!ropeHolder.ownsRope()) {
            return;
        }
        final ClientRopeStrand strand = ropeHolder.getClientStrand();

        if (strand == null) return;
        final List<ClientRopePoint> points = strand.getPoints();
        if (points.size() <= 1) {
            return;
        }

        final Level level = be.getLevel();

        if (level == null) return;
        final BlockPos ownerPos = be.getBlockPos();
        final SuperByteBuffer segment = CachedBuffers.partialFacing(UPModels.HOSE_SEGMENT, be.getBlockState(), Direction.NORTH);
        final SuperByteBuffer knot = CachedBuffers.partialFacing(UPModels.HOSE_KNOT, be.getBlockState(), Direction.NORTH);
        final VertexConsumer vb = buffer.getBuffer(RenderType.solid());
        final SubLevel subLevel = Sable.HELPER.getContaining(be);

        Pose3dc containingPose = null;

        if (subLevel instanceof final ClientSubLevel csl) {
            containingPose = csl.renderPose();
        }

        final ObjectArrayList<HoseRenderPoint> renderPoints = buildRenderPoints(partialTick, points);
        if (renderPoints.isEmpty()) {
            return;
        }


        // Push the first point a bit forward along the hose
        if (renderPoints.size() >= 2) {
            final Vector3d first = renderPoints.getFirst().position();
            final Vector3d second = renderPoints.get(1).position();
            // Subtracting into a new vector leaves the second point where it is; only the first
            // position moves, by 0.175 units.
            final Vector3d dir = second.sub(first, new Vector3d()).normalize();
            first.add(dir.mul(START_OFFSET));
        }

        for (final HoseRenderPoint rp : renderPoints) {
            final boolean isEndpoint = renderPoints.indexOf(rp) == 0 || renderPoints.indexOf(rp) == renderPoints.size() - 1;
            rp.position().add(0, isEndpoint ? 0.0 : SAG_OFFSET, 0);
        }

        ps.pushPose();

        for (int i = 1; i < renderPoints.size(); i++) {
            final HoseRenderPoint rp0 = renderPoints.get(i - 1);
            final HoseRenderPoint rp1 = renderPoints.get(i);

            // The world-space copy is taken before the sub-level transform, so lighting is sampled
            // at the real world position.
            final Vector3d globalPos = new Vector3d(rp0.position());
            final Vector3d renderPos = rp0.position();
            final Quaternionf orientation = rp0.orientation();
            // Length is read while both rp0 and rp1 are still in world coordinates; rp1 is
            // transformed only when it becomes rp0 in the next pass.
            final double length = rp1.position().distance(rp0.position());

            if (containingPose != null) {
                containingPose.transformPositionInverse(renderPos);

                // Premultiplying by the conjugate removes the sub-level's rotation, changing the
                // stored orientation in place.
                orientation.premul(new Quaternionf(containingPose.orientation()).conjugate());
            }

            ps.pushPose();
            ps.translate(renderPos.x - ownerPos.getX(), renderPos.y - ownerPos.getY(), renderPos.z - ownerPos.getZ());


            ps.mulPose(orientation);

            // Together with the (0, 0.5, 0) below, the net shift in the rotated frame is (-0.5, 0,
            // -0.5).
            ps.translate(-0.5, -0.5, -0.5);

            final BlockPos lightPos = BlockPos.containing(globalPos.x, globalPos.y, globalPos.z);
            final int light = LevelRenderer.getLightColor(level, lightPos);

            // A knot goes at every joint between two segments; the very first point gets none.
            if (i > 1) {
                knot.light(light).renderInto(ps, vb);
            }

            ps.translate(0, 0.5, 0);
            // The orientation lines local Y up with the direction to rp1, so scaling Y by the
            // length makes the segment reach the next point.
            ps.scale(1, (float) length, 1);
            segment.light(light).renderInto(ps, vb);

            ps.popPose();
        }

        ps.popPose();
    }

    @NotNull
    private static ObjectArrayList<HoseRenderPoint> buildRenderPoints(final float partialTick, final List<ClientRopePoint> inputPoints) {
        final ObjectArrayList<HoseRenderPoint> result = new ObjectArrayList<>();

        // The copy lets leading points be dropped without touching the strand's own list.
        final ObjectArrayList<ClientRopePoint> points = new ObjectArrayList<>(inputPoints);

        // Drop leading points that nearly coincide with the next one
        while (points.size() >= 2 && points.getFirst().position().distanceSquared(points.get(1).position()) < 0.001) {
            points.removeFirst();
        }

        if (points.size() <= 1) return result;

        final Vector3dc firstPos = points.get(0).renderPos(partialTick, new Vector3d());
        final Vector3dc secondPos = points.get(1).renderPos(partialTick, new Vector3d());
        final Vector3d normal = secondPos.sub(firstPos, new Vector3d()).normalize();

        final Quaternionf runningRot;

        // Rotating from -Y and then half a turn about local Z still maps local +Y onto the
        // direction. It avoids building a rotation between nearly opposite vectors when the hose
        // points down.
        if (normal.dot(OrientedBoundingBox3d.UP) < 0) {
            runningRot = SimMathUtils.getQuaternionfFromVectorRotation(new Vector3d(0, -1, 0), normal);
            runningRot.rotateZ((float) Math.PI);
        } else {
            runningRot = SimMathUtils.getQuaternionfFromVectorRotation(new Vector3d(0, +1, 0), normal);
        }

        // Each stored orientation is a copy, because runningRot is overwritten later and render
        // changes orientations in place.
        result.add(new HoseRenderPoint(new Quaternionf(runningRot), new Vector3d(firstPos)));

        final Vector3d runningNormal = new Vector3d();

        // Scratch vectors reused across iterations
        final Vector3d bPos = new Vector3d();
        final Vector3d aPos = new Vector3d();
        for (int i = 2; i < points.size(); i++) {
            final ClientRopePoint ptA = points.get(i - 1);
            final ClientRopePoint ptB = points.get(i);

            runningNormal.set(ptB.renderPos(partialTick, bPos)).sub(ptA.renderPos(partialTick, aPos)).normalize();

            // Only flip the reference axis once the segment points clearly downward
            if (runningNormal.dot(OrientedBoundingBox3d.UP) < -0.15) {
                runningRot.set(SimMathUtils.getQuaternionfFromVectorRotation(new Vector3d(0, -1, 0), runningNormal));
                runningRot.rotateZ((float) Math.PI);
            } else {
                runningRot.set(SimMathUtils.getQuaternionfFromVectorRotation(new Vector3d(0, +1, 0), runningNormal));
            }

            // Point i-1 gets the orientation of the segment from it to point i. With points P0 to
            // P3, indices 1 and 2 get the P1-P2 and P2-P3 directions.
            result.add(new HoseRenderPoint(new Quaternionf(runningRot), ptA.renderPos(partialTick, new Vector3d())));

            normal.set(runningNormal);
        }

        // The last point has no outgoing segment, so it reuses the final segment's orientation;
        // with only two points, that is the first point's orientation.
        result.add(new HoseRenderPoint(new Quaternionf(runningRot), points.getLast().renderPos(partialTick, new Vector3d())));
        return result;
    }
}
