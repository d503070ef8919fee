// Stand-in for Sable's GenericConstraintConfiguration: joint frames on both bodies and the locked axes.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.EnumSet;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record GenericConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc orientation1,
                                             Quaterniondc orientation2, EnumSet<ConstraintJointAxis> lockedAxes) {
    public GenericConstraintConfiguration {
        lockedAxes = EnumSet.copyOf(lockedAxes);
    }
}
