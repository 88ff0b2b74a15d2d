package com.melmelix.ultron;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.quantum.realm.chronopolis.ChronoRegistry;
import com.melmelix.world.wakanda.SafeSpawn;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The ascension cutscene: a fixed timeline of {@link #END} ticks run over the
 * boss, the arena and the players present when it starts.
 *
 * <p>Players are pinned in place server-side (teleported back whenever they
 * drift from their pin) and shown shared camera paths through {@link SceneCam}.
 * If every player is gone the boss is reset; otherwise the timeline ends in a
 * fade that hands off to {@link #finish}.</p>
 */
final class UltronAscension {

    /** Total length in ticks. */
    static final int END = 790;

    private final UltronPrimeEntity boss;
    /**
     * Player ids in fighter order. Pins are parallel to the ids of the pinned players; the pin loop
     * looks up each player still present by id.
     */
    private final List<UUID> who = new ArrayList<>();
    private final List<Vec3> pins = new ArrayList<>();
    private final List<UUID> pinned = new ArrayList<>();
    private int t;
    private boolean ended;

    UltronAscension(UltronPrimeEntity boss) { this.boss = boss; }

    /** Progress percentage to show at the current tick: 92 until tick 430, then rising to at most 100. */
    int percent() {
        // Stays at 92 until the transfer begins at tick 430, then climbs 8 points over 300 ticks:
        // at tick 580 it shows 92 + 150*8/300 = 96, and it caps at 100 from tick 730.
        if (t < 430) return 92;
        return Math.min(100, 92 + (t - 430) * 8 / 300);
    }

    // ------------------------------------------------------------ framing

    /** Yaw/pitch looking from {@code from} at {@code to}. */
    static float[] look(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        // Converts radians to degrees, then subtracts 90 so that a direction along +Z gives yaw 0,
        // the way entity yaw is measured.
        float yaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875D) - 90.0F;
        // Pitch is negated because a camera looking upward has a negative pitch.
        float pitch = (float) -(Mth.atan2(d.y, Math.hypot(d.x, d.z)) * 57.2957763671875D);
        return new float[]{yaw, pitch};
    }

    /** A camera key: sit at {@code cam} and look at {@code at}. */
    static SceneCam.Key key(Vec3 cam, Vec3 at, int tick) {
        float[] r = look(cam, at);
        return new SceneCam.Key(cam, r[0], r[1], tick);
    }

    /** The intro camera: built around the boss's home, on the side of the first
     *  fighter, looking up and then down at the home point. */
    static void introCamera(UltronPrimeEntity boss, ServerLevel level) {
        List<ServerPlayer> ps = boss.fighters();
        if (ps.isEmpty() || boss.home == null) return;
        Vec3 h = boss.home;
        Vec3 d = ps.get(0).position().subtract(h).multiply(1, 0, 1);
        // With the fighter standing on the home point there is no direction to use, so +Z is the
        // fallback and normalize never sees a zero vector.
        d = d.lengthSqr() < 1.0E-3 ? new Vec3(0, 0, 1) : d.normalize();
        Vec3 side = new Vec3(-d.z, 0, d.x);
        Vec3 a = h.add(d.scale(7.0)).add(side.scale(2.0)).add(0, 0.5, 0);
        Vec3 b = h.add(d.scale(6.0)).add(side.scale(-1.0)).add(0, 2.6, 0);
        SceneCam.play(ps, new SceneCam.Path(List.of(
                key(a, h.add(0, 9.0, 0), 0),
                key(a, h.add(0, 1.6, 0), 40),
                key(b, h.add(0, 2.0, 0), 70)), -1, true, true));
    }

    // --------------------------------------------------------------- I/O

    private List<ServerPlayer> players(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : who) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.isAlive() && p.level() == level) out.add(p);
        }
        return out;
    }

    private void sys(List<ServerPlayer> ps, String key, int ticks, int color) {
        Component c = Component.translatable("message.melmelix.ultron_prime.sys." + key);
        for (ServerPlayer p : ps) UltronNetwork.send(p, new UltronNetwork.Sys(c, ticks, color, false));
    }

    private void line(List<ServerPlayer> ps, String key, int ticks) {
        Component c = Component.translatable("dialogue.melmelix.ultron_prime." + key);
        for (ServerPlayer p : ps) UltronNetwork.send(p, new UltronNetwork.Sys(c, ticks, 0xFFE2D8, true));
    }

    private void play(List<ServerPlayer> ps, SoundEvent s, float vol, float pitch) {
        for (ServerPlayer p : ps) p.playNotifySound(s, SoundSource.HOSTILE, vol, pitch);
    }

    /** One held shot across a slice of the timeline. */
    private void shot(List<ServerPlayer> ps, SceneCam.Key... keys) {
        SceneCam.play(ps, new SceneCam.Path(List.of(keys), -1, true, false));
    }

    // ------------------------------------------------------------ tick

    void tick(ServerLevel level) {
        if (ended) return;
        UltronArena arena = boss.arena;
        if (t == 0) {
            for (ServerPlayer p : boss.fighters()) {
                who.add(p.getUUID());
                UltronBoss.ASCENDING.add(p.getUUID());
            }
        }
        List<ServerPlayer> ps = players(level);
        // When no captured player is still alive in this level, the cutscene ends here, the
        // players leave the ascending set and the boss resets rather than ascends.
        if (ps.isEmpty()) { ended = true; UltronBoss.ASCENDING.removeAll(who); boss.reset(level); return; }
        Vec3 b = boss.position();
        // After restrain runs, the first pin anchors the framing, so the camera angles stay put
        // even if the first player in the list changes.
        Vec3 first = pins.isEmpty() ? ps.get(0).position() : pins.get(0);
        // Horizontal direction from the boss to the first player, and its
        // perpendicular, used to place the camera for each shot.
        Vec3 toP = first.subtract(b).multiply(1, 0, 1);
        // Falls back to the boss's forward direction when the first player is directly above or
        // below it.
        toP = toP.lengthSqr() < 1.0E-3 ? boss.forward() : toP.normalize();
        Vec3 side = new Vec3(-toP.z, 0, toP.x);
        Vec3 v = arena.visionChamber();

        if (t == 0) {
            // Clear the fight's units before the cutscene starts.
            UltronForces.clear(level, "ultron_prime_fight");
            line(ps, "enough", 40);
            play(ps, ChronoRegistry.ROAR.get(), 1.4F, 0.55F);
            for (ServerPlayer p : ps) {
                UltronNetwork.send(p, new UltronNetwork.Music(2));
                // The hold lasts 870 ticks, longer than the 790-tick timeline, so it covers the
                // closing fade as well.
                Cutscenes.hold(p, 870);
                ScreenFx.shake(p, 20, 0.5F);
            }
            boss.progress();
        }
        if (t == 30) {
            line(ps, "enough2", 60);
            restrain(level, ps); // pin them; the cage forms around the pins
        }
        // Hold every player on their pin.
        if (t >= 30 && t % 2 == 0) {
            // Each present player is matched to their own pin by id, so players who have left
            // do not shift the pairing.
            for (ServerPlayer p : ps) {
                int i = pinned.indexOf(p.getUUID());
                if (i < 0) continue;
                Vec3 at = pins.get(i);
                p.setDeltaMovement(Vec3.ZERO);
                p.fallDistance = 0;
                if (p.position().distanceToSqr(at) > 0.25) {
                    p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
                }
            }
        }
        // The boss keeps turning toward the first player until the transfer act takes over at 430.
        if (t < 430) boss.face(first, 6.0F);

        if (t == 60) {
            Vec3 eyeA = b.add(toP.scale(3.4)).add(side.scale(3.0)).add(0, 0.6, 0);
            Vec3 eyeB = b.add(toP.scale(4.6)).add(side.scale(1.6)).add(0, 0.9, 0);
            // The second key is stamped at 258 ticks.
            shot(ps, key(eyeA, b.add(0, 2.0, 0), 0), key(eyeB, b.add(0, 2.1, 0), 110 + 148));
        }
        if (t == 90) play(ps, UltronRegistry.ALARM.get(), 1.0F, 1.0F);

        if (t == 100) sys(ps, "complete", 60, 0x7FE0FF);
        if (t == 128) sys(ps, "stable", 60, 0x7FE0FF);

        if (t == 156) {
            sys(ps, "mindstone", 70, 0xFFD35A);
            play(ps, UltronRegistry.ALARM.get(), 0.8F, 1.2F);
        }

        if (t == 190) line(ps, "atlast", 36);
        if (t == 230) line(ps, "survival", 42);
        if (t == 275) line(ps, "body", 44);
        if (t == 320) {
            // Rise from above the arena centre up to the vision chamber.
            Vec3 c = arena.centre();
            Vec3 low = c.add(side.scale(6.0)).add(0, 8.0, 0);
            Vec3 mid = c.add(side.scale(8.0)).add(0, (v.y - c.y) * 0.6, 0);
            Vec3 high = v.add(side.scale(9.0)).add(toP.scale(-4.0)).add(0, 1.5, 0);
            shot(ps,
                    key(low, c.add(0, 30.0, 0), 0),
                    key(mid, v, 60),
                    key(high, v, 50));
            play(ps, UltronRegistry.OVERLOAD.get(), 1.0F, 0.7F);
        }
        if (t == 350) arena.vision(level, 1);
        if (t == 395) {
            arena.vision(level, 2);
            for (ServerPlayer p : ps) ScreenFx.shake(p, 30, 0.3F);
        }

        if (t == 430) {
            boss.act(UltronPrimeEntity.A_ASCEND_IN);
            Vec3 eyeA = b.add(toP.scale(5.5)).add(side.scale(-2.5)).add(0, 0.8, 0);
            Vec3 eyeB = b.add(toP.scale(7.0)).add(side.scale(-1.0)).add(0, 3.0, 0);
            shot(ps, key(eyeA, b.add(0, 2.2, 0), 0), key(eyeB, b.add(0, 3.4, 0), 70));
            play(ps, UltronRegistry.TRANSFER.get(), 1.4F, 1.0F);
            // A stream from the boss along the arena's transfer path.
            List<Vec3> path = new ArrayList<>();
            path.add(b.add(0, 2.2, 0));
            path.addAll(arena.transferPath());
            for (ServerPlayer p : ps) {
                UltronNetwork.send(p, new UltronNetwork.Stream(path, 250, 0xFF5A1E));
            }
        }
        if (t == 448) sys(ps, "transfer", 50, 0xFF6A3C);
        if (t == 460) boss.act(UltronPrimeEntity.A_ASCEND);
        if (t == 476) sys(ps, "active", 60, 0xFF6A3C);
        if (t >= 430 && t < 640 && t % 3 == 0) {
            level.sendParticles(UltronPrimeEntity.EMBER, b.x, b.y + 2.2, b.z, 4, 0.5, 0.8, 0.5, 0.02);
        }

        if (t == 500) {
            // The camera follows the transfer path, one key per point.
            List<Vec3> path = arena.transferPath();
            List<SceneCam.Key> keys = new ArrayList<>();
            Vec3 prev = b.add(0, 4.0, 0);
            for (int i = 0; i < path.size(); i++) {
                Vec3 at = path.get(i);
                // Sit beside the previous point, looking at the next.
                Vec3 eye = prev.add(side.scale(2.5)).add(0, 1.0, 0);
                // Spreads about 70 ticks across the path points, but never less than 10 ticks per
                // step; the first key has time 0.
                keys.add(key(eye, at, i == 0 ? 0 : Math.max(10, 70 / path.size())));
                prev = at;
            }
            // A path of zero or one point cannot give a camera move, so a rise toward the vision
            // chamber is added as the second key.
            if (keys.size() < 2) keys.add(key(b.add(0, 10, 0), v, 60));
            SceneCam.play(ps, new SceneCam.Path(keys, -1, true, false));
            boss.progress();
        }

        if (t == 570) {
            Vec3 p = first;
            Vec3 eyeA = p.subtract(toP.scale(-2.6)).add(side.scale(0.8)).add(0, 1.5, 0);
            // This overwrites the value from the line above, putting the eye 2.6 blocks behind the
            // pin along the boss-to-player direction.
            eyeA = p.add(toP.scale(-2.6)).add(side.scale(0.8)).add(0, 1.5, 0);
            Vec3 eyeB = p.add(toP.scale(-2.0)).add(side.scale(0.3)).add(0, 1.6, 0);
            shot(ps, key(eyeA, p.add(0, 1.4, 0), 0), key(eyeB, p.add(0, 1.5, 0), 40));
        }
        if (t == 610) {
            Vec3 eyeA = b.add(toP.scale(2.6)).add(side.scale(1.2)).add(0, 2.4, 0);
            Vec3 eyeB = b.add(toP.scale(2.2)).add(side.scale(0.4)).add(0, 2.5, 0);
            shot(ps, key(eyeA, b.add(0, 2.3, 0), 0), key(eyeB, b.add(0, 2.3, 0), 50));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    b.x, b.y + 1.8, b.z, 30, 0.5, 0.8, 0.5, 0.2);
        }
        if (t == 640) {
            boss.act(UltronPrimeEntity.A_DEAD);
            play(ps, ChronoRegistry.DEATH.get(), 1.0F, 0.7F);
        }

        // One long push-in on the vision chamber.
        if (t == 660) {
            Vec3 eyeA = v.add(toP.scale(-9.0)).add(side.scale(2.0)).add(0, 0.5, 0);
            Vec3 eyeB = v.add(toP.scale(-2.6)).add(0, 0.9, 0);
            shot(ps, key(eyeA, v.add(0, 0.6, 0), 0), key(eyeB, v.add(0, 1.0, 0), 108 + 20));
            arena.vision(level, 3);
            boss.progress();
        }
        if (t == 735) {
            arena.vision(level, 4);
            play(ps, UltronRegistry.IGNITE.get(), 1.6F, 1.0F);
            for (ServerPlayer p : ps) {
                ScreenFx.flash(p, 0xFFD35A, 10);
                ScreenFx.shake(p, 30, 0.4F);
            }
            boss.progress();
        }
        if (t == 748) sys(ps, "ascended", 60, 0xFFD35A);
        // The tick counter is not advanced here and ended is set, so the fade and finish run only
        // once.
        if (t == END) {
            ended = true;
            // The player list is captured now, so finish works on the players who were present
            // when the fade began.
            List<ServerPlayer> at = ps;
            // Stop the music before the fade.
            for (ServerPlayer p : ps) UltronNetwork.send(p, new UltronNetwork.Music(0));
            Fade.fade(ps, 1, 70, 30, 0, () -> finish(level, at));
            return;
        }
        t++;
    }

    /** Pin every player to the floor, ring each pin with cage units, and bring the boss down by the lead pin. */
    private void restrain(ServerLevel level, List<ServerPlayer> ps) {
        UltronArena arena = boss.arena;
        ServerPlayer lead = ps.get(0);
        // Each pin gets four units around it, alternating bots and drones,
        // each turned to face the pin.
        for (ServerPlayer p : ps) {
            // The pin is the player's column clamped into the arena at floor height; its order
            // follows the players list.
            Vec3 at = boss.inArena(new Vec3(p.getX(), arena.floorY(), p.getZ()));
            pins.add(at);
            pinned.add(p.getUUID());
            p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
            for (ServerPlayer q : ps) {
                // Every player is told about every cage, and each cage lasts the whole timeline
                // length.
                UltronNetwork.send(q, new UltronNetwork.Cage(p.getId(), END));
            }
            for (int k = 0; k < 4; k++) {
                // Four units sit 90 degrees apart, offset by 0.6 radians, at a radius of 2.6
                // blocks; the alternation depends on k being even or odd.
                double ang = k * Math.PI / 2 + 0.6;
                Vec3 u = SafeSpawn.find(level, at.add(Math.cos(ang) * 2.6, 0, Math.sin(ang) * 2.6),
                        1.0, k, k % 2 != 0);
                // Same yaw formula as look, pointing the unit at its pin.
                float yaw = (float) (Mth.atan2(at.z - u.z, at.x - u.x) * 57.2957763671875D) - 90.0F;
                UltronUnitEntity unit = (k % 2 == 0
                        ? UltronForces.bot(level, u, yaw, "ultron_prime_fight")
                        : UltronForces.drone(level, u, yaw, "ultron_prime_fight"));
                if (unit != null) {
                    // Cage units are temporary and do not attack.
                    unit.temporary = true;
                    unit.setPassive(true);
                    level.sendParticles(ParticleTypes.CLOUD, u.x, u.y + 1.0, u.z, 6, 0.3, 0.5, 0.3, 0.02);
                }
            }
        }
        // The boss lands 5.5 blocks from the lead pin, on its own side, facing it.
        Vec3 at = pins.get(0);
        Vec3 d = boss.position().subtract(at).multiply(1, 0, 1);
        // Falls back to +Z when the boss is exactly above the lead pin.
        d = d.lengthSqr() < 1.0E-3 ? new Vec3(0, 0, 1) : d.normalize();
        Vec3 stand = boss.inArena(at.add(d.scale(5.5)));
        // Gravity is turned back on so the boss stands on the floor after the teleport.
        boss.setNoGravity(false);
        boss.teleportTo(stand.x, arena.floorY(), stand.z);
        boss.face(at, 180.0F);
        play(ps, UltronRegistry.CAGE.get(), 1.2F, 0.8F);
        play(ps, UltronRegistry.ALARM.get(), 0.6F, 1.3F);
    }

    private void finish(ServerLevel level, List<ServerPlayer> ps) {
        // Clears the ascending marks before handing over, on the same path as the reset branch.
        UltronBoss.ASCENDING.removeAll(who);
        List<ServerPlayer> there = new ArrayList<>();
        for (ServerPlayer p : ps) {
            SceneCam.stop(p); // release the camera
            // The camera is stopped for every player, but only those still connected count as
            // present for the ascension.
            if (!p.hasDisconnected()) there.add(p);
        }
        boss.close(level, false);
        UltronBoss.ascended(level, there);
    }
}
