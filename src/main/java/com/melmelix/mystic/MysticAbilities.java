/*
 * Registers server-side handlers with ServerAbilities for three gem abilities: the Mystic stance,
 * the Sling destination list and the spellbook. Each handler's press acts for the pressing player
 * and returns a boolean; the stance and spellbook handlers also report an integer state.
 */
package com.melmelix.mystic;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.mystic.portal.PortalManager;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server handlers for the Mystic gem abilities.
 */
public final class MysticAbilities {

    private MysticAbilities() {}

    /**
     * The handlers exist only after this method is called.
     */
    public static void register() {
        ServerAbilities.register(GemAbility.MYSTIC_STANCE, new AbilityHandler() {
            @Override
            public boolean press(final ServerPlayer player) {
                // Sneaking disperses (unless abilities are being silenced); otherwise stance toggles.
                return player.isShiftKeyDown() && !com.melmelix.ability.ServerAbilities.silencing()
                        ? com.melmelix.mystic.arts.Arts.disperse(player)
                        : MysticServer.toggleStance(player);
            }

            @Override
            public int state(final ServerPlayer player) {
                return MysticServer.stanceState(player);
            }
        });
        ServerAbilities.register(GemAbility.SLING_DESTINATIONS, new AbilityHandler() {
            @Override
            public boolean press(final ServerPlayer player) {
                // The press always returns true, whatever the send does.
                PortalManager.sendDestinations(player, 1);
                return true;
            }
        });
        ServerAbilities.register(GemAbility.MYSTIC_SPELLBOOK, new AbilityHandler() {
            @Override
            public boolean press(final ServerPlayer player) {
                return Spellbook.toggle(player);
            }

            @Override
            public int state(final ServerPlayer player) {
                // Reports 1 while the spellbook is out and 0 otherwise.
                return Spellbook.out(player) ? 1 : 0;
            }
        });
    }
}
