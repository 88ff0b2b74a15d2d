// Stand-in for the host's NeutralMob: only the members this mod calls.
package net.minecraft.world.entity;

public class NeutralMob {
}
