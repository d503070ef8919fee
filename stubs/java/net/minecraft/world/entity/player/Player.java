// Stand-in for Minecraft's Player: hands from an inventory, abilities, and client messages recorded in a list.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * A ServerPlayer and its LocalPlayer twin share inventory, abilities and message list, and copy each
 * other's position, look and sneaking when set.
 */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory;
    private final Abilities abilities;
    private final List<Component> clientMessages;
    @Nullable private Player twin;

    protected Player(Level level, String name) {
        this(level, name, new Inventory(), new Abilities(), new ArrayList<>());
    }

    /** The client twin of {@code twin}: same inventory, abilities and messages, linked both ways. */
    protected Player(Level level, Player twin) {
        this(level, twin.name, twin.inventory, twin.abilities, twin.clientMessages);
        this.twin = twin;
        twin.twin = this;
        setUUID(twin.getUUID());
        setPos(twin.position());
        setXRot(twin.getXRot());
        setYRot(twin.getYRot());
        setShiftKeyDown(twin.isShiftKeyDown());
    }

    private Player(Level level, String name, Inventory inventory, Abilities abilities, List<Component> messages) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.inventory = inventory;
        this.abilities = abilities;
        this.clientMessages = messages;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    public Component getName() { return Component.literal(name); }

    public Abilities getAbilities() { return abilities; }

    /**
     * Read from instabuild here; Minecraft asks the game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    /** How far the player reaches blocks (survival default). */
    public double blockInteractionRange() { return 4.5; }

    public boolean isLocalPlayer() { return false; }

    /** The other side's player object (server <-> client), or null. */
    @Nullable
    public Player twin() { return twin; }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /** Records the message (shared with the twin); tests read {@link #getClientMessages()}. */
    public void displayClientMessage(Component message, boolean actionBar) { clientMessages.add(message); }

    public List<Component> getClientMessages() { return clientMessages; }

    @Override
    public void setPos(Vec3 pos) {
        super.setPos(pos);
        if (twin != null && twin.position() != pos) twin.setPos(pos);
    }

    @Override
    public void setXRot(float xRot) {
        super.setXRot(xRot);
        if (twin != null && twin.getXRot() != xRot) twin.setXRot(xRot);
    }

    @Override
    public void setYRot(float yRot) {
        super.setYRot(yRot);
        if (twin != null && twin.getYRot() != yRot) twin.setYRot(yRot);
    }

    @Override
    public void setShiftKeyDown(boolean sneaking) {
        super.setShiftKeyDown(sneaking);
        if (twin != null && twin.isShiftKeyDown() != sneaking) twin.setShiftKeyDown(sneaking);
    }
}
