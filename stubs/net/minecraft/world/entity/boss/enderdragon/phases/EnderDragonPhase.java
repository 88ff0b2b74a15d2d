// Stand-in for the host's EnderDragonPhase: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhase {
}
