// Stand-in for Catnip's SuperByteBuffer: a model with its own transform, light and overlay, drawn into a buffer.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3fc;

public class SuperByteBuffer {
    @Nullable private final PartialModel partial;
    private final BlockState state;
    // The model's placement (e.g. turned to a facing), applied before the per-draw transforms.
    private final Matrix4f base;
    private final Matrix4f transform = new Matrix4f();
    private final Matrix3f normal = new Matrix3f();
    private int light;
    private int overlay;

    SuperByteBuffer(@Nullable PartialModel partial, BlockState state, Matrix4f base) {
        this.partial = partial;
        this.state = state;
        this.base = base;
    }

    public SuperByteBuffer translate(float x, float y, float z) {
        transform.translate(x, y, z);
        return this;
    }

    public SuperByteBuffer translate(Vec3 v) {
        return translate((float) v.x, (float) v.y, (float) v.z);
    }

    public SuperByteBuffer translateBack(float x, float y, float z) {
        return translate(-x, -y, -z);
    }

    public SuperByteBuffer rotate(Quaternionf q) {
        transform.rotate(q);
        normal.rotate(q);
        return this;
    }

    public SuperByteBuffer rotate(Direction.Axis axis, float radians) {
        return rotate(new Quaternionf().rotateAxis(radians, axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0, axis == Direction.Axis.Z ? 1 : 0));
    }

    /** Rotates about the block centre (0.5, 0.5, 0.5). */
    public SuperByteBuffer rotateCentered(Quaternionf q) {
        return translate(0.5f, 0.5f, 0.5f).rotate(q).translate(-0.5f, -0.5f, -0.5f);
    }

    /** Rotates so that the direction from points along to. */
    public SuperByteBuffer rotateTo(Vector3fc from, Vector3fc to) {
        return rotate(new Quaternionf().rotationTo(from, to));
    }

    public SuperByteBuffer scale(float x, float y, float z) {
        transform.scale(x, y, z);
        normal.scale(x == 0 ? 1 : 1 / x, y == 0 ? 1 : 1 / y, z == 0 ? 1 : 1 / z);
        return this;
    }

    public SuperByteBuffer light(int light) {
        this.light = light;
        return this;
    }

    public SuperByteBuffer overlay(int overlay) {
        this.overlay = overlay;
        return this;
    }

    /**
     * Draws the model with the pose stack's transform, then this buffer's, then its base placement, and
     * clears this buffer's transform, light and overlay for the next draw.
     */
    public void renderInto(PoseStack ms, VertexConsumer consumer) {
        PoseStack.Pose last = ms.last();
        Matrix4f pose = new Matrix4f(last.pose()).mul(transform).mul(base);
        // The base placement is a pure rotation, so it turns normals as it turns positions.
        Matrix3f n = new Matrix3f(last.normal()).mul(normal).mul(new Matrix3f(base));
        consumer.putBulkData(pose, n, partial, state, light, overlay);
        transform.identity();
        normal.identity();
        light = 0;
        overlay = 0;
    }
}
