package com.melmelix.quantum.belt;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.quantum.QuantumStory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side abilities of the {@link QuantumBelt}:
 *
 * <ul>
 *   <li>{@link GemAbility#QUANTUM_SUIT} — suit up, or take the suit off when
 *       used again, over a short fly-in/out animation. Needs the belt worn.</li>
 *   <li>{@link GemAbility#QUANTUM_BELT} — open the belt inventory; only while
 *       the player is suited.</li>
 * </ul>
 *
 * {@link #refused} nudges a player who presses Belt or Resize while wearing the
 * belt unsuited, so the press does not silently do nothing.
 */
public final class BeltAbilities {

    /** Assemble/dismantle animation length, in ticks (over ~1.2 s). */
    public static final int FOLD_TICKS = 24;

    /** uuid → [elapsed, targetSuited(0/1)] for an in-progress fly in/out. */
    private static final Map<UUID, int[]> FOLDS = new HashMap<>();
    /** uuid → last game-time the "suit up" nudge was shown (anti-spam). */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    private BeltAbilities() { }

    static void register() {
        ServerAbilities.register(GemAbility.QUANTUM_SUIT, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return toggleSuit(player); }
            // The ability state is 1 while suited and 0 otherwise, read from the belt rather than
            // from FOLDS.
            @Override public int state(ServerPlayer player) { return QuantumBelt.suitOn(player) ? 1 : 0; }
        });
        ServerAbilities.register(GemAbility.QUANTUM_BELT, new AbilityHandler() {
            // Returns false even when the menu opens; only the suit toggle reports success to the
            // caller.
            @Override public boolean press(ServerPlayer player) { openMenu(player); return false; }
        });
        NeoForge.EVENT_BUS.addListener(BeltAbilities::onServerTick);
    }

    /** Suit up if off, dismantle if on. Gated on the belt and on no animation running. */
    public static boolean toggleSuit(ServerPlayer player) {
        // An entry in FOLDS blocks re-toggling until its animation finishes, so a held or repeated
        // press cannot flip the suit mid-animation.
        if (!QuantumBelt.worn(player) || FOLDS.containsKey(player.getUUID())) return false;
        boolean on = !QuantumBelt.suitOn(player);
        // The suited state flips immediately; FOLDS only times the animation and does not delay
        // the state change.
        QuantumBelt.setSuited(player, on);
        // Elapsed starts at 0 and the entry is removed once it passes FOLD_TICKS, so a toggle
        // stays locked for FOLD_TICKS + 1 server ticks.
        FOLDS.put(player.getUUID(), new int[] { 0, on ? 1 : 0 });
        // Small metallic activation cue.
        var lvl = player.serverLevel();
        lvl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS,
                0.25F, on ? 1.7F : 1.4F);
        // The story mark is set only when suiting up, never on removal.
        if (on) QuantumStory.mark(player, "qr.suited");
        return true;
    }

    /** Open the belt storage grid — gated on being suited, otherwise the player is nudged. */
    public static void openMenu(ServerPlayer player) {
        if (!QuantumBelt.suited(player)) {
            refused(player, GemAbility.QUANTUM_BELT);
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new BeltMenu(id, inv),
                Component.translatable("container.melmelix.quantum_belt")));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.PLAYERS, 0.5F, 1.7F);
    }

    /** A belt/resize press while wearing the belt but not suited: tell the player
     *  to suit up first. Other abilities are ignored. Cooldown keeps held input
     *  from spamming. */
    public static void refused(ServerPlayer player, GemAbility ability) {
        // The player is nudged only when wearing the belt unsuited; without the belt, or already
        // suited, nothing is shown.
        if ((ability != GemAbility.QUANTUM_BELT && ability != GemAbility.QUANTUM_RESIZE)
                || !QuantumBelt.worn(player) || QuantumBelt.suited(player)) return;
        long now = player.serverLevel().getGameTime();
        Long last = TOLD.get(player.getUUID());
        // The now >= last check makes a game time that went backwards count as expired, so the
        // nudge shows again instead of staying silent.
        if (last != null && now - last < 20 && now >= last) return;
        TOLD.put(player.getUUID(), now);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.quantum_belt.suit_first").withStyle(ChatFormatting.RED), true);
    }

    // ---- assemble / dismantle animation ------------------------------

    private static void onServerTick(ServerTickEvent.Post event) {
        // This skips the iterator on the common tick where no animation is running.
        if (FOLDS.isEmpty()) return;
        Iterator<Map.Entry<UUID, int[]>> it = FOLDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, int[]> e = it.next();
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
            int[] f = e.getValue();
            // The counter only advances while the player is online. A logged-out player's entry is
            // dropped on the next tick, so the animation never resumes after rejoining and
            // toggleSuit is unblocked.
            if (p != null && ++f[0] <= FOLD_TICKS) continue;   // still animating
            it.remove();                                        // done (or gone)
        }
    }
}
