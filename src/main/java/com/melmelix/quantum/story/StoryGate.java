package com.melmelix.quantum.story;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.story.trail.TrailSites;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side gate for the Quantum Realm story: decides who holds the
 * regulator, who is tracking, and where each player's waypoint points, and
 * pushes that state to the clients.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StoryGate {
    private StoryGate() {
    }

    /**
     * Last State sent to each online player, keyed by UUID, so sync can skip unchanged pushes.
     * Entries are removed on logout and cleared when the server stops.
     */
    private static final Map<UUID, StoryNet.State> SENT = new HashMap<>();
    /**
     * Last tracker list broadcast to everyone. It is always replaced with an immutable copy, so
     * later changes to the working list cannot leak into it.
     */
    private static List<UUID> sentTrackers = List.of();
    static final String REALM_SEEN = "qm.v162";
    static final String MOVE_CHECKED = "qm.v229";
    static final String MOVE_TOLD = "qm.v229_told";

    /** Whether the player counts as holding the regulator; creative always does. */
    public static boolean regulator(Player p) {
        if (p == null) {
            return false;
        }
        if (p.isCreative()) {
            return true;
        }
        // The client has no quest marks, so it relies on the last synced State. It also grants the
        // regulator when the client-side story-off flag is set.
        if (p.level().isClientSide) {
            return StoryState.regulator || StoryMode.clientOff;
        }
        return p instanceof ServerPlayer sp && regulatorServer(sp);
    }

    /** Server-side: story mode off gives the regulator to everyone; otherwise the tracker mark does. */
    static boolean regulatorServer(ServerPlayer p) {
        // The null check on the server comes before StoryMode.off, which needs a server instance.
        return p.server != null && (StoryMode.off(p.server) || QuantumQuest.has(p, "qm.tracker"));
    }

    /**
     * A player is tracking only when they hold the tracker mark, story mode is on, and
     * QuantumQuest.trackerTaken is false for them.
     */
    public static boolean tracker(ServerPlayer p) {
        return p != null && p.server != null && QuantumQuest.has(p, "qm.tracker")
                && !StoryMode.off(p.server) && !QuantumQuest.trackerTaken(p);
    }

    /** Story mode is on and the player has not made contact yet. */
    public static boolean weak(ServerPlayer p) {
        return p != null && p.server != null && !StoryMode.off(p.server)
                && !QuantumQuest.has(p, "qm.contact");
    }

    public static int[] signalTarget() {
        return BeyondSite.device();
    }

    /** A waypoint for the player's compass. */
    public record Target(int x, int y, int z, String id) {
    }

    /**
     * The next unfinished step of the trail as a waypoint, or null when there
     * is none (stranded, no contact yet, or everything done).
     */
    public static Target target(ServerPlayer p) {
        // Stranded players never get a waypoint, in either story mode.
        if (p == null || p.server == null || QuantumQuest.stranded(p)) {
            return null;
        }
        int[] dev = signalTarget();
        // With story mode off, the trail is skipped and the compass points straight at the device.
        if (StoryMode.off(p.server)) {
            return new Target(dev[0], dev[1], dev[2], "device");
        }
        if (!QuantumQuest.has(p, "qm.contact")) {
            return null;
        }
        // STOPS is indexed in step with trail and names, so it needs at least five rows of three
        // coordinates. The first missing mark picks the stop.
        int[][] stops = TrailSites.STOPS;
        String[] trail = {"qm.lanternrest", "qm.glowmere", "qm.facetspire", "qm.cinderhook", "qm.wreck"};
        String[] names = {"lanternrest", "glowmere", "facetspire", "cinderhook", "cave"};
        for (int i = 0; i < trail.length; i++) {
            if (!QuantumQuest.has(p, trail[i])) {
                return new Target(stops[i][0], stops[i][1], stops[i][2], names[i]);
            }
        }
        // After the five trail stops come the remaining steps in a fixed order. The first mark the
        // player lacks decides the waypoint, so reordering these checks changes which place is
        // shown.
        if (!QuantumQuest.has(p, "qm.pymlog")) {
            int[] l = TrailSites.LOG;
            return new Target(l[0], l[1], l[2], "pymlog");
        }
        if (!QuantumQuest.has(p, "qm.chrono")) {
            int[] d = BeyondSite.entrance();
            return new Target(d[0], d[1], d[2], "construct");
        }
        if (!QuantumQuest.has(p, "qm.helmet")) {
            int[] h = BeyondSite.helmet();
            return new Target(h[0], h[1], h[2], "citadel");
        }
        if (!QuantumQuest.has(p, "qm.cell")) {
            int[] c = BeyondSite.pymCell();
            return new Target(c[0], c[1], c[2], "cell");
        }
        if (!QuantumQuest.has(p, "qm.lab")) {
            int[] c = BeyondSite.labDoor();
            return new Target(c[0], c[1], c[2], "lab");
        }
        if (!QuantumQuest.has(p, "qm.passage")) {
            int[] h = BeyondSite.passageHead();
            return new Target(h[0], h[1], h[2], "passage");
        }
        if (!QuantumQuest.has(p, "qm.device")) {
            return new Target(dev[0], dev[1], dev[2], "device");
        }
        if (!QuantumQuest.has(p, "qm.logs")) {
            int[] t = BeyondSite.pymTerminal();
            return new Target(t[0], t[1], t[2], "archive");
        }
        if (!QuantumQuest.has(p, "qm.maint")) {
            int[] t = BeyondSite.maintTerminal();
            return new Target(t[0], t[1], t[2], "maint");
        }
        if (!QuantumQuest.has(p, "qm.core")) {
            int[] t = BeyondSite.coreConsole();
            return new Target(t[0], t[1], t[2], "core");
        }
        if (!QuantumQuest.has(p, "qm.guardian")) {
            int[] t = BeyondSite.chamberDoor();
            return new Target(t[0], t[1], t[2], "chamber");
        }
        return null;
    }

    /**
     * On the first time a player is seen inside the realm, marks it and, if
     * they are mid-trail, plays the recalibration call once.
     */
    static void recalibrate(ServerPlayer p) {
        // Runs at most once per player. The seen mark is set before the story checks, so a player
        // who is off-trail on first entry never gets the call later.
        if (!QuantumRealm.isLevel(p.level()) || ChapterProgress.hasMark(p, REALM_SEEN)) {
            return;
        }
        ChapterProgress.setMark(p, REALM_SEEN);
        // The call plays only when story mode is on, glowmere is done, the guardian is not, and
        // the player is not stranded.
        if (StoryMode.off(p.server) || !QuantumQuest.has(p, "qm.glowmere")
                || QuantumQuest.has(p, "qm.guardian") || QuantumQuest.stranded(p)) {
            return;
        }
        Comms.callOnce(p, "qf_recal", "banner", 1,
                "comms.melmelix.qf.recal.0", "comms.melmelix.qf.recal.1");
    }

    /**
     * Once the Beyond site has moved: players caught midway through the
     * construct steps lose those marks, and a one-time call tells them about
     * the move the next time they are in the realm.
     */
    static void moveToConstruct(ServerPlayer p) {
        if (!BeyondSite.moved()) {
            return;
        }
        // The reset decision is made only once per player, guarded by MOVE_CHECKED. Later calls
        // only handle the pending announcement.
        if (!ChapterProgress.hasMark(p, MOVE_CHECKED)) {
            ChapterProgress.setMark(p, MOVE_CHECKED);
            // Midway means chrono is done but the guardian is not. This checks the qm.stranded
            // mark directly rather than calling QuantumQuest.stranded.
            boolean midway = QuantumQuest.has(p, "qm.chrono")
                    && !QuantumQuest.has(p, "qm.guardian")
                    && !QuantumQuest.has(p, "qm.stranded");
            if (midway) {
                // reset the construct steps so they are redone at the new site
                for (String m : new String[] { "qm.chrono", "qm.helmet", "qm.cell",
                        "qm.lab", "qm.device" }) {
                    ChapterProgress.clearMarks(p.server, p.getUUID(), m);
                }
                // Marks were cleared by UUID through the server, so quest progress is flagged
                // dirty to be recomputed.
                QuestProgress.dirty(p);
            } else {
                // nothing to reset, so no call is needed
                ChapterProgress.setMark(p, MOVE_TOLD);
            }
        }
        // The announcement waits until the player is in the realm and comms are free. MOVE_TOLD is
        // set before the call, so it is attempted only once.
        if (ChapterProgress.hasMark(p, MOVE_TOLD) || !QuantumRealm.isLevel(p.level())
                || Comms.busy(p)) {
            return;
        }
        ChapterProgress.setMark(p, MOVE_TOLD);
        // Once MOVE_TOLD is set, a player who is stranded or has story mode off never hears the
        // call.
        if (StoryMode.off(p.server) || QuantumQuest.stranded(p)) {
            return;
        }
        Comms.callOnce(p, "qq_construct", "banner", 1,
                "comms.melmelix.qq.construct.0", "comms.melmelix.qq.construct.1");
    }

    static StoryNet.State state(ServerPlayer p) {
        Target t = target(p);
        boolean weak = weak(p);
        // A waypoint is sent only after contact. Without one, x, y and z go as 0 and the label as
        // "", so equal states compare equal.
        boolean has = t != null && !weak;
        return new StoryNet.State(regulatorServer(p), tracker(p), has, has ? t.x() : 0,
                has ? t.y() : 0, has ? t.z() : 0, weak, has ? t.id() : "");
    }

    /** Push the player's story state, only when it changed unless forced. */
    public static void sync(ServerPlayer p, boolean force) {
        if (p == null || p.connection == null) {
            return;
        }
        StoryNet.State now = state(p);
        // Equality of the record drives deduplication. A first sync, with no entry in SENT, always
        // sends.
        if (force || !now.equals(SENT.get(p.getUUID()))) {
            SENT.put(p.getUUID(), now);
            StoryNet.send(p, now);
        }
    }

    /** Push the current tracker set to everyone, only when it changed unless forced. */
    static void syncTrackers(MinecraftServer server, boolean force) {
        List<UUID> who = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (tracker(p)) {
                who.add(p.getUUID());
            }
        }
        // The list is built in player-list order, so a change in join order alone also triggers a
        // broadcast.
        if (force || !who.equals(sentTrackers)) {
            sentTrackers = List.copyOf(who);
            StoryNet.sendAll(server, new StoryNet.Trackers(sentTrackers));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Order matters here. Earlier settles fix marks before moveToConstruct reads chrono
            // and guardian, and the breach and way-out settles run after its reset. The forced
            // syncs then send the final state.
            AntManStory.settle(p);
            QuantumQuest.settle(p);
            moveToConstruct(p);
            QuantumQuest.settleBreach(p);
            QuantumQuest.settleWayOut(p);
            sync(p, true);
            syncTrackers(p.server, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        // once a second
        if (server.getTickCount() % 20 != 9) {
            return;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // The move reset runs before sync, so the same pass sends the waypoint it cleared back
            // to.
            moveToConstruct(p);
            sync(p, false);
            recalibrate(p);
        }
        syncTrackers(server, false);
    }

    /** Drop the sent-state caches so the next server starts clean. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        SENT.clear();
        sentTrackers = List.of();
    }
}
