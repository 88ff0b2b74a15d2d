// Stand-in for the host's MultiPlayerGameMode: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Hands the player's actions straight to the player, as a server in the same process would. */
public class MultiPlayerGameMode {
    private boolean canHurtPlayer = true;

    public boolean canHurtPlayer() {
        return canHurtPlayer;
    }

    public void attack(Player player, Entity target) {
        player.attack(target);
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        return target.interact(player, hand);
    }

    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
