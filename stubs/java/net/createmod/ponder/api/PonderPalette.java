// Stand-in for Ponder's PonderPalette: the colours scene overlays are drawn in.
package net.createmod.ponder.api;

public enum PonderPalette {
    GREEN
}
