/*
 * Pairs a block position with an optional sub-level UUID, where null means plain world space. The
 * record serializes three ways: through a codec with an optional "sl" key, through a byte stream
 * with a presence flag, and through NBT under "Pos" and "SL". toWorld turns the block centre into
 * world coordinates through the sub-level's pose. toRenderSpace then re-expresses that point
 * relative to a block entity, undoing that entity's own sub-level pose. directionFromRS normalizes
 * the result, and all three return null as soon as a lookup fails.
 */
package dev.elbemex.underpressure.data.records;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record PlotPos(BlockPos pos, @Nullable UUID slID) {

    private static final String KEY_POS = "Pos";
    private static final String KEY_SL = "SL";

    /**
     * A missing "sl" key decodes to a null id (world space), and a null id is written with no key
     * at all.
     */
    public static final Codec<PlotPos> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BlockPos.CODEC.fieldOf("pos").forGetter(PlotPos::pos),
            UUIDUtil.CODEC.optionalFieldOf("sl").forGetter(p -> Optional.ofNullable(p.slID()))
    ).apply(instance, (pos, sl) -> new PlotPos(pos, sl.orElse(null))));

    /**
     * A boolean comes before the UUID, so a world-space position adds one byte. The reader takes
     * the flag, then the most and the least significant halves in the order they were written.
     */
    public static final StreamCodec<ByteBuf, PlotPos> STREAM_CODEC = StreamCodec.of(
            (buf, plotPos) -> {
                BlockPos.STREAM_CODEC.encode(buf, plotPos.pos);
                buf.writeBoolean(plotPos.slID != null);
                if (plotPos.slID != null) {
                    buf.writeLong(plotPos.slID.getMostSignificantBits());
                    buf.writeLong(plotPos.slID.getLeastSignificantBits());
                }
            },
            buf -> {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                UUID slID = buf.readBoolean() ? new UUID(buf.readLong(), buf.readLong()) : null;
                return new PlotPos(pos, slID);
            }
    );

    /**
     * Both factories store pos.immutable(), so later changes to a mutable position held by the
     * caller do not reach the record.
     */
    public static PlotPos world(BlockPos pos) { return new PlotPos(pos.immutable(), null); }
    public static PlotPos plot(BlockPos pos, UUID slID) { return new PlotPos(pos.immutable(), slID); }

    /**
     * Chooses plot space only when SableCompanion reports a containing SubLevel for the position;
     * otherwise the position is world space.
     */
    public static PlotPos of(Level level, BlockPos pos) {
        SubLevelAccess access = SableCompanion.INSTANCE.getContaining(level, pos);
        if (access instanceof SubLevel sl) return plot(pos, sl.getUniqueId());
        return world(pos);
    }

    /**
     * Returns the block centre unchanged for world space. It returns null when the level's
     * container holds no sub-level with this id.
     */
    @Nullable
    public Vec3 toWorld(Level level, float pt) {
        Vec3 center = Vec3.atCenterOf(pos);
        if (slID == null) return center;

        SubLevel sl = SubLevelContainer.getContainer(level).getSubLevel(slID);
        if (sl == null) return null;

        return getRenderPose(sl, pt).transformPosition(center);
    }

    /**
     * Gives the target relative to the block entity's lower corner, in that entity's own frame.
     * Example: a world point (10.5, 64.5, 3.5) and an entity at (8, 64, 2) outside any sub-level
     * give (2.5, 0.5, 1.5).
     */
    @Nullable
    public Vec3 toRenderSpace(SmartBlockEntity be, float pt) {
        Level level = be.getLevel();
        if (level == null) return null;

        Vec3 worldPos = toWorld(level, pt);
        if (worldPos == null) return null;

        Vec3 local = worldPos;
        SubLevelAccess access = SableCompanion.INSTANCE.getContaining(be);
        if (access instanceof SubLevel sl) {
            local = getRenderPose(sl, pt).transformPositionInverse(worldPos);
        }
        return local.subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
    }

    /**
     * Returns a unit vector toward the target, or null when it cannot be resolved. It also returns
     * null when its squared length is at most 1e-6, which avoids normalizing a near-zero vector.
     */
    @Nullable
    public Vec3 directionFromRS(SmartBlockEntity be, float pt) {
        Vec3 local = toRenderSpace(be, pt);
        if (local == null) return null;
        return local.lengthSqr() > 1e-6 ? local.normalize() : null;
    }

    public boolean isWorldSpace() { return slID == null; }
    public boolean isPlotSpace() { return slID != null; }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_POS, NbtUtils.writeBlockPos(pos));
        if (slID != null) tag.putUUID(KEY_SL, slID);
        return tag;
    }

    /**
     * A missing "Pos" entry falls back to BlockPos.ZERO instead of failing, and an absent "SL"
     * reads as world space.
     */
    public static PlotPos read(CompoundTag tag) {
        BlockPos pos = NbtUtils.readBlockPos(tag, KEY_POS).orElse(BlockPos.ZERO);
        UUID slID = tag.hasUUID(KEY_SL) ? tag.getUUID(KEY_SL) : null;
        return new PlotPos(pos, slID);
    }

    /**
     * A ClientSubLevel supplies a pose interpolated at the partial tick, while any other sub-level
     * uses its logical pose and ignores pt.
     */
    private static Pose3dc getRenderPose(SubLevel sl, float pt) {
        return sl instanceof ClientSubLevel csl ? csl.renderPose(pt) : sl.logicalPose();
    }
}
