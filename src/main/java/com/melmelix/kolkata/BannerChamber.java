package com.melmelix.kolkata;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastTalk;
import com.melmelix.gamma.chamber.ChamberRegistry;
import com.melmelix.gamma.chamber.ChamberTanks;
import com.melmelix.gamma.chamber.GammaFeed;
import com.melmelix.gamma.chamber.GammaReaction;
import com.melmelix.gamma.materials.GammaTankBlock;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.story.ChapterProgress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Banner's gamma chamber in the Helicarrier lab. Tops up the tanks while a
 * story run is owed, and starts a reaction for a player standing inside with
 * an empty unit worn: the story run on the first fill, a redo afterwards.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BannerChamber {

    private static final String CHAMBER_PREFIX = "cast.melmelix.kolkata_banner.chamber.";

    private BannerChamber() {}

    /** Minimum ticks between nags to the same player. */
    private static final int NAG = 8 * 20;
    /** Game time of each player's last nag. */
    private static final Map<UUID, Long> NAGGED = new HashMap<>();

    // ── Fixture ──────────────────────────────────────────────────────────────

    /** The lab's gamma chamber fixture. */
    public static SupeFormed chamber() {
        // Built anew on each call; isLab compares only origins, so instances need not be shared.
        return new SupeFormed(ChamberRegistry.MACHINE, new BlockPos(17, 125, 8), 0);
    }

    public static boolean isLab(ServerLevel level, SupeFormed f) {
        return level != null && f != null
                && level.dimension().equals(Helicarrier.KEY)
                && f.origin().equals(chamber().origin());
    }

    /** A story run is owed to any gifted player who has not filled the unit yet. */
    private static boolean storyRunDue(ServerLevel hub) {
        for (ServerPlayer p : hub.players()) {
            // Long.MIN_VALUE is the top flag bit, set once the first fill completes.
            if (BannerAboard.gifted(p) && !ChapterProgress.has(p, Long.MIN_VALUE)) return true;
        }
        return false;
    }

    // ── Ticks ────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        // Fires on ticks 3, 8, 13, …; the 40-tick branch below lands on 3, 43, 83, one in eight of
        // these.
        if (tick % 5 != 3) return;
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        if (hub == null || hub.players().isEmpty()) return;

        SupeFormed formed = chamber();
        // The chamber reaches three blocks either side of the origin on z; all three must be
        // loaded before reading blocks.
        if (!hub.isLoaded(formed.origin())
                || !hub.isLoaded(formed.at(0, 0, -3)) || !hub.isLoaded(formed.at(0, 0, 3))) return;

        GammaReaction.Run run = GammaReaction.at(hub, formed);

        // Between runs: with the machine complete, fill the tanks while a
        // story run is owed, then open the door.
        if (tick % 40 == 3 && run == null) {
            if (!SupeMachines.complete(hub, formed)) return;
            SupeMachines.record(hub, formed);
            // storyRunDue is re-evaluated each pass; tanks are only topped to 4 while some gifted
            // player still owes the first fill, so redos need their own feed.
            for (int i = 0; i < 4 && storyRunDue(hub); i++) {
                BlockPos p = ChamberTanks.pos(formed, i);
                if (GammaTankBlock.isTank(hub, p) && GammaTankBlock.fill(hub, p) < 4) {
                    GammaTankBlock.setFill(hub, p, 4);
                }
            }
            GammaReaction.door(hub, formed, true, false);
        }

        // One reaction at a time: a running reaction stops all per-player handling.
        if (run != null) return;

        for (ServerPlayer p : hub.players()) {
            if (!GammaReaction.inside(formed, p) || GammaReaction.of(p) != null) continue;
            boolean redo = ChapterProgress.has(p, Long.MIN_VALUE);
            // Only gifted players get the story run; anyone past it may redo.
            if (!redo && !BannerAboard.gifted(p)) continue;
            CastEntity who = BannerAboard.banner(hub);
            // State is computed only for redos; for story runs it stays null, so the HAS_FULL skip
            // and the bring-own message never apply.
            BannerAboard.Redo state = redo ? BannerAboard.redoState(p) : null;
            if (state == BannerAboard.Redo.HAS_FULL) continue;
            if (!CoreSlot.emptyGammaWorn(p)) {
                // No empty unit worn: nag, at most once per NAG ticks.
                long now = hub.getGameTime();
                Long last = NAGGED.get(p.getUUID());
                // A game time behind the last nag (time set back) resets the wait instead of
                // blocking nags indefinitely.
                if (last != null && now - last <= NAG && now >= last) continue;
                NAGGED.put(p.getUUID(), now);
                boolean none = state == BannerAboard.Redo.NONE;
                if (who != null) CastTalk.play(p, who, List.of(CastTalk.Line.key(
                        none ? BannerAboard.REDO_BRING : CHAMBER_PREFIX + "put_on")), null);
                else p.displayClientMessage(Component.translatable(none
                        ? "message.melmelix.gamma_chamber.bring_own"
                        : "message.melmelix.gamma_chamber.put_on").withStyle(ChatFormatting.YELLOW), true);
                continue;
            }
            if (!SupeMachines.complete(hub, formed)) continue;
            if (ChamberTanks.full(hub, formed) < 4) {
                // Tanks not full: on a redo with a dry feed, say so, at most
                // once per two NAG periods.
                long now = hub.getGameTime();
                Long last = NAGGED.get(p.getUUID());
                if (redo && GammaFeed.progress(hub, formed) < 0f
                        && (last == null || now - last > NAG * 2L || now < last)) {
                    NAGGED.put(p.getUUID(), now);
                    p.displayClientMessage(Component.translatable("message.melmelix.gamma_feed.lab_dry")
                            .withStyle(ChatFormatting.YELLOW), true);
                }
                continue;
            }

            // Called before start, presumably to bring the tank state in line for the reaction.
            ChamberTanks.sync(hub, formed, null);
            if (GammaReaction.start(p, formed, true, redo
                    ? BannerAboard::redoDone : BannerAboard::chamberDone) && who != null) {
                CastTalk.play(p, who, List.of(
                        CastTalk.Line.key(CHAMBER_PREFIX + "go.1"),
                        CastTalk.Line.key(CHAMBER_PREFIX + "go.2"),
                        CastTalk.Line.key(CHAMBER_PREFIX + "go.3")), null);
            }
            // At most one player starts a reaction per tick; the rest are handled on later ticks
            // once this run ends.
            return;
        }
    }
}
