package com.melmelix.world.wakanda.depths;

import com.melmelix.bossfight.BossFights;
import com.melmelix.ultron.UltronBoss;
import com.melmelix.ultron.ascended.AscendedBoss;
import com.melmelix.ultron.chain.UltronChain;
import com.melmelix.watcher.FightRespawn;
import com.melmelix.watcher.WatcherHooks;
import com.melmelix.watcher.WatcherStory;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.wakanda.Wakanda;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The group fighting in the Depths: who is in it, who of them has died, who has wandered off, and what happens
 * when everyone falls. After a wipe the group has {@link #REGROUP_TICKS} to start again at the console before
 * the fight ends and the chain's claims are released.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DepthsGroup {

    private DepthsGroup() { }

    private static final Logger LOG = LogUtils.getLogger();

    public static final String FIGHT = "depths";

    static final String MESSAGE_PREFIX = "message.melmelix.depths.group.";

    // ===== state =====

    private static final int ST_NONE = 0, ST_FIGHTING = 1, ST_FALLEN = 2;

    /** Ticks a living member may spend away from the arena and the console before leaving the group. */
    private static final int AWAY_TICKS = 600;

    private static int state = ST_NONE;

    /** The group's members. */
    private static final Set<UUID> MEMBERS = new LinkedHashSet<>();
    /** Members who have died in the running fight. */
    private static final Set<UUID> DEAD = new LinkedHashSet<>();
    /** Members away from the site, and for how many ticks. */
    private static final Map<UUID, Integer> AWAY = new HashMap<>();

    /** Server tick at which the current group was formed. */
    private static int formedAt;

    /** How long a wiped group has to start the fight again before it ends. */
    static final int REGROUP_TICKS = 1200;    // one minute
    private static int fallenAt;

    // ===== respawning =====

    static {
        // Members held to this fight respawn through respawned().
        FightRespawn.onRespawn(FIGHT, DepthsGroup::respawned);
    }

    // ===== queries =====

    public static boolean active() {
        return state != ST_NONE;
    }

    public static boolean member(ServerPlayer p) {
        return p != null && MEMBERS.contains(p.getUUID());
    }

    /**
     * Whether {@code p} has to stay out of the arena: a fight or its aftermath is on and they are not in the
     * group, or they have died in the running fight.
     */
    static boolean keptOut(ServerPlayer p) {
        return active() && (!member(p) || (state == ST_FIGHTING && DEAD.contains(p.getUUID())));
    }

    /** The whole group has died and may still start again at the console. */
    public static boolean fallen() {
        return state == ST_FALLEN;
    }

    /** The observation point above the arena, where the console is and members respawn. */
    static BlockPos console() {
        double[] o = DepthsSite.observation();
        return BlockPos.containing(o[0], o[1], o[2]);
    }

    /** The members who are online. */
    public static List<ServerPlayer> online(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID u : MEMBERS) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Shows a group message above the hotbar. */
    private static void tell(ServerPlayer p, String key, Object... args) {
        p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + key, args)
                .withStyle(ChatFormatting.GOLD), true);
    }

    /** Shows a group message in chat. */
    private static void chat(ServerPlayer p, String key, Object... args) {
        p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + key, args)
                .withStyle(ChatFormatting.GOLD), false);
    }

    // ===== formation and the door =====

    /** Forms a new group from {@code fighters} and starts the fighting state. */
    static void form(List<ServerPlayer> fighters) {
        // Online members left out of the new group lose this fight's respawn; offline ones are handled by onLogin.
        if (!fighters.isEmpty()) {
            for (ServerPlayer q : online(fighters.get(0).server)) {
                if (!fighters.contains(q) && FIGHT.equals(FightRespawn.fight(q))) FightRespawn.release(q);
            }
        }
        MEMBERS.clear();
        DEAD.clear();
        AWAY.clear();
        for (ServerPlayer p : fighters) add(p);
        // An empty list leaves the group inactive; formedAt is only updated when fighters is
        // non-empty.
        state = MEMBERS.isEmpty() ? ST_NONE : ST_FIGHTING;
        if (!fighters.isEmpty()) formedAt = fighters.get(0).server.getTickCount();
    }

    private static void add(ServerPlayer p) {
        MEMBERS.add(p.getUUID());
        // A member who dies respawns at the console.
        FightRespawn.hold(p, p.serverLevel().dimension(), console(), 180f, FIGHT);
        chat(p, "joined");
    }

    /** Lets {@code p} into the running fight; returns whether they are in it and standing. */
    static boolean join(ServerPlayer p) {
        if (p == null || state != ST_FIGHTING || p.isSpectator() || !p.isAlive()) return false;
        // An existing member is reported as in only while not dead, so dead members are not
        // dropped back into the arena.
        if (member(p)) return !DEAD.contains(p.getUUID()); // already in
        // Only an ally on the chain who can take a claim may join late.
        if (!UltronChain.ally(p) || !UltronChain.claim(p)) return false;
        for (ServerPlayer q : online(p.server)) chat(q, "late", p.getDisplayName());
        add(p);
        double[] l = DepthsSite.arenaLanding();
        BossFights.admit(p, p.level(), new Vec3(l[0], l[1], l[2]));
        return true;
    }

    /** Removes {@code p} from the group and releases their fight respawn. */
    static void leave(ServerPlayer p) {
        MEMBERS.remove(p.getUUID());
        DEAD.remove(p.getUUID());
        AWAY.remove(p.getUUID());
        // The respawn is released only if it belongs to this fight, leaving holds from other
        // fights alone.
        if (FIGHT.equals(FightRespawn.fight(p))) FightRespawn.release(p);
    }

    /** Ends the group: every online member's fight respawn is released and the state cleared. */
    public static void finished(MinecraftServer server) {
        for (ServerPlayer p : online(server)) {
            // Only online members are released here; offline ones are handled by onLogin.
            if (FIGHT.equals(FightRespawn.fight(p))) FightRespawn.release(p);
        }
        MEMBERS.clear();
        DEAD.clear();
        AWAY.clear();
        state = ST_NONE;
    }

    /** Nobody is left: a running fight is taken down and the group cleared. */
    private static void dissolve(ServerLevel level) {
        // Bosses are reset only while fighting; a fallen group's fight was already taken down in
        // wipe().
        if (state == ST_FIGHTING) takeDown(level);
        MEMBERS.clear();
        DEAD.clear();
        AWAY.clear();
        state = ST_NONE;
    }

    /** Resets both Ultron fights and restores the arena; each step is isolated so one failure does not stop the rest. */
    private static void takeDown(ServerLevel level) {
        try {
            UltronBoss.reset(level);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: the base Ultron fight couldn't be taken down", e);
        }
        try {
            AscendedBoss.reset(level);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: the Ascended Ultron couldn't be taken down", e);
        }
        try {
            DepthsArena.INSTANCE.restore(level);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: the arena couldn't be restored", e);
        }
    }

    /** The whole group has died: the fight is taken down and the group waits to regroup. */
    private static void wipe(ServerLevel level) {
        // The state is set to fallen before takeDown so that anything reacting to the reset
        // already sees the group as fallen rather than fighting.
        state = ST_FALLEN;
        fallenAt = level.getServer().getTickCount();
        // Clearing DEAD lets every member stand again for the regroup; keptOut only bars the dead
        // while fighting, so fallen members may enter the arena.
        DEAD.clear();
        takeDown(level);
        for (ServerPlayer p : online(level.getServer())) {
            chat(p, "wiped");
            p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.MASTER, 0.8f, 0.6f);
        }
    }

    // ===== the console =====

    /** Handles use of the console by {@code p}. */
    static void console(ServerPlayer p) {
        // Non-members are handled first and never reach restart(), so outsiders cannot restart a
        // fallen group's fight.
        if (active() && !member(p)) {
            // Not in the group: join the running fight if possible.
            if (state == ST_FIGHTING && join(p)) {
                drop(p);
            } else if (UltronChain.free(p)) {
                tell(p, "wait");
            } else {
                UltronChain.busy(p);
            }
            return;
        }

        if (state == ST_FIGHTING) {
            // A member while the fight runs.
            tell(p, DEAD.contains(p.getUUID()) ? "wait" : "below");
            return;
        }

        // No fight running, or the group has fallen: start again.
        restart(p);
    }

    /** Puts {@code p} down at the arena landing. */
    private static void drop(ServerPlayer p) {
        double[] l = DepthsSite.arenaLanding();
        p.teleportTo(p.serverLevel(), l[0], l[1], l[2], 0f, 0f);
        p.resetFallDistance();
    }

    /** Sends {@code p} back up to the observation point. */
    static void bounce(ServerPlayer p) {
        double[] o = DepthsSite.observation();
        p.teleportTo(p.serverLevel(), o[0], o[1], o[2], 180f, 0f);
        p.resetFallDistance();
        if (member(p) || UltronChain.free(p)) tell(p, "wait");
        else UltronChain.busy(p);
    }

    // ===== running a fight again =====

    /** Starts the fight again with {@code starter} and the eligible players near the arena. */
    static void restart(ServerPlayer starter) {
        ServerLevel level = starter.serverLevel();

        // The starter has to take the chain's claim.
        if (!UltronChain.claim(starter)) {
            UltronChain.busy(starter);
            return;
        }

        List<ServerPlayer> team = new ArrayList<>();
        team.add(starter);
        BlockPos c = console();
        for (ServerPlayer q : level.players()) {
            if (q == starter || q.isSpectator() || !q.isAlive()) continue;
            // Only players who have made the fall but not reached the awakening.
            if (!DepthsQuest.has(q, "vd.fall") || DepthsQuest.has(q, "vd.awakening")) continue;
            if (!UltronChain.ally(q)) continue;
            // In the group, in the arena, or within 48 blocks of the console.
            boolean near = member(q) || DepthsSite.inArena(q.getX(), q.getY(), q.getZ())
                    || q.distanceToSqr(c.getX(), c.getY(), c.getZ()) < 48.0 * 48.0;
            if (!near) continue;
            // Players whose claim fails are left out of the team without a message.
            if (UltronChain.claim(q)) team.add(q);
        }
        // form() clears the previous members, deaths and away counts, so a restart after a wipe
        // starts from a fresh group.
        form(team);

        // The starter lands in the middle, the others on a circle around them.
        double[] l = DepthsSite.arenaLanding();
        int i = 0;
        // Starts true and is ANDed per player, so a single member without the ascended mark sends
        // the whole team to the base fight.
        boolean ascended = true;
        for (ServerPlayer q : team) {
            // Angles step by 2.1 radians, so successive players land spread around a circle rather
            // than side by side.
            double a = (i++) * 2.1;
            // i has already been incremented, so the first entry (the starter) has i == 1 and
            // lands on the centre; everyone after lands 2 blocks out.
            q.teleportTo(level, l[0] + Math.cos(a) * (i > 1 ? 2.0 : 0.0), l[1], l[2] + Math.sin(a) * (i > 1 ? 2.0 : 0.0), 0f, 0f);
            q.resetFallDistance();
            q.setHealth(q.getMaxHealth());
            ascended &= DepthsQuest.has(q, "vd.ascended");
            chat(q, "again");
        }

        // A group that has all ascended gets the ascended fight; otherwise the base Ultron fight.
        try {
            if (ascended) {
                // If the ascended restart reports failure, the story fallback runs for the same
                // team instead.
                if (!WatcherHooks.restartAscended(level, team)) {
                    WatcherStory.fallback(level, team);
                }
            } else {
                for (ServerPlayer q : team) DepthsQuest.mark(q, "vd.boss");
                DepthsUltron.begin(level, team);
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: the Ultron fight couldn't begin again", e);
        }
    }

    // ===== death, and the return =====

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Deaths count only while fighting; after a wipe, further member deaths are ignored.
        if (!(event.getEntity() instanceof ServerPlayer p) || !member(p) || state != ST_FIGHTING) return;
        DEAD.add(p.getUUID());

        List<ServerPlayer> team = online(p.server);
        int standing = 0;
        for (ServerPlayer q : team) if (!DEAD.contains(q.getUUID())) standing++;

        // Only online members count: a dead member with every other member offline triggers a wipe
        // even though offline members were never marked dead.
        if (standing == 0) {
            // Nobody online is left standing.
            wipe(p.serverLevel());
        } else {
            for (ServerPlayer q : team) {
                if (q != p) chat(q, "fell", p.getDisplayName(), standing);
            }
        }
    }

    /** Brings a respawned member back to the observation point in Wakanda. */
    static void respawned(ServerPlayer p) {
        if (!member(p)) return;

        // Prefers the player's current Wakanda level; otherwise the last Wakanda level found among
        // all levels is used.
        ServerLevel wk = Wakanda.isLevel(p.level()) ? p.serverLevel() : null;
        if (wk == null) {
            for (ServerLevel l : p.server.getAllLevels()) {
                if (Wakanda.isLevel(l)) wk = l;
            }
        }
        double[] o = DepthsSite.observation();
        // Players already within 3 blocks of the observation point are not moved.
        if (wk != null && p.distanceToSqr(o[0], o[1], o[2]) > 9.0) {
            ServerLevel to = wk;
            // The teleport is wrapped so the realm guard allows the move into Wakanda.
            RealmGuard.authorized(() -> p.teleportTo(to, o[0], o[1], o[2], 180f, 0f));
        }
        p.resetFallDistance();
        tell(p, state == ST_FALLEN ? "use_console" : "wait");
    }

    // ===== time =====

    /** Once a second: prunes the group, and ends or wipes the fight when its time is up or nobody stands. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (state == ST_NONE) return;
        MinecraftServer server = event.getServer();
        // The check runs once a second, on ticks where the count modulo 20 is 9, so each pass adds
        // 20 to a member's away time.
        if (server.getTickCount() % 20 != 9) return;

        ServerLevel level = null;
        // Iterates over a copy because offline members are removed from MEMBERS and leave()
        // removes from it too during the loop.
        for (UUID u : new ArrayList<>(MEMBERS)) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p == null) {
                // Offline members are dropped.
                MEMBERS.remove(u);
                DEAD.remove(u);
                continue;
            }
            // A member whose claim is held by another chain leaves before any away or wipe check,
            // and is bounced only when standing inside the arena in Wakanda.
            if (!UltronChain.free(p)) {
                // Taken by another chain: out of the group, and out of the arena if inside.
                boolean inside = Wakanda.isLevel(p.level()) && DepthsSite.inArena(p.getX(), p.getY(), p.getZ());
                leave(p);
                if (inside) bounce(p);
                continue;
            }
            if (Wakanda.isLevel(p.level())) level = p.serverLevel();
            // A living member away from both the arena and the console for AWAY_TICKS leaves the group.
            boolean here = Wakanda.isLevel(p.level())
                    && (DepthsSite.inArena(p.getX(), p.getY(), p.getZ())
                    || p.distanceToSqr(console().getX(), console().getY(), console().getZ()) < 48.0 * 48.0);
            // Dead members waiting to respawn are never counted as away, and a member who comes
            // back has the count wiped, so the 600 ticks must be spent away in one stretch.
            if (here || !p.isAlive()) {
                AWAY.remove(u);
                continue;
            }
            // Away time grows by 20 per pass: 600 ticks is reached after 30 passes, about thirty
            // seconds away from both the arena and the console.
            int away = AWAY.merge(u, 20, Integer::sum);
            if (away >= AWAY_TICKS) {
                chat(p, "left");
                leave(p);
            }
        }

        // If no online member is in Wakanda, the last Wakanda level on the server is used for
        // dissolve and wipe.
        if (level == null) {
            // No member in Wakanda: use any Wakanda level.
            for (ServerLevel l : server.getAllLevels()) if (Wakanda.isLevel(l)) level = l;
        }
        // Without any Wakanda level nothing further happens, so the group cannot dissolve, end or
        // wipe.
        if (level == null) return;

        if (MEMBERS.isEmpty()) {
            dissolve(level);
            return;
        }

        // A fallen group that did not start again in time ends, and the chain's claims are released.
        if (state == ST_FALLEN && (server.getTickCount() - fallenAt) >= REGROUP_TICKS) {
            for (ServerPlayer p : online(server)) chat(p, "ended");
            finished(server);
            UltronChain.releaseAll(server);
            return;
        }

        if (state == ST_FIGHTING) {
            boolean anyStanding = false;
            for (ServerPlayer p : online(server)) if (!DEAD.contains(p.getUUID())) { anyStanding = true; break; }
            // Catches a wipe onDeath missed, such as when the last standing members log out and
            // only dead ones stay online.
            if (!anyStanding) wipe(level);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out drops the member immediately; their fight respawn hold is left for onLogin
        // to release.
        if (event.getEntity() instanceof ServerPlayer p && member(p)) {
            MEMBERS.remove(p.getUUID());
            DEAD.remove(p.getUUID());
            AWAY.remove(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs in while still held to this fight but no longer a member has the hold
        // released.
        if (event.getEntity() instanceof ServerPlayer p && !member(p) && FIGHT.equals(FightRespawn.fight(p))) {
            FightRespawn.release(p);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // All group state is static and outlives a single server, so it is cleared on stop.
        MEMBERS.clear();
        DEAD.clear();
        AWAY.clear();
        state = ST_NONE;
    }
}
