/*
 * Keeps per-player on/off state for four Time gem abilities in static collections and turns it,
 * once per level per game tick, into one resolved Flow that the entity tick handlers apply. The
 * handlers registered in register() write the four collections, and every write bumps a shared
 * version counter; flowIn recomputes a level's Flow only when the game tick, that counter or the
 * level's players change. Entity tick events cancel ticks of halted or slowed entities before they
 * run and add extra ticks after them for fast flows. The server tick moves the day clock, pins or
 * slows other players, checks crowd-control resistance and pushes changes to clients. Player tick,
 * logout and server-stop handlers drop state for abilities no longer held or players who left.
 */
package com.melmelix.time;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.WorldTimePayload;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Time gem's whole-world rules, each a toggle the player keeps until it's switched off, the
 * ability is no longer held, or the player logs out:
 *
 * <ul>
 *   <li>Projectile Halt - projectiles near the user, other than the user's own, stop ticking.
 *   <li>Time Flow - steps through a ladder of rates; non-exempt entities in the level tick at the
 *       chosen rate, and other players are given slowness and mining fatigue while it is slowed.
 *   <li>Time Freeze - full stop: non-exempt entities don't tick and other players are pinned in place.
 *   <li>Time Shift - the day clock moves at your chosen rate (negative runs the clock backward).
 * </ul>
 *
 * An entity that resists crowd control can break a slowing or freezing field.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TimeEffects {
    /**
     * Halt reach in blocks; halted compares squared distances, so the real test is distanceToSqr
     * <= 100.
     */
    public static final double HALT_RADIUS = 10.0;

    private TimeEffects() {
    }

    /**
     * Returns a HashSet whose mutating calls bump the shared version before delegating, so
     * flowIn's cache sees every toggle; it bumps even when the call leaves the set unchanged,
     * which only costs one recomputation.
     */
    private static <T> Set<T> watchedSet() {
        return new java.util.HashSet<>() {
            @Override
            public boolean add(T t) {
                version++;
                return super.add(t);
            }

            @Override
            public boolean remove(Object o) {
                version++;
                return super.remove(o);
            }

            @Override
            public void clear() {
                version++;
                super.clear();
            }

            @Override
            public boolean removeIf(java.util.function.Predicate<? super T> f) {
                version++;
                return super.removeIf(f);
            }

            @Override
            public boolean removeAll(java.util.Collection<?> c) {
                version++;
                return super.removeAll(c);
            }

            @Override
            public boolean retainAll(java.util.Collection<?> c) {
                version++;
                return super.retainAll(c);
            }
        };
    }

    /**
     * HashMap counterpart of watchedSet: put, remove, clear, replace and the compute and merge
     * variants bump version first, so changing a user's rate index invalidates cached flows just
     * as a toggle does.
     */
    private static <K, V> Map<K, V> watchedMap() {
        return new java.util.HashMap<>() {
            @Override
            public V put(K k, V v) {
                version++;
                return super.put(k, v);
            }

            @Override
            public void putAll(Map<? extends K, ? extends V> m) {
                version++;
                super.putAll(m);
            }

            @Override
            public V putIfAbsent(K k, V v) {
                version++;
                return super.putIfAbsent(k, v);
            }

            @Override
            public V remove(Object k) {
                version++;
                return super.remove(k);
            }

            @Override
            public boolean remove(Object k, Object v) {
                version++;
                return super.remove(k, v);
            }

            @Override
            public void clear() {
                version++;
                super.clear();
            }

            @Override
            public V replace(K k, V v) {
                version++;
                return super.replace(k, v);
            }

            @Override
            public V merge(K k, V v, java.util.function.BiFunction<? super V, ? super V, ? extends V> f) {
                version++;
                return super.merge(k, v, f);
            }

            @Override
            public V compute(K k, java.util.function.BiFunction<? super K, ? super V, ? extends V> f) {
                version++;
                return super.compute(k, f);
            }

            @Override
            public V computeIfAbsent(K k, java.util.function.Function<? super K, ? extends V> f) {
                version++;
                return super.computeIfAbsent(k, f);
            }

            @Override
            public V computeIfPresent(K k, java.util.function.BiFunction<? super K, ? super V, ? extends V> f) {
                version++;
                return super.computeIfPresent(k, f);
            }
        };
    }

    /**
     * Change counter shared by the four ability collections; flowIn only compares it for equality
     * with the cached value, so wrap-around on overflow still counts as a change.
     */
    private static int version;

    /**
     * UUIDs of players with Projectile Halt on; read by halted, computeFlow and the PlayerFx
     * source.
     */
    private static final Set<UUID> HALT = watchedSet();
    private static final Map<UUID, Integer> FLOW = watchedMap(); // user -> index into RATES
    /**
     * UUIDs of players with Time Freeze on; any one of them in a level makes that level's flow
     * frozen at rate 0.
     */
    private static final Set<UUID> FREEZE = watchedSet();
    private static final Map<UUID, Integer> SHIFT = watchedMap(); // user -> index into SHIFT_RATES

    /** The resolved world flow for a frame; exempt entities tick at full speed. */
    public record Flow(float rate, boolean frozen, boolean time, Set<UUID> users) {
        /**
         * Returned whenever no player in a level has a Time ability on; onEntityTickPre and
         * onServerTick compare against it by identity, so a normal result has to be this object,
         * not an equal one.
         */
        static final Flow NORMAL = new Flow(1f, false, false, Set.of());
    }

    /**
     * A level's flow for one game tick, valid while the ability state version and the set of players
     * in the level are unchanged.
     */
    private record CachedFlow(long time, int version, int players, Flow flow) {
    }

    /**
     * Per-level cache behind flowIn; weak keys let an unloaded ServerLevel be collected without
     * explicit removal.
     */
    private static final java.util.Map<net.minecraft.server.level.ServerLevel, CachedFlow> FLOWS =
            new java.util.WeakHashMap<>();

    /**
     * Anchor positions of frozen players. Their motion is cleared every tick, and they are only
     * teleported back if they drift noticeably from the anchor.
     */
    private static final Map<UUID, net.minecraft.world.phys.Vec3> PINS = new java.util.HashMap<>();
    /**
     * Last rate, frozen and shaped values sent to clients per dimension, so sendFlow can send only
     * on change.
     */
    private static final Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, float[]>
            SENT = new java.util.HashMap<>();
    /**
     * Fractional day-time steps still owed per dimension when a non-1x flow carries the day cycle;
     * tickLevel keeps each value strictly between -1 and 1.
     */
    private static final Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, Double>
            DAY_CARRY = new java.util.HashMap<>();

    /**
     * Index 5 is 1x, so lower indices slow the world and higher ones speed it up through extra
     * ticks.
     */
    public static final float[] RATES = {0.05f, 0.1f, 0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f, 3f, 4f};
    private static final int START_RATE = 3; // 0.5x - the first cast of Time Flow slows the world
    /**
     * Clock steps added per game tick by Time Shift; there is no zero entry, so a running shift
     * always moves the clock.
     */
    public static final int[] SHIFT_RATES = {-240, -120, -60, -20, 20, 60, 120, 240};
    private static final int SHIFT_START = 5; // +60x - the shift starts running forward

    /**
     * Positive rates get a plus sign: 20 gives "+20x", -60 gives "-60x".
     */
    public static String formatShift(int rate) {
        return (rate > 0 ? "+" : "") + rate + "x";
    }

    /**
     * Whole rates print without decimals and others with two, using the root locale so the decimal
     * mark is always a point: 2f gives "2x", 1.5f gives "1.50x".
     */
    public static String formatRate(float rate) {
        return rate == (int) rate
                ? (int) rate + "x"
                : String.format(java.util.Locale.ROOT, "%.2fx", rate);
    }

    public static void register() {
        // Reports 1024 to PlayerFx for players with Projectile Halt on and 0 for everyone else.
        PlayerFx.addSource(p -> HALT.contains(p.getUUID()) ? 1024 : 0);

        ServerAbilities.register(GemAbility.PROJECTILE_HALT, new AbilityHandler() {
            /** Toggle */
            @Override
            public boolean press(ServerPlayer player) {
                return toggle(HALT, player, "projectile_halt");
            }

            @Override
            public int state(ServerPlayer player) {
                return HALT.contains(player.getUUID()) ? 1 : 0;
            }
        });

        ServerAbilities.register(GemAbility.TIME_FLOW, new AbilityHandler() {
            /** Toggle */
            @Override
            public boolean press(ServerPlayer player) {
                // Removing the entry both tests and turns off an active flow; a fresh cast always
                // starts at START_RATE rather than the last chosen index.
                if (FLOW.remove(player.getUUID()) != null) {
                    message(player, "time_flow.off");
                    playSound(player, SoundEvents.BEACON_DEACTIVATE, 0.7f, 1.5f);
                } else {
                    FLOW.put(player.getUUID(), START_RATE);
                    player.displayClientMessage(Component.translatable(
                                    "message.melmelix.time_flow.rate", formatRate(RATES[START_RATE])), true);
                    playSound(player, SoundEvents.BEACON_ACTIVATE, 0.7f, 0.6f);
                }
                return true;
            }

            /** Actions 1 and 2 step up and down the rate ladder. */
            @Override
            public void action(ServerPlayer player, int action) {
                Integer current = FLOW.get(player.getUUID());
                if (current == null || (action != 1 && action != 2)) return;
                // Action 1 steps up and action 2 steps down, clamped to the ladder: at index 9,
                // action 1 stays at 9 and the early return below skips the message and sound.
                int index = Math.max(0, Math.min(RATES.length - 1, current + (action == 1 ? 1 : -1)));
                if (index == current) return;
                FLOW.put(player.getUUID(), index);
                player.displayClientMessage(
                        Component.translatable("message.melmelix.time_flow.rate", formatRate(RATES[index])),
                        true);
                // Pitch rises with the index, from 0.5 at index 0 to 1.85 at index 9.
                playSound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5f, 0.5f + index * 0.15f);
            }

            @Override
            public int state(ServerPlayer player) {
                Integer index = FLOW.get(player.getUUID());
                // Index plus one so 0 can mean off; an active 0.05x flow reports 1.
                return index == null ? 0 : index + 1;
            }
        });

        ServerAbilities.register(GemAbility.TIME_FREEZE, new AbilityHandler() {
            /** Toggle */
            @Override
            public boolean press(ServerPlayer player) {
                // toggle always returns true; the sound is chosen from the set after the toggle,
                // resonate for on and chime for off.
                boolean on = toggle(FREEZE, player, "time_freeze");
                playSound(
                        player,
                        FREEZE.contains(player.getUUID())
                                ? SoundEvents.AMETHYST_BLOCK_RESONATE
                                : SoundEvents.AMETHYST_BLOCK_CHIME,
                        1f,
                        0.5f);
                return on;
            }

            @Override
            public int state(ServerPlayer player) {
                return FREEZE.contains(player.getUUID()) ? 1 : 0;
            }
        });

        ServerAbilities.register(GemAbility.DAY_SHIFT, new AbilityHandler() {
            /** Toggle */
            @Override
            public boolean press(ServerPlayer player) {
                if (Earth10005.isLevel(player.level())) {
                    // The shift can't run in Earth-10005: stop any running one and refuse
                    SHIFT.remove(player.getUUID());
                    message(player, "day_shift.earth_10005");
                    playSound(player, SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.6f);
                    return false;
                }
                // Same remove-or-start toggle as Time Flow, starting at +60x.
                if (SHIFT.remove(player.getUUID()) != null) {
                    message(player, "day_shift.off");
                    playSound(player, SoundEvents.BEACON_DEACTIVATE, 0.7f, 1.5f);
                } else {
                    SHIFT.put(player.getUUID(), SHIFT_START);
                    player.displayClientMessage(Component.translatable(
                                    "message.melmelix.day_shift.rate", formatShift(SHIFT_RATES[SHIFT_START])), true);
                    playSound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.2f);
                }
                return true;
            }

            /** Actions 1 and 2 step up and down the rate ladder. */
            @Override
            public void action(ServerPlayer player, int action) {
                Integer current = SHIFT.get(player.getUUID());
                if (current == null || (action != 1 && action != 2)) return;
                // Same clamped step over the eight shift rates: from +60x at index 5, action 2
                // gives +20x and another gives -20x, skipping zero.
                int index = Math.max(0, Math.min(SHIFT_RATES.length - 1, current + (action == 1 ? 1 : -1)));
                if (index == current) return;
                SHIFT.put(player.getUUID(), index);
                player.displayClientMessage(
                        Component.translatable("message.melmelix.day_shift.rate", formatShift(SHIFT_RATES[index])),
                        true);
                playSound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5f, 0.5f + index * 0.15f);
            }

            @Override
            public int state(ServerPlayer player) {
                Integer index = SHIFT.get(player.getUUID());
                return index == null ? 0 : index + 1;
            }
        });
    }

    /** Shared on/off toggle for the set-based Time abilities */
    private static boolean toggle(Set<UUID> set, ServerPlayer player, String key) {
        // Set.remove reports whether the player was in the set, so one call both tests and turns
        // the ability off; the key gets .off or .on appended.
        if (set.remove(player.getUUID())) {
            message(player, key + ".off");
            playSound(player, SoundEvents.BEACON_DEACTIVATE, 0.7f, 1.5f);
        } else {
            set.add(player.getUUID());
            message(player, key + ".on");
            playSound(player, SoundEvents.BEACON_ACTIVATE, 0.7f, 0.6f);
        }
        return true;
    }

    // === Queries ===

    private static Flow computeFlow(ServerLevel level) {
        // Merges every player in the level; a player with any of the four abilities on becomes a
        // user, which exempt checks for storm bolts and vehicles.
        float rate = 1f;
        boolean frozen = false;
        boolean time = false;
        java.util.Set<UUID> users = new java.util.HashSet<>();
        for (Player player : level.players()) {
            UUID id = player.getUUID();
            boolean active = false;
            if (FREEZE.contains(id)) {
                frozen = true;
                active = true;
            }
            Integer index = FLOW.get(id);
            if (index != null) {
                // The first non-normal rate wins; overlapping flows don't stack
                if (rate == 1f) rate = RATES[index];
                active = true;
            }
            // Halt and Shift leave the rate alone but still make the level non-normal, so
            // tickLevel runs and clients are told a Time ability is active.
            if (HALT.contains(id) || SHIFT.containsKey(id)) active = true;
            if (active) {
                time = true;
                users.add(id);
            }
        }
        // A freeze overrides any flow rate
        return time ? new Flow(frozen ? 0f : rate, frozen, true, users) : Flow.NORMAL;
    }

    static boolean exempt(Entity entity, Flow flow) {
        // Players, rifts and Bifrost marks are exempt in every flow; the later checks depend on
        // who the users are.
        if (entity instanceof Player
                || entity instanceof com.melmelix.rift.RiftEntity
                || entity instanceof com.melmelix.storm.BifrostMarkEntity) return true;
        // A user's own storm bolts keep going at full speed
        if (entity instanceof com.melmelix.storm.StormBoltEntity bolt
                && bolt.caster() instanceof Player caster
                && flow.users().contains(caster.getUUID())) return true;
        // Anything carrying a user, directly or indirectly, is exempt like the user
        for (Entity passenger : entity.getIndirectPassengers()) {
            if (passenger instanceof Player player && flow.users().contains(player.getUUID())) {
                return true;
            }
        }
        return false;
    }

    static boolean halted(ServerLevel level, Entity entity) {
        // Only projectiles can be halted, and the empty check skips the loop on every entity tick
        // while nobody uses Halt.
        if (HALT.isEmpty() || !(entity instanceof Projectile projectile)) return false;
        // Projectiles within range of any halt user stop, except that user's own
        Entity owner = projectile.getOwner();
        // The owner is compared by reference, so a projectile fired by one halt user still stops
        // inside another user's radius; users in other levels resolve to null and are skipped.
        for (UUID id : HALT) {
            Player holder = level.getPlayerByUUID(id);
            if (holder != null
                    && owner != holder
                    && holder.distanceToSqr(entity) <= HALT_RADIUS * HALT_RADIUS) return true;
        }
        return false;
    }

    /**
     * Whether an entity ticks this game tick at a rate below 1x; the entity id offsets the cadence so
     * entities don't all tick on the same game ticks.
     */
    public static boolean ticksAt(float rate, long gameTime, int id) {
        // Checks whether a whole number lies between shifted*rate and (shifted+1)*rate: at 0.25x,
        // shifted 105 gives floors 26 and 26 so the tick is skipped, shifted 107 gives 26 and 27
        // so it runs, one tick in four.
        if (rate >= 1f) return true;
        if (rate <= 0f) return false;
        // Only the low ten bits of the id are used, so the offset stays between 0 and 1023 even
        // for negative ids.
        long shifted = gameTime + (id & 1023);
        return Math.floor((shifted + 1) * (double) rate) != Math.floor(shifted * (double) rate);
    }

    /** Number of ticks an entity is owed this game tick at the given rate. */
    public static int ticksFor(float rate, long gameTime, int id) {
        // Same floor difference as ticksAt returned as a count, so its average equals the rate: at
        // 1.5x, shifted 10 gives 16 - 15 = 1 and shifted 11 gives 18 - 16 = 2.
        long shifted = gameTime + (id & 1023);
        return (int) (Math.floor((shifted + 1) * (double) rate) - Math.floor(shifted * (double) rate));
    }

    // === Tick plumbing ===

    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Client-side levels are left alone.
        if (!(entity.level() instanceof ServerLevel level)) return;

        // Halted projectiles don't tick at all
        if (halted(level, entity)) {
            // Halted projectiles return here whether or not they were canceled, so the world flow
            // is never applied on top of a halt.
            if (!com.melmelix.earth10005.DoomEntity.keepsTime(entity, true)) {
                event.setCanceled(true);
            }
            return;
        }

        Flow flow = flowIn(level);
        // Speed-ups are handled in onEntityTickPost, so only rates below 1x cancel ticks here; at
        // a freeze's rate of 0 ticksAt is false for every non-exempt entity.
        if (flow == Flow.NORMAL
                || flow.rate() >= 1f
                || exempt(entity, flow)
                || com.melmelix.earth10005.DoomEntity.keepsTime(entity, true)) return;
        if (!ticksAt(flow.rate(), level.getGameTime(), entity.getId())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        Flow flow = flowIn(level);
        // Runs after the normal tick, so an entity at 3x gets its regular tick plus the extras
        // computed below.
        if (flow.rate() <= 1f
                || exempt(entity, flow)
                // Riders and vehicles get no extra ticks
                || entity.isPassenger()
                || entity.isVehicle()
                || com.melmelix.earth10005.DoomEntity.keepsTime(entity, true)) return;
        // For rates above 1x ticksFor is at least 1, so extra is never negative; at 1.5x it
        // alternates between 0 and 1.
        int extra = ticksFor(flow.rate(), level.getGameTime(), entity.getId()) - 1;
        // Run the extra ticks directly
        for (int i = 0; i < extra && !entity.isRemoved(); i++) {
            // Advancing tickCount with each extra tick() keeps timers based on it running at the
            // faster rate too.
            entity.tickCount++;
            entity.tick();
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Collects players pinned this tick across all levels; anchors of anyone not in it are
        // dropped at the end.
        java.util.Set<UUID> pinned = new java.util.HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            Flow flow = flowIn(level);
            if (flow != Flow.NORMAL) {
                tickLevel(level, flow, pinned);
            }
            // Called for normal flows too, so a level returning to normal sends its players one
            // final update.
            sendFlow(level, flow, false);
        }
        // Dropping unpinned anchors means a player frozen again later is anchored at their new
        // position.
        PINS.keySet().retainAll(pinned);
    }

    /**
     * If an entity in the level resists a freeze or a slowed flow, the users' freezes or slowing flows
     * break with a penalty cooldown. Returns whether the flow was broken this tick.
     */
    private static boolean resisted(ServerLevel level, Flow flow) {
        // Only freezes and slowed flows can be resisted; a level with just Halt, Shift or a fast
        // flow returns at once.
        if (!flow.frozen() && flow.rate() >= 1f) return false;
        String what = flow.frozen() ? "time_freeze" : "time_slow";
        for (Entity e : level.getAllEntities()) {
            // A positive value from CrowdControl.resist is passed to strain, and a true result
            // breaks the field; only the first such entity is handled, since the method returns
            // right after.
            int ticks = CrowdControl.resist(e);
            if (ticks <= 0) continue;
            if (CrowdControl.strain(e, what, ticks)) {
                for (UUID id : flow.users()) {
                    ServerPlayer anchor = level.getPlayerByUUID(id) instanceof ServerPlayer p ? p : null;
                    if (anchor == null) continue;
                    // A frozen level breaks only freezes and a slowed one only flows below 1x, so
                    // a user who speeds things up keeps the flow; each broken user gets a 200-tick
                    // penalty cooldown.
                    if (flow.frozen() && FREEZE.remove(id)) {
                        message(anchor, "time_freeze.broken");
                        ServerAbilities.startPenaltyCooldown(anchor, GemAbility.TIME_FREEZE, 200);
                    } else if (!flow.frozen()
                            && FLOW.containsKey(id)
                            && RATES[FLOW.get(id)] < 1f) {
                        // Only a slowing flow is broken
                        FLOW.remove(id);
                        message(anchor, "time_flow.broken");
                        ServerAbilities.startPenaltyCooldown(anchor, GemAbility.TIME_FLOW, 200);
                    }
                }
                if (flow.frozen()) {
                    // Release every pinned player in this level
                    for (ServerPlayer p : level.players()) {
                        PINS.remove(p.getUUID());
                    }
                }
                // Returning true makes tickLevel skip the clock and player effects in the tick the
                // field broke.
                return true;
            }
        }
        return false;
    }

    private static void tickLevel(ServerLevel level, Flow flow, java.util.Set<UUID> pinned) {
        // A broken field stops here, so nobody is added to pinned this tick and onServerTick drops
        // the released anchors.
        if (resisted(level, flow)) return;

        // A day shift drives the clock at its rate; otherwise a non-normal flow carries the day cycle.
        // Backward shifts wrap to a non-negative day time.
        boolean daylight = level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
        boolean clockChanged = false;
        UUID shifter = null;
        // The first user in the set with a shift drives the clock; other shifters in the same
        // level are ignored that tick.
        for (UUID id : flow.users()) {
            if (SHIFT.containsKey(id)) {
                shifter = id;
                break;
            }
        }
        if (shifter != null) {
            Player anchorPlayer = level.getPlayerByUUID(shifter);
            Integer index = SHIFT.get(shifter);
            // A missing index falls back to SHIFT_START, keeping the lookup valid if the entry
            // vanished between the two reads.
            long day = level.getDayTime() + SHIFT_RATES[index == null ? SHIFT_START : index];
            // Adds whole days until the value is non-negative: -100 gets 24000 added and becomes
            // 23900, -24000 gets 48000 and becomes 24000.
            if (day < 0) day += 24000L * (-day / 24000L + 1);
            level.setDayTime(day);
            clockChanged = true;
        } else if (daylight && flow.rate() != 1.0f) {
            // Carry fractional day-time steps over to later ticks
            double carried = DAY_CARRY.getOrDefault(level.dimension(), 0.0) + (flow.rate() - 1.0f);
            // The cast truncates toward zero, so negative carries keep their fraction just as
            // positive ones do.
            long whole = (long) carried;
            DAY_CARRY.put(level.dimension(), carried - whole);
            if (whole != 0) {
                // Slowing never moves the clock below zero.
                level.setDayTime(Math.max(0, level.getDayTime() + whole));
                clockChanged = true;
            }
        }
        if (clockChanged) sendTime(level);
        // Fast flows end here; only freezes and slowed flows affect other players.
        if (!flow.frozen() && flow.rate() >= 1f) return;

        for (ServerPlayer other : level.players()) {
            // Users, spectators and creative players are never pinned or slowed.
            if (flow.users().contains(other.getUUID())
                    || other.isSpectator()
                    || other.isCreative()) continue;

            if (flow.frozen()) {
                pinned.add(other.getUUID());
                // Heavy slowness and fatigue while pinned at the anchor
                giveEffect(other, slownessEffect(), 6, 10);
                giveEffect(other, fatigueEffect(), 4, 10);
                net.minecraft.world.phys.Vec3 anchor =
                        PINS.computeIfAbsent(other.getUUID(), id -> other.position());
                // Squared distance 0.01 means drifting more than 0.1 blocks teleports the player
                // back; small drift is only stopped by zeroing motion below.
                if (other.position().distanceToSqr(anchor) > 0.01) {
                    other.teleportTo(
                            level, anchor.x, anchor.y, anchor.z, java.util.Set.of(), other.getYRot(), other.getXRot());
                }
                other.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            } else if (level.getGameTime() % 10L == 0L) {
                // Slow the other players in step with the flow rate
                int amp = flow.rate() <= 0.1f ? 5 : flow.rate() <= 0.25f ? 4 : flow.rate() <= 0.5f ? 2 : 0;
                giveEffect(other, slownessEffect(), amp, 25);
                giveEffect(other, fatigueEffect(), Math.min(3, amp), 25);
            }
        }
    }

    private static void sendFlow(ServerLevel level, Flow flow, boolean force) {
        float rate = flow.rate();
        float frozen = flow.frozen() ? 1f : 0f;
        float shaped = flow.time() ? 1f : 0f;
        float[] last = SENT.get(level.dimension());
        // No previous entry for the dimension counts as a change.
        boolean changed = last == null || last[0] != rate || last[1] != frozen || last[2] != shaped;
        // While a Time ability is active, resend every 20 ticks even without a change
        boolean gaugeResync = flow.time() && level.getGameTime() % 20L == 0L;
        if (!force && !changed && !gaugeResync) return;
        float[] now = {rate, frozen, shaped};
        // A level that has never had an active Time ability records its baseline and sends
        // nothing.
        if (last == null && !flow.time() && !force) {
            // First look at a normal level: record the baseline without sending
            SENT.put(level.dimension(), now);
            return;
        }
        SENT.put(level.dimension(), now);
        WorldTimePayload payload = new WorldTimePayload(flow.rate(), flow.frozen(), flow.time());
        // Only players now in the level get the update; players arriving later get it from onLogin
        // or onChangedDimension.
        for (ServerPlayer player : level.players()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** Sends the level's current time in vanilla packet form to every player in it. */
    private static void sendTime(ServerLevel level) {
        // Sent right after tickLevel moves the day clock, so clients follow shifts and flow-driven
        // moves without waiting for the periodic vanilla time update.
        net.minecraft.network.protocol.game.ClientboundSetTimePacket packet =
                new net.minecraft.network.protocol.game.ClientboundSetTimePacket(
                        level.getGameTime(),
                        level.getDayTime(),
                        level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
        for (ServerPlayer player : level.players()) {
            player.connection.send(packet);
        }
    }

    private static void sendTo(ServerPlayer player) {
        // Sends unconditionally, because sendFlow sends only on a change or its 20-tick resync,
        // which a joining player would otherwise wait for.
        Flow flow = flowIn(player.serverLevel());
        PacketDistributor.sendToPlayer(
                player, new WorldTimePayload(flow.rate(), flow.frozen(), flow.time()));
    }

    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendTo(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendTo(player);
    }

    private static void message(ServerPlayer player, String key) {
        player.displayClientMessage(
                Component.translatable("message.melmelix." + key), true);
    }

    private static void giveEffect(ServerPlayer player, Holder<net.minecraft.world.effect.MobEffect> effect,
                                   int amplifier, int durationTicks) {
        // A failed registry lookup leaves the effect null, and it is then skipped.
        if (effect == null) return;
        // Short and self-refreshing: renewed only when missing, weaker, or half run out; no particles
        net.minecraft.world.effect.MobEffectInstance current = player.getEffect(effect);
        // Renews when missing, weaker or under half its duration: a 25-tick effect is renewed
        // below 12 ticks left, so the 10-tick refresh reapplies it every other time.
        if (current == null
                || current.getAmplifier() < amplifier
                || current.getDuration() < durationTicks / 2) {
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    effect, durationTicks, amplifier, false, false, true));
        }
    }

    private static Holder<net.minecraft.world.effect.MobEffect> slownessEffect() {
        // Looked up once and kept; a null result isn't kept, so a failed lookup is retried on the
        // next call.
        if (slowness == null) slowness = lookup("slowness");
        return slowness;
    }

    private static Holder<net.minecraft.world.effect.MobEffect> fatigueEffect() {
        if (miningFatigue == null) miningFatigue = lookup("mining_fatigue");
        return miningFatigue;
    }

    private static Holder<net.minecraft.world.effect.MobEffect> lookup(String path) {
        // Resolves a vanilla effect by its path in the minecraft namespace; the method returns
        // null when the registry has no such entry.
        net.minecraft.resources.ResourceKey<net.minecraft.world.effect.MobEffect> key =
                net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.MOB_EFFECT,
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", path));
        java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.effect.MobEffect>> holder =
                net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(key);
        return holder.isPresent() ? holder.get() : null;
    }

    private static Holder<net.minecraft.world.effect.MobEffect> slowness;
    private static Holder<net.minecraft.world.effect.MobEffect> miningFatigue;

    /**
     * The level's current flow, cached per game tick until the ability state or the level's players
     * change.
     */
    public static Flow flowIn(ServerLevel level) {
        // With no Time ability on anywhere every level is normal, and the cache is not touched.
        if (HALT.isEmpty() && FLOW.isEmpty() && FREEZE.isEmpty() && SHIFT.isEmpty()) return Flow.NORMAL;
        long time = level.getGameTime();
        // The player count folded with each UUID hash in list order summarizes who is in the
        // level, so a join, leave or swap within the same tick forces a recompute.
        int people = level.players().size();
        for (Player player : level.players()) {
            people = people * 31 + player.getUUID().hashCode();
        }
        // A hit needs the same game tick, version and player hash; anything else recomputes and
        // replaces the entry.
        CachedFlow cached = FLOWS.get(level);
        if (cached != null
                && cached.time() == time
                && cached.version() == version
                && cached.players() == people) {
            return cached.flow();
        }
        Flow flow = computeFlow(level);
        FLOWS.put(level, new CachedFlow(time, version, people, flow));
        return flow;
    }

    public static int dayShiftIn(ServerLevel level) {
        // Returns the rate of the first player in the level's list with a shift on, or 0 when none
        // has one; 0 is never a real rate because SHIFT_RATES has no zero.
        if (SHIFT.isEmpty()) return 0;
        for (Player player : level.players()) {
            Integer index = SHIFT.get(player.getUUID());
            if (index != null) return SHIFT_RATES[index];
        }
        return 0;
    }

    private static void playSound(ServerPlayer player, net.minecraft.sounds.SoundEvent sound,
                                  float volume, float pitch) {
        // A null excluded player plays the sound to everyone nearby, the caster included.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch);
    }

    // === Hygiene ===

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Held abilities are checked every fifth tick of each player, so an ability taken away can
        // keep running for up to four ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 0) return;
        UUID id = player.getUUID();
        // Drop any Time ability the player no longer holds
        if (HALT.contains(id) && !com.melmelix.ability.HeldAbilities.grants(
                player, com.melmelix.gauntlet.GemAbility.PROJECTILE_HALT)) HALT.remove(id);
        if (FLOW.containsKey(id) && !com.melmelix.ability.HeldAbilities.grants(
                player, com.melmelix.gauntlet.GemAbility.TIME_FLOW)) FLOW.remove(id);
        if (FREEZE.contains(id) && !com.melmelix.ability.HeldAbilities.grants(
                player, com.melmelix.gauntlet.GemAbility.TIME_FREEZE)) FREEZE.remove(id);
        if (SHIFT.containsKey(id) && !com.melmelix.ability.HeldAbilities.grants(
                player, com.melmelix.gauntlet.GemAbility.DAY_SHIFT)) SHIFT.remove(id);
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops all four abilities and any pin anchor, so the level's flow changes on the next
        // tick.
        UUID id = event.getEntity().getUUID();
        HALT.remove(id);
        FLOW.remove(id);
        FREEZE.remove(id);
        SHIFT.remove(id);
        PINS.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The state is static; without this it would carry over into the next server session
        HALT.clear();
        FLOW.clear();
        FREEZE.clear();
        SHIFT.clear();
        PINS.clear();
        // Client-sync records and day carries go too, so the next session's first sendFlow treats
        // every level as unseen.
        SENT.clear();
        DAY_CARRY.clear();
        FLOWS.clear();
    }
}
