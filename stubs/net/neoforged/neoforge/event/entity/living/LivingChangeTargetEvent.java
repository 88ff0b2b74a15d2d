// Stand-in for the host's LivingChangeTargetEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    /**
     * Final with no setter here, whereas NeoForge lets listeners replace it with
     * setNewAboutToBeSetTarget.
     */
    private final LivingEntity newAboutToBeSetTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newAboutToBeSetTarget) {
        super(entity);
        this.newAboutToBeSetTarget = newAboutToBeSetTarget;
    }

    public LivingEntity getNewAboutToBeSetTarget() {
        return newAboutToBeSetTarget;
    }
}
