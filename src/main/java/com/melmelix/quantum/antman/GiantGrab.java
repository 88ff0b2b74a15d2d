package com.melmelix.quantum.antman;

import com.melmelix.power.PowerBlast;
import com.melmelix.quantum.resize.QuantumSize;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Giant-size grab: lifting, holding, throwing and putting down a body, plus the coil and leap
 *  poses, with the arm keyframes that go with them. The server owns the timeline and sends it
 *  to the player and everyone tracking them. */
public final class GiantGrab {
    private GiantGrab() {}

    // ── states and timelines ────────────────────────────────────────────────────
    public static final int NONE = 0, LIFT = 1, HELD = 2, THROW = 3, PUTDOWN = 4, COIL = 5, LEAP = 6;
    /** Lift length; the target is seated at MOUNT_AT. */
    public static final int LIFT_TICKS = 18, MOUNT_AT = 6;
    /** Leap pose length. */
    public static final int LEAP_TICKS = 16;
    /** Throw uses grip, load, cock, stride, release, followthrough, settle. */
    public static final int THROW_TICKS = 22, RELEASE_AT = 13;
    /** Put down reverses the lift and lets go at PUT_AT. */
    public static final int PUT_TICKS = 14, PUT_AT = 10;

    /** Pose vector: bend, body y, right sh x y z, left sh x y z, right leg, left leg, head. */
    public static final int BEND = 0, BODY_Y = 1, RX = 2, RY = 3, RZ = 4, LX = 5, LY = 6, LZ = 7,
            RLEG = 8, LLEG = 9, HEAD = 10, N = 11;
    private static final float F = Float.NaN; // inherit: the part keeps its normal animation

    // Keyframe poses; an F slot leaves that part to its normal animation.
    static final float[] STAND = {   0,  0,  0,  0,  0,  0,  0,  0,  F,  F,  0 };
    static final float[] REACH = { .55F, 0, -.85F, -.25F, 0, -.85F, .25F, 0, F, F, .55F };
    static final float[] CHEST = { .12F, 0, -1.5F, -0.35F, 0, -1.5F, .35F, 0, F, F, .1F };
    static final float[] OVER = { -.08F, 0, -2.95F, 0, .25F, -2.95F, 0, -.25F, F, F, -.35F };
    static final float[] HOLD = { -.04F, 0, -2.88F, 0, .24F, -2.88F, 0, -.24F, F, F, -.12F };
    static final float[] T_HOLD = { -.04F, 0, -2.88F, 0, .24F, -2.88F, 0, -.24F, 0, 0, -.12F };
    static final float[] T_TAKE = { -.05F, .20F, -3.0F, 0, .12F, -1.4F, .2F, 0, 0, 0, -.1F };
    static final float[] T_COCK = { -.18F, .75F, -3.65F, .2F, .3F, -1.55F, .45F, -.1F, .15F, -1, 0 };
    static final float[] T_STRIDE = { .05F, .25F, -3.2F, .1F, .2F, -1, .2F, -.2F, .45F, -.6F, .05F };
    static final float[] T_RELEASE = { .3F, -.3F, -1.9F, -.1F, 0, -.4F, 0, -.3F, .55F, -.5F, .15F };
    static final float[] T_FOLLOW = { .45F, -.55F, -.5F, -.2F, -.6F, .3F, 0, -.15F, .3F, -.45F, .2F };
    static final float[] COIL_POSE = { .5F, 0, .75F, 0, .25F, .75F, 0, -.25F, F, F, -.25F };
    static final float[] LEAP_POSE = { -.12F, 0, -2.7F, 0, .35F, -2.4F, 0, -.35F, -.7F, .35F, -.2F };

    private static final float[] LIFT_T = { 0, 6, 11, 16, 18 };
    private static final float[][] LIFT_K = { STAND, REACH, CHEST, OVER, HOLD };
    private static final float[] THROW_T = { 0, 3, 8, 11, 13, 17, 22 };
    /** Release starts the carried body's detached flight; arms keep following through. */
    private static final float[][] THROW_K = {
            T_HOLD, T_TAKE, T_COCK, T_STRIDE, T_RELEASE, T_FOLLOW, T_FOLLOW
    };
    private static final float[] PUT_T = { 0, 5, 10, 14 };
    private static final float[][] PUT_K = { HOLD, CHEST, REACH, REACH };

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static float[] track(float[] times, float[][] keys, float t) {
        // Keyframe tracks share one rule: times ascend and keys has one pose per time. Before the
        // first time the first pose is returned and past the last the last, each as a copy so
        // callers may write into it.
        int n = times.length;
        if (t <= times[0]) return keys[0].clone();
        for (int i = 1; i < n; i++) if (t <= times[i]) {
            // The 0.001 floor keeps two keys at the same time from dividing by zero; the step then
            // jumps straight to the later key.
            float k = smooth((t - times[i - 1]) / Math.max(.001F, times[i] - times[i - 1]));
            float[] a = keys[i - 1], b = keys[i], out = new float[N];
            // A slot that is F in either key takes the later key's value, so it switches between
            // inheriting and posed at once instead of blending with NaN.
            for (int c = 0; c < N; c++) out[c] = Float.isNaN(a[c]) || Float.isNaN(b[c])
                    ? b[c] : Mth.lerp(k, a[c], b[c]);
            return out;
        }
        return keys[n - 1].clone();
    }

    /** The pose at tick t, with the arm weight in slot {@value #N} and the leg weight in slot
     *  {@value #N}+1; null for states without a pose. */
    public static float[] pose(int state, float t) {
        float[] p;
        float w = 1, legs = 1;
        switch (state) {
            // The arm weight fades in over the first 3 ticks, so at t = 1.5 it is smooth(0.5) =
            // 0.5.
            case LIFT -> { p = track(LIFT_T, LIFT_K, t); w = smooth(t / 3); }
            case HELD -> p = HOLD.clone();
            case THROW -> { p = track(THROW_T, THROW_K, t);
                // Legs fade in over 3 ticks and out over the last 5, so at t = 20 the leg weight
                // is smooth(2/5) = 0.352.
                legs = smooth(t / 3) * smooth((THROW_TICKS - t) / 5);
                w = smooth((THROW_TICKS - t) / 5); }
            case PUTDOWN -> { p = track(PUT_T, PUT_K, t); w = smooth((PUT_TICKS - t) / 4); }
            case COIL -> { p = COIL_POSE.clone(); w = smooth(t / 6); }
            // The leap legs follow the same envelope as the arms, fading in over 2 ticks and out
            // over the last 6.
            case LEAP -> { p = LEAP_POSE.clone(); w = smooth(t / 2) * smooth((LEAP_TICKS - t) / 6); legs = w; }
            default -> { return null; }
        }
        // Slot N holds the arm weight and slot N+1 the leg weight, so the result is N+2 = 13
        // floats long.
        float[] out = new float[N + 2];
        System.arraycopy(p, 0, out, 0, N);
        out[N] = w;
        out[N + 1] = legs;
        return out;
    }

    // ── geometry ────────────────────────────────────────────────────────────────
    /** Shoulder height in model pixels for the body bend. */
    public static double shoulderY(float bend) { return 2.0 + 6.4 * bend; }

    /** Hand position in model pixels for one arm; BODY_Y turns the shoulders around the
     *  vertical axis and adds to the arm's yaw. */
    public static double[] hand(float[] p, boolean right) {
        float swing = p[BODY_Y];
        // The shoulders sit 5 pixels either side of the body centre and swing around it; with no
        // swing the right hand starts at x = -5 and the left at +5.
        double side = right ? -Math.cos(swing) * 5.0 : Math.cos(swing) * 5.0;
        double depth = right ? Math.sin(swing) * 5.0 : -Math.sin(swing) * 5.0;
        double y = shoulderY(p[BEND]);
        double x = right ? p[RX] : p[LX];
        double yaw = (right ? p[RY] : p[LY]) + swing;
        double z = right ? p[RZ] : p[LZ];
        double len = 9.5;
        // The arm is 9.5 pixels long, pitched by x and then yawed and rolled. With x = 0 the hand
        // hangs 9.5 pixels down from the shoulder and has no depth.
        double x0 = len * Math.sin(x), y0 = len * Math.cos(x);
        double wx = x0 * Math.sin(yaw), wy = x0 * Math.cos(yaw);
        double fx = wx * Math.cos(z) - y0 * Math.sin(z);
        double fy = wx * Math.sin(z) + y0 * Math.cos(z);
        return new double[] { side + fx, y + fy, depth + wy };
    }

    /** Model pixels to a world position relative to the feet, turned by the body yaw and
     *  scaled with the player. */
    public static Vec3 toWorld(double[] modelPx, double scale, float bodyYaw, Vec3 feet) {
        // 0.9375 is the model scale the positions are multiplied by; 1.501 blocks is the height
        // the model's y is measured down from, so a pixel y of 0 lies near the top of that span.
        final float cam = 0.9375f;
        Vec3 local = new Vec3(
                -modelPx[0] / 16.0 * cam,
                (1.501 - modelPx[1] / 16.0) * cam,
                modelPx[2] / 16.0 * cam);
        // The body yaw is taken from 180 degrees because model space faces the other way; the
        // player's scale is applied last, so it grows the offset as well.
        return feet.add(local.yRot((180 - bodyYaw) * Mth.DEG_TO_RAD).scale(scale));
    }

    private static double[] grip(int state, float t, float[] pose) {
        double[] right = hand(pose, true), left = hand(pose, false);
        // For a throw the grip slides over 3 ticks from the midpoint of both hands to the right
        // hand alone; every other state keeps the midpoint.
        double both = state == THROW ? smooth(t / 3) : 0;
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double grab = (right[i] + left[i]) * 0.5;
            out[i] = Mth.lerp(both, grab, right[i]);
        }
        return out;
    }

    /** Feet position of a carried body: hung below the grip, and pushed forward while the
     *  hands are low. */
    public static Vec3 holdFeet(Player giant, int state, float t, Entity rider,
            float bodyYaw, Vec3 giantFeet) {
        float[] pose = pose(state, t);
        if (pose == null) return rider.position();
        double[] mouth = grip(state, t, pose);
        Vec3 feet = toWorld(mouth, giant.getScale(), bodyYaw, giantFeet);
        // rel is 0.5 when the grip is level with the shoulder, 1 when it is a full arm length
        // above it, and 0 when it is an arm length below, clamped between those.
        double rel = Mth.clamp((shoulderY(pose[BEND]) - mouth[1]) / 9.5 * 0.5 + 0.5, 0, 1);
        double height = rider.getBbHeight(), width = rider.getBbWidth();
        Vec3 forward = Vec3.directionFromRotation(0, bodyYaw);
        // A body held high hangs 0.1 of its height below the grip; one held low hangs half its
        // height below and is pushed forward by up to half its width so it does not sink into the
        // giant.
        return feet.subtract(0, height * Mth.lerp(rel, 0.5, 0.1), 0)
                .add(forward.scale(width * 0.5 * (1.0 - rel)));
    }

    /** Places a held passenger at the grip and returns true; returns false when the vehicle is
     *  not holding anyone, so the passenger rides normally. */
    public static boolean positionHeld(Entity ridden, Entity rider) {
        // An empty map on either side means no one is holding anyone, so this returns before any
        // lookup.
        if (!(ridden instanceof Player giant) || (ridden.level().isClientSide
                ? CLIENT.isEmpty() : SERVER.isEmpty())) return false;
        Anim a = anim(giant);
        if (a == null || !holding(a.kind)) return false;
        float t = Math.max(0, giant.level().getGameTime() - a.start);
        // The held pose does not change with time, so it is read at tick 0.
        if (a.kind == HELD) t = 0; // the held pose is static
        Vec3 feet = holdFeet(giant, a.kind, t, rider, giant.yBodyRot, giant.position());
        rider.setPos(feet.x, feet.y, feet.z);
        return true;
    }

    // ── replicated animation timeline ──────────────────────────────────────────
    public record Anim(int kind, int target, long start) {}
    private static final class Grab {
        /**
         * released stays false until the body is let go; after that the rider and holder checks
         * are skipped while the timeline plays out.
         */
        int kind; long start; Entity target; boolean released;
    }
    private static final Map<UUID, Grab> SERVER = new HashMap<>();
    private static final Map<Integer, Anim> CLIENT = new HashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(GiantGrab::onTick);
        NeoForge.EVENT_BUS.addListener(GiantGrab::onTrack);
        NeoForge.EVENT_BUS.addListener(GiantGrab::onLogout);
        NeoForge.EVENT_BUS.addListener(GiantGrab::onRespawn);
        NeoForge.EVENT_BUS.addListener(GiantGrab::onIncoming);
    }

    public static Anim anim(Player p) {
        if (p == null) return null;
        // Client entries are keyed by entity id and server entries by UUID, since the id is what
        // the packets carry.
        if (p.level().isClientSide) return CLIENT.isEmpty() ? null : CLIENT.get(p.getId());
        Grab g = SERVER.isEmpty() ? null : SERVER.get(p.getUUID());
        // The target is sent as an entity id, with -1 meaning there is none.
        return g == null ? null : new Anim(g.kind,
                g.target == null ? -1 : g.target.getId(), g.start);
    }

    public static int kind(Player p) { Anim a = anim(p); return a == null ? NONE : a.kind; }

    public static boolean holding(int kind) {
        return kind == LIFT || kind == HELD || kind == THROW || kind == PUTDOWN;
    }

    /** Length of a timed state, zero for untimed ones. */
    public static int length(int kind) {
        return switch (kind) {
            case LIFT -> LIFT_TICKS; case THROW -> THROW_TICKS; case PUTDOWN -> PUT_TICKS;
            case LEAP -> LEAP_TICKS; default -> 0;
        };
    }

    static void receive(AntManNet.PosePayload payload) {
        if (payload.kind() == NONE) CLIENT.remove(payload.entity());
        else CLIENT.put(payload.entity(), new Anim(payload.kind(),
                payload.target(), payload.start()));
    }

    public static void clearClient() { CLIENT.clear(); }

    /** Drops timed, non-holding client poses once they are 20 ticks past their length. */
    public static void expireClient(long now) {
        if (CLIENT.isEmpty()) return;
        // Holding states are never expired here, since a held pose has to last as long as the
        // server keeps it; untimed ones have length 0 and are also kept.
        CLIENT.values().removeIf(a -> length(a.kind) > 0 && !holding(a.kind)
                && now - a.start > length(a.kind) + 20);
    }

    static void set(ServerPlayer p, int kind, Entity target) {
        if (kind == NONE) {
            // NONE is sent only when an entry was removed, so clearing a player who has no grab
            // sends nothing.
            if (SERVER.remove(p.getUUID()) != null)
                send(p, NONE, -1, 0);
            return;
        }
        Grab g = SERVER.computeIfAbsent(p.getUUID(), k -> new Grab());
        // Every call restarts the timeline at the current game tick and clears released, including
        // for the same kind.
        g.kind = kind; g.start = p.level().getGameTime();
        g.target = target; g.released = false;
        send(p, kind, target == null ? -1 : target.getId(), g.start);
    }

    private static void send(ServerPlayer p, int kind, int target, long start) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new AntManNet.PosePayload(p.getId(), kind, target, start));
    }

    /** The first living passenger of the player, or null. */
    static Entity passenger(ServerPlayer p) {
        for (Entity e : p.getPassengers()) if (e instanceof LivingEntity) return e;
        return null;
    }

    /** 1 while the player holds or carries someone, else 0. */
    static int state(ServerPlayer p) {
        Grab g = SERVER.get(p.getUUID());
        // A seated living rider counts as carrying even when no grab is running.
        return g != null && holding(g.kind) || passenger(p) != null ? 1 : 0;
    }

    // ── action gates ────────────────────────────────────────────────────────────
    /** Grab key: lifts the aimed body, or throws the held one (puts it down while sneaking).
     *  Returns true if the press was used. */
    static boolean press(ServerPlayer p) {
        if (!AntManMastery.giant(p)) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.antman.not_giant", String.format("%.1f", 2.5F)
            ).withColor(0xE8A050), true);
            return false;
        }
        Grab g = SERVER.get(p.getUUID());
        if (g == null || !holding(g.kind)) {
            // A rider seated without a running grab is adopted as held.
            Entity legacy = passenger(p);
            if (legacy != null) {
                set(p, HELD, legacy);
                // set may create the entry, so it is read back rather than kept from before.
                g = SERVER.get(p.getUUID());
            }
        }
        if (g != null && g.kind == HELD) {
            if (p.isShiftKeyDown()) set(p, PUTDOWN, g.target);
            else {
                set(p, THROW, g.target);
                p.serverLevel().playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                        SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8F, 0.6F);
            }
            return true;
        }
        // A lift, throw or put-down that is still running uses up no press.
        if (g != null && holding(g.kind)) return false;
        float scale = QuantumSize.scale(p);
        LivingEntity aim = AntAllies.aimed(p, 3.0 + scale); // reach grows with size
        if (aim == null) {
            say(p, "nothing_to_grab");
            return false;
        }
        // The target must be under 95% of the giant's height and neither riding nor ridden, which
        // stops a stack of riders being grabbed.
        if (aim.getBbHeight() > p.getBbHeight() * 0.95 || aim.isVehicle() || aim.isPassenger()
                || PowerBlast.spared(aim, p) || aim instanceof Mob m && m.isNoAi()) {
            say(p, "too_big");
            return false;
        }
        set(p, LIFT, aim);
        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.WARDEN_STEP, SoundSource.PLAYERS, 0.6F, 0.7F);
        return true;
    }

    // ── kinematics (server) ─────────────────────────────────────────────────────
    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Grab g = SERVER.isEmpty() ? null : SERVER.get(p.getUUID());
        if (g == null) {
            // Every 10 ticks a giant carrying a non-player rider without a grab adopts it as held.
            if (p.isVehicle() && p.tickCount % 10 == 0 && AntManMastery.giant(p)) {
                Entity legacy = passenger(p);
                if (legacy != null && !(legacy instanceof Player)) set(p, HELD, legacy);
            }
            return;
        }
        long t = p.level().getGameTime() - g.start;
        switch (g.kind) {
            case COIL -> { if (t > 400) set(p, NONE, null); } // coil times out after 400 ticks
            case LEAP -> {
                // The first 3 ticks are skipped so the leap is not ended before it leaves the
                // ground; 120 ticks ends it anyway.
                if (t > 3 && (p.onGround() || p.isInWater()) || t > 120)
                    set(p, NONE, null);
            }
            default -> {
        Entity e = g.target;
        // lost covers death, removal and a change of level; until release any of these ends the
        // grab.
        boolean lost = e == null || !e.isAlive() || e.isRemoved() || e.level() != p.level();
        boolean mounted = !lost && e.getVehicle() == p;
        // Until release the target must stay and ride; a lift gets MOUNT_AT ticks to seat it.
        if (!g.released && (lost || (g.kind != LIFT || t > MOUNT_AT) && !mounted)) {
            set(p, NONE, null);
            return;
        }
        // Leaving giant size drops the held body in place.
        if (!AntManMastery.giant(p) && !g.released) {
            release(p, g, t, false);
            set(p, NONE, null);
            return;
        }
        switch (g.kind) {
            case LIFT -> {
                if (t < MOUNT_AT) {
                    // Pull the target toward the grip so it arrives by MOUNT_AT.
                    Vec3 want = holdFeet(p, LIFT, MOUNT_AT, e, p.yBodyRot, p.position());
                    Vec3 to = want.subtract(e.position());
                    // Dividing by the ticks left lets the target cover the rest of the gap in
                    // equal steps; at t = 2 it moves a quarter of the way each tick.
                    e.setDeltaMovement(to.scale(1.0 / Math.max(1, MOUNT_AT - t)));
                    // hurtMarked makes the server send the new motion to clients.
                    e.hurtMarked = true;
                    e.fallDistance = 0;
                    if (e instanceof Mob m) m.getNavigation().stop();
                } else if (!mounted) {
                    if (!e.startRiding(p, true)) {
                        // Seat refused: abort instead of holding a body that is not riding.
                        say(p, "too_big");
                        set(p, NONE, null);
                        return;
                    }
                    p.serverLevel().playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                            SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 1, 0.5F);
                    say(p, "grab", e.getDisplayName());
                }
                // From the last lift tick on the body is held, and HELD restarts the clock.
                if (t >= LIFT_TICKS) set(p, HELD, e);
            }
            case THROW -> {
                // Release is worked out at the fixed release frame, so a late tick still lets go
                // from the same hand position.
                if (!g.released && t >= RELEASE_AT) release(p, g, RELEASE_AT, true);
                if (t >= THROW_TICKS) set(p, NONE, null);
            }
            case PUTDOWN -> {
                if (!g.released && t >= PUT_AT) {
                    release(p, g, PUT_AT, false);
                    say(p, "put_down");
                }
                if (t >= PUT_TICKS) set(p, NONE, null);
            }
            default -> {}
        }
            }
        }
    }

    /** @param hurl throw the rider from the release frame; otherwise it is set down in place */
    private static void release(ServerPlayer p, Grab g, float t, boolean hurl) {
        Entity e = g.target;
        g.released = true; // the held checks stand down; the animation keeps running
        if (e == null) return;
        // The position is read before stopRiding, because positionHeld stops placing the body once
        // it no longer rides.
        Vec3 at = holdFeet(p, g.kind, t, e, p.yBodyRot, p.position());
        e.stopRiding();
        e.teleportTo(at.x, at.y, at.z);
        e.fallDistance = 0;
        float scale = QuantumSize.scale(p);
        if (!hurl) { e.setDeltaMovement(Vec3.ZERO); }
        else {
            Vec3 look = p.getLookAngle();
            // Speed grows by 0.3 per scale unit from 1.2 and is capped at 4; at scale 4 it is 2.4.
            double speed = Math.min(4.0, 1.2 + 0.3 * scale);
            e.setDeltaMovement(look.scale(speed).add(0, 0.2, 0));
            // The amount passed rises by 3 per scale unit from 4 and is capped at 30; at scale 4
            // it is 16.
            GiantMan.thrown(e, Math.min(30F, 4F + 3F * scale));
            ServerLevel level = p.serverLevel();
            level.playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1, 0.55F);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y + e.getBbHeight() * 0.5,
                    at.z, 1, 0, 0, 0, 0);
            p.swing(InteractionHand.MAIN_HAND, false);
            say(p, "throw", e.getDisplayName());
        }
        e.hurtMarked = true;
    }

    private static void say(ServerPlayer p, String key, Object... args) {
        p.displayClientMessage(Component.translatable("message.melmelix.antman."
                + key, args).withColor(0xE8A050), true);
    }

    // ── lifecycle ───────────────────────────────────────────────────────────────
    private static void onTrack(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer p)
                || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        Grab g = SERVER.get(p.getUUID());
        // A player who starts seeing the giant gets the current timeline, so a grab that began
        // earlier still shows.
        if (g != null) PacketDistributor.sendToPlayer(viewer, new AntManNet.PosePayload(
                p.getId(), g.kind, g.target == null ? -1 : g.target.getId(), g.start));
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        drop(event.getEntity());
    }
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        drop(event.getEntity());
    }

    private static void drop(Player p) {
        Grab g = SERVER.remove(p.getUUID());
        // The rider is dismounted only while it still rides this player.
        if (g != null && g.target != null && g.target.getVehicle() == p) g.target.stopRiding();
        ShrunkLeap.forget(p.getUUID());
    }

    /** The body being held cannot hurt its holder until it is released. */
    private static void onIncoming(LivingIncomingDamageEvent event) {
        if (SERVER.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) return;
        Entity by = event.getSource().getEntity();
        Grab g = SERVER.get(p.getUUID());
        // Damage is blocked only while the holder is in a holding state and has not let go; after
        // release the body may hurt the giant again.
        if (g == null || by == null || by != g.target || !holding(g.kind) || g.released) return;
        event.setCanceled(true);
    }
}
