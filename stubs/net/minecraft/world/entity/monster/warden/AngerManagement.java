// Stand-in for the host's AngerManagement: only the members this mod calls.
package net.minecraft.world.entity.monster.warden;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class AngerManagement {
    private final Map<Entity, Integer> anger = new HashMap<>();

    public int increaseAnger(Entity entity, int amount) {
        // A first increase is stored unclamped, so 200 stays 200, where the game caps it at 150.
        return anger.merge(entity, amount, (a, b) -> Math.min(150, a + b));
    }

    public void clearAnger(Entity entity) {
        anger.remove(entity);
    }

    public int getActiveAnger(Entity entity) {
        return anger.getOrDefault(entity, 0);
    }

    public Optional<LivingEntity> getActiveEntity() {
        Entity best = null;
        int max = 0;
        for (Map.Entry<Entity, Integer> e : anger.entrySet()) {
            if (e.getValue() > max && e.getKey().isAlive()) {
                max = e.getValue();
                best = e.getKey();
            }
        }
        return best instanceof LivingEntity l ? Optional.of(l) : Optional.empty();
    }
}
