/*
 * Holds the sub-level IDs, facing, stroke length and fixed block positions that describe one
 * assembled cylinder, plus two mutable physics constraint handles. Each stored position lives in
 * the coordinate frame of one sub-level, or in world space when that sub-level ID is null. The
 * projection methods carry a position into world space through that sub-level's pose, then into a
 * block entity's render space to get unit directions for drawing. Constraints are attached through
 * the setters and released with removeConstraints. write and read round-trip only the fixed fields
 * through NBT, so after read both handles stay null until they are set again.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The runtime handle for one assembled cylinder. */
public final class CylinderAssembly {

    /**
     * Required: read returns no assembly when this UUID is absent, and the controller projections
     * always go through this sub-level.
     */
    private final UUID barrelSLID;
    /**
     * When null, anchorBPos is treated as a world position, because projectToWorld returns the
     * block centre unchanged.
     */
    @Nullable private final UUID loadSLID;
    /**
     * When null, anchorAPos is treated as a world position, in the same way as the load ID above.
     */
    @Nullable private final UUID wallASLID;
    private final Direction facing;
    private final int strokeLengthBlocks;
    private final boolean loadWasAssembled;

    /**
     * Both controller plots are in the barrel sub-level's frame, anchor A is in the wall
     * sub-level's frame and anchor B is in the load sub-level's frame, matching the IDs the
     * projection methods pair them with.
     */
    private final BlockPos controllerPlot;
    private final BlockPos retractControllerPlot;
    private final BlockPos anchorAPos;
    private final BlockPos anchorBPos;
    /**
     * Only stored, exposed and persisted in this class; nothing here projects it.
     */
    private final BlockPos firstCylinderWorldPos;

    /**
     * Not written by write, so these handles exist only in memory.
     */
    @Nullable private GenericConstraintHandle revolveA;
    @Nullable private GenericConstraintHandle prismatic;

    public CylinderAssembly(UUID barrelSLID,
                              @Nullable UUID loadSLID,
                              @Nullable UUID wallASLID,
                              Direction facing,
                              int strokeLengthBlocks,
                              boolean loadWasAssembled,
                              BlockPos controllerPlot,
                              BlockPos retractControllerPlot,
                              BlockPos anchorAPos,
                              BlockPos anchorBPos,
                              BlockPos firstCylinderWorldPos) {
        this.barrelSLID = barrelSLID;
        this.loadSLID = loadSLID;
        this.wallASLID = wallASLID;
        this.facing = facing;
        this.strokeLengthBlocks = strokeLengthBlocks;
        this.loadWasAssembled = loadWasAssembled;
        this.controllerPlot = controllerPlot;
        this.retractControllerPlot = retractControllerPlot;
        this.anchorAPos = anchorAPos;
        this.anchorBPos = anchorBPos;
        this.firstCylinderWorldPos = firstCylinderWorldPos;
    }

    public UUID barrelSLID() { return barrelSLID; }
    @Nullable public UUID loadSLID() { return loadSLID; }
    @Nullable public UUID wallASLID() { return wallASLID; }
    public Direction facing() { return facing; }
    public int strokeLengthBlocks() { return strokeLengthBlocks; }
    public boolean loadWasAssembled() { return loadWasAssembled; }

    public BlockPos controllerPlot() { return controllerPlot; }
    public BlockPos retractControllerPlot() { return retractControllerPlot; }
    public BlockPos anchorAPos() { return anchorAPos; }
    public BlockPos anchorBPos() { return anchorBPos; }
    public BlockPos firstCylinderWorldPos() { return firstCylinderWorldPos; }

    @Nullable public GenericConstraintHandle revolveA() { return revolveA; }
    @Nullable public GenericConstraintHandle prismatic() { return prismatic; }
    public void setRevolveA(@Nullable GenericConstraintHandle h) { this.revolveA = h; }
    public void setPrismatic(@Nullable GenericConstraintHandle h) { this.prismatic = h; }

    /**
     * Each handle is nulled after removal, so a second call does nothing and a missing handle is
     * skipped.
     */
    public void removeConstraints() {
        if (revolveA != null) { revolveA.remove(); revolveA = null; }
        if (prismatic != null) { prismatic.remove(); prismatic = null; }
    }

    /**
     * False when either handle was never set, has been removed, or reports itself invalid; both
     * must hold for true.
     */
    public boolean constraintsValid() {
        return revolveA != null && revolveA.isValid()
                && prismatic != null && prismatic.isValid();
    }

    // ── World-space projection ───────────────────────────────────────────────

    /**
     * Transform {@code pos + 0.5 centre} through the SL's render pose. Without an SL the centre is returned unchanged;
     * if the SL is not loaded, returns null.
     */
    @Nullable
    public static Vec3 projectToWorld(Level level, @Nullable UUID slID, BlockPos pos, float pt) {
        // Uses the block centre, for example pos (3, 64, -2) gives (3.5, 64.5, -1.5).
        Vec3 localCentre = Vec3.atCenterOf(pos);
        if (slID == null) return localCentre;
        SubLevel sl = SubLevelContainer.getContainer(level).getSubLevel(slID);
        // Null here means the sub-level is not loaded, which differs from a null ID, where the
        // centre is returned as a world position.
        if (sl == null) return null;
        return getRenderPose(sl, pt).transformPosition(localCentre);
    }

    /** Convert worldspace → BE-local plot coords (offset by the BE's block position). */
    public static Vec3 toRenderSpace(SmartBlockEntity be, Vec3 worldPos, float pt) {
        Vec3 worldSpace = worldPos;
        // When the block entity sits inside a sub-level, the inverse pose takes the world point
        // into that sub-level's plot frame; otherwise the world point is used as is.
        SubLevelAccess access = SableCompanion.INSTANCE.getContaining(be);
        if (access instanceof SubLevel sl) worldSpace = getRenderPose(sl, pt).transformPositionInverse(worldPos);
        // Measured from the block's lower corner: a block entity at (10, 64, 10) and a point
        // (12.5, 64.5, 10.5) give (2.5, 0.5, 0.5).
        return worldSpace.subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
    }

    /** The render pose for a SL (interpolated for ClientSubLevel, logical pose for others). */
    public static Pose3dc getRenderPose(SubLevel sl, float pt) {
        // Only the client sub-level uses the partial tick; for any other sub-level pt is ignored.
        return sl instanceof ClientSubLevel csl ? csl.renderPose(pt) : sl.logicalPose();
    }

    @Nullable
    public Vec3 controllerWorld(Level level, float pt) {
        // Null only when the barrel sub-level is not loaded, since the barrel ID is never null.
        return projectToWorld(level, barrelSLID, controllerPlot, pt);
    }

    @Nullable
    public Vec3 retractControllerWorld(Level level, float pt) {
        return projectToWorld(level, barrelSLID, retractControllerPlot, pt);
    }

    @Nullable
    public Vec3 anchorAWorld(Level level, float pt) {
        // Falls back to a world position when there is no wall sub-level.
        return projectToWorld(level, wallASLID, anchorAPos, pt);
    }

    @Nullable
    public Vec3 anchorBWorld(Level level, float pt) {
        // Falls back to a world position when there is no load sub-level.
        return projectToWorld(level, loadSLID, anchorBPos, pt);
    }

    /**
     * Compute the unit direction from this BE's own block position towards a target plot position (in another SL's
     * coord frame) in {@code be}'s render space.
     */
    @Nullable
    public Vec3 directionInRenderSpace(SmartBlockEntity be, BlockPos targetPlot,
                                        @Nullable UUID targetSL, float pt) {
        Level level = be.getLevel();
        // A block entity that is not yet in a level has nothing to project against.
        if (level == null) return null;
        Vec3 targetW = projectToWorld(level, targetSL, targetPlot, pt);
        if (targetW == null) return null;
        Vec3 targetL = toRenderSpace(be, targetW, pt);
        // The direction runs from the block's lower corner. A squared length at or below 1e-6
        // means the target is within 0.001 of that corner, so null is returned instead of
        // normalizing a near-zero vector.
        return targetL.lengthSqr() > 1.0e-6 ? targetL.normalize() : null;
    }

    /** Unit direction from the BE to the live controller (barrel-mounted). */
    @Nullable
    public Vec3 towardControllerRS(SmartBlockEntity be, float pt) {
        return directionInRenderSpace(be, controllerPlot, barrelSLID, pt);
    }

    /** Unit direction from the BE to the retract controller (barrel-mounted). */
    @Nullable
    public Vec3 towardRetractRS(SmartBlockEntity be, float pt) {
        return directionInRenderSpace(be, retractControllerPlot, barrelSLID, pt);
    }

    /** Unit direction from the BE to anchor A (wall-mounted). */
    @Nullable
    public Vec3 towardAnchorARS(SmartBlockEntity be, float pt) {
        return directionInRenderSpace(be, anchorAPos, wallASLID, pt);
    }

    /** Unit direction from the BE to anchor B (load-mounted). */
    @Nullable
    public Vec3 towardAnchorBRS(SmartBlockEntity be, float pt) {
        return directionInRenderSpace(be, anchorBPos, loadSLID, pt);
    }

    /**
     * Compute the barrel SL's local +Y as a unit direction in {@code be}'s render space, by projecting the controller
     * plot and the block above it through the barrel's render pose.
     */
    @Nullable
    public Vec3 barrelUpInRenderSpace(SmartBlockEntity be, float pt) {
        // Two points one block apart along the barrel's +Y are projected. Their difference, once
        // both are moved into render space, cancels every translation and leaves only the barrel's
        // orientation relative to the block entity.
        Level level = be.getLevel();
        if (level == null) return null;
        Vec3 centerW = projectToWorld(level, barrelSLID, controllerPlot, pt);
        Vec3 upW = projectToWorld(level, barrelSLID, controllerPlot.above(), pt);
        // Both points use the same sub-level, so in practice both are null or both are set. The
        // combined check also guards against a mixed result.
        if (centerW == null || upW == null) return null;
        Vec3 centerL = toRenderSpace(be, centerW, pt);
        Vec3 upL = toRenderSpace(be, upW, pt);
        Vec3 dir = upL.subtract(centerL);
        // Normalized again, because the inverse transform into the block entity's frame might
        // scale the vector. A near-zero result returns null, as in directionInRenderSpace.
        return dir.lengthSqr() > 1.0e-6 ? dir.normalize() : null;
    }

    // ── SubLevel lookups ─────────────────────────────────────────────────────

    @Nullable
    public SubLevel resolveBarrelSL(Level level) {
        // Null when the barrel sub-level is not currently loaded in this level.
        return SubLevelContainer.getContainer(level).getSubLevel(barrelSLID);
    }

    @Nullable
    public SubLevel resolveLoadSL(Level level) {
        // Null either when there is no load sub-level or when it is not loaded; callers cannot
        // tell these cases apart.
        return loadSLID != null ? SubLevelContainer.getContainer(level).getSubLevel(loadSLID) : null;
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    private static final String BARREL_SL = "BarrelSL";
    /**
     * Tag keys shared by write and read; renaming one breaks loading of data saved with the old
     * key.
     */
    private static final String LOAD_SL = "LoadSL";
    private static final String WALL_A_SL = "WallASL";
    private static final String FACING = "Facing";
    private static final String STROKE = "Stroke";
    private static final String LOAD_ASSEMBLED = "LoadAssembled";
    private static final String CTRL_PLOT = "CtrlPlot";
    private static final String RETRACT_PLOT = "RetractPlot";
    private static final String ANCHOR_A = "AnchorA";
    private static final String ANCHOR_B = "AnchorB";
    private static final String FIRST_CYL = "FirstCylWorld";

    /**
     * The optional UUIDs are omitted when null, and read maps their absence back to null.
     */
    public CompoundTag write() {
        CompoundTag t = new CompoundTag();
        t.putUUID(BARREL_SL, barrelSLID);
        if (loadSLID != null) t.putUUID(LOAD_SL, loadSLID);
        if (wallASLID != null) t.putUUID(WALL_A_SL, wallASLID);
        // Stored by name so that read can restore it with Direction.byName.
        t.putString(FACING, facing.getName());
        t.putInt(STROKE, strokeLengthBlocks);
        t.putBoolean(LOAD_ASSEMBLED, loadWasAssembled);
        t.put(CTRL_PLOT, NbtUtils.writeBlockPos(controllerPlot));
        t.put(RETRACT_PLOT, NbtUtils.writeBlockPos(retractControllerPlot));
        t.put(ANCHOR_A, NbtUtils.writeBlockPos(anchorAPos));
        t.put(ANCHOR_B, NbtUtils.writeBlockPos(anchorBPos));
        t.put(FIRST_CYL, NbtUtils.writeBlockPos(firstCylinderWorldPos));
        return t;
    }

    @Nullable
    public static CylinderAssembly read(CompoundTag t) {
        // A tag without a barrel ID yields no assembly at all rather than a partly filled one.
        if (!t.hasUUID(BARREL_SL)) return null;
        // A missing position falls back to BlockPos.ZERO instead of failing. A missing stroke or
        // flag reads as the CompoundTag defaults of 0 and false.
        return new CylinderAssembly(
                t.getUUID(BARREL_SL),
                t.hasUUID(LOAD_SL) ? t.getUUID(LOAD_SL) : null,
                t.hasUUID(WALL_A_SL) ? t.getUUID(WALL_A_SL) : null,
                Direction.byName(t.getString(FACING)),
                t.getInt(STROKE),
                t.getBoolean(LOAD_ASSEMBLED),
                NbtUtils.readBlockPos(t, CTRL_PLOT).orElse(BlockPos.ZERO),
                NbtUtils.readBlockPos(t, RETRACT_PLOT).orElse(BlockPos.ZERO),
                NbtUtils.readBlockPos(t, ANCHOR_A).orElse(BlockPos.ZERO),
                NbtUtils.readBlockPos(t, ANCHOR_B).orElse(BlockPos.ZERO),
                NbtUtils.readBlockPos(t, FIRST_CYL).orElse(BlockPos.ZERO));
    }
}
