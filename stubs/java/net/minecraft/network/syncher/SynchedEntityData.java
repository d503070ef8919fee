// Stand-in for Minecraft's SynchedEntityData: an entity's synched values kept in a map by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final SyncedDataHolder holder;
    private final Map<Integer, Object> values;

    private SynchedEntityData(SyncedDataHolder holder, Map<Integer, Object> values) {
        this.holder = holder;
        this.values = values;
    }

    /** Ids continue after the ones defined by the superclasses. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_ID) {
            int id = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer n = NEXT_ID.get(c);
                if (n != null) { id = n; break; }
            }
            // Ids have no upper limit here; Minecraft throws once an id goes past 254.
            id = Math.max(id, NEXT_ID.getOrDefault(clazz, 0));
            NEXT_ID.put(clazz, id + 1);
            return serializer.createAccessor(id);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown synched data id " + accessor.id());
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown synched data id " + accessor.id());
        // Keeps no dirty flags for sending changes, unlike Minecraft, which marks the changed
        // value and the whole set dirty.
        Object old = values.put(accessor.id(), accessor.serializer().copy(value));
        if (!java.util.Objects.equals(old, value)) holder.onSyncedDataUpdated(accessor);
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate synched data id " + accessor.id());
            values.put(accessor.id(), accessor.serializer().copy(value));
            return this;
        }

        /**
         * Does not check that every id up to the highest is defined, unlike Minecraft, which
         * throws on a gap.
         */
        public SynchedEntityData build() { return new SynchedEntityData(holder, values); }
    }
}
