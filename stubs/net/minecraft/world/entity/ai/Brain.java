// Stand-in for the host's Brain: only the members this mod calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();
    private final Map<MemoryModuleType<?>, Long> expiries = new HashMap<>();

    public Map<MemoryModuleType<?>, Optional<?>> getMemories() {
        return memories;
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        Optional<?> v = memories.get(type);
        return v != null && v.isPresent();
    }

    public void eraseMemory(MemoryModuleType<?> type) {
        memories.remove(type);
        expiries.remove(type);
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) eraseMemory(type);
        else memories.put(type, Optional.of(value));
        expiries.remove(type);
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        setMemory(type, value.orElse(null));
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticks) {
        setMemory(type, value);
        if (value != null) expiries.put(type, ticks);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        // Any memory type can be set and read here; the game's brain ignores sets for types it was
        // not built with and throws IllegalStateException when one is fetched.
        Optional<?> v = memories.get(type);
        return v == null ? Optional.empty() : (Optional<U>) v;
    }

    public void tick() {
        expiries.replaceAll((k, v) -> v - 1);
        expiries.entrySet().removeIf(e -> {
            if (e.getValue() > 0) return false;
            memories.remove(e.getKey());
            return true;
        });
    }
}
