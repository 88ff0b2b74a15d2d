// Stand-in for the host's EndCrystal: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EndCrystal {
}
