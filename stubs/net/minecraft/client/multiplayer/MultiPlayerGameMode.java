// Stand-in for the host's MultiPlayerGameMode: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client's player's actions: an attack, a use on an entity or block or in the air reach the server's
 * player (and the server's entity of the same id) on the server's next tick, as over the host's
 * connection. What was sent counts as done for the client.
 */
public class MultiPlayerGameMode {
    private boolean canHurtPlayer = true;

    public boolean canHurtPlayer() {
        return canHurtPlayer;
    }

    public void attack(Player player, Entity target) {
        onServer(sp -> {
            Entity e = sp.level().getEntity(target.getId());
            if (e != null) sp.attack(e);
        });
    }

    /** On the server the use is posted (a listener may cancel it), then the entity, else the held item, takes it. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        onServer(sp -> {
            Entity e = sp.level().getEntity(target.getId());
            if (e == null || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(sp, hand, e)).isCanceled()) return;
            InteractionResult r = e.interact(sp, hand);
            if (r != InteractionResult.SUCCESS && r != InteractionResult.CONSUME && e instanceof LivingEntity living) {
                sp.getItemInHand(hand).getItem().interactLivingEntity(sp.getItemInHand(hand), sp, living, hand);
            }
        });
        return InteractionResult.SUCCESS;
    }

    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        onServer(sp -> sp.gameMode.useItemOn(sp, sp.level(), sp.getItemInHand(hand), hand, hit));
        return InteractionResult.SUCCESS;
    }

    /** An empty hand uses nothing. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        onServer(sp -> sp.gameMode.useItem(sp, sp.level(), sp.getItemInHand(hand), hand));
        return InteractionResult.SUCCESS;
    }

    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }

    private static void onServer(Consumer<ServerPlayer> action) {
        ServerPlayer sp = PacketDistributor.serverPlayer.get();
        if (sp != null) sp.server.execute(() -> action.accept(sp));
    }
}
