// Stand-in for the host's FlyingMob: only the members this mod calls.
package net.minecraft.world.entity;

public class FlyingMob {
}
