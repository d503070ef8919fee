/*
 * Holds the state of one cylinder assembly: sub-level IDs for the barrel, load and wall A, the
 * plot and anchor positions, two joint handles and two angular limits. applyLimits writes the
 * limits onto whichever handles are live, and each limit setter calls it, so a changed limit takes
 * effect at once. Static helpers take a block position in a sub-level's local space to world space
 * and then into a block entity's render space, and the direction helpers build unit vectors on top
 * of them. write and read turn the serialisable fields into NBT and back.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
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

public final class CylinderAssembly {

    private final UUID barrelSLID;
    @Nullable
    private UUID loadSLID;
    @Nullable
    private UUID wallASLID;
    private BlockPos anchorAPos;
    private BlockPos anchorBPos;

    private final Direction facing;
    private final int strokeLength;
    private final boolean loadWasAssembled;
    private final BlockPos controllerPlot;
    private final BlockPos retractControllerPlot;
    private final BlockPos firstCylinderWorldPos;

    /**
     * The joint handles are not written to NBT, so after read both are null until new ones are
     * set.
     */
    @Nullable private GenericConstraintHandle revolveA;
    @Nullable private GenericConstraintHandle prismatic;

    /**
     * The extend limit goes on revolveA and the retract limit on the angular axis of prismatic, as
     * applyLimits shows.
     */
    private AngularLimit extendSwingLimit = AngularLimit.FREE;
    private AngularLimit retractSwingLimit = AngularLimit.LOCKED;

    private static final String BARREL_SL = "BarrelSL";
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
    private static final String EXTEND_LIMIT = "ExtendLimit";
    private static final String RETRACT_LIMIT = "RetractLimit";

    public CylinderAssembly(
        UUID barrelSLID,
        @Nullable UUID loadSLID,
        @Nullable UUID wallASLID,
        Direction facing,
        int strokeLength,
        boolean loadWasAssembled,
        BlockPos controllerPlot,
        BlockPos retractControllerPlot,
        BlockPos anchorAPos,
        BlockPos anchorBPos,
        BlockPos firstCylinderWorldPos
    ) {
        this.barrelSLID = barrelSLID;
        this.loadSLID = loadSLID;
        this.wallASLID = wallASLID;
        this.facing = facing;
        this.strokeLength = strokeLength;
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
    public void setLoadSLID(@Nullable UUID id) { this.loadSLID = id; }
    public void setWallASLID(@Nullable UUID id) { this.wallASLID = id; }
    public Direction facing() { return facing; }
    public int strokeLengthBlocks() { return strokeLength; }
    public boolean loadWasAssembled() { return loadWasAssembled; }
    public BlockPos controllerPlot() { return controllerPlot; }
    public BlockPos retractControllerPlot() { return retractControllerPlot; }
    public BlockPos anchorAPos() { return anchorAPos; }
    public BlockPos anchorBPos() { return anchorBPos; }
    public BlockPos firstCylinderWorldPos() { return firstCylinderWorldPos; }
    /**
     * The cylinder count is the stroke length itself, one cylinder per block of stroke.
     */
    public int cylinderCount() { return strokeLength; }
    public void setAnchorAPos(BlockPos pos) { this.anchorAPos = pos; }
    public void setAnchorBPos(BlockPos pos) { this.anchorBPos = pos; }

    @Nullable public GenericConstraintHandle revolveA() { return revolveA; }
    @Nullable public GenericConstraintHandle prismatic() { return prismatic; }
    public void setRevolveA(@Nullable GenericConstraintHandle h) { this.revolveA = h; }
    public void setPrismatic(@Nullable GenericConstraintHandle h) { this.prismatic = h; }

    public AngularLimit extendLimit() { return extendSwingLimit; }
    public AngularLimit retractLimit() { return retractSwingLimit; }

    public void setExtendLimit(AngularLimit limit) { this.extendSwingLimit = limit; applyLimits(); }
    public void setRetractLimit(AngularLimit limit) { this.retractSwingLimit = limit; applyLimits(); }

    /**
     * Handles that are null or no longer valid are skipped, so this can be called again after new
     * handles are set to push the stored limits onto them.
     */
    public void applyLimits() {
        ConstraintJointAxis angularAxis = CylinderConstraints.freeAngularAxis(facing);
        ConstraintJointAxis linearAxis = CylinderConstraints.freeLinearAxis(facing);

        if (revolveA != null && revolveA.isValid()) {
            revolveA.setLimit(angularAxis, extendSwingLimit.minRad(), extendSwingLimit.maxRad());
        }
        if (prismatic != null && prismatic.isValid()) {
            prismatic.setLimit(angularAxis, retractSwingLimit.minRad(), retractSwingLimit.maxRad());

            // Slide range spans the stroke length on the side the cylinder faces
            double stroke = strokeLength;
            // Example: a stroke of 3 facing north, a negative direction, gives a slide range of -3
            // to 0; facing east gives 0 to 3.
            boolean neg = facing.getAxisDirection() == Direction.AxisDirection.NEGATIVE;
            prismatic.setLimit(linearAxis, neg ? -stroke : 0.0, neg ? 0.0 : stroke);
        }
    }

    /**
     * Unlike the release methods, this calls remove without first checking isValid; both paths
     * leave the fields null.
     */
    public void removeConstraints() {
        if (revolveA != null) { revolveA.remove(); revolveA = null; }
        if (prismatic != null) { prismatic.remove(); prismatic = null; }
    }

    public boolean constraintsValid() {
        return revolveA != null && revolveA.isValid() && prismatic != null && prismatic.isValid();
    }

    /**
     * Drops only the slide joint, leaving revolveA and its limit in place.
     */
    public void releasePrismatic() {
        GenericConstraintHandle h = prismatic();
        if (h != null && h.isValid()) h.remove();
        setPrismatic(null);
    }

    public void releaseRevolute() {
        GenericConstraintHandle h = revolveA();
        if (h != null && h.isValid()) h.remove();
        setRevolveA(null);
    }

    /**
     * Returns the centre of pos in world space, or null when slID names a sub-level the container
     * cannot find. Example: pos (2,5,7) with no slID gives (2.5,5.5,7.5) unchanged.
     */
    @Nullable
    public static Vec3 projectToWorld(Level level, @Nullable UUID slID, BlockPos pos, float pt) {
        Vec3 local = Vec3.atCenterOf(pos);
        if (slID == null) return local;
        SubLevel sl = SubLevelContainer.getContainer(level).getSubLevel(slID);
        if (sl == null) return null;
        return getRenderPose(sl, pt).transformPosition(local);
    }

    /**
     * Gives worldPos as an offset from the block entity's lower corner, in the frame the block
     * entity is drawn in. If the entity sits inside a sub-level, the point is first taken into
     * that sub-level's local space with the inverse pose. Example: an entity at (10,64,10) outside
     * any sub-level and a world point (12.5,65,10.5) give (2.5,1,0.5).
     */
    public static Vec3 toRenderSpace(SmartBlockEntity be, Vec3 worldPos, float pt) {
        Vec3 p = worldPos;
        SubLevelAccess containing = SableCompanion.INSTANCE.getContaining(be);
        if (containing instanceof SubLevel sl) p = getRenderPose(sl, pt).transformPositionInverse(worldPos);
        return p.subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
    }

    // Client sub-levels use the interpolated render pose, others the logical pose
    public static Pose3dc getRenderPose(SubLevel sl, float pt) {
        return sl instanceof ClientSubLevel c ? c.renderPose(pt) : sl.logicalPose();
    }

    /**
     * These four helpers pair each plot or anchor with the sub-level it lives in: both controller
     * plots with the barrel, anchor A with wall A, and anchor B with the load.
     */
    @Nullable public Vec3 controllerWorld(Level level, float pt) { return projectToWorld(level, barrelSLID, controllerPlot, pt); }
    @Nullable public Vec3 retractControllerWorld(Level level, float pt) { return projectToWorld(level, barrelSLID, retractControllerPlot, pt); }
    @Nullable public Vec3 anchorAWorld(Level level, float pt) { return projectToWorld(level, wallASLID, anchorAPos, pt); }
    @Nullable public Vec3 anchorBWorld(Level level, float pt) { return projectToWorld(level, loadSLID, anchorBPos, pt); }

    @Nullable
    public Vec3 directionInRenderSpace(SmartBlockEntity be, BlockPos targetPlot, @Nullable UUID targetSL, float pt) {
        Level level = be.getLevel();
        if (level == null) return null;
        Vec3 targetW = projectToWorld(level, targetSL, targetPlot, pt);
        if (targetW == null) return null;
        Vec3 dir = toRenderSpace(be, targetW, pt);
        return dir.lengthSqr() > 1e-6 ? dir.normalize() : null;
    }

    /**
     * Each helper reuses the same plot and sub-level pairing as the world-space helpers above.
     */
    @Nullable public Vec3 towardControllerRS(SmartBlockEntity be, float pt) { return directionInRenderSpace(be, controllerPlot, barrelSLID, pt); }
    @Nullable public Vec3 towardRetractRS(SmartBlockEntity be, float pt) { return directionInRenderSpace(be, retractControllerPlot, barrelSLID, pt); }
    @Nullable public Vec3 towardAnchorARS(SmartBlockEntity be, float pt) { return directionInRenderSpace(be, anchorAPos, wallASLID, pt); }
    @Nullable public Vec3 towardAnchorBRS(SmartBlockEntity be, float pt) { return directionInRenderSpace(be, anchorBPos, loadSLID, pt); }

    @Nullable
    public Vec3 barrelUpInRenderSpace(SmartBlockEntity be, float pt) {
        Level level = be.getLevel();
        if (level == null) return null;
        Vec3 centerW = projectToWorld(level, barrelSLID, controllerPlot, pt);
        Vec3 upW = projectToWorld(level, barrelSLID, controllerPlot.above(), pt);
        if (centerW == null || upW == null) return null;
        Vec3 centerL = toRenderSpace(be, centerW, pt);
        Vec3 upL = toRenderSpace(be, upW, pt);
        Vec3 dir = upL.subtract(centerL);
        return dir.lengthSqr() > 1e-6 ? dir.normalize() : null;
    }

    /**
     * Null when the barrel's sub-level is not present in this level's container.
     */
    @Nullable public SubLevel resolveBarrelSL(Level level) { return SubLevelContainer.getContainer(level).getSubLevel(barrelSLID); }
    /**
     * A null loadSLID yields null without querying the container.
     */
    @Nullable public SubLevel resolveLoadSL(Level level) { return loadSLID != null ? SubLevelContainer.getContainer(level).getSubLevel(loadSLID) : null; }

    /**
     * Null sub-level IDs are left out of the tag rather than written empty, and read treats a
     * missing key as null. The facing is stored by its name.
     */
    public CompoundTag write() {
        CompoundTag t = new CompoundTag();
        t.putUUID(BARREL_SL, barrelSLID);
        if (loadSLID != null) t.putUUID(LOAD_SL, loadSLID);
        if (wallASLID != null) t.putUUID(WALL_A_SL, wallASLID);
        t.putString(FACING, facing.getName());
        t.putInt(STROKE, strokeLength);
        t.putBoolean(LOAD_ASSEMBLED, loadWasAssembled);
        t.put(CTRL_PLOT, NbtUtils.writeBlockPos(controllerPlot));
        t.put(RETRACT_PLOT, NbtUtils.writeBlockPos(retractControllerPlot));
        t.put(ANCHOR_A, NbtUtils.writeBlockPos(anchorAPos));
        t.put(ANCHOR_B, NbtUtils.writeBlockPos(anchorBPos));
        t.put(FIRST_CYL, NbtUtils.writeBlockPos(firstCylinderWorldPos));
        t.put(EXTEND_LIMIT, extendSwingLimit.write());
        t.put(RETRACT_LIMIT, retractSwingLimit.write());
        return t;
    }

    @Nullable
    public static CylinderAssembly read(CompoundTag t) {
        if (!t.hasUUID(BARREL_SL)) return null;
        CylinderAssembly assembly = new CylinderAssembly(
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
            NbtUtils.readBlockPos(t, FIRST_CYL).orElse(BlockPos.ZERO)
        );
        assembly.extendSwingLimit = t.contains(EXTEND_LIMIT) ? AngularLimit.read(t.getCompound(EXTEND_LIMIT)) : AngularLimit.FREE;
        // A missing key gives FREE for both limits, not the LOCKED start value of the retract
        // field.
        assembly.retractSwingLimit = t.contains(RETRACT_LIMIT) ? AngularLimit.read(t.getCompound(RETRACT_LIMIT)) : AngularLimit.FREE;
        return assembly;
    }

    /**
     * Angles are in radians and are passed to setLimit as the lower and upper bound on one axis.
     */
    public record AngularLimit(double minRad, double maxRad) {
        /**
         * FREE allows about plus or minus 2.356 radians, that is 135 degrees either way, and
         * LOCKED allows no swing at all.
         */
        public static final AngularLimit FREE = new AngularLimit(-Math.toRadians(135), Math.toRadians(135));
        public static final AngularLimit LOCKED = new AngularLimit(0, 0);

        public CompoundTag write() {
            CompoundTag t = new CompoundTag();
            t.putDouble("Min", minRad);
            t.putDouble("Max", maxRad);
            return t;
        }

        /**
         * A missing Min or Max key reads as 0, so an empty tag gives the same range as LOCKED.
         */
        public static AngularLimit read(CompoundTag t) {
            return new AngularLimit(t.getDouble("Min"), t.getDouble("Max"));
        }
    }
}
