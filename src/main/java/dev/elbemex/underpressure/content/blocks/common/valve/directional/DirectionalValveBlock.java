/*
 * A valve block that can sit on a floor, wall or ceiling and joins Create's fluid pipe network
 * with one input face and two possible output faces. The static face helpers turn the horizontal
 * facing, the INVERTED flag and the current ValveDirection into port and open sides. The block
 * entity's fluid behaviour uses these helpers to decide where pipes connect and which sides accept
 * pressure. Placing, removing or wrenching the block, and a neighbour change one tick later, each
 * call FluidPropagator.propagateChangedPipe so the network is rebuilt. A right click without a
 * wrench starts a client-side hold interaction on the lever.
 */
package dev.elbemex.underpressure.content.blocks.common.valve.directional;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.elbemex.underpressure.registry.UPInteractions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.TickPriority;

public class DirectionalValveBlock extends FaceAttachedHorizontalDirectionalBlock implements IBE<DirectionalValveBlockEntity>, IWrenchable {

	/**
	 * Swaps which side is the extend output and which is the retract output.
	 */
	public static final BooleanProperty INVERTED = BooleanProperty.create("inverted");

	/**
	 * The input is the side opposite the facing, so a valve facing NORTH takes fluid from SOUTH.
	 */
	public static Direction inputFace(final Direction facing) { return facing.getOpposite(); }
	/**
	 * For a valve facing NORTH this gives EAST, or WEST when inverted; retractFace always returns
	 * the other of the two.
	 */
	public static Direction extendFace(final Direction facing, final boolean inverted) { return inverted ? facing.getCounterClockWise() : facing.getClockWise(); }
	public static Direction retractFace(final Direction facing, final boolean inverted) { return inverted ? facing.getClockWise() : facing.getCounterClockWise(); }
	/**
	 * Returns null for IDLE, so callers comparing a side against the result get false for that
	 * mode.
	 */
	public static Direction outputFace(final Direction facing, final ValveDirection mode, final boolean inverted) {
		return switch (mode) { case EXTEND -> extendFace(facing, inverted);
			case RETRACT -> retractFace(facing, inverted);
			case IDLE -> null; };
	}

	/**
	 * Exactly three horizontal sides are ports; the facing side itself, UP and DOWN never connect
	 * to pipes.
	 */
	public static boolean isPortFace(final Direction facing, final Direction side, final boolean inverted) {
		return side == inputFace(facing) || side ==  extendFace(facing, inverted) || side == retractFace(facing, inverted);
	}
	/**
	 * IDLE closes every face, including the input. For example, a valve facing NORTH in EXTEND
	 * mode and not inverted is open on SOUTH and EAST and closed on WEST.
	 */
	public static boolean isFaceOpen(final Direction facing, final Direction side, final ValveDirection mode, final boolean inverted) {
		if (mode == ValveDirection.IDLE) return false;
		if (side == inputFace(facing)) return true;
		return side == outputFace(facing, mode, inverted);
	}

	public DirectionalValveBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// FACING and ATTACH_FACE keep the parent's defaults; only INVERTED is set here.
		registerDefaultState(defaultBlockState().setValue(INVERTED, false));
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		// All three properties must be registered here, or setValue and getValue on them would
		// fail for this block.
		builder.add(FACING, BlockStateProperties.ATTACH_FACE, INVERTED);
	}

	@Override
	protected MapCodec<? extends FaceAttachedHorizontalDirectionalBlock> codec() {
		return simpleCodec(DirectionalValveBlock::new);
	}

	@Override
	public void onPlace(BlockState state, Level world, BlockPos pos, BlockState oldState, boolean isMoving) {
		// Runs only when the block type changes, so cycling INVERTED does not trigger this;
		// onWrenched propagates on its own instead.
		if (!world.isClientSide && state.getBlock() != oldState.getBlock())
			FluidPropagator.propagateChangedPipe(world, pos, state);
	}

	@Override
	public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
		if (!world.isClientSide && state.getBlock() != newState.getBlock())
			FluidPropagator.propagateChangedPipe(world, pos, state);
		// The block entity survives same-block state changes such as an INVERTED cycle, so its
		// stored mode is kept.
		if (state.hasBlockEntity() && (!newState.hasBlockEntity() || state.getBlock() != newState.getBlock()))
			world.removeBlockEntity(pos);
	}

	@Override
	public void neighborChanged(BlockState state, Level world, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
								boolean isMoving) {
		if (!world.isClientSide) {
			// The update is deferred by one high-priority tick, and tick() then rebuilds the
			// network around this valve.
			world.scheduleTick(pos, this, 1, TickPriority.HIGH);
		}
	}

	@Override
	public void tick(BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
		FluidPropagator.propagateChangedPipe(world, pos, state);
	}

	@Override
	public InteractionResult onWrenched(BlockState state, UseOnContext context) {
		Level world = context.getLevel();
		BlockPos pos = context.getClickedPos();
		if (!world.isClientSide) {
			// Toggles INVERTED, which swaps the extend and retract sides while the block entity
			// and its mode stay in place.
			world.setBlockAndUpdate(pos, state.cycle(INVERTED));
			world.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, .5f, 1.2f);
			FluidTransportBehaviour behaviour = BlockEntityBehaviour.get(world, pos,
				FluidTransportBehaviour.TYPE);
			// Pressure built up for the old output side is cleared before the network is
			// recomputed.
			if (behaviour != null)
				behaviour.wipePressure();
			// The world is read again here because `state` still holds the value from before the
			// cycle.
			FluidPropagator.propagateChangedPipe(world, pos, world.getBlockState(pos));
		}
		// Client and server both report success, but only the server changes the block state.
		return InteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hitResult) {
		// let wrench clicks pass through to wrench handling
		if (player.getMainHandItem().getItem() instanceof WrenchItem) {
			return InteractionResult.PASS;
		}
		// The hold interaction starts only on the client of the player who clicked, and only
		// through the block entity lookup; the server side simply consumes the click.
		if (level.isClientSide && player.isLocalPlayer()) {
			return onBlockEntityUse(level, pos, be -> {
				UPInteractions.DIRECTIONAL_VALVE_HANDLER.startHold(level, player, pos);
				return InteractionResult.SUCCESS;
			});
		}
		return InteractionResult.CONSUME;
	}

	/**
	 * Block.box uses sixteenths of a block, so this is a 14×14 footprint that is 14 high. It
	 * ignores facing and attach face.
	 */
	private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 14, 15);
	/**
	 * A 6×6 column from height 10 to the block top over the centre; getShape does not use it, and
	 * it is exposed only through getHandleShape.
	 */
	private static final VoxelShape HANDLE_SHAPE = Block.box(5, 10, 5, 11, 16, 11);

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}
	public static VoxelShape getHandleShape() {
		return HANDLE_SHAPE;
	}

	// IBE API
	@Override public Class<DirectionalValveBlockEntity> getBlockEntityClass() { return DirectionalValveBlockEntity.class; }

	@Override
	public BlockEntityType<? extends DirectionalValveBlockEntity> getBlockEntityType() {
		return UPBlockEntities.DIRECTIONAL_VALVE.get();
	}


}
