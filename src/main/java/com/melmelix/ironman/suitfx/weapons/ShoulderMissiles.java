package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.MarkBalance;
import com.melmelix.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shoulder missile pods. One press arms a <em>volley</em>: the pods open,
 * then missiles launch one by one, each a homing {@link MiniJerichoEntity}.
 * All ports obey the fitted side: a left-only fit volleys from the left pod
 * alone. State is server-side and transient.
 */
public final class ShoulderMissiles {
    private ShoulderMissiles() {}

    /** Missiles per shoulder by tier. */
    public static final int[] PER_SHOULDER = {0, 2, 3, 3};
    /** Thigh-pod missiles per side by tier. */
    public static final int[] PER_THIGH = {0, 0, 0, 2};
    /** Per-missile direct-hit damage by tier; this and SPLASH are multiplied
     *  by {@link MarkBalance#weapon}. */
    public static final float[] DIRECT = {0.0f, 40.0f, 45.0f, 50.0f};
    public static final float[] SPLASH = {0.0f, 12.0f, 14.0f, 16.0f};

    /** Ticks the pods stay open before the first launch. */
    public static final int OPEN_TICKS = 5;
    /** Ticks between consecutive launches. */
    public static final int SPACING = 2;
    /** Ticks the volley stays open past the launches. */
    public static final int LINGER = 14;
    public static final double RANGE = 72.0;
    public static final double RACK_RISE = 0.07;

    // ------------------------------------------------------------------
    // Anatomy + cooldown
    // ------------------------------------------------------------------

    public static int cooldown(int tier) {
        return Math.round(GemAbility.SUIT_SHOULDER_MISSILES.cooldownTicks()
                * Attachment.cooldownScale(tier));
    }

    /** World position of one shoulder pod's bay. */
    public static Vec3 bay(Player player, float a, int side) {
        return SuitWeapons.bodyPoint(player, a, -side * (6.0 + 0.0), -1.0, 1.6);
    }

    /** Body-local x offset of port i in a row of n: ports stand 1.25 apart,
     *  the row centered on the pod. */
    public static double rackX(int side, int i, int n) {
        // Example with n = 3 on the right side (side 1): i = 0, 1, 2 give x = 1.25, 0, -1.25.
        return -side * (i - (n - 1) * 0.5) * 1.25;
    }

    /** World position of one shoulder launch port. */
    public static Vec3 port(Player player, float a, int side, int i, int n) {
        return SuitWeapons.bodyPoint(player, a, -side * (6.0 + 0.0) + rackX(side, i, n), -3.000000023841858 + 0.0, -1.000000000000000);
    }

    /** Thigh-pod mount on the given leg. */
    public static Vec3 thigh(Player player, float a, int side) {
        return SuitWeapons.legPoint(player, a, side, 0.0, 3.7, -2.7);
    }

    /** One barrel of a thigh pod; barrels are stacked 2.3 apart. */
    public static Vec3 thighPort(Player player, float a, int side, int i) {
        return SuitWeapons.legPoint(player, a, side, 0.0, 2.6 + i * 2.3, -3.9);
    }

    // ------------------------------------------------------------------
    // Volley state machine (server-side, per player)
    // ------------------------------------------------------------------

    private record Port(boolean thigh, int side, int index) {}

    private static final class Volley {
        final ArrayDeque<Port> ports = new ArrayDeque<>();
        int next;
        int tier;
        int targetId = -1;
        /** Tick after which an empty volley may close. */
        int until;
        /** Aim point remembered at the press. */
        Vec3 aimAt;
    }

    private static final Map<UUID, Volley> VOLLEYS = new HashMap<>();

    static void register() {
        ServerAbilities.register(GemAbility.SUIT_SHOULDER_MISSILES, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return fire(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return open(player) ? 1 : 0;
            }
        });
    }

    /** True while a volley is open on the server. */
    public static boolean open(Player player) {
        Volley v = VOLLEYS.get(player.getUUID());
        // This is only ever true for a ServerPlayer. It reads the server tick, so a client-side
        // player always reports closed.
        return v != null && player instanceof ServerPlayer sp && sp.server.getTickCount() < v.until;
    }

    /** Active volley's tier, 0 if none. */
    public static int tier(Player player) {
        Volley v = VOLLEYS.get(player.getUUID());
        return v == null ? 0 : v.tier;
    }

    /** The fitted side, BOTH when none is recorded. */
    public static Side fittedSide(Player player) {
        Side f = SuitRuntime.side(player, Attachment.SHOULDER_MISSILES.id());
        return f == null ? Side.BOTH : f;
    }

    private static boolean fire(ServerPlayer player) {
        int tier = SuitWeapons.armed(player, Attachment.SHOULDER_MISSILES);
        if (tier <= 0) {
            // Press-time chill tell: an iced arsenal is why nothing opens.
            if (WeaponGate.iced(player)) {
                SuitWeapons.tell(player, "message.melmelix.suit_weapons.iced", ChatFormatting.AQUA);
            }
            return false;
        }
        // A second press returns false while any volley is still recorded, including one that is
        // lingering with no missiles left.
        if (VOLLEYS.containsKey(player.getUUID()))
            return false; // one volley at a time
        // Tiers above 3 are capped so that indexing the four-entry tier tables stays in bounds.
        tier = Math.min(3, tier);
        Volley v = new Volley();
        v.tier = tier;
        Side fitted = fittedSide(player);
        // Interleave sides per index: right1, left1, right2, left2, …
        int per = PER_SHOULDER[tier];
        for (int i = 0; i < per; i++)
            for (int side = 1; side >= -1; side -= 2) {
                if (fitted.has(side > 0 ? Side.RIGHT : Side.LEFT))
                    v.ports.add(new Port(false, side, i));
            }
        // Thigh ports queue behind every shoulder port, so at tier 3 with both sides fitted the
        // four thigh missiles fly last, after the six shoulder ones.
        for (int i = 0; i < PER_THIGH[tier]; i++)
            for (int side = 1; side >= -1; side -= 2) {
                if (fitted.has(side > 0 ? Side.RIGHT : Side.LEFT))
                    v.ports.add(new Port(true, side, i));
            }
        // tick() decrements before testing, so the first launch lands OPEN_TICKS + 1 decrements
        // after the press, and then one every SPACING ticks.
        v.next = OPEN_TICKS + 1;
        // The close tick covers the pod opening, every launch and the linger. Example: tier 3 with
        // both sides has 10 ports, so 5 + 10*2 + 14 = 39 ticks after the press.
        v.until = player.server.getTickCount() + OPEN_TICKS + v.ports.size() * SPACING + LINGER;
        LivingEntity grabbed = SuitWeapons.aimedAt(player, RANGE);
        v.targetId = grabbed == null ? -1 : grabbed.getId();
        v.aimAt = SuitWeapons.aim(player, RANGE);
        VOLLEYS.put(player.getUUID(), v);
        // The open sound plays at the right pod unless only the left side is fitted.
        Vec3 bay = bay(player, 1.0f, fitted == Side.LEFT ? -1 : 1);
        player.serverLevel().playSound(null, bay.x, bay.y, bay.z,
                ModSounds.SUIT_POD_OPEN.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
        ServerAbilities.startCooldown(player, GemAbility.SUIT_SHOULDER_MISSILES, cooldown(tier));
        // fire() returns false on both success and refusal. The volley's start is signalled by the
        // cooldown and by state().
        return false;
    }

    static void tick(ServerPlayer player) {
        Volley v = VOLLEYS.get(player.getUUID());
        if (v == null) return;
        int now = player.server.getTickCount();
        // Launches happen only while ports remain. A cleared or empty queue skips straight to the
        // close check.
        if (!v.ports.isEmpty() && --v.next <= 0) {
            v.next = SPACING;
            Port port = v.ports.poll();
            // Armament is checked again at every launch. Once it drops to 0, the missile just
            // polled and all queued ones are discarded, but the volley still stays until its close
            // tick.
            if (SuitWeapons.armed(player, Attachment.SHOULDER_MISSILES) <= 0) {
                // Disarmed mid-volley — the remaining missiles never launch.
                v.ports.clear();
            } else {
                launch(player, v, port);
            }
        }
        // The entry is removed only once both the queue is empty and the close tick is reached, so
        // a disarmed volley still blocks new presses until then.
        if (v.ports.isEmpty() && now >= v.until)
            VOLLEYS.remove(player.getUUID());
    }

    private static void launch(ServerPlayer player, Volley v, Port port) {
        ServerLevel level = player.serverLevel();
        // The target is looked up again by id at every launch. A target that has died or despawned
        // leaves the missile homing on the remembered aim point instead.
        LivingEntity target = v.targetId < 0 ? null
                : level.getEntity(v.targetId) instanceof LivingEntity le && le.isAlive() ? le : null;
        Vec3 forward = SuitWeapons.bodyForward(player, 1.0f);
        Vec3 right = SuitWeapons.bodyRight(player, 1.0f);
        Vec3 from;
        Vec3 dir;
        if (port.thigh()) {
            // Thigh pod: forward with a slight climb, splayed outward.
            from = thighPort(player, 1.0f, port.side(), port.index());
            dir = forward.add(0.0, 0.35, 0.0).add(right.scale(port.side() * 0.15));
        } else {
            // The row size is always the full per-shoulder count for the tier, so port spacing
            // does not change when one side is unfitted.
            from = port(player, 1.0f, port.side(), port.index(), PER_SHOULDER[v.tier]);
            // Shoulder pod: mostly upward, leaning forward and splayed outward.
            dir = forward.scale(0.45).add(0.0, 1.0, 0.0).add(right.scale(port.side() * 0.2));
        }
        // Horizontal jitter up to ±0.06 on x and z keeps consecutive missiles from flying
        // identical paths.
        dir = dir.add((player.getRandom().nextDouble() - 0.5) * 0.12, 0.0,
        (player.getRandom().nextDouble() - 0.5) * 0.12);
        float bal = MarkBalance.weapon(player); // scales both direct and splash damage
        level.addFreshEntity(MiniJerichoEntity.createWith(level, player, from, dir,
                target, v.aimAt, DIRECT[v.tier] * bal, SPLASH[v.tier] * bal));
        level.playSound(null, from.x, from.y, from.z,
                ModSounds.SUIT_MISSILE_LAUNCH.get(), SoundSource.PLAYERS, 0.8f,
                0.95f + player.getRandom().nextFloat() * 0.1f);
        // Launch smoke at the port.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y, from.z, 2,
                0.06, 0.06, 0.06, 0.02);
    }

    /**
     * The volley for this id is dropped outright, and any missiles not yet launched never fly.
     */
    static void forget(UUID id) {
        VOLLEYS.remove(id);
    }
}
