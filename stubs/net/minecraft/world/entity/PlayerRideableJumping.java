// Stand-in for the host's PlayerRideableJumping: only the members this mod calls.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    void onPlayerJump(int power);

    boolean canJump();

    void handleStartJump(int power);

    void handleStopJump();
}
