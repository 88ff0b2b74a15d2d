package com.melmelix.stones;

import com.melmelix.party.PartyData;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Who currently holds an encounter. One lock per id; the player who claims it becomes the holder,
 * and members of the holder's party may join the crew. Others are turned away with a busy-line
 * naming the holder, the crew size and the stage, and are told when the encounter opens again.
 *
 * Crew members are dropped when they log out, leave the party, or stay away for AWAY_TICKS.
 * The lock opens when the crew is empty.
 */
@EventBusSubscriber(modid = "melmelix")
public final class EncounterLock {

    /** Stable ids for the encounter locks. */
    public static final String ULTRON    = "ultron";
    public static final String ORB       = "orb";
    public static final String AETHER    = "aether";
    public static final String EYE       = "eye";
    public static final String SOUL      = "soul";
    public static final String TESSERACT = "tesseract";

    /** Lang stem: message.melmelix.encounter.* */
    static final String PREFIX = "message.melmelix.encounter.";
    /** Away ticks before a crew member is dropped — thirty seconds. */
    public static final int AWAY_TICKS = 600;

    /**
     * One lock per id, shared by every caller; entries are never removed, so an id keeps its lock
     * and hooks for the life of the class.
     */
    private static final Map<String, EncounterLock> ALL = new ConcurrentHashMap<>();

    public final String id;

    // Party-wide crew: the HOLDER is whoever claimed the encounter; the rest of the crew are
    // members of the holder's party who joined. Members are dropped when they are away for
    // AWAY_TICKS or leave the party; the lock opens when the crew empties.
    /** Primary holder — whoever the lock is "held by" in messages and ally checks. */
    private UUID holder;
    /**
     * Insertion order matters: when the holder drops, the earliest remaining member becomes the
     * new holder.
     */
    private final Set<UUID> crew = new LinkedHashSet<>();
    /** Party that owns the lock's current crew; -1 when there is none. */
    private int partyId = -1;
    /**
     * Crew member to ticks spent outside the encounter, counted in steps of 20 per check; a member
     * who is back inside is removed.
     */
    private final Map<UUID, Integer> away = new HashMap<>();
    /** Players told the encounter is busy; they are notified when it opens. */
    private final Set<UUID> waiting = new LinkedHashSet<>();

    /** Whether a crew member is still inside the encounter area; null if the lock doesn't check. */
    private volatile Predicate<ServerPlayer> inside;
    /** The stage the encounter is in — named in the busy-line. */
    private volatile Function<MinecraftServer, Component> stage;
    /** Runs when the lock opens. */
    private final List<Runnable> onOpen = new ArrayList<>();

    private EncounterLock(String id) {
        this.id = id;
    }

    public static EncounterLock of(String id) {
        // computeIfAbsent makes concurrent first calls for the same id share one instance.
        return ALL.computeIfAbsent(id, EncounterLock::new);
    }

    // ---------------------------------------------------------------------- //
    // Configuration — chainable.
    // ---------------------------------------------------------------------- //

    /** Set the test for whether a crew member is still inside the encounter. */
    public EncounterLock inside(Predicate<ServerPlayer> where) {
        // Volatile field, so setting it without the monitor is still seen by the tick thread; null
        // disables the away check.
        inside = where;
        return this;
    }

    /** Name the stage for the busy-line. */
    public EncounterLock stage(Function<MinecraftServer, Component> stage) {
        this.stage = stage;
        return this;
    }

    /** Hook run when the lock opens. */
    public synchronized EncounterLock onOpen(Runnable action) {
        // The hook list is only read inside open, which always runs under the lock's monitor.
        onOpen.add(action);
        return this;
    }

    // ---------------------------------------------------------------------- //
    // State
    // ---------------------------------------------------------------------- //

    public UUID holder() {
        // Read without synchronization, so a caller may see a holder that is just being replaced.
        return holder;
    }

    public boolean held() {
        return holder != null;
    }

    /** Snapshot of the current crew (holder included). */
    public synchronized List<UUID> crew() {
        return new ArrayList<>(crew);
    }

    public synchronized boolean inCrew(ServerPlayer player) {
        return player != null && crew.contains(player.getUUID());
    }

    private static int partyOf(MinecraftServer server, UUID uuid) {
        var p = server == null ? null : com.melmelix.party.PartyData.get(server).partyOf(uuid);
        return p == null ? -1 : p.id;
    }

    /** Whether a player may act inside the encounter — crew, or a member of the holder's party. */
    public synchronized boolean ally(ServerPlayer player) {
        if (player == null || holder == null) return false;
        if (crew.contains(player.getUUID())) return true;
        // A holder claimed without a party gets a party id here the first time someone else is
        // checked while they are alone in the crew, so a party formed after the claim still
        // counts.
        if (partyId < 0 && crew.size() == 1) partyId = partyOf(player.server, holder); // adopt the holder's party on first sight
        return partyId >= 0 && partyOf(player.server, player.getUUID()) == partyId;
    }

    /** Whether a player may enter the encounter at all: nobody holds it, or they are an ally. */
    public boolean free(ServerPlayer player) {
        return player != null && (holder == null || ally(player));
    }

    /** Spectators and op-creative players bypass the lock; they never open or hold anything. */
    private static boolean exempt(ServerPlayer player) {
        return player.isSpectator() || (player.isCreative() && player.hasPermissions(2));
    }

    /** Claim the encounter for a player (and pull them into the crew). True if they may proceed. */
    public synchronized boolean claim(ServerPlayer player) {
        if (player == null) return false;
        if (exempt(player)) return true;

        // ally may set partyId as a side effect, so this check can change state even when the
        // claim is refused.
        if (holder != null && !ally(player)) return false; // held by another party

        // Only the first claimant resets the crew and away counts; later allies are just added.
        if (holder == null) {
            holder = player.getUUID();
            partyId = partyOf(player.server, holder);
            crew.clear();
            away.clear();
        }

        // A rejoin also clears the member's away count and removes them from the waitlist.
        crew.add(player.getUUID());
        away.remove(player.getUUID());
        waiting.remove(player.getUUID());
        return true;
    }

    /** Claim on behalf of every given player; true if any of them may proceed. */
    public synchronized boolean claimAll(List<ServerPlayer> players) {
        boolean any = false;
        // Uses |= and not ||, so every player is claimed even after one succeeds.
        for (ServerPlayer p : players) any |= claim(p);
        return any;
    }

    public synchronized void release(ServerPlayer player) {
        if (player != null) {
            drop(player.server, player.getUUID());
        }
    }

    /** Remove one player from the crew; if the holder leaves, a crew mate steps up. */
    private void drop(MinecraftServer server, UUID uuid) {
        // The holder passes through even when missing from the crew, so a holder left outside the
        // crew is still cleared.
        if (!crew.remove(uuid) && !uuid.equals(holder)) return;
        away.remove(uuid);

        if (crew.isEmpty()) {
            open(server); // no one left inside — the encounter reopens
        } else if (uuid.equals(holder)) {
            // The first member in join order takes over; partyId is kept, so the crew stays tied
            // to the original party.
            holder = crew.iterator().next();
        }
    }

    /** Clear the lock entirely. */
    public synchronized void releaseAll(MinecraftServer server) {
        // A lock that is already open runs no hooks and sends no open message.
        if (holder != null || !crew.isEmpty()) {
            open(server);
        }
    }

    private void open(MinecraftServer server) {
        holder = null;
        partyId = -1;
        crew.clear();
        away.clear();
        // Each hook is caught on its own, so a failing hook does not stop the others or the
        // waitlist message.
        for (Runnable r : onOpen) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LogUtils.getLogger().error("Infinity Bound: an encounter lock's opening hook failed", e);
            }
        }

        // Tell everyone waiting that the encounter is open.
        if (server != null) {
            // Waiters who are offline are skipped but still removed by the clear below.
            for (UUID uuid : waiting) {
                ServerPlayer waiter = server.getPlayerList().getPlayer(uuid);
                if (waiter != null) {
                    waiter.displayClientMessage(Component.translatable(PREFIX + "open", name())
                            .withStyle(ChatFormatting.GREEN), false);
                    waiter.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.MASTER, 0.8F, 1.2F);
                }
            }
        }
        // The waitlist is cleared even when server is null, so those waiters never get the
        // message.
        waiting.clear();
    }

    // ---------------------------------------------------------------------- //
    // Messaging
    // ---------------------------------------------------------------------- //

    /** The translated name of this encounter. */
    public Component name() {
        return Component.translatable(PREFIX + "name." + id);
    }

    /** Who holds it, by name, or "someone" if the holder is offline. */
    public Component holderName(MinecraftServer server) {
        ServerPlayer p = holder != null && server != null
                ? server.getPlayerList().getPlayer(holder) : null;
        return p != null ? p.getDisplayName()
                : Component.translatable(PREFIX + "someone");
    }

    /**
     * The busy-line for a player who was turned away: who holds it, how big the crew is and
     * which stage it is in. The player is added to the waitlist.
     */
    public synchronized Component busyLine(ServerPlayer player) {
        waiting.add(player.getUUID());
        Function<MinecraftServer, Component> st = stage;
        // Without a stage function the line falls back to the generic fight stage with this
        // encounter's name.
        Component where = st != null ? st.apply(player.server)
                : Component.translatable(PREFIX + "stage.fight", name());
        return Component.translatable(PREFIX + "busy",
                holderName(player.server), Math.max(1, crew.size()), where);
    }

    /** Deliver {@link #busyLine(ServerPlayer)} to the actionbar in gold. */
    public void busy(ServerPlayer player) {
        player.displayClientMessage(busyLine(player).copy().withStyle(ChatFormatting.GOLD), true);
    }

    // ---------------------------------------------------------------------- //
    // Upkeep
    // ---------------------------------------------------------------------- //

    /** Once a second — drop offline, party-leaving and long-absent crew members. */
    private synchronized void tick(MinecraftServer server) {
        // An open lock has nothing to sweep.
        if (holder == null) return;
        var party = partyId < 0 ? null
                : com.melmelix.party.PartyData.get(server).byId(partyId);
        // The crew now has no party to check against, so party-leave checks stop until a new claim
        // sets one.
        if (partyId >= 0 && party == null) partyId = -1; // party disbanded

        Predicate<ServerPlayer> in = inside;
        // Iterate a copy because drop removes from the crew during the loop.
        for (UUID uuid : new ArrayList<>(crew)) {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p == null) { // logged out
                drop(server, uuid);
                continue;
            }
            // Out of the party, out of the lock.
            if (party != null && !party.members().contains(uuid)) {
                drop(server, uuid);
                p.displayClientMessage(Component.translatable(PREFIX + "left_party", name())
                        .withStyle(ChatFormatting.GRAY), false);
                continue;
            }
            if (in != null && !in.test(p)) {
                // Each sweep adds 20, matching the once-a-second call, so 600 means about thirty
                // sweeps away in a row.
                if (away.merge(uuid, 20, Integer::sum) >= AWAY_TICKS) {
                    drop(server, uuid);
                    p.displayClientMessage(Component.translatable(PREFIX + "left", name())
                            .withStyle(ChatFormatting.GRAY), false);
                }
            } else {
                away.remove(uuid);
            }
        }
        // Safety net for a holder left without a crew; drop normally opens the lock already.
        if (crew.isEmpty() && holder != null) open(server);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 20 ticks; the offset 11 is just a fixed point within each second.
        if (server.getTickCount() % 20 != 11) return;
        for (EncounterLock lock : ALL.values()) {
            // Ultron's lock is not swept here.
            if (lock.id.equals(ULTRON)) continue;
            lock.tick(server);
        }
    }

    /**
     * Police the crew by a caller-supplied presence test. Offline players and those who left the
     * party are dropped; players failing the test are dropped after AWAY_TICKS. {@code strayed}
     * receives each dropped online player with null (left the party) or whether they were the
     * last crew member. The caller throttles this.
     */
    public synchronized void tickWith(MinecraftServer server, Predicate<ServerPlayer> present,
                                      BiConsumer<ServerPlayer, Boolean> strayed) {
        if (holder == null) return;
        var party = partyId < 0 ? null
                : com.melmelix.party.PartyData.get(server).byId(partyId);
        if (partyId >= 0 && party == null) partyId = -1;

        for (UUID uuid : new ArrayList<>(crew)) {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p == null) { // logged out
                drop(server, uuid);
                continue;
            }
            if (party != null && !party.members().contains(uuid)) { // left the party
                drop(server, uuid);
                // Sent after drop, so if this was the last member the lock is already open when
                // the callback runs.
                strayed.accept(p, null); // null → "left the party"
                continue;
            }
            if (present.test(p)) {          // still present → held
                away.remove(uuid);
                continue;
            }
            // Not present: dropped once away for AWAY_TICKS.
            if (away.merge(uuid, 20, Integer::sum) >= AWAY_TICKS) {
                // Read before drop, which may empty the crew and open the lock.
                boolean last = crew.size() == 1;
                drop(server, uuid);
                strayed.accept(p, last); // last crew member out → true
            }
        }
        if (crew.isEmpty() && holder != null) open(server);
    }

    /** The waitlist, cleared — handed to the caller to notify. */
    public synchronized List<UUID> takeWaiting() {
        // Copy then clear, so each waiter is handed out once; open will no longer message them.
        List<UUID> out = new ArrayList<>(waiting);
        waiting.clear();
        return out;
    }

    public synchronized void addWaiting(ServerPlayer player) {
        waiting.add(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        for (EncounterLock lock : ALL.values()) {
            // Monitor held only for the waitlist; release takes it again by itself.
            synchronized (lock) {
                lock.waiting.remove(p.getUUID());
            }
            if (!lock.id.equals(ULTRON)) { // Ultron's lock is not released on logout.
                lock.release(p);
            }
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        for (EncounterLock lock : ALL.values()) {
            synchronized (lock) {
                // Clears state directly without running the open hooks or messaging waiters; the
                // locks themselves stay in ALL.
                lock.holder = null;
                lock.partyId = -1;
                lock.crew.clear();
                lock.away.clear();
                lock.waiting.clear();
            }
        }
    }
}
