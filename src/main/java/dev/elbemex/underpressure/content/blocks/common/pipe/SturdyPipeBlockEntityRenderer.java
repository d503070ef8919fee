/*
 * Declares an empty public class with no fields, constructor or methods.
 */
package dev.elbemex.underpressure.content.blocks.common.pipe;

public class SturdyPipeBlockEntityRenderer {
}
