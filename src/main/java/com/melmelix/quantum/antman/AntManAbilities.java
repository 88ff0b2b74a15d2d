/*
 * Registers server handlers for the five ant kit abilities plus a sub-menu of orders for ANT
 * COMMAND. Each press passes the ready gate first and then delegates to AntAllies, BioBlast or
 * GiantMan, succeeding only if both return true. State queries go straight to the delegate without
 * the gate. ready shows the player a red action-bar message for any refusal.
 */
package com.melmelix.quantum.antman;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.submenu.SubMenuHandler;
import com.melmelix.ability.submenu.SubMenuOption;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.quantum.belt.QuantumBelt;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Wires the five ant moves to their ability handlers. ANT COMMAND also carries a
 * sub-menu of orders for the colony.
 */
public final class AntManAbilities {

    /**
     * Static holder; never instantiated.
     */
    private AntManAbilities() {}

    /** the five kit moves, in bar order. */
    public static final List<GemAbility> BAR = List.of(
            GemAbility.ANT_COMMAND, GemAbility.ANT_MOUNT, GemAbility.BIO_BLAST,
            GemAbility.GIANT_STOMP, GemAbility.GIANT_GRAB);

    /**
     * Because && short-circuits, a failed ready check never reaches the delegate, so no ant,
     * blast, stomp or grab is attempted.
     */
    static void register() {
        // ── ANT COMMAND: a press plus a sub-menu of orders for the colony ──
        ServerAbilities.register(GemAbility.ANT_COMMAND, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                return ready(player, GemAbility.ANT_COMMAND) && AntAllies.tap(player);
            }
            @Override public int state(ServerPlayer player) {
                return AntAllies.commandState(player);
            }
        });
        // Menu options are listed without the gate, but selection re-runs ready on its own and
        // passes only the option's key to AntAllies.
        SubMenus.register(GemAbility.ANT_COMMAND, new SubMenuHandler() {
            @Override public List<SubMenuOption> options(
                    ServerPlayer player) {
                return AntAllies.options(player);
            }
            @Override public void select(ServerPlayer player, int index,
                    SubMenuOption option) {
                if (!ready(player, GemAbility.ANT_COMMAND)) return;
                AntAllies.select(player, option.key());
            }
        });

        // ── ANT MOUNT ──
        ServerAbilities.register(GemAbility.ANT_MOUNT, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                return ready(player, GemAbility.ANT_MOUNT) && AntAllies.mount(player);
            }
            @Override public int state(ServerPlayer player) {
                return AntAllies.mountState(player);
            }
        });

        // Blast, stomp and grab have no sub-menu; of these three, only grab also reports a state.
        ServerAbilities.register(GemAbility.BIO_BLAST, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                return ready(player, GemAbility.BIO_BLAST) && BioBlast.fire(player);
            }
        });
        ServerAbilities.register(GemAbility.GIANT_STOMP, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                return ready(player, GemAbility.GIANT_STOMP) && GiantMan.stomp(player);
            }
        });
        ServerAbilities.register(GemAbility.GIANT_GRAB, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                return ready(player, GemAbility.GIANT_GRAB) && GiantMan.grab(player);
            }
            @Override public int state(ServerPlayer player) {
                return GiantMan.grabState(player);
            }
        });
    }

    /**
     * Suit check, then the mastery lock (skipped in creative).
     */
    static boolean ready(ServerPlayer p, GemAbility a) {
        // The suit check comes first, so an unsuited player gets the suit message even for a
        // locked move; creative players skip only the mastery lock.
        if (!QuantumBelt.suited(p)) {
            p.displayClientMessage(Component.translatable("message.melmelix.quantum_belt.suit_first")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!p.isCreative() && AntManMastery.locks(p, a)) {
            // The move's display name and AntManMastery.unlockLevel are passed as the two
            // translation arguments.
            p.displayClientMessage(Component.translatable("message.melmelix.antman.locked",
                    a.displayName(), AntManMastery.unlockLevel(a)).withStyle(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }
}
