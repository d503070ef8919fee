// Stand-in for Create's ScrollOptionBehaviour: an enum setting picked by scrolling on a value panel, saved with the block entity.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class ScrollOptionBehaviour<E extends Enum<E> & INamedIconOptions> extends BlockEntityBehaviour {
    public static final BehaviourType<ScrollOptionBehaviour<?>> TYPE = new BehaviourType<>("scroll_value");

    private final E[] options;
    private final Component label;
    private final ValueBoxTransform slotPositioning;
    private Consumer<Integer> callback = v -> {};
    private int value;

    public ScrollOptionBehaviour(Class<E> enum_, Component label, SmartBlockEntity be, ValueBoxTransform slot) {
        super(be);
        this.options = enum_.getEnumConstants();
        this.label = label;
        this.slotPositioning = slot;
    }

    public ScrollOptionBehaviour<E> withCallback(Consumer<Integer> valueCallback) {
        callback = valueCallback;
        return this;
    }

    /** Picks an option by index (clamped); a change is saved, synced and reported to the callback. */
    public void setValue(int newValue) {
        newValue = Math.clamp(newValue, 0, options.length - 1);
        if (newValue == value)
            return;
        value = newValue;
        blockEntity.setChanged();
        blockEntity.sendData();
        callback.accept(newValue);
    }

    public int getValue() {
        return value;
    }

    public E get() {
        return options[value];
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.putInt("ScrollValue", value);
        super.write(nbt, registries, clientPacket);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        value = Math.clamp(nbt.getInt("ScrollValue"), 0, options.length - 1);
        super.read(nbt, registries, clientPacket);
    }
}
