// Stand-in for the host's EnderDragonPhaseManager: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private EnderDragonPhase<?> phase = EnderDragonPhase.HOVERING;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
    }

    /**
     * Only stores it; the game also ends and begins instances.
     */
    public void setPhase(EnderDragonPhase<?> phase) {
        this.phase = phase;
    }

    public DragonPhaseInstance getCurrentPhase() {
        EnderDragonPhase<?> now = phase;
        return () -> now;
    }
}
