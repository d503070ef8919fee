// Stand-in for Minecraft's Pose: an entity's body pose.
package net.minecraft.world.entity;

/**
 * Only two of Minecraft's poses.
 */
public enum Pose { STANDING, CROUCHING }
