package com.melmelix.ability.stone.space;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;

/**
 * The pocket ability: opens the {@link PocketMenu} and routes its click and query payloads
 * to the open menu.
 */
public final class Pocket {

    private Pocket() {}

    public static void register() {
        ServerAbilities.register(GemAbility.POCKET, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // Returning false here reports that the press did nothing, because the menu is
                // already open.
                if (player.containerMenu instanceof PocketMenu) return false; // already open
                player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new PocketMenu(id, inventory),
                        Component.translatable("container.melmelix.pocket")));
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ENDER_CHEST_OPEN, SoundSource.PLAYERS, 0.6F, 1.6F);
                return true;
            }
        });
    }

    public static void handleAction(ServerPlayer player, PocketActionPayload payload) {
        // Ignored unless the pocket menu is open and the player is not a spectator.
        if (player.containerMenu instanceof PocketMenu menu && !player.isSpectator()) {
            menu.click(player, payload);
        }
    }

    /**
     * Unlike clicks, queries are not filtered for spectators, since they only change what the menu
     * lists.
     */
    public static void handleQuery(ServerPlayer player, PocketQueryPayload payload) {
        if (player.containerMenu instanceof PocketMenu menu) {
            // The values are sent as the client provided them; the menu must range-check them
            // itself.
            menu.query(payload.search(), payload.sort(), payload.row());
        }
    }
}
