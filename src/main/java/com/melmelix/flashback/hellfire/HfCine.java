package com.melmelix.flashback.hellfire;

import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.hellfire.ch6.Ch6FxEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.melmelix.flashback.hellfire.ch6.Ch6Registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Camera, stunt bike, carrier and particle helpers for the show's scenes.
 * Camera keys are stored show-local and lifted onto the stage with
 * {@link Ch6#c} or {@link Beats#apt}.
 */
public final class HfCine {
    private HfCine() {}

    /** Roll the screen by {@code degrees}, easing over {@code ease} and holding for {@code hold}. */
    public static void roll(ServerPlayer p, float degrees, int ease, int hold) {
        Ch6Net.roll(p, degrees, ease, hold);
    }

    /** Roll the screen by {@code degrees} and hold it — zero to straighten. */
    public static void roll(ServerPlayer p, float degrees, int ease) {
        // Straightening holds for a single tick; any other roll holds for 400 ticks, long enough
        // to outlast a scene.
        Ch6Net.roll(p, degrees, ease, degrees == 0 ? 1 : 400);
    }

    /** Lift a show-local key list onto the stage as camera keys. */
    public static List<SceneCam.Key> keys(Hellfire.Show s, List<double[]> keys) {
        // One spare slot is reserved because play() appends a holding key to this list.
        List<SceneCam.Key> out = new ArrayList<>(keys.size() + 1);
        for (double[] k : keys) {
            // Each entry is seven numbers: eye x, y, z, then the point looked at x, y, z, then the
            // key's duration in ticks.
            out.add(Hellfire.look(Ch6.c(s, k[0], k[1], k[2]),
                    Ch6.c(s, k[3], k[4], k[5]), (int) k[6]));
        }
        return out;
    }

    /** Lift an apartment-relative key list onto the stage as camera keys. */
    public static List<SceneCam.Key> keysApt(Hellfire.Show s, List<double[]> keys) {
        List<SceneCam.Key> out = new ArrayList<>(keys.size() + 1);
        for (double[] k : keys) {
            out.add(Hellfire.look(Beats.apt(s, k[0], k[1], k[2]),
                    Beats.apt(s, k[3], k[4], k[5]), (int) k[6]));
        }
        return out;
    }

    /**
     * Play a stored shot. The last key is repeated with a long duration so the
     * camera holds its final framing until the shot is released; the shot's
     * roll and shake run for its length.
     */
    public static void play(Hellfire.Show s, ServerPlayer p, Ch6Shots.Shot sh, int length, boolean skippable) {
        List<SceneCam.Key> keys = sh.apt ? keysApt(s, sh.keys) : keys(s, sh.keys);
        // An empty shot plays nothing and leaves the roll and shake as they were.
        if (keys.isEmpty()) {
            return;
        }
        SceneCam.Key last = keys.get(keys.size() - 1);
        // The appended 4000-tick key keeps the final framing until the shot is released.
        keys.add(new SceneCam.Key(last.pos(), last.yaw(), last.pitch(), 4000));
        Ch6.cam(p, skippable, keys.toArray(new SceneCam.Key[0]));
        // A positive length overrides the shot's own; otherwise the shot's length is used, at
        // least 1 tick.
        int len = length > 0 ? length : Math.max(1, sh.length());
        if (sh.roll != 0) {
            // The roll outlasts the shot by 2 ticks and the shake below by 6, so neither drops out
            // before the cut.
            roll(p, sh.roll, sh.rollEase, len + 2);
        } else {
            // A shot without roll still straightens the screen, so a roll left by an earlier shot
            // does not carry over.
            roll(p, 0, Math.max(1, sh.rollEase), 1);
        }
        if (sh.shake > 0) {
            ScreenFx.shake(p, len + 6, sh.shake);
        }
    }

    /** The stunt bike on the mark, with the player seated on it. */
    public static StuntBikeEntity stunt(Hellfire.Show s, ServerPlayer p, Vec3 at, float yaw, boolean hell) {
        StuntBikeEntity b = park(s, p, at, yaw, hell);
        seat(s, p, b);
        return b;
    }

    /** The stunt bike on the mark, scripted and unridden. */
    public static StuntBikeEntity park(Hellfire.Show s, ServerPlayer p, Vec3 at, float yaw, boolean hell) {
        StuntBikeEntity b = s.spawn(new StuntBikeEntity(HellfireRegistry.STUNT_BIKE.get(), s.level), at, yaw);
        b.setOwner(p.getUUID());
        // Mode 2, then a script target of the spawn point itself, so the bike stays put until
        // drive() moves it.
        b.setMode(StuntBikeEntity.SCRIPTED);
        b.scriptTo(at, yaw, 0);
        if (hell) {
            b.setHell(true);
        }
        // Registered in extras so the show can find and remove the bike later.
        s.extras.add(b);
        return b;
    }

    /** Lift the rider onto a parked bike, facing the bike's way. */
    public static void seat(Hellfire.Show s, ServerPlayer p, StuntBikeEntity b) {
        if (b == null || b.isRemoved() || p.getVehicle() == b) {
            return;
        }
        // letGo stays true while the player is moved between vehicles and is reset once he is
        // seated.
        s.letGo = true;
        p.stopRiding();
        // The player's body and head are turned before mounting, so he faces the bike's way once
        // seated.
        p.setYRot(b.getYRot());
        p.setYHeadRot(b.getYRot());
        p.startRiding(b, true);
        s.letGo = false;
    }

    /**
     * Move a scripted bike to a point on the ground at the given engine speed.
     * An unridden bike with {@code rpm} above zero runs by itself.
     */
    public static void drive(StuntBikeEntity b, Vec3 at, float yaw, float rpm) {
        if (b == null || b.isRemoved()) {
            return;
        }
        b.scriptTo(at, yaw, 0);
        // Marked as on the ground after the scripted move, so the bike is not treated as airborne
        // at the new point.
        b.setOnGround(true);
        b.setRpm(rpm);
        // A ridden bike is never switched to self-running here, even with rpm above zero.
        if (!b.isVehicle() && rpm > 0) {
            b.setSelfRunning(true);
        }
    }

    /** Set a bike's engine speed and let it run by itself. */
    public static void selfStart(StuntBikeEntity b, float rpm) {
        if (b == null || b.isRemoved()) {
            return;
        }
        b.setRpm(rpm);
        b.setSelfRunning(true);
    }

    /** Lift the rider off the bike; {@code discard} removes the bike as well. */
    public static void unstunt(Hellfire.Show s, ServerPlayer p, StuntBikeEntity b, boolean discard) {
        // letGo is left true after this call, unlike in seat().
        s.letGo = true;
        if (b != null && p.getVehicle() == b) {
            p.stopRiding();
        }
        // Passengers are ejected before discarding, so no one is left riding a removed entity.
        if (discard && b != null && !b.isRemoved()) {
            b.ejectPassengers();
            b.discard();
            s.extras.remove(b);
        }
    }

    /**
     * Spawn a carrier entity just above the player's feet, loading its chunk
     * first, and seat the player on it.
     *
     * @param feet where the player's feet are.
     */
    public static Ch6FxEntity carrier(Hellfire.Show s, ServerPlayer p, Vec3 feet) {
        Ch6FxEntity e = new Ch6FxEntity(Ch6Registry.FX.get(), s.level)
                .setup(-1, 0, 0, 0, 0);
        Vec3 at = carrierAt(feet);
        // Block coordinates are floored, then shifted right by 4 to give the chunk index: x =
        // -17.5 floors to -18, which is chunk -2.
        s.level.getChunk((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
        e.moveTo(at.x, at.y, at.z, 0, 0);
        e.addTag("melmelix_hellfire");
        s.level.addFreshEntity(e);
        s.ch6.fx.add(e);
        // letGo is left true here; seat() is the method that resets it.
        s.letGo = true;
        p.stopRiding();
        p.startRiding(e, true);
        return e;
    }

    /** The carrier's position, a hair above the rider's feet. */
    static Vec3 carrierAt(Vec3 feet) {
        // The 0.1 lift applies to both spawning and every carry() move, so the rider's height is
        // the same each tick.
        return feet.add(0, 0.1, 0);
    }

    /** Move the carrier over a point and seat the rider back on it if he has come off. */
    public static void carry(ServerPlayer p, Entity carrier, Vec3 feet) {
        if (carrier == null || carrier.isRemoved()) {
            return;
        }
        Vec3 at = carrierAt(feet);
        carrier.setPos(at.x, at.y, at.z);
        if (p.getVehicle() != carrier) {
            // Force-mounting each call re-seats a rider who has come off since the last move.
            p.startRiding(carrier, true);
        }
    }

    /** Play an animation on the player's form. */
    public static void act(ServerPlayer p, int act, float yaw, int blend) {
        Ch6Net.act(p, act, yaw, blend);
    }

    /** An orange flash, a short shake and fire sounds. */
    public static void fireFlash(ServerPlayer p) {
        ScreenFx.flash(p, 0xFF6A14, 5);
        ScreenFx.shake(p, 8, 0.8f);
        Hellfire.playTo(p, SoundEvents.FIRECHARGE_USE, 0.9f, 0.6f);
        Hellfire.playTo(p, SoundEvents.BLAZE_SHOOT, 0.6f, 0.5f);
    }

    /**
     * A burst of flame and lava particles at a point; stronger trails add small flames.
     *
     * @param at    where the trail is laid.
     * @param power the trail's strength, 0..1.
     */
    public static void trail(Hellfire.Show s, Vec3 at, float power) {
        s.level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 0.15, at.z,
                3 + (int) (power * 4), 0.25, 0.08, 0.25, 0.02);
        s.level.sendParticles(ParticleTypes.LAVA, at.x, at.y + 0.2, at.z,
                1, 0.2, 0.0, 0.2, 0.0);
        if (power > 0.6f) {
            s.level.sendParticles(ParticleTypes.SMALL_FLAME, at.x, at.y + 0.6, at.z,
                    4, 0.4, 0.3, 0.4, 0.05);
        }
    }
}
