// Stand-in for Simulated's RopeHolderBlock: marks blocks that hold rope strands (the mod mixes into it).
package dev.simulated_team.simulated.content.blocks.rope;

public interface RopeHolderBlock {
}
