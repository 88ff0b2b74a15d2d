// Stand-in for the host's EnderDragonPart: only the members this mod calls.
package net.minecraft.world.entity.boss;

public class EnderDragonPart {
}
