// Stand-in for Simulated's SimAssemblyHelper: gathers glued blocks around a start block and assembles them into a sub-level.
package dev.simulated_team.simulated.util;

import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SimAssemblyHelper {
    public static final int MAX_BLOCKS = 1024;

    private SimAssemblyHelper() {}

    public record AssemblyResult(SubLevel subLevel) {}

    /**
     * Assembles start (which lands on the plot centre) and extra; with followGlue, also every block reached
     * through neighbours that share a honey glue box. Null (or AssemblyException when throwOnEmpty) if start is air.
     */
    @Nullable
    public static AssemblyResult assembleFromSingleBlock(Level level, BlockPos start, BlockPos extra,
                                                         boolean followGlue, boolean throwOnEmpty) throws AssemblyException {
        if (!(level instanceof ServerLevel serverLevel) || level.getBlockState(start).isAir()) {
            if (throwOnEmpty) throw new AssemblyException("no_blocks");
            return null;
        }
        List<AABB> glue = new ArrayList<>();
        if (followGlue) {
            for (HoneyGlueEntity e : level.getEntitiesOfClass(HoneyGlueEntity.class, new AABB(start).inflate(64))) {
                glue.add(e.getBounds());
            }
        }
        Set<BlockPos> found = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        if (!level.getBlockState(extra).isAir()) queue.add(extra.immutable());
        while (!queue.isEmpty() && found.size() < MAX_BLOCKS) {
            BlockPos p = queue.poll();
            if (!found.add(p)) continue;
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                if (!found.contains(n) && !level.getBlockState(n).isAir() && glued(glue, p, n)) queue.add(n);
            }
        }
        List<BlockPos> blocks = new ArrayList<>(found);
        SubLevel sl = SubLevelAssemblyHelper.assembleBlocks(serverLevel, start, blocks, BoundingBox3i.from(blocks));
        if (sl == null) {
            if (throwOnEmpty) throw new AssemblyException("no_blocks");
            return null;
        }
        return new AssemblyResult(sl);
    }

    private static boolean glued(List<AABB> glue, BlockPos a, BlockPos b) {
        Vec3 ca = Vec3.atCenterOf(a);
        Vec3 cb = Vec3.atCenterOf(b);
        for (AABB box : glue) {
            if (box.contains(ca) && box.contains(cb)) return true;
        }
        return false;
    }
}
