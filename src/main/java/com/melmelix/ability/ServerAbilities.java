package com.melmelix.ability;

import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.AbilitySyncPayload;
import com.melmelix.power.Stones;
import com.melmelix.storm.armor.ThunderArmor;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Authoritative gauntlet ability layer. Owns the server registry of handlers and every player's
 * cooldowns and held states. A player triggers an ability (server packet); the registered handler
 * does the work; the server keeps everyone in sync.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ServerAbilities {
    /** Grace window (ticks) between key-hold counts before a hold releases. */
    public static final int HOLD_TIMEOUT = 3;

    private static final EnumMap<GemAbility, AbilityHandler> HANDLERS = new EnumMap<>(GemAbility.class);
    private static final GemAbility[] ABILITIES = GemAbility.values();

    /**
     * Ready times are stamped in level game time, while HELD, HOLD_START, INTERRUPTED and
     * GROUP_LOCK use the server tick count, so the two kinds of stamp must never be compared with
     * each other.
     */
    private static final Map<UUID, EnumMap<GemAbility, Long>> READY_AT = new HashMap<>();
    private static final Map<UUID, EnumMap<GemAbility, Integer>> HELD = new HashMap<>();
    /**
     * A hold start is only recorded for abilities with a maximum hold length, and is used to
     * measure elapsed hold time against that maximum.
     */
    private static final Map<UUID, EnumMap<GemAbility, Integer>> HOLD_START = new HashMap<>();
    private static final Map<UUID, EnumMap<GemAbility, Integer>> SENT = new HashMap<>();
    private static final Map<UUID, EnumMap<GemAbility, Integer>> INTERRUPTED = new HashMap<>();

    /**
     * The powers a full infinity gauntlet wields; they share one cooldown, so only one of them can be
     * used per period of 10 minutes.
     */
    public static final List<GemAbility> GAUNTLET_GROUP =
            List.of(GemAbility.SNAP, GemAbility.REVERSE_SNAP, GemAbility.DESTROY_STONES, GemAbility.RESET_UNIVERSE);
    /**
     * This is 12000 ticks, which is ten minutes at 20 ticks per second.
     */
    public static final int GAUNTLET_GROUP_COOLDOWN = 10 * 60 * 20;

    /**
     * Abilities that time their held effect themselves: a continued hold keeps ticking even on
     * ticks where the player's own time doesn't run.
     */
    private static final Set<GemAbility> SELF_TIMED = EnumSet.of(
            GemAbility.POWER_BEAM, GemAbility.ROD_BEAM, GemAbility.SUIT_REPULSORS, GemAbility.SUIT_UNIBEAM,
            GemAbility.SUIT_LASERS, GemAbility.SUIT_WRIST_LASERS, GemAbility.SUIT_TURRETS, GemAbility.MARK1_HOVER,
            GemAbility.HALO_HUD, GemAbility.EXO_HOVER);
    /** The tick stamp each player's gauntlet group is locked until. */
    private static final Map<UUID, Integer> GROUP_LOCK = new HashMap<>();

    /** True while {@link #silence} is pressing toggles off, so handlers can tell they were silenced. */
    private static boolean silencing;

    private ServerAbilities() {}

    public static void register(GemAbility ability, AbilityHandler handler) {
        HANDLERS.put(ability, handler);
    }

    private static AbilityHandler handler(GemAbility ability) {
        // Bootstrap runs before every lookup so that handlers are registered before the first
        // ability is dispatched.
        Abilities.bootstrap();
        // An unregistered ability gets a new no-op handler on each call, and nothing is stored for
        // it.
        return HANDLERS.getOrDefault(ability, new AbilityHandler() {});
    }

    // --------- cooldowns ----------

    public static boolean isReady(ServerPlayer player, GemAbility ability) {
        if (GAUNTLET_GROUP.contains(ability)) {
            // A missing lock defaults to 0, so left is negative and the group is treated as free.
            int left = GROUP_LOCK.getOrDefault(player.getUUID(), 0) - player.server.getTickCount();
            if (left > 0) {
                // Sync this one's own readiness so the wheel counts the shared lock down rather than
                // flashing a stale "ready" while the handler rejects it.
                EnumMap<GemAbility, Long> m = READY_AT.get(player.getUUID());
                // The shared lock is mirrored into this ability's own ready time only when that
                // entry isn't already counting down. This avoids re-sending it on every check. For
                // example, with 1200 ticks of the lock left, the ability gets a 1200 tick cooldown
                // once.
                if (m == null || m.get(ability) == null || m.get(ability) <= player.serverLevel().getGameTime())
                    storeCooldown(player, ability, left);
                return false;
            }
        }
        EnumMap<GemAbility, Long> map = READY_AT.get(player.getUUID());
        if (map == null) return true;
        Long readyAt = map.get(ability);
        return readyAt == null || player.serverLevel().getGameTime() >= readyAt;
    }

    public static void startCooldown(ServerPlayer player, GemAbility ability) {
        startCooldown(player, ability, ability.cooldownTicks());
    }

    public static void startCooldown(ServerPlayer player, GemAbility ability, int ticks) {
        if (GAUNTLET_GROUP.contains(ability)) { startGauntletGroupCooldown(player); return; }
        storeCooldown(player, ability, scaledCooldown(player, ability, ticks));
    }

    /**
     * Lock the whole gauntlet group together: using any one of them puts all four on the same
     * countdown, so only one of them can be used per period.
     */
    public static void startGauntletGroupCooldown(ServerPlayer player) {
        GROUP_LOCK.put(player.getUUID(), player.server.getTickCount() + GAUNTLET_GROUP_COOLDOWN);
        for (GemAbility a : GAUNTLET_GROUP) storeCooldown(player, a, GAUNTLET_GROUP_COOLDOWN);
    }

    /** A lockout stored exactly as given, without any cooldown scaling. */
    public static void startPenaltyCooldown(ServerPlayer player, GemAbility ability, int ticks) {
        storeCooldown(player, ability, ticks);
    }

    /**
     * Abilities other than the gauntlet's own cool faster when all six stones are owned; storm
     * abilities are quicker with the storm bonus.
     */
    public static int scaledCooldown(ServerPlayer player, GemAbility ability, int ticks) {
        int t = gauntletScaled(player, ability, ticks);
        if (t > 1 && ThunderArmor.STORM_ABILITIES.contains(ability) && ThunderArmor.stormBonus(player))
            t = Math.max(1, Math.round(t * 0.9f));
        return t;
    }

    private static int gauntletScaled(ServerPlayer player, GemAbility ability, int ticks) {
        // Gauntlet and snap abilities keep their full cooldown; everything else is cut with all six stones.
        if (ticks <= 0 || GauntletData.GAUNTLET_ABILITIES.contains(ability) || ability.id().contains("snap")
                || !Stones.allSix(player)) return ticks;
        boolean stone = false;
        for (com.melmelix.gauntlet.GemType t : com.melmelix.gauntlet.GemType.values())
            stone |= t.abilities().contains(ability);
        // With all six stones, a stone ability at 100 ticks becomes 60 and any other ability
        // becomes 75. Rounding never yields 0, because of the max with 1.
        return Math.max(1, Math.round(ticks * (stone ? 0.6f : 0.75f)));
    }

    /** Remaining cooldown in ticks (0 if ready). */
    public static int cooldownLeft(ServerPlayer player, GemAbility ability) {
        EnumMap<GemAbility, Long> map = READY_AT.get(player.getUUID());
        Long readyAt = map == null ? null : map.get(ability);
        // The remaining time is clamped at 0 before it is narrowed to int.
        return readyAt == null ? 0 : (int) Math.max(0L, readyAt - player.serverLevel().getGameTime());
    }

    /** Cut a pending cooldown down to a single tick. */
    public static void clearCooldown(ServerPlayer player, GemAbility ability) {
        EnumMap<GemAbility, Long> map = READY_AT.get(player.getUUID());
        Long readyAt = map == null ? null : map.get(ability);
        if (readyAt != null && readyAt > player.serverLevel().getGameTime())
            storeCooldown(player, ability, 1);
    }

    private static void storeCooldown(ServerPlayer player, GemAbility ability, int ticks) {
        READY_AT.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(GemAbility.class))
                .put(ability, player.serverLevel().getGameTime() + ticks);
        sync(player, ability, ticks);
    }

    // --------- active states ----------

    public static int stateOf(ServerPlayer player, GemAbility ability) {
        return handler(ability).state(player);
    }

    public static void sync(ServerPlayer player, GemAbility ability, int cooldownTicks) {
        int state = stateOf(player, ability);
        // Recording the sent state lets the periodic resync send only changes.
        SENT.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(GemAbility.class)).put(ability, state);
        PacketDistributor.sendToPlayer(player, new AbilitySyncPayload(ability.ordinal(), state, cooldownTicks));
    }

    public static boolean isActive(ServerPlayer player, GemAbility ability) {
        return stateOf(player, ability) != 0;
    }

    /**
     * Cut a held effect short: release the hold, block starting it again for {@code ticks}, and
     * start a penalty cooldown of the same length.
     */
    public static void interrupt(ServerPlayer player, GemAbility ability, int ticks) {
        EnumMap<GemAbility, Integer> held = HELD.get(player.getUUID());
        // The handler is released only if the ability was actually being held.
        if (held != null && held.remove(ability) != null) handler(ability).release(player);
        INTERRUPTED.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(GemAbility.class))
                .put(ability, player.server.getTickCount() + ticks);
        // The same tick count serves as both the block and the cooldown, but the block is kept in
        // server ticks and the cooldown in game time.
        startPenaltyCooldown(player, ability, ticks);
    }

    /** Whether {@code ability} is still blocked by an interrupt, clearing the stamp once it expires. */
    private static boolean interrupted(ServerPlayer player, GemAbility ability) {
        EnumMap<GemAbility, Integer> m = INTERRUPTED.get(player.getUUID());
        Integer until = m == null ? null : m.get(ability);
        if (until == null) return false;
        // An expired stamp is dropped on first read, so the map does not keep stale entries for
        // that ability.
        if (player.server.getTickCount() >= until) { m.remove(ability); return false; }
        return true;
    }

    public static boolean isHeld(ServerPlayer player, GemAbility ability) {
        EnumMap<GemAbility, Integer> held = HELD.get(player.getUUID());
        return held != null && held.containsKey(ability);
    }

    // --------- dispatch ----------

    public static void use(ServerPlayer player, GemAbility ability) {
        // Piloting a ship locks every ability.
        if (com.melmelix.space.ship.ShipPilotLock.abilitiesLocked(player)) return;
        if (com.melmelix.power.BeamDuels.lockedOut(player)) return;
        // Time loops, rewinds and unravelling block every ability.
        if (com.melmelix.ability.stone.time.TimeLoop.looped(player)) return;
        if (com.melmelix.ability.stone.time.Revive.rewinding(player)) return;
        if (com.melmelix.ability.stone.reality.Unravel.unravelled(player)) return;
        // A frozen player can't use abilities, but a hold already running is released.
        if (com.melmelix.time.TimeScale.frozen(player)) {
            EnumMap<GemAbility, Integer> frozenHeld = HELD.get(player.getUUID());
            // Only a hold that was actually running is released and given its cooldown. A fresh
            // press while frozen is simply refused.
            if (frozenHeld != null && frozenHeld.remove(ability) != null) {
                handler(ability).release(player);
                // Holds with a maximum length start their cooldown when released.
                if (ability.maxHoldTicks() > 0) startCooldown(player, ability); else sync(player, ability, 0);
            }
            com.melmelix.time.TimeScale.refuse(player);
            return;
        }
        if (com.melmelix.ability.stone.mind.Puppet.blocks(player, ability)) return;
        if (com.melmelix.earth10005.StoneSilence.refuses(player, ability)) return;
        // Abilities only work while granted, and not while on a time journey.
        if (!HeldAbilities.grants(player, ability) || com.melmelix.sanctum.TimeJourney.held(player)) {
            // On a time journey no refusal hooks run; only an ungranted ability notifies its
            // sources.
            if (!com.melmelix.sanctum.TimeJourney.held(player)) {
                // Let each source react to the refused use.
                com.melmelix.worthy.WeaponLock.refuseAbility(player, ability);
                com.melmelix.quantum.belt.BeltAbilities.refused(player, ability);
                com.melmelix.rider.RiderAbilities.refused(player, ability);
            }
            return;
        }
        if (com.melmelix.earth10005.DoomEntity.forbids(player, ability)) return;
        AbilityHandler handler = handler(ability);
        if (ability.isHold()) {
            EnumMap<GemAbility, Integer> held = HELD.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(GemAbility.class));
            // An interrupt only stops a new hold from starting. A hold already in HELD keeps
            // going.
            if (!held.containsKey(ability) && interrupted(player, ability)) return; // interrupted; wait it out
            int now = player.server.getTickCount();
            if (ability.maxHoldTicks() > 0) {
                EnumMap<GemAbility, Integer> starts = HOLD_START.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(GemAbility.class));
                if (!held.containsKey(ability)) {
                    // Readiness is checked only when a hold starts, so a running hold isn't cut
                    // off by its own cooldown.
                    if (!isReady(player, ability)) return;
                    starts.put(ability, now);
                } else if (now - starts.getOrDefault(ability, now) >= ability.maxHoldTicks()) {
                    held.remove(ability);
                    starts.remove(ability);
                    handler.release(player);
                    startCooldown(player, ability);  // maximum hold reached
                    return;
                }
            }
            // A missing previous stamp means this call began the hold. Either way the stamp is
            // refreshed to now, which keeps the hold alive through the timeout scan.
            boolean started = held.put(ability, now) == null;
            // A continued hold only ticks when the player's time does, unless it times itself.
            if (!started && !SELF_TIMED.contains(ability) && !com.melmelix.time.TimeScale.ticks(player)) return;
            handler.hold(player, started);
            com.melmelix.mastery.Mastery.onHeld(player, ability);
            com.melmelix.storm.mastery.WeaponMastery.onHeld(player, ability);
            // Holds sync only when they start, and the periodic resync picks up any later state
            // change.
            if (started) sync(player, ability, 0);
        } else {
            if (!isReady(player, ability)) return;
            if (handler.press(player)) {
                com.melmelix.mastery.Mastery.onUsed(player, ability);
                com.melmelix.serum.mastery.SerumMastery.onUsed(player, ability);
                com.melmelix.storm.mastery.WeaponMastery.onUsed(player, ability);
                if (ability.isToggle()) {
                    // toggles get an unscaled ready time without a cooldown shown on the client
                    READY_AT.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(GemAbility.class))
                            .put(ability, player.serverLevel().getGameTime() + ability.cooldownTicks());
                    sync(player, ability, 0);
                } else {
                    startCooldown(player, ability);  // applies the scaled cooldown
                }
            } else {
                // A refused press still syncs, so a client that predicted a change is corrected.
                sync(player, ability, 0);  // press refused; make sure the client agrees
            }
        }
    }

    /**
     * Lift the hand from every power {@code which} covers: release any of them held now, and switch
     * off the toggles that are on.
     */
    public static void silence(ServerPlayer player, java.util.function.Predicate<GemAbility> which) {
        EnumMap<GemAbility, Integer> held = HELD.get(player.getUUID());
        if (held != null)
            for (GemAbility ability : List.copyOf(held.keySet()))
                if (which.test(ability)) {
                    held.remove(ability);
                    handler(ability).release(player);
                    sync(player, ability, 0);
                }
        // Set while these toggles come off, so a handler can tell it was silenced rather than asked to stop.
        silencing = true;
        // The finally block clears the flag even if a handler throws, so later toggles are not
        // treated as silenced.
        try {
        for (GemAbility ability : GemAbility.values())
            if (ability.isToggle() && stateOf(player, ability) != 0 && which.test(ability)) {
                handler(ability).press(player);
                sync(player, ability, 0);
            }
        } finally { silencing = false; }
    }

    /** Whether a {@link #silence} is under way: a toggle switching off now is being silenced. */
    public static boolean silencing() { return silencing; }

    /** Forward a secondary input to an ability's server-side handler. */
    public static void action(ServerPlayer player, GemAbility ability, int action) {
        if (com.melmelix.space.ship.ShipPilotLock.abilitiesLocked(player)) return;
        if (com.melmelix.power.BeamDuels.lockedOut(player)) return;
        // Only while granted, not on a time journey, not puppeted and not frozen.
        if (HeldAbilities.grants(player, ability) && !com.melmelix.sanctum.TimeJourney.held(player)
                && !com.melmelix.ability.stone.mind.Puppet.blocks(player, ability)
                && !com.melmelix.time.TimeScale.frozen(player))
            handler(ability).action(player, action);
    }

    /**
     * For players whose time doesn't run this tick, push pending cooldowns, hold starts and
     * interrupt stamps back by one tick so they don't progress.
     */
    private static void stretchForTime(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            // Players with nothing pending are skipped without asking whether their time runs.
            if (!READY_AT.containsKey(id) && !HOLD_START.containsKey(id) && !INTERRUPTED.containsKey(id)) continue;
            if (com.melmelix.time.TimeScale.ticks(player)) continue;  // time runs normally this tick
            long now = player.serverLevel().getGameTime();
            // The gauntlet group's shared cooldown is never stretched.
            EnumMap<GemAbility, Long> ready = READY_AT.get(id);
            // Only cooldowns still pending are pushed back. Gauntlet group entries are left as
            // they are because their shared lock in GROUP_LOCK is never stretched, and the two
            // must stay in step.
            if (ready != null) ready.replaceAll((a, at) -> at != null && at > now && !GAUNTLET_GROUP.contains(a)
                    ? at + 1 : at);
            EnumMap<GemAbility, Integer> starts = HOLD_START.get(id);
            // Hold starts move forward on every frozen tick, even for holds that are not running,
            // so elapsed hold time does not grow while the player's time is stopped.
            if (starts != null) starts.replaceAll((a, at) -> at == null ? null : at + 1);
            EnumMap<GemAbility, Integer> broken = INTERRUPTED.get(id);
            if (broken != null) {
                int tick = server.getTickCount();
                broken.replaceAll((a, at) -> at != null && at > tick ? at + 1 : at);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        // Stretching runs before latching and before the hold timeout scan, so this tick's
        // frozen-time offsets are in place before any hold is measured or released.
        stretchForTime(server);
        // Latched beams get a fresh stamp here, before the timeout scan below, so a beam held in a
        // duel never times out while its key is quiet.
        latchBeams(server, tick);

        // The entries and key sets are copied so holds and whole players can be removed during the
        // scan.
        for (Map.Entry<UUID, EnumMap<GemAbility, Integer>> e : List.copyOf(HELD.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            for (GemAbility ability : List.copyOf(e.getValue().keySet())) {
                int last = e.getValue().get(ability);
                // A hold ends when its key goes quiet or the ability is no longer granted.
                if (player != null && tick - last <= HOLD_TIMEOUT && HeldAbilities.grants(player, ability)) continue;
                e.getValue().remove(ability);
                // For a player who is no longer online, the hold entry is dropped without calling
                // release or starting a cooldown.
                if (player != null) {
                    handler(ability).release(player);
                    // Holds with a maximum length start their cooldown when released.
                    if (ability.maxHoldTicks() > 0) startCooldown(player, ability); else sync(player, ability, 0);
                }
            }
            // Empty per-player maps are removed, so isHeld and the scan only see players with live
            // holds.
            if (e.getValue().isEmpty()) HELD.remove(e.getKey());
        }

        // periodic resync of changed states, and of active ones every 40 ticks
        if (tick % 5 == 0) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // An empty map is created for new players, so a nonzero state is sent the first
                // time it is seen.
                EnumMap<GemAbility, Integer> sent = SENT.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(GemAbility.class));
                for (GemAbility ability : ABILITIES) {
                    int state = stateOf(player, ability);
                    Integer last = sent.get(ability);
                    // States are sent when they first become nonzero or when they differ from what
                    // was last sent. Active states are also resent every 40 ticks, which is every
                    // eighth pass of this 5-tick loop.
                    if ((last == null && state != 0) || (last != null && last != state) || (state != 0 && tick % 40 == 0))
                        sync(player, ability, 0);
                }
            }
        }

    }

    // --------- dueling beams ----------

    /**
     * Keep a beam latched in a duel held: refresh its hold every tick, and shift its hold start so
     * the latched time doesn't count towards its maximum hold.
     */
    private static void latchBeams(MinecraftServer server, int tick) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            GemAbility latched = com.melmelix.power.BeamDuels.latched(player);
            EnumMap<GemAbility, Integer> held = latched == null ? null : HELD.get(player.getUUID());
            if (held == null || !held.containsKey(latched)) continue;
            EnumMap<GemAbility, Integer> starts = HOLD_START.get(player.getUUID());
            // Moving the start forward one tick for each latched tick keeps the duel time from
            // using up the maximum hold.
            if (starts != null) starts.computeIfPresent(latched, (a, at) -> at + 1);
            // The boxed previous stamp is unboxed for the comparison. When the key was already
            // counted this tick the stamp equals tick, and the handler is not ticked a second
            // time.
            if (held.put(latched, tick) != tick) handler(latched).hold(player, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out clears everything except GROUP_LOCK, so the shared gauntlet lock still
        // applies after the player rejoins.
        forget(event.getEntity().getUUID());
    }

    public static void forget(UUID player) {
        READY_AT.remove(player);
        HELD.remove(player);
        HOLD_START.remove(player);
        SENT.remove(player);
        INTERRUPTED.remove(player);
    }

    /** Drop every player's cooldowns, holds and locks. */
    public static void clearAll() {
        // The group lock is cleared here as well, since forget leaves it in place.
        GROUP_LOCK.clear();
        READY_AT.clear();
        HELD.clear();
        HOLD_START.clear();
        SENT.clear();
        INTERRUPTED.clear();
    }

    /** Cooldowns and holds live in statics, which outlive the server; clear them when it stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        clearAll();
    }
}
