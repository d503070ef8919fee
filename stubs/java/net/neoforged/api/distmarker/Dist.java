// Stand-in for NeoForge's Dist: which side (client or dedicated server) the game runs as.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
