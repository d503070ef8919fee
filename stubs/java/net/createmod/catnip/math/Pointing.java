// Stand-in for Catnip's Pointing: the four screen directions an on-screen hint can point to.
package net.createmod.catnip.math;

public enum Pointing {
    UP, LEFT, DOWN, RIGHT
}
