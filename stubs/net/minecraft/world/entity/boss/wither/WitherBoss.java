// Stand-in for the host's WitherBoss: only the members this mod calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
