package com.melmelix.party;

import com.melmelix.quest.StoryMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Party vote for a story boss. When a party member starts a boss fight, the members who may follow vote
 * to come along (party) or let the starter fight alone. A plain majority decides; a tie goes to the
 * leader's vote, else the starter's. On a party result the followers are teleported to the starter when
 * the countdown ends, and sent back where they came from if they leave the party during the fight.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PartyVote {
    public static final int VOTE_TICKS = 20 * 20;
    public static final int COUNTDOWN_TICKS = 20 * 5;

    // Ticks after a fight begins during which starting it again skips the vote.
    private static final int GRACE_TICKS = 40;

    /**
     * A story boss the party can vote on. {@code quest} and {@code steps} decide who may follow,
     * {@code own} is an extra check, and {@code joined} runs for each member brought to the fight.
     */
    public record Boss(String id, String quest, int steps,
                       Predicate<ServerPlayer> own, Consumer<ServerPlayer> joined) {
        public Component name() {
            return Component.translatable("partyboss.melmelix." + id);
        }

        public boolean eligible(ServerPlayer p) {
            if (!p.isAlive() || p.isSpectator()) return false;
            if (StoryMode.off(p.server)) return true;
            return (quest == null
                    || (PartyGate.may(p, quest)
                        && com.melmelix.quest.QuestProgress.stepsDone(p, quest) >= steps))
                && (own == null || own.test(p));
        }

        // The quest keeping someone from following; null without a quest or with story mode off.
        public String missing(ServerPlayer p) {
            return quest == null || StoryMode.off(p.server) ? null : PartyGate.missing(p, quest);
        }
    }

    public static final Boss RONAN = new Boss("ronan", "the_orb", 2, null, null);

    public static final Boss MALEKITH = new Boss("malekith", "the_infinite", 0,
            p -> com.melmelix.svartalfheim.AetherQuest.stage(p) >= 5, null);
    public static final Boss ANCIENT_ONE = new Boss("ancient_one", "come_to_bargain", 4, null, null);
    public static final Boss WESTVIEW = new Boss("westview", "ship_of_theseus", 0, null, null);

    private static final class Session {
        final Boss boss;
        final int party;
        final UUID starter;
        final ServerLevel level;
        final Vec3 pos;
        final float yRot;
        final Runnable start;
        final Set<UUID> voters = new LinkedHashSet<>();    // everyone taking part, starter included
        final Map<UUID, Boolean> votes = new HashMap<>();  // true = party, false = alone
        int ticks;
        int countdown = -1;

        Session(Boss boss, int party, ServerPlayer starter, Runnable start) {
            this.boss = boss;
            this.party = party;
            this.starter = starter.getUUID();
            this.level = starter.serverLevel();
            this.pos = starter.position();
            this.yRot = starter.getYRot();
            this.start = start;
        }
    }

    private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    private static final Map<String, Integer> GRACE = new HashMap<>();

    private PartyVote() {
    }

    /** Whether this boss is currently waiting on its party's choice. */
    public static boolean pending(Boss boss) {
        return SESSIONS.containsKey(boss.id());
    }

    /**
     * Called where a fight would begin. Runs it now and returns true, or opens a vote (or finds one
     * already open) and returns false.
     */
    public static boolean gate(ServerPlayer starter, Boss boss, Runnable start) {
        MinecraftServer server = starter.server;
        int now = server.getTickCount();

        // A vote for this boss just ended; start without asking again.
        Integer grace = GRACE.get(boss.id());
        // Grace lasts through tick now + GRACE_TICKS inclusive. The entry is never removed except
        // on server stop, so it simply expires by tick comparison.
        if (grace != null && grace >= now) {
            start.run();
            return true;
        }

        Session open = SESSIONS.get(boss.id());
        // Only one session per boss id can exist at a time. Even a voter of the open session gets
        // false here, and no second vote is opened.
        if (open != null) {
            // Players outside the running vote are told it is busy.
            if (!open.voters.contains(starter.getUUID())) {
                starter.displayClientMessage(msg("vote.busy").withStyle(net.minecraft.ChatFormatting.YELLOW),
                        true);
            }
            return false;
        }

        PartyData.Party party = PartyData.get(server).partyOf(starter.getUUID());
        if (party == null) {
            start.run();
            return true;
        }

        // Split the other online members into those who may follow and those who may not.
        List<ServerPlayer> eligible = new ArrayList<>();
        List<ServerPlayer> not = new ArrayList<>();
        for (UUID m : party.members()) {
            ServerPlayer p = server.getPlayerList().getPlayer(m);
            // Offline members are skipped entirely: they are neither told nor counted.
            if (p == null || p == starter) continue;
            (boss.eligible(p) ? eligible : not).add(p);
        }

        // Members who can't follow are told about the fight and why they are left out.
        for (ServerPlayer p : not) {
            p.sendSystemMessage(msg("vote.start", boss.name()).withStyle(net.minecraft.ChatFormatting.GOLD));
            // A dead or spectating member is not told about a missing quest.
            String needs = p.isAlive() && !p.isSpectator() ? boss.missing(p) : null;
            p.sendSystemMessage((needs == null
                    ? msg("vote.ineligible")
                    : msg("vote.ineligible_needs", PartyGate.name(needs)))
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        // Only the starter is online and able to follow, so there is nothing to vote on.
        if (eligible.isEmpty()) {
            start.run();
            return true;
        }

        Session s = new Session(boss, party.id, starter, start);
        // The starter is added first. The set keeps insertion order, so messages reach the starter
        // before the others.
        s.voters.add(starter.getUUID());
        for (ServerPlayer p : eligible) s.voters.add(p.getUUID());
        SESSIONS.put(boss.id(), s);

        // Announce the vote with its buttons to everyone taking part.
        net.minecraft.network.chat.MutableComponent buttons = net.minecraft.network.chat.Component.empty()
                .append(PartyManager.button("vote.party", "/party vote party",
                        net.minecraft.ChatFormatting.GREEN))
                .append(" ")
                .append(PartyManager.button("vote.alone", "/party vote alone",
                        net.minecraft.ChatFormatting.RED));
        for (ServerPlayer p : players(server, s)) {
            p.sendSystemMessage(msg("vote.start", boss.name()).withStyle(net.minecraft.ChatFormatting.GOLD));
            p.sendSystemMessage(msg("vote.by",
                    starter.getGameProfile().getName()).withStyle(net.minecraft.ChatFormatting.GRAY));
            p.sendSystemMessage(buttons);
            p.playNotifySound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.2F);
        }
        return false;
    }

    private static net.minecraft.network.chat.MutableComponent msg(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable(
                "message.melmelix.party." + key, args);
    }

    private static List<ServerPlayer> players(MinecraftServer server, Session s) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : s.voters) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Records a player's vote in the open session they take part in. */
    public static void vote(ServerPlayer p, boolean party) {
        for (Session s : SESSIONS.values()) {
            // Votes are refused once the countdown has begun, so the result cannot change after it
            // is announced. A player in several open sessions only votes in the first, by
            // insertion order.
            if (s.countdown < 0 && s.voters.contains(p.getUUID())) {
                s.votes.put(p.getUUID(), party);
                p.displayClientMessage(
                        msg(party ? "vote.cast_party" : "vote.cast_alone")
                                .withStyle(net.minecraft.ChatFormatting.AQUA), true);
                return;
            }
        }
        p.displayClientMessage(msg("vote.none").withStyle(net.minecraft.ChatFormatting.GRAY), true);
    }

    /** A departed player is no longer a voter, and a departing starter cancels their own vote. */
    public static void left(ServerPlayer p) {
        for (Iterator<Session> it = SESSIONS.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            // When the starter leaves, the whole session is dropped without running the fight.
            // Other members only lose their own vote.
            if (s.starter.equals(p.getUUID())) {
                for (ServerPlayer o : players(p.server, s)) {
                    o.sendSystemMessage(msg("vote.cancel")
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                }
                it.remove();
                continue;
            }
            s.voters.remove(p.getUUID());
            s.votes.remove(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SESSIONS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // The loop iterates over a copy, because cancel, decide and the countdown all remove
        // sessions from SESSIONS during the loop.
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            ServerPlayer starter = server.getPlayerList().getPlayer(s.starter);
            // A starter who is offline or dead cancels the vote, and the fight is never started.
            if (starter == null || !starter.isAlive()) {
                cancel(server, s);
                continue;
            }

            if (s.countdown < 0) {
                s.ticks++;
                // Voting ends early once every current voter has a recorded vote. Voters who log
                // out or leave are dropped from both sets, so they never hold it open.
                boolean all = s.votes.keySet().containsAll(s.voters);
                if (s.ticks % 20 == 0 && !all) {
                    // Whole seconds left, rounded down. For example, at tick 60 this shows (400 -
                    // 60) / 20 = 17.
                    int left = (VOTE_TICKS - s.ticks) / 20;
                    for (ServerPlayer p : players(server, s)) {
                        p.displayClientMessage(msg("vote.time", left).withStyle(
                                net.minecraft.ChatFormatting.GOLD), true);
                    }
                }
                // The vote runs VOTE_TICKS = 400 ticks. Once the countdown is set, the branch
                // below takes over on later ticks.
                if (all || s.ticks >= VOTE_TICKS) decide(server, s, starter);
                continue;
            }

            // Counts down only the players who will actually be moved, once per second. With
            // COUNTDOWN_TICKS = 100 they see 5, 4, 3, 2, 1.
            if (s.countdown % 20 == 0 && s.countdown > 0) {
                for (ServerPlayer p : coming(server, s)) {
                    p.displayClientMessage(msg("vote.tp", s.countdown / 20).withStyle(
                            net.minecraft.ChatFormatting.GOLD), true);
                }
            }
            // The countdown is decremented before the check, so the move happens on the tick it
            // reaches 0, COUNTDOWN_TICKS ticks after the decision.
            s.countdown--;
            if (s.countdown <= 0) {
                // The session is removed before anyone is teleported, so a restart triggered by
                // the fight's own start hook finds no open vote and passes through GRACE instead.
                SESSIONS.remove(s.boss.id());
                for (ServerPlayer p : coming(server, s)) {
                    // The starter stays where they are and is not recorded in BROUGHT, so leaving
                    // the party never moves them.
                    if (p == starter) continue; // the starter is already there
                    p.stopRiding();
                    // Remember where they came from, so leaving the party mid-fight can send them back.
                    BROUGHT.put(p.getUUID(), new Brought(s.party, s.level, s.pos,
                            p.serverLevel(), p.position(), p.getYRot(), server.getTickCount()));
                    p.teleportTo(s.level, s.pos.x, s.pos.y, s.pos.z, s.yRot, 0.0F);
                    p.fallDistance = 0.0F;
                    s.level.playSound(null, s.pos.x, s.pos.y, s.pos.z,
                            SoundEvents.ENDERMAN_TELEPORT,
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
                    if (s.boss.joined() != null) s.boss.joined().accept(p);
                }
                begin(server, s);
            }
        }
    }

    private static void cancel(MinecraftServer server, Session s) {
        SESSIONS.remove(s.boss.id());
        for (ServerPlayer o : players(server, s)) {
            o.sendSystemMessage(msg("vote.cancel").withStyle(
                    net.minecraft.ChatFormatting.GRAY));
        }
    }

    private static List<ServerPlayer> coming(MinecraftServer server, Session s) {
        List<ServerPlayer> out = new ArrayList<>();
        PartyData d = PartyData.get(server);
        for (ServerPlayer p : players(server, s)) {
            PartyData.Party party = d.partyOf(p.getUUID());
            boolean starter = p.getUUID().equals(s.starter);
            // The starter is always included. Others must still be in the same party, must not
            // have voted alone, and must still be eligible at this moment. A member who never
            // voted counts as coming.
            if (starter || (party != null && party.id == s.party
                    && !Boolean.FALSE.equals(s.votes.get(p.getUUID())) && s.boss.eligible(p))) {
                out.add(p);
            }
        }
        return out;
    }

    private static void decide(MinecraftServer server, Session s, ServerPlayer starter) {
        int yes = 0;
        int no = 0;
        // Only votes actually cast are counted; voters who stayed silent count for neither side.
        // For example, 2 party, 1 alone and 1 silent gives party.
        for (boolean v : s.votes.values()) {
            if (v) yes++;
            else no++;
        }
        // A tie goes to the leader's vote, else the starter's; with neither, the starter goes alone.
        boolean party;
        if (yes != no) {
            party = yes > no;
        } else {
            PartyData.Party p = PartyData.get(server).byId(s.party);
            Boolean leader = p == null ? null : s.votes.get(p.leader());
            Boolean own = s.votes.get(s.starter);
            // A leader who is not a voter has no entry and leaves the decision to the starter. A
            // starter who never voted counts as choosing alone.
            party = leader != null ? leader : own != null && own;
        }

        // A party result still runs the fight alone when nobody besides the starter would come,
        // for example if every follower left or became ineligible during the vote.
        if (party && coming(server, s).size() > 1) {
            s.countdown = COUNTDOWN_TICKS;
            for (ServerPlayer p : players(server, s)) {
                p.sendSystemMessage(msg("vote.won_party"
                        ).withStyle(net.minecraft.ChatFormatting.GREEN));
            }
            return;
        }
        SESSIONS.remove(s.boss.id());
        for (ServerPlayer p : players(server, s)) {
            p.sendSystemMessage(msg("vote.won_alone",
                    starter.getGameProfile().getName()).withStyle(
                    net.minecraft.ChatFormatting.YELLOW));
        }
        begin(server, s);
    }

    private static void begin(MinecraftServer server, Session s) {
        // The start hook may call gate again for the same boss. The grace entry is written first
        // so that call runs the fight straight away instead of opening another vote.
        GRACE.put(s.boss.id(), server.getTickCount() + GRACE_TICKS);
        s.start.run();
    }

    /**
     * A member brought to a fight: the party that brought them, where the fight is, where they came
     * from, and when.
     */
    private record Brought(int party, ServerLevel to, Vec3 at,
                           ServerLevel from, Vec3 back, float yRot, int tick) {
    }

    private static final Map<UUID, Brought> BROUGHT = new HashMap<>();

    // Members who left the party mid-fight and still have to be sent back.
    private static final Set<UUID> OWED = new LinkedHashSet<>();
    private static final int BROUGHT_KEEP = 60 * 20;

    private static boolean fighting(ServerPlayer p) {
        for (String id : com.melmelix.bossfight.BossFights.ids()) {
            com.melmelix.bossfight.BossFights.Fight f =
                    com.melmelix.bossfight.BossFights.get(id);
            if (f != null && f.isFighter(p)) return true;
        }
        return false;
    }

    /**
     * Called when a player leaves a party: drops them from any vote and, if that party brought them
     * to a fight they are still in, sends them back where they came from.
     */
    public static void exit(ServerPlayer p, int party) {
        left(p);
        Brought b = BROUGHT.get(p.getUUID());
        if (b == null || b.party() != party) return;
        // A return is only owed while the player is in the fight's level and still counted as a
        // fighter. Otherwise the record is simply forgotten.
        if (p.level() == b.to() && fighting(p)) {
            // Still in the fight: send them back now, or retry on a later tick.
            OWED.add(p.getUUID());
            setBack(p);
            return;
        }
        BROUGHT.remove(p.getUUID());
    }

    /**
     * Sends a brought member back where they came from. Returns false while the fight still blocks
     * travel there; otherwise the entry is dropped and true is returned.
     */
    private static boolean setBack(ServerPlayer p) {
        Brought b = BROUGHT.get(p.getUUID());
        // The player is already out of the fight's level, or there is no record, so there is
        // nothing to undo and the debt is cleared.
        if (b == null || p.level() != b.to()) {
            OWED.remove(p.getUUID());
            BROUGHT.remove(p.getUUID());
            return true;
        }
        // Travel within the same level is never blocked by this check.
        if (p.level() != b.from()
                && com.melmelix.bossfight.BossFights.blocksTravel(p, b.from().dimension())) {
            // Travel is blocked: only leave the fight for now.
            com.melmelix.bossfight.BossFights.leave(p);
            // The player stays in OWED, and the tick handler below retries the return every
            // second.
            return false;
        }
        // Both entries are dropped before BossFights.leave runs, so a callback from it that
        // reaches exit or setBack finds no record and does nothing.
        OWED.remove(p.getUUID());
        BROUGHT.remove(p.getUUID());
        com.melmelix.bossfight.BossFights.leave(p);
        // End any camera scene or cutscene before moving them.
        com.melmelix.cinema.SceneCam.stop(p);
        com.melmelix.bossfight.Cutscenes.release(p);
        p.stopRiding();
        p.teleportTo(b.from(), b.back().x, b.back().y, b.back().z, b.yRot(), 0.0F);
        p.fallDistance = 0.0F;
        b.from().playSound(null, b.back().x, b.back().y, b.back().z,
                net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
        p.sendSystemMessage(msg("exit.fight").withStyle(
                net.minecraft.ChatFormatting.GRAY));
        return true;
    }

    @SubscribeEvent
    public static void onServerTickExits(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // This runs once a second, on tick 7 of each 20, which offsets it from the per-second work
        // in onServerTick.
        if (server.getTickCount() % 20 != 7) return;
        if (BROUGHT.isEmpty() && OWED.isEmpty()) return;

        // Retry the returns still owed.
        for (UUID id : new ArrayList<>(OWED)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) setBack(p);
        }

        int now = server.getTickCount();
        Iterator<Map.Entry<UUID, Brought>> it = BROUGHT.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Owed returns are retried above and are never expired here.
            if (OWED.contains(e.getKey())) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            boolean on = p != null && fighting(p);
            // Forget members no longer fighting once BROUGHT_KEEP ticks have passed.
            if (!on && now - e.getValue().tick() > BROUGHT_KEEP) it.remove();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out only removes the player from votes. Any BROUGHT or OWED entry remains and is
        // handled by the tick above.
        if (event.getEntity() instanceof ServerPlayer p) left(p);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All of this state is static, so it is cleared when the server stops to keep sessions and
        // ticks from leaking into the next server in the same process, whose tick count starts
        // again.
        SESSIONS.clear();
        GRACE.clear();
        BROUGHT.clear();
        OWED.clear();
    }
}
