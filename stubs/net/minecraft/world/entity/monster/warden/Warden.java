// Stand-in for the host's Warden: only the members this mod calls.
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
