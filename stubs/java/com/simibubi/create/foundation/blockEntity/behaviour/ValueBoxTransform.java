// Stand-in for Create's ValueBoxTransform: where a value panel sits on a block.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class ValueBoxTransform {
    /** Panel position inside the block (0..1 on each axis). */
    public abstract Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state);

    public float getScale() {
        return .5f;
    }

    /** A panel on one side of the block, defined by where it sits on the south side. */
    public abstract static class Sided extends ValueBoxTransform {
        protected Direction direction = Direction.UP;

        protected abstract Vec3 getSouthLocation();

        /** The south location turned about the block centre so that south becomes the chosen side. */
        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            Vec3 v = getSouthLocation().subtract(.5, .5, .5);
            Vec3 turned = switch (direction) {
                case SOUTH -> v;
                case NORTH -> new Vec3(-v.x, v.y, -v.z);
                case EAST -> new Vec3(v.z, v.y, -v.x);
                case WEST -> new Vec3(-v.z, v.y, v.x);
                case UP -> new Vec3(v.x, v.z, -v.y);
                case DOWN -> new Vec3(v.x, -v.z, v.y);
            };
            return turned.add(.5, .5, .5);
        }
    }
}
