// Stand-in for Minecraft's EntityDataSerializers: the serializers the mod's entities use.
package net.minecraft.network.syncher;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    public static final EntityDataSerializer<Vector3f> VECTOR3 = Vector3f::new;
    public static final EntityDataSerializer<Direction> DIRECTION = v -> v;
}
