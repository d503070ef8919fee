// Stand-in for the game client with its integrated server: one world, a player and its client twin, driven by tests.
package standin;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.index.SimClickInteractions;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.lwjgl.glfw.GLFW;

public final class Host {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ClientLevel clientLevel;
    public final ServerPlayer player;
    public final LocalPlayer localPlayer;

    private Host() {
        server = new MinecraftServer();
        level = server.overworld();
        clientLevel = level.clientView();
        player = new ServerPlayer(level, "Player");
        level.addFreshEntity(player);
        localPlayer = new LocalPlayer(clientLevel, player);
        clientLevel.addFreshEntity(localPlayer);
        Minecraft mc = Minecraft.getInstance();
        mc.level = clientLevel;
        mc.player = localPlayer;
        mc.hitResult = null;
        mc.options.keyUse.setDown(false);
    }

    /** Loads the mod (once per JVM) and returns a fresh world with one player. */
    public static Host start() {
        Loader.load();
        return new Host();
    }

    /** Runs n game ticks: server (tasks, level, sub-level physics), then the client view. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Server and client tick in turn on one thread, unlike the game's separate threads.
            server.tickServer();
            SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
            if (physics != null) physics.tick(1 / 20.0);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            clientLevel.tick();
            SimClickInteractions.clientTick(clientLevel, localPlayer);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(localPlayer));
        }
    }

    /** Puts the stack in the player's main hand (shared with the client twin). */
    public void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /** Makes the player look at the centre of the given face of pos; that becomes the client's hit result. */
    public BlockHitResult lookAt(BlockPos pos, Direction face) {
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        BlockHitResult result = new BlockHitResult(hit, face, pos, false);
        Minecraft.getInstance().hitResult = result;
        return result;
    }

    /** lookAt then rightClick. */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        lookAt(pos, face);
        return rightClick();
    }

    /**
     * Presses the use key: Simulated's click interactions get the first go; if none consumes the click and
     * the player looks at a block, the block and then the held item are used, on the client and then on the
     * server. Returns the server's result (CONSUME when a click interaction took it).
     */
    public InteractionResult rightClick() {
        KeyMapping keyUse = Minecraft.getInstance().options.keyUse;
        keyUse.setDown(true);
        if (SimClickInteractions.onUse(0, GLFW.GLFW_PRESS, keyUse)) return InteractionResult.CONSUME;
        // With no block targeted the click just passes; the game would go on to use the held item
        // in the air.
        if (!(Minecraft.getInstance().hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK)
            return InteractionResult.PASS;
        InteractionResult client = useOn(clientLevel, localPlayer, hit);
        if (client == InteractionResult.FAIL) return client;
        return useOn(level, player, hit);
    }

    /** Releases the use key (a block hold interaction ends on the next client tick). */
    public void release() {
        Minecraft.getInstance().options.keyUse.setDown(false);
    }

    // The vanilla use order: block with item, block without item (main hand), then the item's useOn.
    private static InteractionResult useOn(Level level, Player player, BlockHitResult hit) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        // Vanilla skips the block when sneaking with either hand holding something; only the main
        // hand is checked here.
        if (!(player.isShiftKeyDown() && !stack.isEmpty())) {
            ItemInteractionResult r = state.useItemOn(stack, level, player, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult r2 = state.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }
}
