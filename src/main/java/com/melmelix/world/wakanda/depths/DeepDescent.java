package com.melmelix.world.wakanda.depths;

import com.melmelix.cinema.TitleCard;
import com.melmelix.npc.Dialogue;
import com.melmelix.siege.SiegeRegistry;
import com.melmelix.story.ChapterProgress;
import com.melmelix.watcher.WatcherStory;
import com.melmelix.waypoint.Waypoints;
import com.melmelix.world.wakanda.Wakanda;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Walking down. Each depth threshold in {@link DeepPlan#THRESHOLDS} carries its own chapter mark,
 * its own title card and its own spoken line, reached in strict sequence. Progress lives in the
 * marks, and the waypoint always points at the next threshold, then at the lab door.
 *
 * <p>The depth shown is computed from the threshold's height.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DeepDescent {

    private DeepDescent() {}

    static final String K = "message.melmelix.depths.deep.";
    static final String WP = "wk_deep";
    static final String MARK = "wk.deep.";

    /** World coordinates of threshold {@code i}. */
    private static Vec3 threshold(int i) {
        // Each threshold entry is read as {x, y, z} offsets from the site origin at 900, 1216.
        double[] t = DeepPlan.THRESHOLDS[i];
        // Aims at the block centre one block above the threshold's height.
        return new Vec3(900.0 + t[0] + 0.5, t[1] + 1, 1216.0 + t[2] + 0.5);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs on one tick in ten, and the offset of 7 keeps the 190 and 200 tick checks below in
        // step, since both also test for 7.
        if (p.tickCount % 10 != 7 || p.isSpectator()) return;
        if (!Wakanda.isLevel(p.level()) || !DepthsSite.inFootprint(p.getX(), p.getZ())) return;

        // A low hum from below once the player is deep enough.
        if (p.getY() < 20.0 && p.tickCount % 190 == 7) {
            p.connection.send(new ClientboundSoundPacket(
                    SiegeRegistry.DEEP_HUM, SoundSource.AMBIENT,
                    p.getX(), p.getY() - 6.0, p.getZ(), 0.9f,
                    p.getY() < -80.0 ? 0.85f : 1.0f, p.getRandom().nextLong()));
        }

        // The descent runs from the cavern stage to the lab stage; if the quest can't be read, skip.
        boolean onRoad;
        try {
            // Quest lookups may throw when the quest data is absent; this is treated as not on the
            // road and nothing else runs.
            onRoad = DepthsQuest.open(p) && DepthsQuest.has(p, "vd.cavern") && !DepthsQuest.has(p, "vd.lab");
        } catch (RuntimeException ladderAbsent) {
            return;
        }
        if (!onRoad) {
            // Closing only fires for a player who reached the first threshold and then got the lab
            // stage, so the waypoint is cleared once and the done mark stays set.
            if (ChapterProgress.hasMark(p, MARK + 1)
                    && !ChapterProgress.hasMark(p, MARK + "done") && DepthsQuest.has(p, "vd.lab")) {
                ChapterProgress.setMark(p, MARK + "done");
                Waypoints.clear(p, WP);
            }
            return;
        }

        for (int i = 0; i < DeepPlan.THRESHOLDS.length; i++) {
            // Marks are numbered from 1, so mark i+1 belongs to threshold i and mark i to the one
            // before it.
            if (ChapterProgress.hasMark(p, MARK + (i + 1))) continue;
            Vec3 at = threshold(i);
            if (p.distanceToSqr(at) > 144.0) { // within 12 blocks counts as reached
                // Periodically re-point the waypoint at the next unreached threshold.
                if ((i == 0 || ChapterProgress.hasMark(p, MARK + i)) && p.tickCount % 200 == 7) {
                    Waypoints.set(p, WP, Wakanda.KEY, at, K + "wp." + (i + 1));
                }
                // Stopping at the first unreached threshold means a later one cannot be reached
                // early.
                break;
            }
            ChapterProgress.setMark(p, MARK + (i + 1));
            // Depth is counted down from height 90; a threshold at y = -10 shows as 100 metres.
            int metres = (int) Math.round((90.0 - DeepPlan.THRESHOLDS[i][1]) * 1.0);
            TitleCard.card(p, Component.translatable(K + "card." + (i + 1)),
                    Component.translatable(K + "card.sub", metres), 80);
            Component line = Component.translatable(K + "line." + (i + 1));
            Dialogue.line(p, Component.translatable(K + "speaker"), line,
                    Math.max(110, WatcherStory.readTicks(line)));
            if (i + 1 < DeepPlan.THRESHOLDS.length) {
                Waypoints.set(p, WP, Wakanda.KEY, threshold(i + 1), K + "wp." + (i + 2));
            } else {
                double[] door = DepthsSite.labDoor();
                Waypoints.set(p, WP, Wakanda.KEY, new Vec3(door[0], door[1], door[2]),
                        K + "wp.lab");
            }
            p.displayClientMessage(Component.translatable(K + "depth", metres)
                    .withStyle(ChatFormatting.AQUA), true);
            return; // one threshold per tick
        }
    }
}
