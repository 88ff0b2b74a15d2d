// Stand-in for the host's PlayerRideableJumping: only the members this mod calls.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
}
