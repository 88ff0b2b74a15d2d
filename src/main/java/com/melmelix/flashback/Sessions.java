package com.melmelix.flashback;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.SceneSkips;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flight.Flight;
import com.melmelix.lostintime.FrozenLegacy;
import com.melmelix.quest.StoryErase;
import com.melmelix.quest.StoryMode;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.story.ChapterProgress;
import com.melmelix.story.StoryLock;
import com.melmelix.vibranium.VibraniumShields;
import com.melmelix.watcher.WatcherHooks;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.SceneBreak;
import com.melmelix.world.realm.Realm;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The server-side model of who is in a flashback. Each session owns one slot of the flashback
 * dimension; when its last player leaves, the entities it tracked are discarded and the blocks its
 * sets touched are rebuilt.
 *
 * <p>Entities a session creates carry a persistent-data tag, {@code "<session>:<epoch>"}. The epoch
 * is bumped whenever the story moves to another area, so leftovers from an earlier area, or from a
 * session that no longer exists, are refused when they load. Dropped items not tagged to be kept and
 * experience orbs are refused in the dimension as well.
 *
 * <p>Each player's return spot is stashed before they go in, and the per-player presentation state is
 * pushed with {@link FlashbackNetwork.StateMsg} only when it changes.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Sessions {

    private Sessions() {}

    static final Logger LOGGER = LogUtils.getLogger();

    static final String OWNER_TAG = "melmelix_fb_owner";

    /** Ticks after login before a player's flashback state is settled. */
    private static final int LOGIN_DELAY = 10;

    private static final Map<UUID, StorySession> BY_PLAYER = new ConcurrentHashMap<>();
    private static final List<StorySession> SESSIONS = new ArrayList<>();

    /** Players a session is moving right now — their dimension change is the session's own. */
    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, Integer> PENDING = new HashMap<>();
    private static final Map<UUID, Long> SENT = new HashMap<>();

    /** Per-{session, step, phase} failures already reported — a broken scene must not spam every tick. */
    private static final Set<String> FAILED = new HashSet<>();

    /** Depth of the step-advance call stack, so a scene that advances in a loop cannot hang the server. */
    private static int depth;

    /**
     * One staged gate: a vehicle the whole party boards before being moved on together.
     */
    static final class Gate {
        final UUID vehicle;
        final FlashbackLayout.Area area;
        final Vec3 to;
        final float yaw;
        final SessionStep next;
        /**
         * Members who used the gate but could not take a seat; they count as ready while they stay
         * within range of the vehicle.
         */
        final Set<UUID> standing = new HashSet<>();
        /** Last known place of the vehicle, kept while it is unloaded so the range test still works. */
        Vec3 at;
        Gate(UUID vehicle, FlashbackLayout.Area area, Vec3 to, float yaw, SessionStep next, Vec3 at) {
            this.vehicle = vehicle; this.area = area; this.to = to; this.yaw = yaw; this.next = next;
            this.at = at;
        }
    }

    // ---------------------------------------------------------------- starting / closing

    /**
     * Opens a session for {@code players} at {@code first}; each player returns to {@code returnTo},
     * or to where they stand if that is close to it.
     */
    public static StorySession start(Collection<ServerPlayer> players, SessionStep first, Stash.Return returnTo) {
        return start(players, first, p -> ownSpot(p, returnTo));
    }

    /**
     * Opens a session for {@code players} at {@code first}. Each player's return spot is given by
     * {@code returnOf(player)}, so each player returns to their own place.
     *
     * <p>Players who are disconnected, dead, spectating, already in a session or held by another story
     * are left out. Returns the new session, or {@code null} when nobody could be moved, story mode is
     * off, the dimension is missing or every slot is busy.
     */
    public static StorySession start(Collection<ServerPlayer> players, SessionStep first,
                                     Function<ServerPlayer, Stash.Return> returnOf) {
        if (players == null || first == null) return null;

        List<ServerPlayer> who = new ArrayList<>();
        MinecraftServer server = null;
        for (ServerPlayer p : players) {
            if (p == null || p.hasDisconnected() || !p.isAlive() || p.isSpectator()) continue;
            if (of(p) != null || who.contains(p)) continue;
            // Held by another story.
            if (StoryLock.inKolkata(p) || StoryLock.inJotunheim(p)) continue;
            who.add(p);
            server = p.server;
        }
        if (who.isEmpty()) return null;

        if (StoryMode.off(server)) return null;

        if (server.getLevel(Flashback.KEY) == null) {
            LOGGER.error("Infinity Bound: the flashback dimension is missing; no session started");
            return null;
        }

        int slot = freeSlot();
        if (slot < 0) return null;                                        // every slot busy
        // Cleaning before use rebuilds whatever an earlier session in this slot left, in case it
        // ended without cleaning, such as across a restart.
        cleanSlot(server, slot);                                          // the slot starts from a clean set

        StorySession s = new StorySession(UUID.randomUUID().toString(), slot, server, first);
        SESSIONS.add(s);

        for (ServerPlayer p : who) {
            prepare(p);
            Stash.Return r = returnOf == null ? null : returnOf.apply(p);
            if (r == null) r = new Stash.Return(p.level().dimension(), p.position(), p.getYRot());
            // A return spot inside the flashback dimension is no return: use the one already stashed,
            // or the world spawn.
            if (Flashback.isLevel(r.dimension())) {
                // Prefers an earlier stashed return that is outside the flashback, so a player
                // re-entering from inside still goes back to the real world.
                Stash.Return held = Stash.returnOf(server, p.getUUID());
                r = held != null && !Flashback.isLevel(held.dimension()) ? held
                        : new Stash.Return(Level.OVERWORLD,
                                Vec3.atBottomCenterOf(server.overworld().getSharedSpawnPos()), 0.0f);
            }
            Stash.save(p, r);
            // They arrive fresh.
            p.removeAllEffects();
            p.clearFire();
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(5.0f);
            s.members.add(p.getUUID());
            BY_PLAYER.put(p.getUUID(), s);
            s.stages.put(p.getUUID(), FlashbackPowers.Stage.NONE);
            s.grey.put(p.getUUID(), true);
        }

        // The move happens on black; until then the session is in transition.
        s.transition = true;
        // Fade timings are in ticks; arrive runs once the screen is covered.
        Fade.fade(who, 20, 25, 30, 0x000000, () -> arrive(s));

        LOGGER.info("Infinity Bound: flashback session {} started in slot {} at {} for {} player(s)",
                s.id, slot, first, who.size());
        return s;
    }

    /**
     * The spot a player should return to: where they stand when that is in the same dimension and
     * within 48 blocks of {@code r}, otherwise {@code r} itself.
     */
    private static Stash.Return ownSpot(ServerPlayer p, Stash.Return r) {
        if (r == null) return new Stash.Return(p.level().dimension(), p.position(), p.getYRot());
        if (p.level().dimension().equals(r.dimension())
                && p.position().distanceToSqr(r.pos()) < 48.0 * 48.0) {
            return new Stash.Return(r.dimension(), p.position(), p.getYRot());
        }
        return r;
    }

    /**
     * Ends what a player was in before the flashback and switches off their flight and powers, so
     * none of it follows them in.
     */
    private static void prepare(ServerPlayer p) {
        try { com.melmelix.world.SceneBreak.breakFor(p); }
        catch (RuntimeException e) { LOGGER.warn("Infinity Bound: couldn't end what a player was in before the flashback", e); }

        com.melmelix.cinema.SceneCam.stop(p);

        try {
            Flight.stop(p);
            com.melmelix.ability.ServerAbilities.silence(p, m -> true);
        } catch (RuntimeException e) {
            LOGGER.warn("Infinity Bound: couldn't switch a player's powers off before the flashback", e);
        }

        p.stopRiding();
        p.closeContainer();
    }

    /** The first slot index no live session holds, or -1 when every slot is busy. */
    private static int freeSlot() {
        // Sixteen slots at most; a session whose slot lies outside 0..15 does not reserve anything
        // here.
        boolean[] used = new boolean[16];
        for (StorySession s : SESSIONS) {
            if (!s.ended && s.slot >= 0 && s.slot < used.length) used[s.slot] = true;
        }
        for (int i = 0; i < used.length; i++) if (!used[i]) return i;
        return -1;
    }

    // ---------------------------------------------------------------- arrival and advance

    /**
     * Brings the whole session in once the fade has covered the screen: moves every member to the
     * respawn point, enters the first phase, and moves them again if the phase chose another spot.
     */
    private static void arrive(StorySession s) {
        if (s.ended) return;                                              // everyone left during the fade
        ServerLevel level = s.level();
        List<ServerPlayer> who = new ArrayList<>();
        for (UUID id : s.members) {
            ServerPlayer p = s.server.getPlayerList().getPlayer(id);
            if (p != null && !p.hasDisconnected()) who.add(p);
        }
        if (level == null || who.isEmpty()) { s.transition = false; end(s); return; }

        // Aim the respawn at the area's entry unless one is already set in this area.
        if (s.respawnArea != s.step.area || (s.respawn[0] == 0 && s.respawn[2] == 0)) {
            Vec3 e = SetGuard.entry(s.step.area);
            s.setRespawn(s.step.area, e.x, e.y, e.z, 0.0f);
        }

        // A first landing spot, before the phase has built its set.
        Vec3 provisional = s.respawnPoint();
        preload(level, provisional);
        for (ServerPlayer p : who) {
            p.stopRiding();
            carry(p, level, provisional, s.respawnYaw(), 0.0f);
        }

        // Cleared before enter so a phase that ends or advances the session from its entry is not
        // blocked by the transition flag.
        s.transition = false;                                            // end() must be callable from here on
        s.stepTicks = 0;
        if (s.step == SessionStep.END) { finish(s); return; }

        enter(s);

        // The phase may have moved the respawn; carry everyone there while the screen is still dark.
        Vec3 spot = s.respawnPoint();
        // Second move only when the phase shifted the respawn by more than a hundredth of a block
        // (distance squared above 1e-4).
        if (spot.distanceToSqr(provisional) > 1e-4) {
            preload(level, spot);
            for (ServerPlayer p : s.present()) carry(p, level, spot, s.respawnYaw(), 0.0f);
        }
        Fade.holdThrough(s.present(), 32);
        for (ServerPlayer p : s.present()) sendState(p);
    }

    /** The session a player is in, or {@code null}. */
    public static StorySession of(ServerPlayer p) {
        return p == null ? null : BY_PLAYER.get(p.getUUID());
    }

    public static StorySession of(UUID player) {
        return player == null ? null : BY_PLAYER.get(player);
    }

    /** All sessions. The returned list is a snapshot. */
    public static Collection<StorySession> all() {
        return List.copyOf(SESSIONS);
    }

    /** The live session that owns {@code slot}, or {@code null}. */
    public static StorySession inSlot(int slot) {
        for (StorySession s : SESSIONS) {
            if (!s.ended && s.slot == slot) return s;
        }
        return null;
    }

    /** Whether {@code e} is being moved by a session right now. */
    static boolean moving(Entity e) {
        return e != null && MOVING.contains(e.getUUID());
    }

    /**
     * Moves {@code p} to {@code at} in {@code level}, marking the move as the session's while it runs
     * so the dimension-change handlers let it through.
     */
    static void carry(ServerPlayer p, ServerLevel level, Vec3 at, float yaw, float pitch) {
        if (p == null || level == null || at == null) return;
        // Make sure there is ground at the destination before they land.
        if (Flashback.isLevel(level)) SetGuard.footing(level, at);
        UUID id = p.getUUID();
        // MOVING must be set before the teleport and cleared in finally, or a failed teleport
        // would leave the player marked and every later dimension change of theirs would be forced
        // through.
        MOVING.add(id);
        try {
            RealmGuard.authorized(() ->
                    p.teleportTo(level, at.x, at.y, at.z, yaw, pitch));
        } finally {
            MOVING.remove(id);
        }
        // A move is a clean break: no momentum or fall distance carries over.
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.resetFallDistance();
        Barriers.forget(p);
    }

    /** Makes sure the set around {@code at} exists in {@code level} before anyone lands there. */
    static void preload(ServerLevel level, Vec3 at) {
        SetGuard.ensure(level, at, 3);
    }

    // ---------------------------------------------------------------- movement safety

    /** Cancels a session-driven travel early, so other listeners see it as cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravelFirst(EntityTravelToDimensionEvent event) {
        // Cancelling at highest priority makes every ordinary listener see the session's own move
        // as already refused, so none of them acts on it; the lowest-priority handler then lifts
        // the cancel.
        if (moving(event.getEntity())) event.setCanceled(true);
    }

    /**
     * ...and undoes the cancel at the end, so the session's own move goes through whatever other
     * listeners decided — except into a dimension the story has erased.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onTravelLast(EntityTravelToDimensionEvent event) {
        if (!moving(event.getEntity())) return;
        // A move into an erased dimension stays cancelled even when the session asked for it.
        if (event.getEntity().getServer() != null
                && StoryErase.erased(event.getEntity().getServer(), event.getDimension())) {
            return;
        }
        // Runs with receiveCanceled so it sees the cancel set above, or one set by any other
        // listener, and overrides it.
        event.setCanceled(false);
    }

    // ---------------------------------------------------------------- steps

    /**
     * Advances {@code s} to {@code next}: runs the current phase's exit, closes any gate, discards
     * the tracked entities and bumps the epoch when the area changes, enters the new phase, and
     * carries members who are not in the new area to its respawn point.
     */
    static void advance(StorySession s, SessionStep next) {
        if (s == null || s.ended || next == null) return;
        // At most 32 nested advances; the 33rd call returns without changing the step, leaving the
        // session at whatever step it reached.
        if (depth >= 32) {
            // A step that keeps advancing from its own entry: stop rather than overflow the stack.
            LOGGER.error("Infinity Bound: flashback session {} advanced in a loop at {}; stopped",
                    s.id, s.step);
            return;
        }
        depth++;
        try {
            Phase old = Phases.of(s.step);
            if (old != null) {
                try { old.exit(s); } catch (RuntimeException e) { failed(s, "exit", e); }
            }
            // A gate belongs to the step that opened it.
            closeGate(s);
            FlashbackLayout.Area oldArea = s.step.area;
            s.step = next;
            s.stepTicks = 0;
            // Each step starts with empty per-step data and no skip on offer.
            s.data = new CompoundTag();
            s.skip = null;

            boolean changed = next.area != oldArea;
            if (changed) {
                discardTracked(s);                                        // last area's entities
                // Entities spawned under the previous epoch no longer match and are refused by
                // onJoin when reloaded.
                s.epoch++;                                                // leftovers of the old area are refused on load
                if (s.respawnArea != next.area) {
                    Vec3 e = SetGuard.entry(next.area);
                    s.setRespawn(next.area, e.x, e.y, e.z, 0.0f);
                }
            }

            // END completes the session instead of entering a phase, and skips the catch-up move
            // below.
            if (next == SessionStep.END) { finish(s); return; }

            enter(s);

            // Bring anyone not yet in the new area to its respawn point.
            if (changed && !s.transition && !s.ended) {
                ServerLevel level = s.level();
                Vec3 spot = s.respawnPoint();
                boolean loaded = false;
                for (ServerPlayer p : s.present()) {
                    if (s.inArea(p)) continue;                            // already there
                    // The destination is preloaded once, and only if someone actually needs
                    // carrying.
                    if (!loaded) { preload(level, spot); loaded = true; }
                    p.stopRiding();
                    carry(p, level, spot, s.respawnYaw(), 0.0f);
                }
            }
        } finally {
            depth--;
        }
    }

    private static void enter(StorySession s) {
        Phase ph = Phases.of(s.step);
        if (ph == null) return;
        try { ph.enter(s); } catch (RuntimeException e) { failed(s, "enter", e); }
    }

    private static void failed(StorySession s, String what, RuntimeException e) {
        // The key includes session, step and phase, so each distinct failure is logged once per
        // session; end clears these keys.
        if (FAILED.add(s.id + "|" + s.step + "|" + what)) {
            LOGGER.error("Infinity Bound: flashback phase {} failed in {}", s.step, what, e);
        }
    }

    /** Discards every entity the session tracks in the flashback level. */
    private static void discardTracked(StorySession s) {
        ServerLevel level = s.level();
        if (level != null) {
            for (UUID id : s.tracked) {
                Entity e = level.getEntity(id);
                if (e != null && !e.isRemoved()) {
                    // Passengers are ejected first so discarding a vehicle does not take members
                    // with it.
                    e.ejectPassengers();                                  // riders are let off, not discarded
                    e.discard();
                }
            }
        }
        s.tracked.clear();
    }

    /** Registers a box the current step has built into, in coordinates local to its area and slot. */
    static void touched(StorySession s, int lx0, int y0, int lz0, int lx1, int y1, int lz1) {
        int ox = FlashbackLayout.originX(s.step.area);
        int oz = FlashbackLayout.originZ(s.slot);
        // Local X is offset by the area origin and Z by the slot origin; min and max normalise
        // boxes given with corners in either order.
        Ledger.get(s.server).add(s.slot, new int[] {
                ox + Math.min(lx0, lx1), Math.min(y0, y1), oz + Math.min(lz0, lz1),
                ox + Math.max(lx0, lx1), Math.max(y0, y1), oz + Math.max(lz0, lz1) });
    }

    /** Registers a box in world coordinates; the slot is taken from {@code z0}. */
    public static void touchedBox(MinecraftServer server, int x0, int y0, int z0, int x1, int y1, int z1) {
        // The slot comes from z0 alone, so a box is assumed not to straddle slots.
        int slot = FlashbackLayout.slotAt(z0);
        if (server != null && slot >= 0) {
            Ledger.get(server).add(slot, new int[] { x0, y0, z0, x1, y1, z1 });
        }
    }

    /** Registers the 3x3x3 box around {@code pos}. */
    public static void touchedAt(MinecraftServer server, BlockPos pos) {
        int slot = FlashbackLayout.slotAt(pos.getZ());
        if (slot >= 0) {
            Ledger.get(server).add(slot, new int[] {
                    pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1,
                    pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1 });
        }
    }

    // ---------------------------------------------------------------- cleaning

    /**
     * Optional veto on cleaning: returning true for a slot's area keeps that area's boxes on the
     * ledger and leaves their blocks alone when the slot is cleaned.
     */
    public static BiPredicate<Integer, FlashbackLayout.Area> heldElsewhere = (slot, area) -> false;

    /** How many falls out of the set in a row a player is respawned for before being taken out of the session. */
    static final int MAX_VOID_RESPAWNS = 2;

    /** Cleans one slot, skipping the areas {@link #heldElsewhere} holds. */
    private static void cleanSlot(MinecraftServer server, int slot) {
        clean(server, slot, area -> !heldElsewhere.test(slot, area));
    }

    /** Cleans the boxes of {@code slot} whose area {@code areas} accepts. */
    public static void cleanSlotAreas(MinecraftServer server, int slot,
                                      Predicate<FlashbackLayout.Area> areas) {
        if (server == null || slot < 0 || areas == null) return;
        clean(server, slot, areas);
    }

    /** The area a block box belongs to, by the X of its centre, or {@code null} outside every area. */
    private static FlashbackLayout.Area boxArea(int[] b) {
        // Centre X of the box; boxes are sorted into areas 4096 blocks wide centred on multiples
        // of 4096. For example a centre at X 5000 gives floorDiv(7048, 4096) = 1, the second area;
        // X -2049 gives -1, outside every area.
        int cx = (b[0] + b[3]) >> 1;
        int ai = Math.floorDiv(cx + 2048, 4096);
        return ai >= 0 && ai < FlashbackLayout.Area.values().length ? FlashbackLayout.Area.values()[ai] : null;
    }

    private static void clean(MinecraftServer server, int slot,
                              Predicate<FlashbackLayout.Area> take) {
        Ledger ledger = Ledger.get(server);
        List<int[]> all = ledger.boxes.get(slot);
        if (all == null || all.isEmpty()) { ledger.boxes.remove(slot); return; }

        List<int[]> boxes = new ArrayList<>();                            // rebuilt now
        List<int[]> kept = new ArrayList<>();                             // stay on the ledger
        for (int[] b : all) {
            FlashbackLayout.Area a = boxArea(b);
            (a != null && !take.test(a) ? kept : boxes).add(b);
        }
        // Nothing to rebuild: the ledger is left untouched and not marked dirty.
        if (boxes.isEmpty()) return;
        if (kept.isEmpty()) ledger.boxes.remove(slot); else ledger.boxes.put(slot, kept);
        ledger.setDirty();

        // Rebuilding puts back the realm's own terrain the sets displaced.
        ServerLevel level = server.getLevel(Flashback.KEY);
        Realm realm = Realm.of(Flashback.KEY);
        if (level == null || realm == null) return;
        for (int[] b : boxes) {
            try {
                // Y is clamped to the realm's height range so a box reaching past it cannot ask
                // for a rebuild outside the world.
                realm.rebuild(level,
                        b[0], Math.max(realm.minY(), b[1]), b[2],
                        b[3], Math.min(realm.maxY(), b[4]), b[5]);
            } catch (RuntimeException e) {
                LOGGER.warn("Infinity Bound: couldn't put back a flashback set's blocks", e);
            }
        }
    }

    /** The boxes a slot's sets have built into, surviving restarts. */
    static final class Ledger extends SavedData {

        final Map<Integer, List<int[]>> boxes = new HashMap<>();

        static Ledger get(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Ledger::new, Ledger::load, null),
                            "melmelix_flashback_slots");
        }

        void add(int slot, int[] box) {
            List<int[]> list = boxes.computeIfAbsent(slot, k -> new ArrayList<>());
            // Identical boxes are stored once; overlapping but different boxes are all kept.
            for (int[] b : list) if (Arrays.equals(b, box)) return;
            // A slot holds at most 4096 distinct boxes; further ones are dropped silently, and
            // their blocks are not put back on cleaning.
            if (list.size() >= 4096) return;                             // cleaning must stay bounded
            list.add(box);
            setDirty();
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            boxes.forEach((slot, bs) -> {
                for (int[] b : bs) {
                    // Each box is stored as seven ints, slot first; load skips any entry not
                    // exactly seven long.
                    list.add(new IntArrayTag(new int[] { slot, b[0], b[1], b[2], b[3], b[4], b[5] }));
                }
            });
            tag.put("Boxes", list);
            return tag;
        }

        static Ledger load(CompoundTag tag, HolderLookup.Provider registries) {
            Ledger l = new Ledger();
            // Tag type 11 is the int-array tag, matching the IntArrayTag entries written by save.
            ListTag list = tag.getList("Boxes", 11);
            for (int i = 0; i < list.size(); i++) {
                int[] a = list.getIntArray(i);
                if (a.length != 7) continue;
                l.boxes.computeIfAbsent(a[0], k -> new ArrayList<>())
                        .add(new int[] { a[1], a[2], a[3], a[4], a[5], a[6] });
            }
            return l;
        }
    }

    // ---------------------------------------------------------------- waiting on a team

    /** How often the waiting message goes out. */
    private static final int NAG_PERIOD = 20;

    /**
     * Whether every present player of the session satisfies {@code ready}.
     *
     * <p>An empty session is not ready.
     *
     * <p>While anyone is not, the players who are ready are told on the action bar how many are.
     */
    static boolean allPresent(StorySession s, Predicate<ServerPlayer> ready, String waitingKey) {
        List<ServerPlayer> ps = s.present();
        // A null predicate never lets the party through.
        if (ps.isEmpty() || ready == null) return false;

        int n = 0;
        boolean[] ok = new boolean[ps.size()];
        for (int i = 0; i < ps.size(); i++) {
            boolean r;
            // A predicate that throws counts that player as not ready rather than failing the
            // tick.
            try { r = ready.test(ps.get(i)); } catch (RuntimeException e) { r = false; }
            ok[i] = r;
            if (r) n++;
        }
        if (n == ps.size()) return true;

        int now = s.server.getTickCount();
        // The waiting line goes out at most once every NAG_PERIOD ticks, and only to players who
        // are ready.
        if (now - s.lastWaitNote >= NAG_PERIOD) {
            s.lastWaitNote = now;
            Component line = Component.translatable(waitingKey == null || waitingKey.isEmpty()
                            ? "message.melmelix.flashback.waiting" : waitingKey, n, ps.size())
                    .withStyle(ChatFormatting.GRAY);
            for (int i = 0; i < ps.size(); i++) if (ok[i]) ps.get(i).displayClientMessage(line, true);
        }
        return false;
    }

    // ---------------------------------------------------------------- vehicle gate

    /**
     * Stages a vehicle gate: once every member is aboard {@code v} (or standing by it), the party
     * moves to {@code to} facing {@code yaw} and the scene advances to {@code next}.
     *
     * <p>One gate at a time: a new one replaces the old. The vehicle stays boardable until the move.
     */
    static void vehicleGate(StorySession s, SetVehicleEntity v, FlashbackLayout.Area a,
                            Vec3 to, float yaw, SessionStep next) {
        if (s.ended) return;
        closeGate(s);
        if (v == null) {
            LOGGER.warn("Infinity Bound: flashback step {} opened a vehicle gate with no vehicle", s.step);
            return;
        }
        // The vehicle's current position is kept so the standing range test works even if it
        // unloads later.
        s.gate = new Gate(v.getUUID(), a, to, yaw, next, v.position());
        v.setBoardable(true);
    }

    /**
     * Closes the current gate without moving anyone: its vehicle stops being boardable and any member
     * riding it is let off. The vehicle itself is kept.
     */
    private static void closeGate(StorySession s) {
        Gate g = s.gate;
        s.gate = null;
        if (g == null) return;
        ServerLevel level = s.level();
        Entity e = level == null ? null : level.getEntity(g.vehicle);
        if (e instanceof SetVehicleEntity v) {
            v.setBoardable(false);
            for (var rider : List.copyOf(v.getPassengers())) {
                if (rider instanceof ServerPlayer p && s.isMember(p.getUUID())) p.stopRiding();
            }
        }
    }

    /** Using a gate vehicle boards it for the session. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getTarget() instanceof SetVehicleEntity v)) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;

        if (gateUse(p, v)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Boards {@code p} on a gate vehicle. True when the use was the gate's. */
    private static boolean gateUse(ServerPlayer p, SetVehicleEntity v) {
        StorySession s = of(p);
        // Gate use is ignored mid-fade so nobody boards after the party move has begun.
        if (s == null || s.ended || s.gate == null || s.transition) return false;
        if (!v.getUUID().equals(s.gate.vehicle)) return false;
        // Already aboard.
        if (p.getVehicle() == v) return true;
        p.stopRiding();
        if (!p.startRiding(v)) {
            // No seat: they count as ready while standing by the vehicle.
            s.gate.standing.add(p.getUUID());
            p.displayClientMessage(Component.translatable("message.melmelix.flashback.ready_standing")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        return true;
    }

    /**
     * {@code p} is ready when riding the vehicle, or when they used the gate without a seat and are
     * within 8 blocks of the vehicle (or of where it was last seen).
     */
    private static boolean ready(StorySession s, Gate g, ServerPlayer p, Entity v) {
        if (v != null && p.getVehicle() == v) return true;
        // When the vehicle is unloaded the last seen place stands in for it.
        Vec3 at = v != null ? v.position() : g.at;
        return g.standing.contains(p.getUUID()) && p.position().distanceToSqr(at) < 8.0 * 8.0;
    }

    /** Holds a gate until the whole party is ready, then moves them. */
    private static void gateTick(StorySession s) {
        Gate g = s.gate;
        if (g == null) { return; }

        ServerLevel level = s.level();
        Entity v = level == null ? null : level.getEntity(g.vehicle);
        if (v != null) {
            g.at = v.position();
            // Re-asserts boardability each tick in case something else turned it off while the
            // gate is open.
            if (v instanceof SetVehicleEntity sv && !sv.boardable()) sv.setBoardable(true);
        }

        if (!s.allPresent(p -> ready(s, g, p, v), "message.melmelix.flashback.waiting_board")) return;

        // The gate is cleared before the move so later ticks cannot trigger it twice.
        s.gate = null;
        if (v instanceof SetVehicleEntity sv) sv.setBoardable(false);
        // Some vehicles drop the party from the air instead of landing them.
        boolean carry = AirDrop.dropsFrom(v);
        doMove(s, g.area, g.to, g.yaw, g.next, carry);
    }

    /** Moves the whole party now: fade, carry every member, enter the next phase. */
    static void moveAll(StorySession s, FlashbackLayout.Area a, Vec3 to, float yaw, SessionStep next) {
        doMove(s, a, to, yaw, next, false);
    }

    private static void doMove(StorySession s, FlashbackLayout.Area a, Vec3 to, float yaw,
                               SessionStep next, boolean drop) {
        // Ignored while another move or fade is running; the first move wins.
        if (s.ended || s.transition || a == null || to == null) return;
        s.transition = true;

        // Everything below happens on black.
        Fade.black(s.present(), () -> {
            if (s.ended) return;

            if (drop && next != null && s.level() != null) {
                // A successful air drop takes over the rest of the move, including the advance; on
                // failure the party lands on the ground instead.
                try { AirDrop.start(s, a, to, yaw, next); return; }
                catch (RuntimeException e) {
                    LOGGER.error("Infinity Bound: the plane drop failed; arriving on the ground", e);
                }
            }

            ServerLevel level = s.level();
            Vec3 dest = FlashbackLayout.world(a, s.slot, to.x, to.y, to.z);
            if (level != null) {
                preload(level, dest);
                for (ServerPlayer p : s.present()) {
                    p.stopRiding();
                    carry(p, level, dest, yaw, 0.0f);
                }
            }
            // Respawn is set in area-local coordinates, while the carry above uses the world
            // position for the slot.
            s.setRespawn(a, to.x, to.y, to.z, yaw);
            // Cleared before advance so its catch-up move and the new phase run normally.
            s.transition = false;
            if (next != null) advance(s, next);
        });
    }

    // ---------------------------------------------------------------- tick

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();

        if (!PENDING.isEmpty()) {
            List<UUID> due = new ArrayList<>();
            for (Map.Entry<UUID, Integer> e : PENDING.entrySet()) {
                // Entries are collected first and removed afterwards so the map is not changed
                // while it is iterated.
                if (now >= e.getValue()) due.add(e.getKey());
            }
            for (UUID id : due) {
                PENDING.remove(id);
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null) {
                    try { settleLogin(p); }
                    catch (RuntimeException e) {
                        LOGGER.error("Infinity Bound: couldn't give a player's things back from the flashback", e);
                    }
                }
            }
        }

        for (StorySession s : List.copyOf(SESSIONS)) {
            // Ended sessions are dropped from the list here, one tick after end.
            if (s.ended) { SESSIONS.remove(s); continue; }
            try {
                tickMembers(s);
                if (!s.ended && !s.transition) tickScene(s);
            } catch (RuntimeException e) {
                failed(s, "tick", e);
            }
        }

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // State is also pushed to players who were sent something before and to anyone
            // standing in the flashback, so leaving a session resets the client.
            if (BY_PLAYER.containsKey(p.getUUID()) || SENT.containsKey(p.getUUID())
                    || Flashback.isLevel(p.level())) {
                sendState(p);
            }
        }
    }

    /** Containment: a member who left the dimension leaves the session; one off their slot is carried back. */
    private static void tickMembers(StorySession s) {
        if (s.transition) return;                                         // mid-fade: positions are owned by the fade
        ServerLevel level = s.level();
        for (UUID id : List.copyOf(s.members)) {
            ServerPlayer p = s.server.getPlayerList().getPlayer(id);
            // Players being carried right now are skipped; their level may be mid-change.
            if (p == null || MOVING.contains(id)) continue;

            if (!Flashback.isLevel(p.level())) {
                LOGGER.info("Infinity Bound: {} left the flashback outside its story; session left",
                        p.getGameProfile().getName());
                leave(s, p, true, false);
                continue;
            }

            // Z decides the slot, so a member who wandered into a neighbouring slot is pulled back
            // to their own respawn.
            if (FlashbackLayout.slotAt(p.blockPosition().getZ()) != s.slot && level != null) {
                carry(p, level, s.respawnPoint(), s.respawnYaw(), 0.0f);
            }
        }
        if (s.members.isEmpty()) end(s);
    }

    /** Ticks the current phase and its gate; a step without a phase is passed over. */
    private static void tickScene(StorySession s) {
        if (s.ended || s.transition) return;
        s.stepTicks++;
        if (s.step == SessionStep.END) { finish(s); return; }
        Phase ph = Phases.of(s.step);
        if (ph == null) {
            if (s.missingLogged.add(s.step)) {
                LOGGER.warn("Infinity Bound: flashback step {} has no phase; passed over", s.step);
            }
            // A step without a phase advances straight on; repeated missing phases are bounded by
            // the advance depth limit.
            advance(s, s.step.next());
            return;
        }
        try { ph.tick(s); } catch (RuntimeException e) { failed(s, "tick", e); }
        // The gate is checked after the phase so a phase that advanced or started a move this tick
        // is not followed by a stale gate.
        if (!s.ended && !s.transition) gateTick(s);
    }

    /** Every flashback scene on {@code server} whose phase currently offers a skip. */
    public static void skippableScenes(MinecraftServer server, List<CutsceneSkip.Scene> out) {
        for (StorySession s : SESSIONS) {
            if (s.ended || s.transition || s.skip == null || s.server != server) continue;

            BooleanSupplier still = s.skip;
            boolean on;
            try { on = still.getAsBoolean(); } catch (RuntimeException e) { on = false; }
            List<ServerPlayer> who = s.present();
            ServerLevel level = s.level();
            if (!on || who.isEmpty() || level == null) continue;

            out.add(new CutsceneSkip.Scene(s, level, who.get(0).position(),
                    // Valid only while the same skip of the same step is still on offer.
                    () -> !s.ended && !s.transition && s.skip == still && still.getAsBoolean(),
                    () -> {
                        tickScene(s);
                        for (ServerPlayer p : s.present()) com.melmelix.cinema.SceneCam.advance(p);
                    },
                    600 * 4,
                    s::present));
        }
    }

    // ---------------------------------------------------------------- per-player state

    /**
     * Packs a player's flashback state into one number: bit 0 in a session, the area + 1 from bit 1,
     * the stage from bit 6, greyscale in bit 9, and the cloud scroll's float bits in the top 32 bits.
     * Comparing two of these tells whether anything changed.
     */
    private static long pack(ServerPlayer p) {
        StorySession s = of(p);
        if (s == null) return 0L;
        long bits = 1L
                | ((long) (s.step.area.ordinal() + 1)) << 1
                | ((long) s.stageOf(p.getUUID()).ordinal()) << 6
                | (s.greyscale(p.getUUID()) ? 1L << 9 : 0L);
        // The cloud scroll's raw float bits fill the top 32 bits, so any change in scroll, even a
        // sign flip of zero, counts as a change and is resent. Area + 1 keeps the area field
        // non-zero inside a session, so a session state never packs to 0.
        return bits | ((long) Float.floatToIntBits(s.cloudScroll)) << 32;
    }

    /** Pushes the player's flashback state to them. No-op when nothing changed. */
    static void sendState(ServerPlayer p) {
        long now = pack(p);
        Long was = SENT.get(p.getUUID());
        // Unboxed comparison of the stored Long against the packed value; equal means the client
        // already has this state.
        if (was != null && was == now) return;
        // The first push to a player outside any session still sends an explicit "not in a
        // flashback" message once, and records 0 so the next identical tick is skipped.
        if (now == 0L && was == null) {
            SENT.put(p.getUUID(), 0L);
            FlashbackNetwork.send(p, new FlashbackNetwork.StateMsg(false, -1, 0, false, 0.0f));
            return;
        }

        SENT.put(p.getUUID(), now);
        StorySession s = of(p);
        // Reached when the player just left a session: the packed value changed to 0 from a
        // non-zero one, so the client is told it is out.
        if (s == null) { FlashbackNetwork.send(p, new FlashbackNetwork.StateMsg(false, -1, 0, false, 0.0f)); return; }
        FlashbackNetwork.send(p, new FlashbackNetwork.StateMsg(
                true, s.step.area.ordinal(), s.stageOf(p.getUUID()).ordinal(),
                s.greyscale(p.getUUID()), s.cloudScroll));
    }

    // ---------------------------------------------------------------- containment

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Only players in the flashback dimension are held back from dying.
        if (!(event.getEntity() instanceof ServerPlayer p) || !Flashback.isLevel(p.level())) return;

        // Deaths the watcher hooks let through are real ones.
        if (WatcherHooks.diesHere(p)) return;

        // The death is cancelled and the player restored in full; in a session they are then
        // respawned.
        event.setCanceled(true);
        p.setHealth(p.getMaxHealth());
        p.removeAllEffects();
        p.clearFire();
        p.setAirSupply(p.getMaxAirSupply());
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.resetFallDistance();
        p.getFoodData().setFoodLevel(20);

        StorySession s = of(p);
        if (s == null) {
            // Not in a session: settle their stash on the next tick, or send them home if they
            // fell below the floor.
            if (Stash.has(p.server, p.getUUID()) || Stash.unconfirmed(p.server, p.getUUID())) {
                // Scheduled for the current tick, so the next server tick settles them.
                PENDING.put(p.getUUID(), p.server.getTickCount());
            } else if (p.getY() < 2.0) {
                Stash.sendHome(p, null);
            }
            return;
        }
        respawn(s, p);
    }

    /** Falls out of the set in a row, per player. */
    private static final Map<UUID, Integer> FALLS = new ConcurrentHashMap<>();

    /**
     * A player fell out of the set: respawn them, or, after more than {@link #MAX_VOID_RESPAWNS}
     * falls in a row, take them out of the session and send them home.
     */
    public static void voidFall(StorySession s, ServerPlayer p) {
        // Counts falls in a row; footed resets the count once they stand on something above Y 2.
        int n = FALLS.merge(p.getUUID(), 1, Integer::sum);
        // The first MAX_VOID_RESPAWNS falls respawn; the next one takes the player out.
        if (n <= MAX_VOID_RESPAWNS) { respawn(s, p); return; }

        FALLS.remove(p.getUUID());

        Vec3 at = s.respawnPoint();
        ServerLevel level = s.level();
        LOGGER.error("Infinity Bound: {} fell out of flashback session {} {} times in a row "
                        + "(step {}, respawn {}, footing {}); taken out of the session",
                p.getGameProfile().getName(), s.id, n, s.step, at,
                level != null && SetGuard.hasFooting(level, at));
        leave(s, p, true, true);
        p.sendSystemMessage(Component.translatable("message.melmelix.flashback.void_abort")
                .withStyle(ChatFormatting.RED));
    }

    /** A player standing on something or riding is no longer falling; forget the count. */
    static void footed(ServerPlayer p) {
        if (!FALLS.isEmpty() && p.getY() >= 2.0
                && (p.onGround() || p.isPassenger())) {
            FALLS.remove(p.getUUID());
        }
    }

    /** Puts {@code p} back at the session's respawn point behind a short fade and lets the phase take them in again. */
    static void respawn(StorySession s, ServerPlayer p) {
        // Powers are refreshed even when the session has ended or has no level.
        FlashbackPowers.refresh(p);
        ServerLevel level = s.level();
        if (level == null || s.ended) return;
        Vec3 at = s.respawnPoint();
        p.stopRiding();
        preload(level, at);
        carry(p, level, at, s.respawnYaw(), 0.0f);
        Fade.fade(List.of(p), 0, 12, 22, 0x000000, null);

        Phase ph = Phases.of(s.step);
        // A mid-fade session does not get a rejoin; the fade's own move will place everyone.
        if (ph != null && !s.transition) {
            try { ph.rejoin(s, p); } catch (RuntimeException e) { failed(s, "rejoin", e); }
        }
    }

    // ---------------------------------------------------------------- leaving

    /**
     * Removes {@code p} from {@code s} and rewinds their chapter progress to the cave. When they are
     * {@code online}, their stash is restored ({@code home} is passed on to {@link Stash#restore}).
     * The session ends when its last member leaves.
     */
    private static void leave(StorySession s, ServerPlayer p, boolean online, boolean home) {
        UUID id = p.getUUID();
        FALLS.remove(id);
        s.members.remove(id);
        // Removes the mapping only if it still points at this session.
        BY_PLAYER.remove(id, s);
        s.stages.remove(id);
        s.grey.remove(id);
        if (s.gate != null) s.gate.standing.remove(id);
        if (p.getVehicle() != null) p.stopRiding();

        // Leaving always rewinds chapter progress, including on logout.
        ChapterProgress.rewindToCave(s.server, id);

        if (online) {
            com.melmelix.cinema.SceneCam.stop(p);
            com.melmelix.bossfight.Cutscenes.release(p);
            Stash.restore(p, home);
            ScreenFx.shake(p, 0, 0.0f);
            sendState(p);
            p.displayClientMessage(Component.translatable("message.melmelix.flashback.left")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        // The last member leaving ends the session and cleans its slot.
        if (s.members.isEmpty()) end(s);
    }

    /**
     * Pulls {@code p} out of their session and sends them home; without a session, restores a stash
     * they still have.
     */
    public static void abandon(ServerPlayer p) {
        if (p == null) return;

        StorySession s = of(p);
        if (s != null) { leave(s, p, true, true); return; }

        // A leftover stash without a session also rewinds progress before restoring, as at login.
        if (Stash.has(p.server, p.getUUID()))         { ChapterProgress.rewindToCave(p.server, p.getUUID()); Stash.restore(p, true); sendState(p); }
        else if (Stash.unconfirmed(p.server, p.getUUID()) && Flashback.isLevel(p.level())) Stash.restore(p, true);
    }

    /**
     * Completes the flashback: on a fade, marks each member's progress, returns them home together,
     * ends the session and plays the cave's Frozen Legacy scene for those who came back.
     */
    public static void finish(StorySession s) {
        // finishing guards against a second finish while the first fade is still running.
        if (s == null || s.ended || s.finishing) return;
        s.finishing = true;
        s.transition = true;
        closeGate(s);

        Fade.fade(s.present(), 25, 30, 40, 0xCFEFFF, () -> {
            List<ServerPlayer> back = new ArrayList<>();
            for (UUID id : List.copyOf(s.members)) {
                ServerPlayer p = s.server.getPlayerList().getPlayer(id);
                if (p == null) continue;
                // Marks the completed chapter's progress with this fixed value before the player
                // returns.
                ChapterProgress.mark(p, 103079215104L);
                s.members.remove(id);
                BY_PLAYER.remove(id, s);
                if (p.getVehicle() != null) p.stopRiding();
                com.melmelix.cinema.SceneCam.stop(p);
                ScreenFx.shake(p, 0, 0.0f);
                Stash.restore(p, true);
                sendState(p);
                back.add(p);
            }

            // end runs after members are removed, so it neither restores nor rewinds them a second
            // time.
            end(s);

            Fade.holdThrough(back, 42);

            if (!back.isEmpty()) {
                try { FrozenLegacy.onReturned(back); }
                catch (RuntimeException | LinkageError e) {
                    LOGGER.error("Infinity Bound: the cave's Frozen Legacy scene failed", e);
                }
            }
        });
    }

    /** Ends a session outright: discards its entities, cleans its slot and forgets its members. */
    static void end(StorySession s) {
        if (s.ended) return;
        s.ended = true;
        closeGate(s);
        discardTracked(s);
        // Only mappings still pointing at this session are removed, leaving any newer session of
        // the same player intact.
        for (UUID id : List.copyOf(s.members)) BY_PLAYER.remove(id, s);
        s.members.clear();
        cleanSlot(s.server, s.slot);
        FAILED.removeIf(k -> k.startsWith(s.id + "|"));
        LOGGER.info("Infinity Bound: flashback session {} ended (slot {} freed)", s.id, s.slot);
    }

    // ---------------------------------------------------------------- player lifecycle

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;

        StorySession s = of(p);
        // Leaving offline skips the stash restore; the stash stays and the next login settles it.
        if (s != null) leave(s, p, false, false);                        // their stash is settled on the next login

        PENDING.remove(p.getUUID());
        SENT.remove(p.getUUID());
        MOVING.remove(p.getUUID());
        Barriers.forget(p);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        SENT.remove(p.getUUID());
        sendState(p);
        // A player with a stash, or logging in inside the flashback, is settled a few ticks later.
        if (Stash.has(p.server, p.getUUID()) || Stash.unconfirmed(p.server, p.getUUID())
                || Flashback.isLevel(p.level())) {
            // Settlement waits LOGIN_DELAY ticks after login instead of running during it.
            PENDING.put(p.getUUID(), p.server.getTickCount() + LOGIN_DELAY);
        }
    }

    /**
     * Settles a player who logged in with a stash or inside the flashback dimension: restores their
     * stash, confirms it, or sends them home.
     */
    private static void settleLogin(ServerPlayer p) {
        // A player already in a session again is left alone.
        if (of(p) != null) return;                                       // in a session

        if (Viewing.settleLogin(p)) { sendState(p); return; }

        MinecraftServer server = p.server;
        if (Stash.has(server, p.getUUID())) {
            // A stash with no session: their session ended without returning them.
            ChapterProgress.rewindToCave(server, p.getUUID());
            Stash.restore(p, true);
            p.displayClientMessage(Component.translatable("message.melmelix.flashback.woke")
                    .withStyle(ChatFormatting.GRAY), false);
        } else if (Stash.unconfirmed(server, p.getUUID())) {
            // Unconfirmed and still in the flashback means they were carried in and never out, so
            // the stash is restored.
            if (Flashback.isLevel(p.level())) Stash.restore(p, true);    // carried in, never carried out
            else Stash.confirm(server, p.getUUID());                     // in a real dimension after all
        } else if (Flashback.isLevel(p.level())
                && (!p.isCreative() || !p.hasPermissions(2))) {
            // Nothing holds them in the flashback dimension; only creative operators may stay.
            Stash.sendHome(p, null);
        }

        sendState(p);
    }

    /**
     * Confirms an unconfirmed stash when the player's file is saved outside the flashback, with no
     * session and no pending settlement.
     */
    @SubscribeEvent
    public static void onSaveToFile(PlayerEvent.SaveToFile event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Confirmation waits while a settlement is pending, so settleLogin decides first.
        if (Flashback.isLevel(p.level()) || of(p) != null || PENDING.containsKey(p.getUUID())) return;
        if (Stash.unconfirmed(p.server, p.getUUID())) Stash.confirm(p.server, p.getUUID());
    }

    // ---------------------------------------------------------------- loading

    /**
     * Keeps the flashback dimension to what its sessions create: items not tagged to be kept and
     * experience orbs are refused, and so is anything tagged for a session that is gone or for an
     * earlier area of a live one.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!Flashback.isLevel(event.getLevel())) return;

        Entity e = event.getEntity();
        if (e instanceof ItemEntity item) {
            if (!item.getTags().contains("melmelix_fb_keep")) {
                event.setCanceled(true);
                // A freshly dropped vibranium shield goes back to a player who should have one.
                if (!event.loadedFromDisk()) giveBackShield(item);
            }
            return;
        }
        if (e instanceof ExperienceOrb) { event.setCanceled(true); return; }

        CompoundTag pd = e.getPersistentData();
        if (!pd.contains(OWNER_TAG)) return;

        String owner = pd.getString(OWNER_TAG);
        // The last colon splits the tag; an unparsable or missing epoch becomes -1, which no live
        // session matches, since epochs start from a session's initial value and only rise.
        int colon = owner.lastIndexOf(':');
        String id = colon < 0 ? owner : owner.substring(0, colon);
        int epoch;
        try { epoch = colon < 0 ? -1 : Integer.parseInt(owner.substring(colon + 1)); }
        catch (NumberFormatException ex) { epoch = -1; }

        for (StorySession s : SESSIONS) {
            if (!s.ended && s.id.equals(id)) {
                // A live session's entity loads only if its epoch matches the current one.
                if (s.epoch != epoch) event.setCanceled(true);           // a previous area's leftovers
                return;
            }
        }
        event.setCanceled(true);                                         // its session is gone
    }

    /**
     * Gives a dropped vibranium shield to the nearest player within 64 blocks who is at the full
     * stage and carries no shield: into the off hand if it is empty, otherwise the inventory.
     */
    private static void giveBackShield(ItemEntity item) {
        Item shield = VibraniumShields.VIBRANIUM_SHIELD.get();
        if (!item.getItem().is(shield)) return;
        if (!(item.level() instanceof ServerLevel level)) return;

        ServerPlayer best = null;
        // 4096 is 64 squared: only players within 64 blocks qualify.
        double bestD = 4096.0;
        for (ServerPlayer p : level.players()) {
            StorySession s = of(p);
            if (s == null || s.stageOf(p.getUUID()) != FlashbackPowers.Stage.FULL) continue;
            boolean has = false;
            // Any shield anywhere in the inventory, off hand included, rules the player out.
            for (int i = 0; i < p.getInventory().getContainerSize() && !has; i++) {
                has = p.getInventory().getItem(i).is(shield);
            }
            double d = p.distanceToSqr(item);
            if (!has && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        if (best == null) return;

        // The item entity itself is refused by the caller; a copy of its stack is handed over.
        ItemStack give = item.getItem().copy();
        if (best.getOffhandItem().isEmpty()) best.setItemSlot(EquipmentSlot.OFFHAND, give);
        else best.getInventory().add(give);
    }

    // ---------------------------------------------------------------- shutdown

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SESSIONS.clear();
        BY_PLAYER.clear();
        MOVING.clear();
        PENDING.clear();
        SENT.clear();
        FAILED.clear();
        FALLS.clear();
        // Resets the advance depth so a later server in the same process starts at zero.
        depth = 0;

        SceneSkips.clear();
    }
}
