/*
 * The three valve modes, each with a lowercase name. It converts from a wrapping index or from a
 * 0–1 value, and gives each mode's centre on that scale: RETRACT 0, IDLE 0.5, EXTEND 1.
 */
package dev.elbemex.underpressure.content.blocks.common.valve.directional;

public enum ValveDirection {
	IDLE("idle"),
	EXTEND("extend"),
	RETRACT("retract");

	private final String serializedName;

	ValveDirection(final String serializedName) {
		this.serializedName = serializedName;
	}

	public String getSerializedName() {
		return serializedName;
	}

	public static ValveDirection fromIndex(int idx) {
		final var directions = values();
		// floorMod wraps in declaration order IDLE, EXTEND, RETRACT, so -1 gives RETRACT and 3
		// gives IDLE.
		return directions[Math.floorMod(idx, directions.length)];
	}

	public static ValveDirection fromNormal(float normal) {
		// Values below 1/3 give RETRACT and values above 2/3 give EXTEND; both boundaries and 0.5
		// give IDLE.
		if (normal < 1f/3f) return ValveDirection.RETRACT;
		if (normal > 2f/3f)   return ValveDirection.EXTEND;
		return ValveDirection.IDLE;
	}

	public float normalizedCenter() { // [0-1]
		return switch (this) { case IDLE   -> 0.5f; case EXTEND -> 1.0f; case RETRACT-> 0.0f; };
	}
}
