package com.melmelix.quest;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.worthy.BossHarm;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The <strong>free-roam mode</strong>: with story mode off, the quest's gates
 * are suggestions, and players are told the recommended power instead.
 */
@EventBusSubscriber(modid = "melmelix")
public final class FreeRoam {

    private FreeRoam() {
    }

    /** Is free-roam mode on, i.e. story mode off for this server. */
    public static boolean on(MinecraftServer server) {
        // A null server counts as story mode, so gates apply.
        return server != null && StoryMode.off(server);
    }

    public static boolean on(Player player) {
        // A null player counts as story mode, so gates apply.
        return player != null && StoryMode.off(player.level());
    }

    /**
     * May the player just go through? True in free-roam mode outright;
     * otherwise only when the player's stone worth reaches the gate.
     */
    public static boolean passes(Player player, Gate gate) {
        return on(player) || Worthiness.stoneAtLeast(player, gate);
    }

    /** The gate whose power is recommended for an artifact. */
    public static Gate gateOf(Milestones.Artifact artifact) {
        // Exhaustive over the artifacts; the Tesseract maps to the Bifrost gate, not a gate of its
        // own name.
        return switch (artifact) {
            case TESSERACT -> Gate.BIFROST;
            case ORB -> Gate.ORB;
            case AETHER -> Gate.AETHER;
            case EYE -> Gate.EYE;
            case MIND -> Gate.MIND;
            case SOUL -> Gate.SOUL;
        };
    }

    public static int recommended(MinecraftServer server, Milestones.Artifact artifact) {
        // The number read from the server, so each server can tune it.
        return gateOf(artifact).get(server);
    }

    /**
     * The recommendation as a line, graded against the player's stone worth —
     * dark green when they are ready, dark red when they are not.
     */
    public static Component recommendedLine(ServerPlayer player, int need) {
        // Graded with ">=": worth equal to the need shows as ready.
        int have = Worthiness.stoneWorth(player);
        return Component.translatable("message.melmelix.r238off.recommended", need, have)
                .withStyle(have >= need ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED);
    }

    /** Append the recommendation — free-roam mode only; otherwise the line is returned unchanged. */
    public static Component withRecommended(ServerPlayer player, Component line, Milestones.Artifact artifact) {
        if (!on(player.server)) {
            return line;
        }
        // Copied before appending so the caller's component is left as it was.
        return line.copy().append(" ").append(
                recommendedLine(player, recommended(player.server, artifact)));
    }

    /** "Near X, Z" hint for a position; empty when there is no position. */
    public static Component near(BlockPos at) {
        return at == null ? Component.empty()
                : Component.translatable("dialogue.melmelix.collector.off.near", at.getX(), at.getZ());
    }

    /** "player|fight" pairs already given their recommendation — told once. */
    private static final Set<String> TOLD = new HashSet<>();

    /** A fight's recommended power: its gate, or its bosses' harm. */
    static int fightRecommended(MinecraftServer server, String id, BossFights.Fight fight) {
        // Named fights and whole id families ("sanctum:", "westview:") take their artifact's gate;
        // any other fight falls through to its live bosses' harm.
        if (id.equals("asgard_trial")) {
            return recommended(server, Milestones.Artifact.TESSERACT);
        }
        if (id.equals("ronan")) {
            return recommended(server, Milestones.Artifact.ORB);
        }
        if (id.equals("malekith")) {
            return recommended(server, Milestones.Artifact.AETHER);
        }
        if (id.startsWith("sanctum:")) {
            return recommended(server, Milestones.Artifact.EYE);
        }
        if (id.startsWith("westview:")) {
            return recommended(server, Milestones.Artifact.MIND);
        }
        if (id.equals("soul_stone")) {
            return recommended(server, Milestones.Artifact.SOUL);
        }
        if (id.equals("skull_dragon")) {
            // Uses the Orb gate directly rather than through an artifact.
            return Gate.ORB.get(server);
        }
        // With no live bosses this stays 0, which the tick reads as nothing to recommend.
        int best = 0;
        for (Entity boss : fight.liveBosses()) {
            best = Math.max(best, BossHarm.recommended(boss));
        }
        return best;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once a second, on tick 11 of every 20.
        if (server.getTickCount() % 20 != 11) {
            return;
        }
        if (!on(server)) {
            // Leaving free-roam forgets who was told, so switching back on tells everyone again.
            TOLD.clear();
            return;
        }
        Set<String> ids = BossFights.ids();
        // Drops pairs whose fight no longer exists, so a fight that ends and restarts under the
        // same id is told afresh.
        TOLD.removeIf(k -> !ids.contains(k.substring(k.indexOf('|') + 1)));

        for (String id : ids) {
            // Test fights and the Asgard trial never get the fight message.
            if (BossTest.isTestFight(server, id) || id.equals("asgard_trial")) {
                continue;
            }
            BossFights.Fight fight = BossFights.get(id);
            ServerLevel level = fight == null ? null : fight.level();
            if (level == null || !fight.hasFighters()) {
                continue;
            }
            // -1 marks "not computed yet"; it is filled at most once per fight per sweep.
            int need = -1; // computed lazily, only once someone needs telling
            for (ServerPlayer player : level.players()) {
                if (fight.isFighter(player) && !TOLD.contains(player.getUUID() + "|" + id)) {
                    if (need < 0) {
                        need = fightRecommended(server, id, fight);
                    }
                    // A need of 0 or less leaves the rest of this fight's players unmarked, so
                    // they are checked again next second.
                    if (need <= 0) {
                        break;
                    }
                    // Marked before sending, so each player hears it once per fight.
                    TOLD.add(player.getUUID() + "|" + id);
                    player.sendSystemMessage(Component.translatable("message.melmelix.r238off.fight")
                            .withStyle(ChatFormatting.GOLD)
                            .append(" ")
                            .append(recommendedLine(player, need)));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The set is static, so it is cleared when the server stops, before another world runs in
        // this process.
        TOLD.clear();
    }
}
