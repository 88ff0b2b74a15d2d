package com.melmelix.npc;

import java.util.function.BooleanSupplier;

import com.melmelix.bossfight.CutsceneSkip;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Sends talker dialogue and caption payloads to players, and tracks which lines
 *  may still be skipped and which questions await an answer. */
public final class Dialogue {

    private Dialogue() {}

    /** Per player: the speaker's entity id and the last tick its line may be skipped. */
    private static final java.util.Map<java.util.UUID, int[]> SHOWING =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Per player: the talker whose question is waiting for an answer. */
    private static final java.util.Map<java.util.UUID, Integer> ASKING =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Talker being skipped and whether it has shown a line since. */
    private static Entity skipping;
    private static boolean skipSaid;

    /** A talker's line with answer options; a line without options stays open. */
    public static <T extends Entity & Talker> void show(
            net.minecraft.server.level.ServerPlayer player,
            T self,
            Component text,
            java.util.List<Component> options) {
        // Any new line ends the window in which an earlier auto-closing line could be skipped.
        SHOWING.remove(player.getUUID());
        // An empty or null option list clears a pending question, so a later answer falls back to
        // the short reach in chosen.
        if (options == null || options.isEmpty()) ASKING.remove(player.getUUID());
        else ASKING.put(player.getUUID(), self.getId());
        // Records that the talker being skipped has spoken again since the skip began.
        if (self == skipping) skipSaid = true;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new com.melmelix.network.DialoguePayload(
                        self.getId(), self.speakerName(), text, options, 0));
    }

    /** An auto-closing line the player may skip while it shows. */
    public static <T extends Entity & Talker> void say(
            net.minecraft.server.level.ServerPlayer player, T self,
            Component text, int closeAfterTicks) {
        // Stores speaker id and the last tick a skip is honoured; the window is at least 20 ticks,
        // so closeAfterTicks of 5 at tick 1000 allows skips up to tick 1020.
        SHOWING.put(player.getUUID(), new int[] {
                self.getId(), player.server.getTickCount() + Math.max(20, closeAfterTicks) });
        // A plain line replaces any open question for this player.
        ASKING.remove(player.getUUID());
        if (self == skipping) skipSaid = true;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new com.melmelix.network.DialoguePayload(
                        self.getId(), self.speakerName(), text, java.util.List.of(), closeAfterTicks));
    }

    /** A caption sent directly to one player, unless their scene is muted. */
    public static void line(net.minecraft.server.level.ServerPlayer player, Component speaker,
            Component text, int closeAfterTicks) {
        // Null player or text, or a muted scene, sends nothing.
        if (player == null || text == null || com.melmelix.cinema.SceneCam.muted(player)) return;
        // Speaker falls back to an empty component, and the shown time is at least 20 ticks.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.melmelix.network.DialogueLinePayload(speaker == null ? Component.empty() : speaker, text,
                        Math.max(20, closeAfterTicks)));
    }

    /** Send a cinematic caption sized to its reading time. */
    public static void line(net.minecraft.server.level.ServerPlayer player, Component speaker, Component text) {
        line(player, speaker, text, com.melmelix.cast.CastTalk.readTicks(text));
    }

    /** A line the player may not skip. */
    public static <T extends Entity & Talker> void sayUnskippable(
            net.minecraft.server.level.ServerPlayer player, T self, Component text) {
        // Clears both maps, so skip and a long-reach answer are refused until a new line or
        // question arrives.
        SHOWING.remove(player.getUUID());
        ASKING.remove(player.getUUID());
        if (self == skipping) skipSaid = true;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new com.melmelix.network.DialoguePayload(
                self.getId(), self.speakerName(), text, java.util.List.of(), 0, true));
    }

    /** The player asked to skip: if that speaker's line still shows and it is near, let it skip. */
    public static void skip(net.minecraft.server.level.ServerPlayer player, int entityId) {
        // A skip is honoured only for the current speaker and only up to the stored tick.
        int[] shown = SHOWING.get(player.getUUID());
        if (shown == null || shown[0] != entityId
                || player.server.getTickCount() > shown[1]) return;
        // Removed before acting, so a repeated skip request for the same line does nothing.
        SHOWING.remove(player.getUUID());
        net.minecraft.world.entity.Entity speaker = player.level().getEntity(entityId);
        // Squared distance check: the speaker must be within 256 blocks.
        if (speaker instanceof Talker talker && speaker.distanceToSqr(player) < 256d * 256d)
            talker.skipDialogue(player);
    }

    /** Runs the speaker's step ahead while {@code still} holds, at most {@code maxTicks} times. */
    public static void fastForward(Entity speaker, BooleanSupplier still,
            Runnable step, int maxTicks) {
        CutsceneSkip.run(CutsceneSkip.Scene.of(speaker, still, step), maxTicks);
    }

    /** The player picked a branching answer — run the talker's follow-up. */
    public static void chosen(net.minecraft.server.level.ServerPlayer player,
                                               int entityId, int option) {
        Entity speaker = player.level().getEntity(entityId);
        // A question you're actually asked reaches across the scene; anything
        // else stays close by.
        java.lang.Integer asking = ASKING.get(player.getUUID());
        // Only an answer to the question this player was actually shown counts as read.
        boolean read = asking != null && asking == entityId;
        // Squared below, so 256 and 12 compare against 65536 and 144.
        double reach = read ? 256d : 12d;
        if (speaker instanceof Talker talker && speaker.distanceToSqr(player) < reach * reach) {
            // The question is consumed once answered, so a second answer only works within 12
            // blocks.
            if (read) ASKING.remove(player.getUUID());
            talker.choose(player, option);
        }
    }
}
