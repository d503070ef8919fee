/*
 * Holds two linked block positions, each with a sub-level vector, a sub-level flag and a face,
 * plus a shared dimension. It also carries two serializers: a named-field codec for saved data and
 * a fixed-order byte stream codec for the network. The two helpers treat a pair whose second
 * position is the origin as unfinished. For such a pair the distance between the two block
 * positions is reported as 0.
 */
package dev.elbemex.underpressure.data.records;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3d;

public record LinkedPositionPair(
	BlockPos posA,
	BlockPos posB,
	Vector3d subLevelA,
	Vector3d subLevelB,
	boolean isSubLevelA,
	boolean isSubLevelB,
	ResourceLocation dimension,
	Direction faceA,
	Direction faceB
) {

	/**
	 * Stores a vector as a list of three doubles; on decode, any other length, such as [1.0, 2.0],
	 * yields an error result instead of a vector.
	 */
	public static final Codec<Vector3d> VEC3D_CODEC = Codec.DOUBLE.listOf().comapFlatMap(
		list -> list.size() == 3
			? DataResult.success(new Vector3d(list.get(0), list.get(1), list.get(2)))
			: DataResult.error(() -> "Vector3d must have 3 elements"),
		vec -> List.of(vec.x, vec.y, vec.z)
	);

	/**
	 * Writes x, y and z as three raw doubles (24 bytes), and the reader takes them back in the
	 * same order.
	 */
	public static final StreamCodec<ByteBuf, Vector3d> VEC3D_STREAM_CODEC = StreamCodec.of(
		(buf, vec) -> {
			buf.writeDouble(vec.x);
			buf.writeDouble(vec.y);
			buf.writeDouble(vec.z);
		},
		buf -> new Vector3d(buf.readDouble(), buf.readDouble(), buf.readDouble())
	);

	public static final Codec<LinkedPositionPair> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		BlockPos.CODEC.fieldOf("pos_a").forGetter(LinkedPositionPair::posA),
		BlockPos.CODEC.fieldOf("pos_b").forGetter(LinkedPositionPair::posB),
		VEC3D_CODEC.fieldOf("sub_level_a").forGetter(LinkedPositionPair::subLevelA),
		VEC3D_CODEC.fieldOf("sub_level_b").forGetter(LinkedPositionPair::subLevelB),
		Codec.BOOL.fieldOf("is_sub_a").forGetter(LinkedPositionPair::isSubLevelA),
		Codec.BOOL.fieldOf("is_sub_b").forGetter(LinkedPositionPair::isSubLevelB),
		ResourceLocation.CODEC.fieldOf("dimension").forGetter(LinkedPositionPair::dimension),
		Direction.CODEC.fieldOf("face_a").forGetter(LinkedPositionPair::faceA),
		Direction.CODEC.fieldOf("face_b").forGetter(LinkedPositionPair::faceB)
	).apply(instance, LinkedPositionPair::new));

	/**
	 * The decoder reads fields in exactly the order the encoder writes them, so both sides must
	 * change together. Faces travel as one byte holding the ordinal and are rebuilt by indexing
	 * Direction.values(), so both ends need the same enum order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, LinkedPositionPair> STREAM_CODEC = StreamCodec.of(
		(buf, pair) -> {
			BlockPos.STREAM_CODEC.encode(buf, pair.posA);
			BlockPos.STREAM_CODEC.encode(buf, pair.posB);
			VEC3D_STREAM_CODEC.encode(buf, pair.subLevelA);
			VEC3D_STREAM_CODEC.encode(buf, pair.subLevelB);
			buf.writeBoolean(pair.isSubLevelA);
			buf.writeBoolean(pair.isSubLevelB);
			ResourceLocation.STREAM_CODEC.encode(buf, pair.dimension);
			buf.writeByte(pair.faceA.ordinal());
			buf.writeByte(pair.faceB.ordinal());
		},
		buf -> new LinkedPositionPair(
			BlockPos.STREAM_CODEC.decode(buf),
			BlockPos.STREAM_CODEC.decode(buf),
			VEC3D_STREAM_CODEC.decode(buf),
			VEC3D_STREAM_CODEC.decode(buf),
			buf.readBoolean(),
			buf.readBoolean(),
			ResourceLocation.STREAM_CODEC.decode(buf),
			Direction.values()[buf.readByte()],
			Direction.values()[buf.readByte()]
		)
	);

	/**
	 * Uses posB at (0,0,0) as the unset marker, so a finished link whose second end really sits at
	 * the origin also counts as partial.
	 */
	public boolean isPartial() {
		return posB.equals(BlockPos.ZERO);
	}

	/**
	 * Euclidean distance between the block coordinates only, ignoring the sub-level vectors; e.g.
	 * posA (4,5,0) and posB (1,1,0) give dx 3, dy 4, result 5.
	 */
	public double worldDistance() {
		if (isPartial()) return 0;
		double dx = posA.getX() - posB.getX();
		double dy = posA.getY() - posB.getY();
		double dz = posA.getZ() - posB.getZ();
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
