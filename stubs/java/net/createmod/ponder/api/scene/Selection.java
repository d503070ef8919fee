// Stand-in for Ponder's Selection: a set of scene block positions.
package net.createmod.ponder.api.scene;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public class Selection {
    private final Set<BlockPos> positions;

    Selection(Set<BlockPos> positions) {
        this.positions = positions;
    }

    /** This selection without the other's positions (the host's spelling). */
    public Selection substract(Selection other) {
        Set<BlockPos> rest = new LinkedHashSet<>(positions);
        rest.removeAll(other.positions);
        return new Selection(rest);
    }

    public boolean isInside(BlockPos pos) {
        return positions.contains(pos);
    }

    public Set<BlockPos> positions() {
        return Collections.unmodifiableSet(positions);
    }

    @Override
    public String toString() { return "Selection" + positions; }
}
