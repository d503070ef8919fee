/*
 * Takes a one-time snapshot of a cylinder motor's readings and stores it in, or rebuilds it from,
 * NBT. from(CylinderMotor) reads the motor once and works out each chamber's remaining capacity
 * from the stroke capacity. write stores every field under a fixed short key. read looks the
 * fields up by the same constants, so a key renamed in only one place loses that field on reload.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable snapshot of the cylinder's motor state.
 * <p>
 * Produced from {@link CylinderMotor}. Chamber, pending and stroke capacity fields are in mB. Pressure fields
 * are in PSI.
 *
 * <h4>Field groups</h4>
 * <ul>
 *   <li><b>state / pressure</b>: {@code state, pressurePSI, effectivePressurePSI, requiredPressurePSI}</li>
 *   <li><b>stroke</b>: {@code speedMPerSec, extensionProgress}</li>
 *   <li><b>chambers</b>: fill, available capacity, and wetness for each side</li>
 *   <li><b>pending / capacity</b>: {@code pendingExtendMB, pendingRetractMB, strokeCapacityMB}</li>
 * </ul>
 */
public record CylinderReport(
        MotorState state,
        double pressurePSI,
        double effectivePressurePSI,
        double requiredPressurePSI,
        double speedMPerSec,
        double extensionProgress,
        int extendFillMB,
        int extendCapacityMB,
        boolean extendWet,
        int retractFillMB,
        int retractCapacityMB,
        boolean retractWet,
        int pendingExtendMB,
        int pendingRetractMB,
        int strokeCapacityMB,
        @NotNull FluidStack fluidType
) {
    /**
     * Tag keys shared by write and read. A key missing from a tag reads back as 0 or false through
     * CompoundTag's getters.
     */
    private static final String KEY_STATE = "State";
    private static final String KEY_PSI = "PSI";
    private static final String KEY_EFF_PSI = "EffPSI";
    private static final String KEY_REQ_PSI = "ReqPSI";
    private static final String KEY_SPEED = "Speed";
    private static final String KEY_EXT_PROG = "ExtProg";
    private static final String KEY_EXT_FILL = "ExtFill";
    private static final String KEY_EXT_CAP = "ExtCap";
    private static final String KEY_EXT_WET = "ExtWet";
    private static final String KEY_RET_FILL = "RetFill";
    private static final String KEY_RET_CAP = "RetCap";
    private static final String KEY_RET_WET = "RetWet";
    private static final String KEY_PEND_EXT = "PendExt";
    private static final String KEY_PEND_RET = "PendRet";
    private static final String KEY_STROKE_CAP = "StrokeCap";
    private static final String KEY_FLUID = "Fluid";
    public static final String KEY_DISPLACING = "DisplacingSide";

    /**
     * Baseline snapshot: IDLE state, every number zero, both chambers dry and no fluid. read
     * returns this same instance for an empty tag.
     */
    public static final CylinderReport EMPTY = new CylinderReport(MotorState.IDLE,
            0d, 0d, 0d, 0d, 0d,
            0, 0, false,
            0, 0, false,
            0, 0, 0,
            FluidStack.EMPTY
    );

    public static CylinderReport from(CylinderMotor motor) {
        // The int cast truncates toward zero, so a product of 12.9 mB becomes a stroke capacity of
        // 12 mB.
        int strokeCap = (int) (motor.strokeLengthMeters() * CylinderMotor.MB_PER_METER);
        int extGeo = motor.extendChamberGeometricMB();
        int retGeo = motor.retractChamberGeometricMB();

        // Each chamber's capacity is the stroke capacity minus the other chamber's geometric fill.
        // For example, strokeCap 1000, extGeo 300 and retGeo 600 give an extend capacity of 400
        // and a retract capacity of 700. Pending volumes are cast to int, which drops any
        // fraction.
        return new CylinderReport(
                motor.getState(),
                motor.currentPressurePSI(),
                motor.effectivePressurePSI(),
                motor.requiredPressurePSI(),
                motor.speedMPerSec(),
                motor.extensionProgress(),
                extGeo,
                strokeCap - retGeo,       // extend capacity = stroke - retract fill
                motor.extendChamberWet(),
                retGeo,
                strokeCap - extGeo,       // retract capacity = stroke - extend fill
                motor.retractChamberWet(),
                (int) motor.pendingExtendMB(),
                (int) motor.pendingRetractMB(),
                strokeCap,
                motor.lastFluidType()
        );
    }

    public CompoundTag write(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        // The state is stored by its enum constant name, not its serialized name, because read
        // resolves it with MotorState.valueOf.
        tag.putString(KEY_STATE, state.name());
        tag.putDouble(KEY_PSI, pressurePSI);
        tag.putDouble(KEY_EFF_PSI, effectivePressurePSI);
        tag.putDouble(KEY_REQ_PSI, requiredPressurePSI);
        tag.putDouble(KEY_SPEED, speedMPerSec);
        tag.putDouble(KEY_EXT_PROG, extensionProgress);
        tag.putInt(KEY_EXT_FILL, extendFillMB);
        tag.putInt(KEY_EXT_CAP, extendCapacityMB);
        tag.putBoolean(KEY_EXT_WET, extendWet);
        tag.putInt(KEY_RET_FILL, retractFillMB);
        tag.putInt(KEY_RET_CAP, retractCapacityMB);
        tag.putBoolean(KEY_RET_WET, retractWet);
        tag.putInt(KEY_PEND_EXT, pendingExtendMB);
        tag.putInt(KEY_PEND_RET, pendingRetractMB);
        tag.putInt(KEY_STROKE_CAP, strokeCapacityMB);
        // An empty fluid writes no Fluid key. read maps a missing key back to FluidStack.EMPTY, so
        // an empty fluid survives the round trip.
        if (!fluidType.isEmpty()) tag.put(KEY_FLUID, fluidType.save(reg));
        return tag;
    }

    public static CylinderReport read(CompoundTag tag, HolderLookup.Provider reg) {
        // An empty tag short-circuits to the shared EMPTY snapshot instead of building a new
        // record.
        if (tag.isEmpty()) return EMPTY;
        MotorState s = MotorState.IDLE;
        // The state falls back to IDLE when the key is absent. It also falls back to IDLE when the
        // stored name matches no constant: valueOf throws IllegalArgumentException in that case
        // and the catch discards it.
        if (tag.contains(KEY_STATE)) try {
            s = MotorState.valueOf(tag.getString(KEY_STATE));
        } catch (IllegalArgumentException ignored) {
        }
        // A fluid entry that fails to parse also becomes FluidStack.EMPTY through orElse.
        FluidStack fluid = tag.contains(KEY_FLUID) ?
                FluidStack.parse(reg, tag.getCompound(KEY_FLUID)).orElse(FluidStack.EMPTY)
                : FluidStack.EMPTY;

        // A partially filled tag still yields a record, with absent numbers read as 0 and absent
        // flags as false.
        return new CylinderReport(
                s,
                tag.getDouble(KEY_PSI), tag.getDouble(KEY_EFF_PSI), tag.getDouble(KEY_REQ_PSI),
                tag.getDouble(KEY_SPEED), tag.getDouble(KEY_EXT_PROG),
                tag.getInt(KEY_EXT_FILL), tag.getInt(KEY_EXT_CAP), tag.getBoolean(KEY_EXT_WET),
                tag.getInt(KEY_RET_FILL), tag.getInt(KEY_RET_CAP), tag.getBoolean(KEY_RET_WET),
                tag.getInt(KEY_PEND_EXT), tag.getInt(KEY_PEND_RET),
                tag.getInt(KEY_STROKE_CAP),
                fluid
        );
    }
}
