package dev.elbemex.underpressure.compat.sable;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Render-space math: sub-level pose, world↔plot projection, normals.
 */
public final class SableProjection {
    private SableProjection() {}

    /**
     * Render-frame transform for {@code sl}: client sub-levels
     * ({@link ClientSubLevel}) use their partial-tick {@code renderPose},
     * all others their {@code logicalPose}.
     */
    public static Pose3dc getRenderPose(SubLevel sl, float pt) {
        // Client sub-levels are interpolated between ticks so the rendering follows motion
        // smoothly; server sub-levels have only the logical pose, and pt is ignored for them.
        return sl instanceof ClientSubLevel csl
            ? csl.renderPose(pt)
            : sl.logicalPose();
    }

    /**
     * Projects the center of a plot block into world space using the render
     * pose of the given sub-level at partial-tick {@code pt}. When
     * {@code slID} is null, returns the block center directly
     * (non-ship blocks). When specified but the sub-level is absent,
     * returns null.
     */
    @Nullable
    public static Vec3 projectToWorld(Level level, @Nullable UUID slID, BlockPos pos, float pt) {
        // Uses the block center, so the world point is the middle of the block rather than its
        // lower corner.
        Vec3 center = Vec3.atCenterOf(pos);
        if (slID == null) {
            return center;
        }
        SubLevel sl = SableLookup.getSubLevel(level, slID);
        // A missing sub-level returns null instead of the unprojected center, which would place
        // the point at the plot-grid coordinates far from the ship.
        if (sl == null) return null;
        return getRenderPose(sl, pt).transformPosition(center);
    }

    /**
     * Projects a world-space position into the plot frame of {@code sl}
     * using its render pose at partial-tick {@code pt}.
     */
    @Nullable
    public static Vec3 projectToPlot(SubLevel sl, Vec3 worldPos, float pt) {
        return getRenderPose(sl, pt).transformPositionInverse(worldPos);
    }

    /** Overload that resolves the sub-level internally. Returns null if
     *  the sub-level is not found. */
    @Nullable
    public static Vec3 projectToPlot(Level level, UUID slID, Vec3 worldPos, float pt) {
        SubLevel sl = SableLookup.getSubLevel(level, slID);
        if (sl == null) return null;
        return projectToPlot(sl, worldPos, pt);
    }

    /**
     * Applies the render-pose rotation to a plot-frame direction.
     */
    public static Vec3 transformNormal(SubLevel sl, Vec3 normal, float pt) {
        return getRenderPose(sl, pt).transformNormal(normal);
    }

    /**
     * Converts a world position into the plot frame of the sub-level
     * containing {@code be} (if any) and returns it relative to the block
     * entity's position.
     */
    public static Vec3 toRenderSpace(SmartBlockEntity be, Vec3 worldPos, float pt) {
        // Blocks outside any sub-level keep their world position unchanged before the offset is
        // taken.
        Vec3 local = worldPos;
        SubLevelAccess access = SableLookup.getContaining(be.getLevel(), be);
        if (access instanceof SubLevel sl) {
            local = getRenderPose(sl, pt).transformPositionInverse(worldPos);
        }
        // The lower corner is subtracted, not the center, because block-entity renderers draw
        // relative to the block origin; for example, pos (10,64,3) and plot point (10.5,65,3.5)
        // give (0.5,1,0.5).
        return local.subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
    }
}
