/*
 * Holds the valve's mode, saves it to NBT and uses it to gate Create fluid transport, and animates
 * the lever on the client. The fluid behaviour connects only on port faces and drops pressure that
 * arrives on faces the current mode keeps closed. setMode plays a click, wipes pressure and
 * repropagates the pipe on the server, then syncs through notifyUpdate. The lever angle in degrees
 * either chases a target set by clientFlickLeverTo or follows playerAngle while a player holds it.
 * modeToAngle and angleToMode convert between the two, and getClientAngle feeds the renderer.
 */
package dev.elbemex.underpressure.content.blocks.common.valve.directional;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.simulated_team.simulated.util.SimColors;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

public class DirectionalValveBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
	/**
	 * The lever's full tilt in degrees: EXTEND is +45, RETRACT is -45 and IDLE is 0.
	 */
	public static final float LEVER_ANGLE_DEG = 45f;
	/**
	 * The chase speed that clientFlickLeverTo uses with an exponential chaser.
	 */
	private static final double LEVER_CHASE_SPD = .75;

	private static final String KEY_MODE     = "Mode";
	private static final int    HOLD_COLOR   = SimColors.PERCHANCE_ORANGE;
	private static final int    EXTEND_COLOR = SimColors.SUCCESS_LIME;
	private static final int    RETRACT_COLOR= SimColors.STRESSED_RED;

	protected ValveDirection mode = ValveDirection.IDLE;

	/**
	 * Starts at IDLE's normalized centre, 0.5.
	 */
	protected final LerpedFloat leverPos = LerpedFloat.linear();
	/**
	 * Chases 0 exponentially at speed 0.45 from construction on.
	 */
	public final LerpedFloat pressLerp = LerpedFloat.linear().chase(0,
		0.45, LerpedFloat.Chaser.EXP);

	/**
	 * The lever angle in degrees; its previous and current values give the interpolated angle for
	 * rendering.
	 */
	protected final LerpedFloat visualAngle = LerpedFloat.linear();
	/**
	 * While this is true, tick writes playerAngle into visualAngle instead of advancing the chase.
	 */
	private boolean controlledByPlayer = false;
	private float playerAngle = 0f;

	public DirectionalValveBlockEntity(BlockPos pos, BlockState state) {
		super(UPBlockEntities.DIRECTIONAL_VALVE.get(), pos, state);
		this.leverPos.startWithValue(ValveDirection.IDLE.normalizedCenter());
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
		behaviours.add(new FluidTransportBehaviour(this) {
			@Override
			public boolean canHaveFlowToward(BlockState state, Direction direction) {
				// Any other block yields no connection, for example while this position is being
				// replaced.
				if (!(state.getBlock() instanceof DirectionalValveBlock)) {
					return false;
				}
				// This is the same FACING property that DirectionalValveBlock registers.
				Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
				boolean inverted = state.getValue(DirectionalValveBlock.INVERTED);
				return DirectionalValveBlock.isPortFace(facing, direction, inverted);
			}

			@Override
			public void addPressure(Direction side, boolean inbound, float pressure) {
				// Pressure is applied only when the owner is a valve whose current state lets it
				// through; every other case drops it without error.
				if (blockEntity instanceof DirectionalValveBlockEntity valve) {
					BlockState state = blockEntity.getBlockState();
					if (!(state.getBlock() instanceof DirectionalValveBlock)) {
						return;
					}
					Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
					boolean inverted = state.getValue(DirectionalValveBlock.INVERTED);
					// In IDLE all pressure is dropped. In EXTEND, facing NORTH and not inverted,
					// pressure on SOUTH and EAST passes through.
					if (!DirectionalValveBlock.isFaceOpen(facing, side, valve.getMode(), inverted)) {
						return;
					}
					super.addPressure(side, inbound, pressure);
				}
			}
		});
	}

	@Override
	protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		// A missing key falls back to IDLE. The value is the enum constant name, such as "EXTEND",
		// so valueOf throws on any other string.
		this.mode = tag.contains(KEY_MODE)
			? ValveDirection.valueOf(tag.getString(KEY_MODE))
			: ValveDirection.IDLE;
		super.read(tag, registries, clientPacket);
	}

	@Override
	protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		// Stores name() rather than getSerializedName(), matching valueOf in read.
		tag.putString(KEY_MODE, this.mode.name());
		super.write(tag, registries, clientPacket);
	}

	@Override
	public void tick() {
		super.tick();

		if (controlledByPlayer) {
			// player has full control of the lever, skip chase logic
			visualAngle.setValue(visualAngle.getValue());
			// setValue(getValue()) copies the current value into the previous one, then
			// setValueNoUpdate replaces only the current value, so the render interpolates from
			// the last angle to the player's angle.
			visualAngle.setValueNoUpdate(playerAngle);
		} else {
			// non-player case, regular chase
			visualAngle.tickChaser();
		}
	}

	public ValveDirection getMode() {
		return mode;
	}

	public void setMode(ValveDirection newMode) {
		// An unchanged mode returns early, so no sound, pressure wipe, propagation or sync is
		// repeated.
		if (this.mode == newMode)
			return;

		this.mode = newMode;

		if (this.level != null) {
			// The sound has no excluding player. Its pitch is 0.5 when closing to IDLE and 0.6
			// when opening to either output.
			level.playSound(
				null,
				this.getBlockPos(),
				SoundEvents.LEVER_CLICK,
				SoundSource.BLOCKS,
				0.3f,
				newMode == ValveDirection.IDLE ? 0.5f : 0.6f
			);
			if (!level.isClientSide) {
				// Pressure recorded on a face that may now be closed is wiped before the network
				// is rebuilt with the new open faces.
				FluidTransportBehaviour behaviour = getBehaviour(FluidTransportBehaviour.TYPE);
				if (behaviour != null)
					behaviour.wipePressure();
				FluidPropagator.propagateChangedPipe(level, this.getBlockPos(), this.getBlockState());
			}
		}
		// Marks the block entity changed and sends its data, so clients read the new mode through
		// read().
		this.notifyUpdate();
	}

	// Sets the lever to match the player's hand angle
	public void updateControlledByPlayer(float angle) {
		// check if the player previously had control of the lever
		if (!this.controlledByPlayer) {
			this.controlledByPlayer = true;
		}
		// Stored in degrees and applied on the next tick.
		this.playerAngle = angle;
	}

	public void stopControllingPlayer() {
		// check if the player previously had control of the lever
		if (!this.controlledByPlayer) return;

		// After release, tick resumes chasing whatever target visualAngle had before.
		this.controlledByPlayer = false;
	}

	public void clientFlickLeverTo(ValveDirection target) {
		// For example, EXTEND gives 45 degrees, which the lever then eases toward on each tick.
		float targetAngle = modeToAngle(target);
		this.visualAngle.chase(targetAngle, LEVER_CHASE_SPD, LerpedFloat.Chaser.EXP);
	}

	// snap the lever straight to its chase target
	public void jerkLever() {
		// The first call moves the value to the target, and the second also moves the previous
		// value there, so the lever appears at the target at once with no interpolation.
		this.visualAngle.setValue(this.visualAngle.getChaseTarget());
		this.visualAngle.setValue(this.visualAngle.getChaseTarget());
	}

	// Mapping from enum → target angle (degrees)
	public static float modeToAngle(ValveDirection mode) {
		return switch (mode) {
			case RETRACT -> -LEVER_ANGLE_DEG;
			case EXTEND -> +LEVER_ANGLE_DEG;
			case IDLE -> 0f;
		};
	}

	public static ValveDirection angleToMode(float angleDEG) {
		// The thresholds are ±15 degrees: -20 gives RETRACT, 10 gives IDLE, and exactly 15 still
		// gives IDLE.
		if (angleDEG < -LEVER_ANGLE_DEG / 3f) {
			return ValveDirection.RETRACT;
		} else if (angleDEG > LEVER_ANGLE_DEG / 3f) {
			return ValveDirection.EXTEND;
		}
		return ValveDirection.IDLE;
	}

	// Renderer helper
	public float getClientAngle(float partialTicks) {
		// linear in degrees
		return visualAngle.getValue(partialTicks);
	}

	@Override
	public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
		final int col = switch (mode) { case EXTEND -> EXTEND_COLOR;
			case RETRACT -> RETRACT_COLOR;
			case IDLE -> HOLD_COLOR; };
		// Appends the raw enum name, such as "RETRACT", after the translated label, in that mode's
		// colour.
		tooltip.add(Component.translatable("tooltip.createunderpressure.directional_valve.mode").append(mode.name()).withColor(col));
		// Returning true makes the goggles show this tooltip.
		return true;
	}

	@Override
	public AABB getRenderBoundingBox() {
		// Extends a quarter block past each face of the block cell, centred on the block.
		return AABB.ofSize(getBlockPos().getCenter(), 1.5, 1.5, 1.5);
	}
}
