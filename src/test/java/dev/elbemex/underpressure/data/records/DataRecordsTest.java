/*
 * Tests for PlotPos and LinkedPositionPair. Values are round-tripped through NBT, the Mojang codec
 * and the network stream codec, and PlotPos is projected from plot or world coordinates into world
 * and render space. viaCodec and viaStream each encode and then decode one value, and viaStream
 * also asserts that decoding consumed every byte written. The projection test builds a sub-level
 * from one pressure gauge and rotates it a quarter turn, so plot and world directions differ.
 */
package dev.elbemex.underpressure.data.records;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.SimSubLevelOps;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import standin.Host;

class DataRecordsTest {
    @Test
    void recordsRoundTripThroughNbtCodecAndStream() {
        Host host = Host.start();
        // With and without a sub-level: the optional field and the presence flag.
        for (PlotPos p : List.of(PlotPos.world(new BlockPos(3, -4, 5)), PlotPos.plot(new BlockPos(7, 64, 9), UUID.randomUUID()))) {
            assertEquals(p, PlotPos.read(p.write()));
            assertEquals(p, viaCodec(PlotPos.CODEC, p));
            assertEquals(p, viaStream(PlotPos.STREAM_CODEC, p, host));
        }
        // An empty tag reads as a world position at the origin rather than failing.
        assertEquals(PlotPos.world(BlockPos.ZERO), PlotPos.read(new CompoundTag()));

        // Each field gets a distinct non-default value, including negative coordinates and a
        // dimension other than the overworld, so a dropped or swapped field breaks equality.
        LinkedPositionPair pair = new LinkedPositionPair(new BlockPos(1, 2, 3), new BlockPos(-4, 5, 6),
                new Vector3d(0.5, 1.25, -2), new Vector3d(8, 9, 10.75), true, false,
                ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"), Direction.UP, Direction.WEST);
        assertEquals(pair, viaCodec(LinkedPositionPair.CODEC, pair));
        assertEquals(pair, viaStream(LinkedPositionPair.STREAM_CODEC, pair, host));
        // A vector of other than three numbers is an error result, not an exception.
        Tag two = LinkedPositionPair.VEC3D_CODEC.encodeStart(NbtOps.INSTANCE, new Vector3d(1, 2, 3)).result().orElseThrow();
        ((ListTag) two).remove(2);
        assertTrue(LinkedPositionPair.VEC3D_CODEC.parse(NbtOps.INSTANCE, two).error().isPresent());
    }

    @Test
    void plotPosProjectsBetweenWorldAndSubLevel() {
        Host host = Host.start();
        // The gauge at (10,64,10) becomes the sub-level, and the one at the origin stays in the
        // world for the render-space checks.
        host.level.setBlockAndUpdate(new BlockPos(10, 64, 10), UPBlocks.PRESSURE_GAUGE.get().defaultBlockState());
        host.level.setBlockAndUpdate(new BlockPos(0, 64, 0), UPBlocks.PRESSURE_GAUGE.get().defaultBlockState());
        SubLevel sl = SimSubLevelOps.INSTANCE.assembleBlocks(host.level, new BlockPos(10, 64, 10), List.of(new BlockPos(10, 64, 10)), null);
        sl.logicalPose().orientation().rotationY(Math.PI / 2); // plot east turns to world north
        BlockPos center = sl.getPlot().getCenterBlock();

        // The block east of the plot centre turns to world north of the original (10,64,10), so
        // its centre projects to (10.5, 64.5, 9.5).
        PlotPos inPlot = PlotPos.of(host.level, center.relative(Direction.EAST));
        assertEquals(PlotPos.plot(center.relative(Direction.EAST), sl.getUniqueId()), inPlot);
        assertNear(new Vec3(10.5, 64.5, 9.5), inPlot.toWorld(host.level, 0));
        // World block (10,64,9) is in no sub-level, so PlotPos.of keeps it in world space, and it
        // projects to the same point.
        PlotPos inWorld = PlotPos.of(host.level, new BlockPos(10, 64, 9));
        assertTrue(inWorld.isWorldSpace());
        assertNear(new Vec3(10.5, 64.5, 9.5), inWorld.toWorld(host.level, 0));

        // Render space of a block entity: the sub-level's pose is undone, the world one's is not.
        SmartBlockEntity inSubLevel = (SmartBlockEntity) host.level.getBlockEntity(center);
        SmartBlockEntity inWorldBe = (SmartBlockEntity) host.level.getBlockEntity(new BlockPos(0, 64, 0));
        // Render space is relative to the block entity. For the origin gauge, (10.5,64.5,9.5)
        // minus (0,64,0) gives (10.5,0.5,9.5). For the plot centre, undoing the rotation brings
        // the point back to one block east, (1.5,0.5,0.5).
        assertNear(new Vec3(1.5, 0.5, 0.5), inWorld.toRenderSpace(inSubLevel, 0));
        assertNear(new Vec3(10.5, 0.5, 9.5), inWorld.toRenderSpace(inWorldBe, 0));
        assertNear(new Vec3(10.5, 0.5, 9.5), inPlot.toRenderSpace(inWorldBe, 0));

        // A sub-level that is not loaded projects nowhere.
        PlotPos lost = PlotPos.plot(center, UUID.randomUUID());
        assertNull(lost.toWorld(host.level, 0));
        assertNull(lost.toRenderSpace(inWorldBe, 0));
    }

    private static <T> T viaCodec(Codec<T> codec, T value) {
        // orElseThrow on both results makes any encode or decode error fail the test.
        return codec.parse(NbtOps.INSTANCE, codec.encodeStart(NbtOps.INSTANCE, value).result().orElseThrow()).result().orElseThrow();
    }

    private static <T> T viaStream(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T value, Host host) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), host.level.registryAccess());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // Leftover bytes would mean the decoder read less than the encoder wrote.
        assertEquals(0, buf.readableBytes());
        return back;
    }

    private static void assertNear(Vec3 expected, Vec3 actual) {
        // The 1e-9 tolerance allows for floating-point error from the quarter-turn rotation.
        assertTrue(expected.distanceTo(actual) < 1e-9, () -> "expected " + expected + " but was " + actual);
    }
}
