/*
 * Builds and restores the physics joints that hold a cylinder assembly together. A revolute joint
 * pins the barrel sublevel's anchor to wall A with every linear axis locked, and a sliding joint
 * lets the load sublevel move only along the cylinder's facing axis relative to the barrel.
 * checkPersistence reads anchors and sublevel IDs from the assembly, maps world anchors into plot
 * space and stores fresh handles back on it. Small switch helpers turn a facing into joint axes,
 * and every joint is added through the pipeline found by getPhysicsSystem.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class CylinderConstraints {
    private CylinderConstraints() {}
	
	/**
	 * Anchor A belongs to containing, which may be null and is passed through as is, and anchor B
	 * to the barrel. For facing EAST the locked angular axes are ANGULAR_X and ANGULAR_Y, leaving
	 * rotation about Z free. Returns null when there is no pipeline; contacts are disabled on any
	 * handle created.
	 */
	@Nullable
	static GenericConstraintHandle attachRevolute(Level level, Direction facing, @Nullable ServerSubLevel containing, ServerSubLevel barrelSubLevel, Vector3d revoluteAnchorA, Vector3d revoluteAnchorB) {
		EnumSet<ConstraintJointAxis> locked = EnumSet.of(
				ConstraintJointAxis.LINEAR_X,
				ConstraintJointAxis.LINEAR_Y,
				ConstraintJointAxis.LINEAR_Z,
				angularAxis(facing),
				ConstraintJointAxis.ANGULAR_Y
		);
		GenericConstraintConfiguration config = new GenericConstraintConfiguration(
				revoluteAnchorA, revoluteAnchorB,
				new Quaterniond(), new Quaterniond(),
				locked
		);
		PhysicsPipeline pipeline = getPipeline(level);
		if (pipeline == null)
			return null;
		GenericConstraintHandle handle = (GenericConstraintHandle) pipeline.addConstraint(
				containing, barrelSubLevel, config);
		if (handle != null)
			handle.setContactsEnabled(false);
		return handle;
	}
	
	/**
	 * Leaves the linear axis along the facing free. For facing NORTH it locks LINEAR_X, LINEAR_Y,
	 * ANGULAR_Z and ANGULAR_Y, so the load slides along Z. Contacts are not changed here.
	 */
	@Nullable
	static GenericConstraintHandle attachCombined(Level level, Direction facing, ServerSubLevel barrelSL, ServerSubLevel loadSL, Vector3d cylAnchor, Vector3d loadAnchor) {
		EnumSet<ConstraintJointAxis> locked = EnumSet.of(
				perpLinearA(facing),
				perpLinearB(facing),
				angularAxis(facing),
				ConstraintJointAxis.ANGULAR_Y
		);
		GenericConstraintConfiguration config = new GenericConstraintConfiguration(
				cylAnchor, loadAnchor,
				new Quaterniond(), new Quaterniond(),
				locked
		);
		PhysicsPipeline pipeline = getPipeline(level);
		if (pipeline == null)
			return null;
		return (GenericConstraintHandle) pipeline.addConstraint(barrelSL, loadSL, config);
	}
	
	/**
	 * Only an extend controller with an assembly, a server, a barrel sublevel and all three anchor
	 * positions gets past the early returns. A handle that is no longer valid is cleared and
	 * rebuilt, while a valid one is kept, so a second call with both joints live does nothing. If
	 * no pipeline is found, the handle stays null and a later call tries again.
	 */
	static void checkPersistence(CylinderBlockEntity be) {
		if (be.role != CylinderRole.EXTEND_CONTROLLER)
			return;
		CylinderAssembly assembly = be.assembly();
		if (assembly == null)
			return;
		MinecraftServer server = be.getLevel().getServer();
		if (server == null)
			return;
		// Sublevels are always looked up in the overworld's container.
		SubLevelContainer container = SubLevelContainer.getContainer(server.overworld());
		SubLevel barrelSL = assembly.barrelSLID() != null ? container.getSubLevel(assembly.barrelSLID()) : null;
		SubLevel loadSL = assembly.loadSLID() != null ? container.getSubLevel(assembly.loadSLID()) : null;
		if (barrelSL == null)
			return;
		Direction facing = be.getFacing();
		if (assembly.firstCylinderWorldPos() == null || assembly.anchorAPos() == null || assembly.anchorBPos() == null)
			return;
		// Example: plot center (1000,64,1000) minus first cylinder (10,64,5) gives (990,0,995), so
		// anchor A at (9,64,5) maps to plot block (999,64,1000).
		BlockPos cylOffset = barrelSL.getPlot().getCenterBlock().subtract(assembly.firstCylinderWorldPos());
		GenericConstraintHandle revolveA = assembly.revolveA();
		if (revolveA != null && !revolveA.isValid()) {
			assembly.setRevolveA(null);
			revolveA = null;
		}
		if (revolveA == null) {
			ServerSubLevel shipA = assembly.wallASLID() != null ?
				(ServerSubLevel) container.getSubLevel(assembly.wallASLID()) : null;
			// The wall side keeps the world-space center, while the barrel side uses the same
			// block mapped into plot space.
			Vector3d revAWorld = JOMLConversion.toJOML(assembly.anchorAPos().getCenter());
			Vector3d revAPlot = toPlotAnchor(assembly.anchorAPos().offset(cylOffset), facing);
			assembly.setRevolveA(attachRevolute(be.getLevel(), facing, shipA, (ServerSubLevel) barrelSL, revAWorld, revAPlot));
		}
		GenericConstraintHandle prismatic = assembly.prismatic();
		if (prismatic != null && !prismatic.isValid()) {
			assembly.setPrismatic(null);
			prismatic = null;
		}
		// Without a load sublevel the sliding joint is skipped.
		if (prismatic == null && loadSL != null) {
			Vector3d cylPrismatic = toPlotAnchor(assembly.retractControllerPlot().relative(facing), facing);
			Vector3d loadAnchor;
			if (assembly.loadWasAssembled()) {
				// Offsetting anchor B by (center - anchorB) yields the load plot's center block
				// itself.
				BlockPos linOffset = loadSL.getPlot().getCenterBlock().subtract(assembly.anchorBPos());
				loadAnchor = toPlotAnchor(assembly.anchorBPos().offset(linOffset), facing);
			} else {
				loadAnchor = JOMLConversion.toJOML(assembly.anchorBPos().getCenter());
			}
			assembly.setPrismatic(attachCombined(be.getLevel(), facing, (ServerSubLevel) barrelSL, (ServerSubLevel) loadSL, cylPrismatic, loadAnchor));
		}
	}
	
	// --- Axis helpers ---
	
	// The slide direction along the movement axis
	static ConstraintJointAxis freeLinearAxis(Direction f) {
		return switch (f.getAxis()) {
			case X -> ConstraintJointAxis.LINEAR_X;
			case Y -> ConstraintJointAxis.LINEAR_Y;
			case Z -> ConstraintJointAxis.LINEAR_Z;
		};
	}
	
	// Perpendicular linear axes — kept locked to prevent lateral drift
	static ConstraintJointAxis perpLinearA(Direction f) {
		return switch (f.getAxis()) {
			case X -> ConstraintJointAxis.LINEAR_Y;
			case Y -> ConstraintJointAxis.LINEAR_X;
			case Z -> ConstraintJointAxis.LINEAR_X;
		};
	}
	
	static ConstraintJointAxis perpLinearB(Direction f) {
		return switch (f.getAxis()) {
			case X -> ConstraintJointAxis.LINEAR_Z;
			case Y -> ConstraintJointAxis.LINEAR_Z;
			case Z -> ConstraintJointAxis.LINEAR_Y;
		};
	}
	
	// Locked angular axis — prevents twist around the cylinder axis
	static ConstraintJointAxis angularAxis(Direction f) {
		return switch (f.getAxis()) {
			case X -> ConstraintJointAxis.ANGULAR_X;
			case Y -> ConstraintJointAxis.ANGULAR_Y;
			case Z -> ConstraintJointAxis.ANGULAR_Z;
		};
	}
	
	public static ConstraintJointAxis freeAngularAxis(Direction f) {
		return switch (f.getAxis()) {
			case X -> ConstraintJointAxis.ANGULAR_Z;
			case Y, Z -> ConstraintJointAxis.ANGULAR_X;
		};
	}
	
	// Block center, nudged slightly back against the facing direction
	static Vector3d toPlotAnchor(BlockPos plotPos, Direction facing) {
		// Example: block (3,4,5) facing EAST gives (3.499,4.5,5.5).
		return new Vector3d(JOMLConversion.toJOML(plotPos.getCenter()))
				.sub(facing.getStepX() * 0.001, facing.getStepY() * 0.001, facing.getStepZ() * 0.001);
	}
	
	// Signed distance between two plot-space positions along the facing axis
	static int primaryAxisDist(BlockPos a, BlockPos b, Direction f) {
		// Multiplying by the step makes the result positive in the facing direction: a=(0,0,0),
		// b=(0,0,-3) facing NORTH gives 3.
		BlockPos d = b.subtract(a);
		return switch (f.getAxis()) {
			case X -> d.getX() * f.getStepX();
			case Y -> d.getY() * f.getStepY();
			case Z -> d.getZ() * f.getStepZ();
		};
	}
	
	@Nullable
	static SubLevelPhysicsSystem getPhysicsSystem(Level level) {
		if (level == null)
			return null;
		// Uses the given server level's system if it has one; otherwise it falls back to the
		// overworld's system.
		if (level instanceof ServerLevel serverLevel) {
			SubLevelPhysicsSystem sys = SubLevelPhysicsSystem.get(serverLevel);
			if (sys != null)
				return sys;
		}
		if (level.getServer() != null) {
			return SubLevelPhysicsSystem.get(level.getServer().overworld());
		}
		return null;
	}
	
	@Nullable
	static PhysicsPipeline getPipeline(Level level) {
		SubLevelPhysicsSystem sys = getPhysicsSystem(level);
		return sys != null ? sys.getPipeline() : null;
	}
}
