/*
 * Contract for fluid types that report how compressible they are as a double.
 */
package dev.elbemex.underpressure.mixin_interfaces;

public interface CompressibleFluidType {
    double underpressure$getCompressibility();
}
