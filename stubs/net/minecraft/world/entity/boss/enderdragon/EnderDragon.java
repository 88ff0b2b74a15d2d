// Stand-in for the host's EnderDragon: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
