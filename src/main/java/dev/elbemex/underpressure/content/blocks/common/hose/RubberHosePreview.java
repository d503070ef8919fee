/*
 * Declares a final class with no fields, methods or behaviour of its own.
 */
package dev.elbemex.underpressure.content.blocks.common.hose;

public final class RubberHosePreview {

}
