package com.melmelix.rider;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.chain.ChainManifest;
import com.melmelix.rider.cycle.CycleSummon;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.moves.RiderMoves;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.rider.steed.SteedSummon;
import com.melmelix.rider.tools.HellTools;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers Ghost Rider's ability handlers with the generic dispatcher
 * {@link ServerAbilities}:
 * <ul>
 *   <li><b>{@link GemAbility#FLAME_ON}</b> - the core on/off flame toggle (sneaking
 *       while lit toggles the stride instead).</li>
 *   <li><b>{@link GemAbility#MANIFEST_CHAIN}</b> - handled by {@link HellTools#press}.</li>
 *   <li><b>{@link GemAbility#HELLFIRE_STEED}</b> - summons/dismisses the steed.</li>
 *   <li><b>{@link GemAbility#HELL_CYCLE}</b> - summons/dismisses the cycle.</li>
 * </ul>
 * It also tells a refused press why it was refused.
 */
public final class RiderAbilities {

    private RiderAbilities() {}

    /** Bind Ghost Rider's ability handlers. Server-side. */
    public static void register() {
        // Flame On - the core on/off toggle.
        ServerAbilities.register(GemAbility.FLAME_ON, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // sneaking while lit toggles the stride instead of the flame
                if (player.isShiftKeyDown() && Rider.isFlameOn(player) && Rider.contractWorn(player)) {
                    RiderSpeed.toggleStride(player);
                    return true;
                }
                return toggle(player);
            }
            @Override
            public int state(ServerPlayer player) {
                return Rider.isFlameOn(player) ? 1 : 0; // shows "on" when flame is already lit
            }
        });

        // Manifest Chain - the key is handled by the hell tools, which decide
        // between the chain and the tools.
        ServerAbilities.register(GemAbility.MANIFEST_CHAIN, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return HellTools.press(player);
            }
            @Override
            public int state(ServerPlayer player) {
                return (ChainManifest.has(player) || HellTools.has(player)) ? 1 : 0;
            }
        });

        // Hellfire steed - its own key.
        ServerAbilities.register(GemAbility.HELLFIRE_STEED, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return SteedSummon.toggle(player);
            }
            @Override
            public int state(ServerPlayer player) {
                return SteedSummon.has(player) ? 1 : 0;
            }
        });

        // Hell Cycle - its own key.
        ServerAbilities.register(GemAbility.HELL_CYCLE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return CycleSummon.toggle(player);
            }
            @Override
            public int state(ServerPlayer player) {
                return CycleSummon.has(player) ? 1 : 0;
            }
        });

        // every flame-on flip routes through setFlameOn → this listener, so the
        // chain and hell tools are dismissed as soon as the flame goes out
        Rider.addFlameListener((player, on) -> {
            if (!on) {
                ChainManifest.dismiss(player);
                HellTools.dismiss(player, true);
            }
        });

        // The listener is added before the other bootstraps run.
        HellTools.bootstrap();
        RiderMoves.bootstrap();
    }

    /** The Flame On toggle - flips state, with a press-spam guard. Server-side. */
    public static boolean toggle(ServerPlayer player) {
        // Only the contract-worn holder toggles Flame On.
        if (!Rider.contractWorn(player)) return false;
        // The check below skips the guard if `now` is earlier than the stored time (for example
        // after the game time goes backwards), so toggling is never blocked for good.
        long now = player.serverLevel().getGameTime();
        Long last = TOGGLED.get(player.getUUID());
        // at most one toggle per flame animation
        if (last != null && now >= last && now - last < Rider.IGNITE_TICKS) return false;
        // The timestamp is stored before the flip. The map has an entry per player that has ever
        // toggled and is never cleared here.
        TOGGLED.put(player.getUUID(), now);
        Rider.setFlameOn(player, !Rider.isFlameOn(player), true);
        return true;
    }

    /** Rate-limit the refusal message. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();
    /** Last Flame On toggle time per player, for the press-spam guard. */
    private static final Map<UUID, Long> TOGGLED = new ConcurrentHashMap<>();

    /**
     * Press-rejection message: tells a contract-wearing player why a bar ability was
     * refused - a story lock, a mastery lock, or the flame not being lit.
     */
    public static void refused(ServerPlayer player, GemAbility ability) {
        // Only bar abilities pressed by a contract wearer get a message.
        if (!RiderBar.ABILITIES.contains(ability) || !Rider.contractWorn(player)) return;
        long now = player.serverLevel().getGameTime();
        // speak at most once per second per player
        Long last = TOLD.get(player.getUUID());
        // The same 20-tick window and backwards-time escape as the toggle guard.
        if (last != null && now - last < 20 && now >= last) return;
        TOLD.put(player.getUUID(), now);
        // The story lock wins over the mastery lock. If the ability is not locked at all, the
        // refusal can only be an unlit flame.
        MutableComponent msg = RiderBar.locked(player, ability)
                && RiderUnlocks.story(player)
                ? Component.translatable(
                "message.melmelix.rider.locked_story",
                Math.round(RiderUnlocks.storyStep(ability) * 100),
                // the player's current mastery, to show how far is left
                Math.round(RiderMastery.mastery(player) * 100))
                : RiderBar.locked(player, ability)
                ? Component.translatable(
                "message.melmelix.rider.locked_both",
                Math.round(RiderMastery.step(ability) * 100),
                RiderUnlocks.threshold(player, ability),
                RiderUnlocks.deepest(player))
                : Component.translatable(
                "message.melmelix.rider.flame_first");
        player.displayClientMessage(msg.withStyle(ChatFormatting.RED), true);
    }
}
