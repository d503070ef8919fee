// Stand-in for Minecraft's Block: a block type with its state definition and default state.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        // Decoding makes a fresh block of the same kind with default properties.
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

    @Override
    public Item asItem() { return Item.byBlock(this); }

    /** A shape from pixel coordinates (0..16). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    /** True when the block at pos has shape touching its face {@code face} across the centre 2x2 pixels. */
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction face) {
        // Needs one collision box to cover the centre on its own; Minecraft tests the face shape
        // as a whole, so coverage split over several boxes passes there but fails here.
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        double lo = 7 / 16.0, hi = 9 / 16.0;
        for (AABB box : shape.toAabbs()) {
            double faceMin = face.getAxis().choose(box.minX, box.minY, box.minZ);
            double faceMax = face.getAxis().choose(box.maxX, box.maxY, box.maxZ);
            boolean touches = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? faceMax >= 1 - 1e-7 : faceMin <= 1e-7;
            if (!touches) continue;
            boolean covers = switch (face.getAxis()) {
                case X -> box.minY <= lo && box.maxY >= hi && box.minZ <= lo && box.maxZ >= hi;
                case Y -> box.minX <= lo && box.maxX >= hi && box.minZ <= lo && box.maxZ >= hi;
                case Z -> box.minX <= lo && box.maxX >= hi && box.minY <= lo && box.maxY >= hi;
            };
            if (covers) return true;
        }
        return false;
    }

    /** Drops the stack as an item entity at the block centre (server side only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        // Drops at the exact centre with no game-rule check; Minecraft jitters the spot randomly
        // and skips drops when block drops are turned off by game rule.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    /** What breaking this state drops (no loot tables here): the block's own item, if it has one. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        // Minecraft reads drops from the block's loot table; here any block with an item drops
        // exactly one of it.
        Item item = state.getBlock().asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl)
            for (ItemStack stack : getDrops(state, sl, pos, level.getBlockEntity(pos))) popResource(level, pos, stack);
    }

    @Override
    public String toString() {
        Object key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key != null ? key : getClass().getSimpleName()) + "}";
    }
}
