/*
 * Draws the clevis pin of an anchor block entity, turned to follow the cylinder it is attached to.
 * renderSafe first checks that the anchor is assembled and finds the cylinder assembly through a
 * chain of lookups. The chain goes from the anchor's stored sub-level ID to that sub-level, then
 * to the block entity at its plot's center block, then to that controller's assembly. renderPin
 * then asks computePinRotation for a quaternion and renders the cached CLEVIS_PIN partial model
 * with it. If any lookup or the rotation yields null, nothing is drawn for that frame.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.anchor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssembly;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlockEntity;
import dev.elbemex.underpressure.registry.UPModels;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class AnchorBlockEntityRenderer extends SafeBlockEntityRenderer<AnchorBlockEntity> {

    public AnchorBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    protected void renderSafe(@NotNull AnchorBlockEntity be, float pt, @NotNull PoseStack ms, @NotNull MultiBufferSource buffers, int light, int overlay) {
        // An unassembled anchor, or one whose assembly cannot be resolved, draws no pin at all.
        if (!be.isAssembled()) return;
        CylinderAssembly assembly = resolveAssembly(be);
        if (assembly == null) return;

        BlockState state = be.getBlockState();
        Direction facing = state.getValue(AnchorBlock.FACING);
        // The pin is drawn into the cutout, mipmapped layer of the supplied buffer source.
        VertexConsumer vb = buffers.getBuffer(RenderType.cutoutMipped());

        renderPin(be, assembly, state, facing, pt, light, ms, vb);
    }

    private void renderMount(AnchorBlockEntity be, CylinderAssembly assembly, BlockState state, Direction facing, float pt, int light, PoseStack ms, VertexConsumer vb) {
        // Compute the barrel's roll around the pin axis so the mount matches the rendered barrel.
        Vec3 barrelUp = assembly.barrelUpInRenderSpace(be, pt);
        float roll = barrelUp != null
                ? extractRoll(barrelUp.toVector3f(), facing)
                : 0f;

        Quaternionf q = composeMountRotation(facing, roll);

        SuperByteBuffer buf = CachedBuffers.partial(UPModels.CLEVIS_MOUNT, state)
                .rotateCentered(q)
                .light(light);
        buf.renderInto(ms, vb);
    }

    private static final Vector3f PIN_MODEL_FORWARD = new Vector3f(0f, 0f, -1f);
    private static final float EPSILON_SQ = 1e-6f;

    /**
     * Mount direction: rotation that turns +Y toward the facing direction,
     * plus a roll offset around the model's local +Y.
     */
    private static Quaternionf composeMountRotation(Direction facing, float roll) {
        Quaternionf q = new Quaternionf().rotationTo(new Vector3f(Direction.UP.step()), facing.step());
        if (Math.abs(roll) > 1e-4f) q.rotateLocalY(roll);
        return q;
    }

    /**
     * Compute the barrel roll angle around the anchor facing axis.
     */
    private static float extractRoll(Vector3f barrelUp, Direction facing) {
        Vector3f pinAxis = new Vector3f(facing.step());

        Vector3f up = projectOntoPlane(barrelUp, pinAxis);
        if (up.lengthSquared() < EPSILON_SQ) return 0f;
        up.normalize();

        Vector3f ref = projectOntoPlane(new Vector3f(0f, 1f, 0f), pinAxis);
        if (ref.lengthSquared() < EPSILON_SQ) return 0f;
        ref.normalize();

        Vector3f cross = new Vector3f(ref).cross(up);
        return (float) Math.atan2(cross.dot(pinAxis), ref.dot(up));
    }

    private void renderPin(AnchorBlockEntity be, CylinderAssembly assembly, BlockState state, Direction facing, float pt, int light, PoseStack ms, VertexConsumer vb) {
        Quaternionf pinQ = computePinRotation(be, assembly, facing, pt);
        // A null rotation means the pitch axis collapsed, so the pin is skipped instead of being
        // drawn with an undefined orientation.
        if (pinQ == null) return;

        SuperByteBuffer buf = CachedBuffers
                .partial(UPModels.CLEVIS_PIN, state)
                .rotateCentered(pinQ)
                .light(light);
        buf.renderInto(ms, vb);
    }

    /**
     * Compute the render-space rotation that points the pin model along the
     * anchor facing, pitched toward the line through the two clevis anchor
     * points A & B.
     */
    @Nullable
    private static Quaternionf computePinRotation(AnchorBlockEntity be, CylinderAssembly assembly, Direction anchorFacing, float pt) {
        Vector3f facingVec = anchorFacing.step();

        Vector3f fallback = new Vector3f(0f, 1f, 0f);
        // Crossing the facing with a parallel axis would give a zero vector, so vertical facings
        // (|y| = 1) use -Z as the reference and all others use +Y. For EAST (1,0,0) × (0,1,0) the
        // pitch axis is (0,0,1).
        Vector3f refAxis = Math.abs(facingVec.y()) > 0.9f ? new Vector3f(0f, 0f, -1f) : new Vector3f(0f, 1f, 0f);
        Vector3f pitchAxis = new Vector3f(facingVec).cross(refAxis);
        if (pitchAxis.lengthSquared() < EPSILON_SQ) return null;
        pitchAxis.normalize();

        // This is the unpitched orientation: it turns the model's forward (-Z) onto the facing,
        // and for NORTH it is the identity.
        Quaternionf baseQ = new Quaternionf().rotationTo(PIN_MODEL_FORWARD, facingVec);

        Level level = be.getLevel();
        // Without a level, or without both anchor points, the pin keeps the unpitched orientation.
        if (level == null) return baseQ;

        Vec3 aWorld = assembly.anchorAWorld(level, pt);
        Vec3 bWorld = assembly.anchorBWorld(level, pt);
        if (aWorld == null || bWorld == null) return baseQ;

        // Convert both world anchor points to render-space
        Vec3 aLocal = CylinderAssembly.toRenderSpace(be, aWorld, pt);
        Vec3 bLocal = CylinderAssembly.toRenderSpace(be, bWorld, pt);

        Vec3 abLocal = bLocal.subtract(aLocal).normalize(); // A → B
        Vec3 baLocal = aLocal.subtract(bLocal).normalize(); // B → A

        // pick whichever of A→B / B→A points along the anchor facing
        Vec3 facingVec3 = new Vec3(facingVec.x(), facingVec.y(), facingVec.z());
        // The pin always points along the facing side of the A–B line. When the dot product is
        // exactly zero, B → A is chosen.
        Vec3 targetDir = abLocal.dot(facingVec3) > 0 ? abLocal : baLocal;

        // The lift axis is perpendicular to both the pitch axis and the facing. For EAST it is
        // (0,0,1) × (1,0,0) = (0,1,0).
        Vector3f liftAxis = new Vector3f(pitchAxis).cross(facingVec);
        Vector3f targetDirF = targetDir.toVector3f();

        // The pitch is the angle of the target direction within the facing/lift plane. For EAST
        // with target (1,1,0)/√2 it is atan2(0.707, 0.707) = π/4, tilting the pin upward.
        float pitch = (float) Math.atan2(targetDirF.dot(liftAxis), targetDirF.dot(facingVec));

        // Angles below 1e-4 rad are treated as no pitch, which avoids building a near-identity
        // rotation.
        if (Math.abs(pitch) < 1e-4f) return baseQ;
        // The multiplication order applies baseQ first and then the pitch around the pitch axis.
        // By the right-hand rule, a positive pitch turns the facing toward the lift axis.
        return new Quaternionf().fromAxisAngleRad(pitchAxis, pitch).mul(baseQ);
    }

    @Nullable
    private static CylinderAssembly resolveAssembly(AnchorBlockEntity be) {
        UUID barrelID = be.getCylinderSubLevelID();
        if (barrelID == null) return null;

        Level level = be.getLevel();
        if (level == null) return null;

        SubLevel barrelSL = SubLevelContainer.getContainer(level).getSubLevel(barrelID);
        if (barrelSL == null) return null;

        BlockPos ctrlPlot = barrelSL.getPlot().getCenterBlock();
        // The controller must be a CylinderBlockEntity sitting at the sub-level plot's center
        // block. Any other block entity, or none, resolves to null.
        if (!(level.getBlockEntity(ctrlPlot) instanceof CylinderBlockEntity controller)) return null;

        return controller.assembly();
    }

    private static Vector3f projectOntoPlane(Vector3f v, Vector3f normal) {
        // Subtracts the normal component (v·n)n, which gives a true projection only for a unit
        // normal. Direction.step vectors are unit length.
        return new Vector3f(v).sub(new Vector3f(normal).mul(v.dot(normal)));
    }

}
