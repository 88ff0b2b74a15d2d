// Stand-in for the host's Warden: only the members this mod calls.
package net.minecraft.world.entity.monster.warden;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    private final AngerManagement angerManagement = new AngerManagement();

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Brain<Warden> getBrain() {
        return (Brain<Warden>) super.getBrain();
    }

    public AngerManagement getAngerManagement() {
        return angerManagement;
    }

    public void increaseAngerAt(Entity entity, int amount, boolean playSound) {
        // Ignores playSound and skips the game's target check, dig cooldown and listening sound.
        if (!isNoAi()) angerManagement.increaseAnger(entity, amount);
    }

    public Optional<LivingEntity> getEntityAngryAt() {
        return angerManagement.getActiveEntity();
    }

    public void clearAnger(Entity entity) {
        angerManagement.clearAnger(entity);
        if (getTarget() == entity) setTarget(null);
        getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
    }
}
