// Stand-in for the host's DragonPhaseInstance: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

public interface DragonPhaseInstance {
    EnderDragonPhase<?> getPhase();
}
