package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.ironman.hulkbuster.HbControlNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Impact feel helpers: feel-scale sound cues, networked hit-stop, delayed knockback pushes and the feel-scale
 * ground FX senders.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HbFeel {
    // Feel-scale FX ids, sent through HulkbusterMoveFx.fx.
    public static final int FX_DEBRIS = 61;
    public static final int FX_DECAL = 62;
    public static final int FX_FURROW = 63;
    public static final int FX_WAVE = 64;
    public static final int FX_VENT = 65;
    public static final int FX_DEFLECT = 66;
    public static final int FX_SONIC = 67;
    public static final int FX_CLASH = 68;
    public static final int FX_SKID = 69;
    public static final int FX_DAMAGE = 70;
    public static final int FX_HURL = 71;

    // Feel-scale sound ids, resolved by HbFeelSounds.get.
    public static final int S_HIT_LIGHT = 0;
    public static final int S_HIT_HEAVY = 1;
    public static final int S_HIT_CRUSH = 2;
    public static final int S_PISTON = 3;
    public static final int S_CLAMP = 4;
    public static final int S_CLASH = 5;
    public static final int S_CLASH_WIN = 6;
    public static final int S_DRAG = 7;
    public static final int S_KICK = 8;
    public static final int S_WAVE = 9;
    public static final int S_GUARD_UP = 10;
    public static final int S_GUARD_HIT = 11;
    public static final int S_PARRY = 12;
    public static final int S_OVERDRIVE_ON = 13;
    public static final int S_OVERDRIVE_OFF = 14;
    public static final int S_PRESSURE_READY = 15;
    public static final int S_FINISHER = 16;
    public static final int S_SONIC_BLOCK = 17;
    public static final int S_STRAIN = 18;
    public static final int S_FOOT_RUMBLE = 19;
    public static final int S_THRUST_KICK = 20;
    public static final int S_DEFLECT = 21;
    public static final int S_SLIDE = 22;
    public static final int S_THROW = 23;
    public static final int S_BODY_SLAM = 24;

    /**
     * A push waiting to be applied to its target at game time {@code due}.
     */
    private record Later(LivingEntity target, Vec3 push, long due) {
    }

    /**
     * Static state is shared across all levels and only touched on the server thread; it is
     * emptied when the server stops.
     */
    private static final List<Later> LATER = new ArrayList<>();
    /**
     * uuid -> {start game time, stop length in ticks}.
     */
    private static final Map<UUID, long[]> STOPS = new HashMap<>();

    private HbFeel() {
    }

    /**
     * Plays a feel-scale cue (see the S_* ids above) at a point, scaled by the configured volume.
     *
     * @param level  the server level to play in
     * @param at     where the cue originates
     * @param sound  the HbFeelSounds cue id
     * @param volume base volume before the global multiplier
     * @param pitch  base pitch, jittered +/-4%
     */
    public static void cue(ServerLevel level, Vec3 at, int sound, float volume, float pitch) {
        float vol = volume * HulkbusterMovesConfig.volume();
        // A zero or negative result, from either the base volume or the global setting, plays
        // nothing.
        if (vol <= 0f) return;
        level.playSound(null, at.x, at.y, at.z, HbFeelSounds.get(sound), SoundSource.PLAYERS, vol,
                pitch * (0.96f + level.random.nextFloat() * 0.08f));
    }

    // ------------------------------------------------------------------
    // Hit-stop
    // ------------------------------------------------------------------

    /**
     * The hit-stop length for a given hit damage: under 25 = 0, under 90 = 2, under 190 = 3, otherwise 4.
     *
     * @param force hit damage
     * @return stop length in ticks (0..4)
     */
    public static int stopFor(float force) {
        // Thresholds are on raw damage: 24.9 gives 0, 25 gives 2, 189.9 gives 3, 190 gives 4.
        return force < 25f ? 0 : force < 90f ? 2 : force < 190f ? 3 : 4;
    }

    /**
     * Sends a hit-stop to the player, capped at 6 ticks. It is skipped while a running stop already lasts at least
     * as long.
     *
     * @param wearer the player to stop
     * @param epi    the point forwarded to the client
     * @param ticks  the stop length (capped at 6 here)
     * @param bright strength forwarded to the client, clamped to 0..1.5
     */
    public static void hitStop(ServerPlayer wearer, Vec3 epi, int ticks, float bright) {
        // Ticks are clamped to 0..6 first, so 0 or negative requests send nothing.
        ticks = Math.max(0, Math.min(6, ticks));
        if (ticks <= 0) return;
        long now = wearer.level().getGameTime();
        long[] cur = STOPS.get(wearer.getUUID());
        // A new stop is dropped when one is still running and its remaining ticks already cover
        // the request; with 3 left, a 3-tick request is dropped and a 4-tick one replaces it.
        if (cur != null && now - cur[0] < cur[1] && ticks <= cur[1] - (now - cur[0])) return;
        // The entry is never removed when it expires; stopLeft treats an expired entry as 0
        // remaining.
        STOPS.put(wearer.getUUID(), new long[]{now, ticks});
        HbControlNet.sendStop(wearer, epi, ticks, Math.max(0f, Math.min(1.5f, bright)));
    }

    /**
     * @param wearer the player to query
     * @return the remaining stop ticks (0 = free to stop again)
     */
    public static int stopLeft(ServerPlayer wearer) {
        long[] cur = STOPS.get(wearer.getUUID());
        if (cur == null) return 0;
        // Clamped at 0 so an expired entry never reports negative time.
        return (int) Math.max(0, cur[1] - (wearer.level().getGameTime() - cur[0]));
    }

    // ------------------------------------------------------------------
    // Delayed pushes
    // ------------------------------------------------------------------

    /**
     * Applies a push after a delay. The target's motion is cut to a tenth now (no upward motion) and it is held
     * still until the push is applied, unless a grapple holds it.
     *
     * @param target the pushed entity
     * @param push   the knockback to apply
     * @param delay  ticks to wait before applying; {@code <= 0} applies immediately
     */
    public static void later(LivingEntity target, Vec3 push, int delay) {
        if (delay <= 0) {
            HulkbusterHits.applyPush(target, push);
            return;
        }
        Vec3 m = target.getDeltaMovement();
        // Horizontal speed drops to a tenth and only downward vertical speed is kept, also cut to
        // a tenth, so the target cannot fly up while waiting.
        target.setDeltaMovement(m.x * 0.1, Math.min(0, m.y) * 0.1, m.z * 0.1);
        // hurtMarked forces the changed motion to be sent to clients.
        target.hurtMarked = true;
        // At most one pending push per target: a new one replaces the older one.
        LATER.removeIf(p -> p.target == target);
        // The due time is in the target's own level game time, which is also what the tick handler
        // compares against.
        LATER.add(new Later(target, push, target.level().getGameTime() + delay));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (LATER.isEmpty()) return;
        Iterator<Later> it = LATER.iterator();
        while (it.hasNext()) {
            Later p = it.next();
            LivingEntity t = p.target;
            // Dead or removed targets are dropped without a push, so no reference to them is kept.
            if (!t.isAlive() || t.isRemoved()) {
                it.remove();
                continue;
            }
            if (t.level().getGameTime() >= p.due) {
                it.remove();
                // A target held in a grapple gets no push.
                if (!HbGrapple.heldByAnyone(t)) HulkbusterHits.applyPush(t, p.push);
                continue;
            }
            // Not yet due: hold the target still, unless a grapple is moving it.
            if (!HbGrapple.heldByAnyone(t)) {
                // Zeroing motion every tick until due stops gravity and other forces from moving
                // the target before the push.
                t.setDeltaMovement(0, 0, 0);
                t.hurtMarked = true;
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        LATER.clear();
        STOPS.clear();
    }

    /**
     * Drops a player's stop timer.
     *
     * @param id the player's uuid
     */
    static void forget(java.util.UUID id) {
        // Called to drop a player's entry so the map does not keep it after it is no longer
        // needed.
        STOPS.remove(id);
    }

    // ------------------------------------------------------------------
    // Feel-scale FX senders
    // ------------------------------------------------------------------

    /**
     * Sends the debris burst ({@code FX_DEBRIS}).
     *
     * @param level    the server level to broadcast into
     * @param ground   the ground point of the burst
     * @param heading  the direction of the debris
     * @param strength the burst strength
     */
    public static void debris(ServerLevel level, Vec3 ground, Vec3 heading, float strength) {
        HulkbusterMoveFx.fx(level, FX_DEBRIS, ground, heading, strength);
    }

    /**
     * Sends the ground decal ({@code FX_DECAL}) with a random seed.
     *
     * @param level   the server level to broadcast into
     * @param at      the decal's ground point
     * @param radius  the decal radius in blocks
     * @param seconds how long the decal lasts
     */
    public static void decal(ServerLevel level, Vec3 at, double radius, double seconds) {
        // The direction vector carries radius, a random seed in 0..9999 and the lifetime, not a
        // heading.
        HulkbusterMoveFx.fx(level, FX_DECAL, at, new Vec3(radius, level.random.nextInt(10000), seconds), 0.8f);
    }

    /**
     * Sends the ground furrow ({@code FX_FURROW}) between two points.
     *
     * @param level the server level to broadcast into
     * @param a     one end of the furrow
     * @param b     the other end
     * @param w     the furrow width
     */
    public static void furrow(ServerLevel level, Vec3 a, Vec3 b, float w) {
        // The second end point goes in the direction slot and the width in the strength slot.
        HulkbusterMoveFx.fx(level, FX_FURROW, a, b, w);
    }
}
