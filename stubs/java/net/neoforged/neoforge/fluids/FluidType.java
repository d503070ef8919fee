// Stand-in for NeoForge's FluidType: the shared properties of a fluid (name, density).
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public class FluidType {
    private final String descriptionId;
    private final int density;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.density = properties.density;
    }

    public int getDensity() {
        return density;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    public Component getDescription(FluidStack stack) {
        return getDescription();
    }

    @Override
    public String toString() {
        return "FluidType{" + descriptionId + ", density=" + density + "}";
    }

    public static final class Properties {
        private String descriptionId = "fluid_type.unnamed";
        private int density = 1000;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }
    }
}
