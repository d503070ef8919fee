/*
 * Lists the roles a cylinder block can take; each role's lowercase name is what getSerializedName
 * returns.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator;

import net.minecraft.util.StringRepresentable;

public enum CylinderRole implements StringRepresentable {
	EXTEND_CONTROLLER  ("extend"),
	RETRACT_CONTROLLER ("retract"),
	MEMBER             ("member");
	
	private final String serializedName;
	
	CylinderRole(String serializedName) {
		this.serializedName = serializedName;
	}
	
	@Override
	public String getSerializedName() {
		return serializedName;
	}
}
