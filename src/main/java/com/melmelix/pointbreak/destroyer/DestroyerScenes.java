/*
 * runs the boss fight's cutscenes on the server, driven one tick at a time from outside. arriving
 * is called on every tick of the arrival with run.t counting from the run's start; the wrath,
 * worthy and finish scenes are opened by their start methods, which set run.scene and run.sceneAt,
 * and are then advanced by tick, which hands each one s, the ticks since it began. props,
 * greyscale bookkeeping and the focused player live in run.fx, while the hit-stop flag and
 * deadline are static and so shared by every run. cleanUp undoes the props, greyscale and
 * slow-down, and clock must keep being called so a hit-stop ends on time.
 */
package com.melmelix.pointbreak.destroyer;

import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.pointbreak.CraterHammer;
import com.melmelix.registry.ModSounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// the fight's cutscenes: camera paths, effects and timing for the arrival,
// wrath, worthy and finish scenes. the state they need hangs off DestroyerFight.Run.
final class DestroyerScenes {

    /**
     * holds only static members, so it is never instantiated.
     */
    private DestroyerScenes() {}

    // arrival scene timings, in ticks since the run began
    static final int A_BIFROST = 8, A_STING = 24, A_SPAWN = 30, A_IMPACT = 52,
            A_RISE = 104, A_FLARE = 144, A_TITLE = 150, A_END = 192;
    // worthy scene timings, in ticks since the scene began
    static final int W_STORM = 40, W_CRATER = 60, W_TEAR = 96, W_UP = 12,
            W_BLAST = 45, W_AFTER = 95;
    // finish scene timings, in ticks since the scene began
    static final int F_STRIKE = 64, F_FALL = 70, F_END = 186;

    // how far above the landing spot the boss starts its fall
    static final double DESCENT = 70.0;

    // storm-blue dust colour
    private static final Vector3f STORM = new Vector3f(0.70F, 0.88F, 1.0F);

    // the tick rate while slowed
    static final float SLOW_RATE = 7.0F;

    /**
     * deadline on the System.nanoTime clock, compared in clock; static, so one hit-stop is shared
     * by every run in the server.
     */
    private static long slowUntil;
    /**
     * true only while this class has put the tick rate at SLOW_RATE; it stops slow from stacking
     * and stops unslow from touching a rate it did not set.
     */
    private static boolean slowed;



    // the worthy and finish scenes' props and bookkeeping
    static final class State {
        // the player the current scene is about
        UUID focus;
        // the hammer prop
        DestroyerPropEntity hammer;
        // where the hammer rests
        Vec3 rest, flightFrom;
        // scene tick the hammer reaches the player, or -1 while it hasn't been thrown
        int arrival = -1, flight;
        // worthyCalls has already run for this scene
        boolean worthyCalled;
        // who is in greyscale, so the screen can be switched back
        final List<UUID> grey = new ArrayList<>();
    }

    /**
     * turns a camera position and a point to look at into yaw and pitch; pitch is the negated
     * elevation angle, so looking from (0,0,0) at (0,10,10) gives atan2(10,10) = 45 degrees and a
     * pitch of -45, which is looking up.
     */
    private static SceneCam.Key key(Vec3 pos, Vec3 look, int ticks) {
        Vec3 d = look.subtract(pos);
        float yaw = DestroyerFight.yaw(pos, look);
        float pitch = (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG);
        return new SceneCam.Key(pos, yaw, pitch, ticks);
    }

    // the local-space form: the offset is relative to the entity the path follows
    private static SceneCam.Key rel(Vec3 off, int ticks) {
        // zero yaw and pitch here; these keys are only used in paths that follow an entity id.
        return new SceneCam.Key(off, 0, 0, ticks);
    }

    // a horizontal vector at right angles to dir
    private static Vec3 side(Vec3 dir) {
        // rotates dir a quarter turn in the horizontal plane, dropping y: (1,0,0) becomes (0,0,1);
        // its length is the horizontal length of dir.
        return new Vec3(-dir.z, 0, dir.x);
    }

    private static Vec3 flat(Vec3 v) {
        // drops y and normalises; when the horizontal length squared is under 1.0E-4, as with a
        // player straight above the boss, it returns +z so callers always get a unit vector to
        // scale camera offsets by.
        Vec3 f = v.multiply(1, 0, 1);
        return f.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : f.normalize();
    }

    // the arrival camera: from the starter's eyes up at the sky, then down and
    // in to the landing spot
    static void arrivalShot(DestroyerFight.Run run, ServerPlayer starter) {
        Vec3 dir = run.arriveDir;
        Vec3 a = run.arrive;
        Vec3 s = side(dir);
        // dist is only horizontal; with dist 40 the mid point sits 14 blocks out from the centre
        // along dir, 6 up and 6 to the side.
        double dist = a.subtract(run.centre).horizontalDistance();
        Vec3 eye = starter.getEyePosition();
        Vec3 mid = run.centre.add(dir.scale(dist * 0.35)).add(0, 6, 0).add(s.scale(6));
        Vec3 low = a.subtract(dir.scale(10)).add(s.scale(3.5)).add(0, 1.4, 0);
        Vec3 near = a.subtract(dir.scale(7.5)).add(s.scale(1.8)).add(0, 1.8, 0);
        // settle close on the boss's face
        Vec3 face = a.subtract(dir.scale(4.6)).add(s.scale(0.4)).add(0, 4.1, 0);
        // world-space keys, starting at the starter's own eyes looking 40 blocks above the landing
        // spot; the tick counts here add up to 198.
        List<SceneCam.Key> keys = List.of(
                key(eye, a.add(0, 40, 0), 0),
                key(mid, a.add(0, 50, 0), 28),
                key(mid.add(dir.scale(1.0)), a.add(0, 10, 0), 22),
                key(mid.add(dir.scale(2.0)).add(0, -0.6, 0), a.add(0, 1.5, 0), 10),
                key(low, a.add(0, 1.6, 0), 24),
                key(low.add(dir.scale(1.0)), a.add(0, 2.6, 0), 30),
                key(near, a.add(0, 3.6, 0), 32),
                key(face, a.add(0, 4.4, 0), 36),
                key(face.add(dir.scale(0.5)), a.add(0, 4.45, 0), 16));
        // -1 marks a world-space path, where the other paths pass an entity id with rel offsets;
        // only watching players get it.
        SceneCam.play(run.players(run.watching), new SceneCam.Path(keys, -1, true, true));
    }

    // arrival: the beam, the boss falling from the sky, the impact, the kneel,
    // the flare and the title card
    static void arriving(DestroyerFight.Run run) {
        ServerLevel level = run.level;
        // each event below matches one exact value of t, so it fires once only if t steps up by
        // one per call.
        int t = run.t;
        Vec3 a = run.arrive;

        if (t == A_BIFROST) {
            // the beam goes to the whole audience, not just the watching players, as do the flash
            // and shake.
            DestroyerNetwork.send(run.audience(),
                    new DestroyerNetwork.Pillar(a, 36, 2.6F, 1));
            level.playSound(null, a.x, a.y + 10, a.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 8.0F, 0.5F);
            level.playSound(null, a.x, a.y + 10, a.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.WEATHER, 8.0F, 0.5F);
            for (ServerPlayer p : run.audience()) {
                ScreenFx.flash(p, 0xE8F4FF, 6);
                ScreenFx.shake(p, 30, 0.15F);
            }
        }
        if (t == A_STING) {
            run.music(10);
        }

        // t runs 10 to 34 on even ticks, so the sparkle overlaps the spawn and stops 6 ticks after
        // it.
        if (t > A_BIFROST && t < A_SPAWN + 6 && t % 2 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, a.x, a.y + 0.5, a.z,
                    6, 1.4, 0.2, 1.4, 0.08);
        }

        // the boss appears high above and falls, accelerating, onto the landing spot
        if (t == A_SPAWN) {
            // Spawning at DESCENT means the first falling tick carries on from the spawn
            // height without a jump.
            run.spawn(a.add(0, DESCENT, 0), DestroyerEntity.STAGE_DESCEND);
            level.playSound(null, a.x, a.y + 30, a.z, SoundEvents.WITHER_SPAWN,
                    SoundSource.HOSTILE, 4.0F, 0.6F);
        }
        DestroyerEntity boss = run.boss;
        // k runs from 0 to 1 over the 22 ticks and the height is DESCENT*(1-k*k), so the fall
        // starts slow and speeds up: at t=41, k=0.5 and the boss is 52.5 blocks up; at t=51, k is
        // about 0.955 and it is about 6.2 up. it never reaches the ground here; impact puts it on
        // the floor.
        if (boss != null && t > A_SPAWN && t < A_IMPACT) {
            float k = (t - A_SPAWN) / (float) (A_IMPACT - A_SPAWN);
            Vec3 at = a.add(0, DESCENT * (1.0 - k * k), 0);
            boss.setPos(at);
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 2.6, at.z,
                    12, 0.7, 1.6, 0.7, 0.04);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 4.5, at.z,
                    6, 0.5, 2.0, 0.5, 0.02);
            // the crackle plays on every fourth tick rather than every tick.
            if (t % 4 == 0) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE,
                        SoundSource.HOSTILE, 3.0F, 0.4F);
            }
        }

        if (t == A_IMPACT) {
            impact(run);
        }
        // smoke rising from the crater
        if (t > A_IMPACT && t < A_RISE + 60 && t % 2 == 0) {
            // from t=54 to 162 on even ticks, three puffs land at random angles on a ring 1.5 to
            // 4.5 blocks out.
            for (int i = 0; i < 3; i++) {
                double ang = level.random.nextDouble() * Math.PI * 2;
                double r = 1.5 + level.random.nextDouble() * 3.0;
                level.sendParticles(ParticleTypes.CLOUD, a.x + Math.cos(ang) * r,
                        a.y, a.z + Math.sin(ang) * r, 1, 0.1, 0.0, 0.1, 0.03);
            }
            level.sendParticles(ParticleTypes.WHITE_SMOKE, a.x, a.y + 1.0, a.z,
                    4, 1.6, 0.6, 1.6, 0.02);
            // the thicker campfire smoke only on every tenth tick within that window.
            if (t % 10 == 0) {
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, a.x, a.y + 0.5, a.z,
                        2, 1.0, 0.2, 1.0, 0.01);
            }
        }

        // rise from where it landed, then the awakening flare
        if (boss != null && t == A_RISE) {
            boss.setStage(DestroyerEntity.STAGE_RISE);
            level.playSound(null, a.x, a.y, a.z, SoundEvents.IRON_GOLEM_DAMAGE,
                    SoundSource.HOSTILE, 3.0F, 0.3F);
        }
        if (boss != null && t == A_FLARE) {
            boss.setStage(DestroyerEntity.STAGE_ARRIVE);
            boss.flare();
        }

        // the title goes to watching players only, two ticks before... the flare is at 144, so the
        // title follows it by 6 ticks.
        if (t == A_TITLE) {
            for (ServerPlayer p : run.players(run.watching)) {
                TitleCard.show(p,
                        Component.translatable("entity.melmelix.destroyer").withStyle(ChatFormatting.GOLD),
                        Component.translatable("message.melmelix.destroyer.subtitle"), 50);
            }
        }

        // ends early once nobody is watching the camera any more; whatever was
        // skipped is caught up before the fight begins
        boolean viewing = false;
        // true if any watching player still has a camera running; with nobody watching it stays
        // false.
        for (ServerPlayer p : run.players(run.watching)) {
            viewing |= SceneCam.playing(p);
        }
        // ends at A_END, or as soon as no camera is playing once t passes 2; the catch-up then
        // spawns the boss straight on the landing spot in STAGE_FIGHT if the skip came before
        // A_SPAWN, runs impact if it came before A_IMPACT, and starts the music if it came before
        // A_STING, so each step still happens exactly once.
        if (t >= A_END || (!viewing && t > 2)) {
            if (run.boss == null) {
                run.spawn(a, DestroyerEntity.STAGE_FIGHT);
            }
            if (t < A_IMPACT) {
                impact(run);
            }
            if (t < A_STING) {
                run.music(10);
            }
            run.beginFight();
        }
    }

    private static void impact(DestroyerFight.Run run) {
        // shared by the scheduled impact tick and the skip catch-up in arriving.
        ServerLevel level = run.level;
        Vec3 a = run.arrive;

        // crater of size 4 first, so the floor found next is the crater's bottom.
        run.wreck.crater(a, 4);
        // searches from 2 blocks above the landing spot, so the boss lands on whatever surface the
        // crater left.
        Vec3 floor = DestroyerEntity.ground(level, a.add(0, 2, 0));
        if (run.boss != null) {
            run.boss.setPos(floor);
            run.boss.setStage(DestroyerEntity.STAGE_KNEEL);
            run.boss.shock(level, floor, false);
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, a.x, a.y + 1, a.z,
                4, 2.0, 0.6, 2.0, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, a.x, a.y + 1, a.z,
                160, 3.5, 1.5, 3.5, 0.08);
        level.sendParticles(ParticleTypes.LAVA, a.x, a.y + 0.5, a.z,
                30, 2.0, 0.3, 2.0, 0.0);
        level.sendParticles(ParticleTypes.FLASH, a.x, a.y + 2, a.z, 1, 0, 0, 0, 0);
        level.playSound(null, a.x, a.y, a.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 10.0F, 0.45F);
        level.playSound(null, a.x, a.y, a.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.HOSTILE, 8.0F, 0.5F);
        level.playSound(null, a.x, a.y, a.z, SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 4.0F, 0.3F);
        run.shake(a, 1.0F);
        for (ServerPlayer p : run.audience()) {
            ScreenFx.flash(p, 0xFFF0D0, 8);
        }
        // the nearest wrecked vehicle catches fire
        DestroyerWreck.Vehicle v = run.wreck.nearestVehicle(a, 18);
        if (v != null) {
            run.wreck.ignite(v);
        }
    }

    // mid phase one: the boss changes form and the fight moves to phase two
    static void startWrath(DestroyerFight.Run run) {
        // only opens from no scene, in phase one, with a live boss, so repeat calls cannot restart
        // the scene or cut into another one.
        if (run.scene != DestroyerFight.Scene.NONE || run.phase != DestroyerFight.Phase.ONE
                || run.boss == null) {
            return;
        }
        DestroyerEntity boss = run.boss;
        run.scene = DestroyerFight.Scene.WRATH;
        // tick measures s from this value, so wrathTick sees s = 0 on this tick.
        run.sceneAt = run.t;
        boss.scripted(DestroyerEntity.ACT_ROAR);
        boss.bossBar.setName(Component.translatable("boss.melmelix.destroyer_wrath"));
        run.music(11);
        // a camera circling the boss from the side the viewers are on
        Vec3 u = flat(centroid(run.viewers(), boss.position()).subtract(boss.position()));
        Vec3 s = side(u);
        // relative offsets around the boss: starting 7 out and 2 to the side, swinging across to 9
        // on the other side while climbing from 1 to 4.5.
        SceneCam.play(run.viewers(), new SceneCam.Path(List.of(
                rel(u.scale(7.0).add(s.scale(2.0)).add(0, 1.0, 0), 0),
                rel(u.scale(8.0).add(s.scale(-5.0)).add(0, 2.4, 0), 34),
                rel(u.scale(5.0).add(s.scale(-9.0)).add(0, 4.5, 0), 34)),
                boss.getId(), true, true));
        for (ServerPlayer p : run.players(run.story)) {
            DestroyerFight.tell(p, "message.melmelix.destroyer.wrath", ChatFormatting.RED);
        }
    }

    private static void wrathTick(DestroyerFight.Run run, int s) {
        DestroyerEntity boss = run.boss;
        // the form change lands 16 ticks in, with an orange flash for the whole audience.
        if (s == 16 && boss != null) {
            boss.setForm(DestroyerEntity.FORM_WRATH);
            for (ServerPlayer p : run.audience()) {
                ScreenFx.flash(p, 0xFF5020, 8);
            }
        }
        // ends at s = 74; phase becomes TWO only if it is still ONE, so a phase changed elsewhere
        // during the scene is kept.
        if (s >= 74) {
            run.scene = DestroyerFight.Scene.NONE;
            if (run.phase == DestroyerFight.Phase.ONE) {
                run.phase = DestroyerFight.Phase.TWO;
            }
        }
    }

    // the boss strikes the player down to almost nothing, then the hammer is
    // called from where it rests
    static void startWorthy(DestroyerFight.Run run, ServerPlayer p) {
        DestroyerEntity boss = run.boss;
        // refuses while any scene is running, so two players cannot be made worthy at once.
        if (boss == null || run.scene != DestroyerFight.Scene.NONE) {
            return;
        }
        ServerLevel level = run.level;
        State fx = run.fx;
        run.scene = DestroyerFight.Scene.WORTHY;
        run.sceneAt = run.t;
        fx.focus = p.getUUID();
        // resets fx so nothing from a previous worthy scene carries over; arrival -1 means the
        // hammer is not yet thrown.
        fx.arrival = -1;
        fx.worthyCalled = false;
        fx.hammer = null;
        run.worthy.add(p.getUUID());
        // the player stays in sheltered until endWorthy removes them.
        run.sheltered.add(p.getUUID());
        // horizontal unit vector from the boss to the player.
        Vec3 toP = flat(p.position().subtract(boss.position()));
        // too far away: the boss jumps in next to the player
        if (boss.distanceTo(p) > 10.0) {
            // p - toP*6.5 lies between the player and the boss's old spot, so the boss lands 6.5
            // blocks short of the player on its own side, grounded from 2 blocks up; smoke marks
            // where it left.
            Vec3 at = DestroyerEntity.ground(level, p.position().subtract(toP.scale(6.5)).add(0, 2, 0));
            level.sendParticles(ParticleTypes.LARGE_SMOKE, boss.getX(), boss.getY() + 2.0, boss.getZ(),
                    30, 1.0, 1.5, 1.0, 0.05);
            boss.setPos(at);
            // clears wreckage inside the boss's new bounding box above its feet.
            run.wreck.smash(boss.getBoundingBox(), at.y + 0.05);
        }
        boss.face(p.position(), 360.0F);
        boss.scripted(DestroyerEntity.ACT_LOOM);
        // min means health is capped at 2 and never raised by this.
        p.setHealth(Math.min(p.getHealth(), 2.0F));
        // knocked away from the boss, 0.6 horizontally and 0.3 up; hurtMarked makes the server
        // send the new velocity to the client.
        p.push(toP.x * 0.6, 0.3, toP.z * 0.6);
        p.hurtMarked = true;
        ScreenFx.shake(p, 20, 1.0F);
        ScreenFx.flash(p, 0xFF2010, 6);
        ScreenFx.greyscale(p, true);
        // recorded so ungrey or cleanUp can switch it back exactly once.
        fx.grey.add(p.getUUID());
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.0F, 0.4F);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0F, 0.6F);
        run.music(14);
        // the hammer's resting place, else the crater, else the arena centre
        BlockPos rest = run.test ? null : CraterHammer.rest(level.getServer());
        fx.rest = rest != null ? Vec3.atBottomCenterOf(rest)
                : run.crater != null ? Vec3.atBottomCenterOf(run.crater) : run.centre;
        Vec3 bossFace = boss.position().add(0, 4.45, 0);
        Vec3 s = side(toP);
        // toP points from the boss to the player, so camA is 0.8 past the player away from the
        // boss, 1.4 to the side and only 0.35 up, looking up at the boss's face.
        Vec3 camA = p.position().add(s.scale(1.4)).add(toP.scale(0.8)).add(0, 0.35, 0);
        Vec3 fromRest = flat(p.position().subtract(fx.rest));
        // fromRest points from the rest spot to the player, so camB stands 5.5 behind the rest
        // spot on the far side from the player, 2 to the side and 1.6 up.
        Vec3 camB = fx.rest.subtract(fromRest.scale(5.5)).add(side(fromRest).scale(2.0)).add(0, 1.6, 0);
        // the counts 58 and 2 add to 60, the same as W_CRATER, and the last key tilts up to 14
        // blocks above the rest spot.
        SceneCam.play(run.viewers(), new SceneCam.Path(List.of(
                // up at the boss from where the player lies
                key(camA, bossFace, 0),
                key(camA.add(0, 0.15, 0).add(toP.scale(0.3)), bossFace.add(0, 0.3, 0), 58),
                // cut to the hammer
                key(camB, fx.rest.add(0, 0.6, 0), 2),
                key(camB.add(fromRest.scale(1.5)), fx.rest.add(0, 0.5, 0), 32),
                key(camB.add(fromRest.scale(1.0)).add(0, -0.4, 0), fx.rest.add(0, 14.0, 0), 14)),
                -1, true, true));
    }

    private static void worthyTick(DestroyerFight.Run run, int s) {
        ServerLevel level = run.level;
        State fx = run.fx;
        ServerPlayer p = run.sceneFocus();
        DestroyerEntity boss = run.boss;

        // lost the worthy player mid-scene
        if (p == null || p.level() != level) {
            if (p != null && !fx.worthyCalled) {
                fx.worthyCalled = true;
                run.worthyCalls(p, false);
            } else if (p == null && !fx.worthyCalled && fx.focus != null) {
                run.worthy.remove(fx.focus);
            }
            endWorthy(run);
            return;
        }

        if (s < W_TEAR) {
            // the heartbeat sounds at s = 4, 26, 48, 70 and 92 until the hammer tears free.
            if (s % 22 == 4) {
                level.playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.4F, 0.8F);
            }

        }

        // the storm gathers
        if (s == W_STORM) {
            if (!run.test) {
                // no clear time, 6000 ticks of rain and thunder; test runs leave the weather
                // alone.
                level.setWeatherParameters(0, 6000, true, true);
            }
            level.playSound(null, p.getX(), p.getY() + 20, p.getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 6.0F, 0.5F);
        }
        // every seventh tick from s = 42 to 133, a bolt lands on the ground 30 to 70 blocks out
        // from the arena centre in a random direction.
        if (s >= W_STORM && s < 136 && s % 7 == 0) {
            // visual lightning strikes in a ring around the arena
            double ang = level.random.nextDouble() * Math.PI * 2;
            double r = 30 + level.random.nextDouble() * 40;
            bolt(level, DestroyerEntity.ground(level,
                    run.centre.add(Math.cos(ang) * r, 10, Math.sin(ang) * r)));
        }

        // the hammer appears at its resting place
        if (s == W_CRATER) {
            // the prop is created 0.1 above the rest spot and kept in fx.hammer until it reaches
            // the player or the scene ends.
            fx.hammer = DestroyerPropEntity.create(level, DestroyerPropEntity.HAMMER,
                    fx.rest.add(0, 0.1, 0), 0);
            level.playSound(null, fx.rest.x, fx.rest.y, fx.rest.z,
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 3.0F, 0.5F);
        }
        // the hammer shakes harder and harder while the blocks under it crack
        DestroyerPropEntity h = fx.hammer;
        if (h != null && s >= W_CRATER && s < W_TEAR) {
            // k runs 0 to 35/36 from s = 60 to 95; at s = 78, k = 0.5, so the jitter is 0.10, six
            // sparks spread 0.9 wide, and the cracks are at stage 4.
            float k = (s - W_CRATER) / (float) (W_TEAR - W_CRATER);
            double j = 0.04 + 0.12 * k;
            h.hold(fx.rest.add((level.random.nextDouble() - 0.5) * j,
                    0.1 + level.random.nextDouble() * j, (level.random.nextDouble() - 0.5) * j));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, fx.rest.x, fx.rest.y + 0.5, fx.rest.z,
                    2 + (int) (k * 8), 0.4 + k, 0.3, 0.4 + k, 0.15);
            BlockPos under = BlockPos.containing(fx.rest.x, fx.rest.y - 0.5, fx.rest.z);
            for (int i = 0; i < 5; i++) {
                // five fixed negative ids, one each for the block below the hammer and its four
                // side neighbours, so the same crack overlays are raised each tick and can be
                // cleared by id at W_TEAR.
                level.destroyBlockProgress(-512_000 - i,
                        under.offset(i == 1 ? 1 : i == 2 ? -1 : 0, 0, i == 3 ? 1 : i == 4 ? -1 : 0),
                        (int) (k * 9.0F));
            }
            if (s % 8 == 0) {
                level.playSound(null, fx.rest.x, fx.rest.y, fx.rest.z,
                        SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.6F + k, 0.5F + k * 0.3F);
            }
        }
        // it tears free and flies up
        if (h != null && s == W_TEAR) {
            BlockPos under = BlockPos.containing(fx.rest.x, fx.rest.y - 0.5, fx.rest.z);
            for (int i = 0; i < 5; i++) {
                // a progress of -1 removes the overlay for each id.
                level.destroyBlockProgress(-512_000 - i, under, -1);
            }
            level.sendParticles(ParticleTypes.EXPLOSION, fx.rest.x, fx.rest.y + 0.5, fx.rest.z,
                    4, 0.6, 0.2, 0.6, 0.0);
            level.playSound(null, fx.rest.x, fx.rest.y, fx.rest.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 2.0F, 1.2F);
            level.playSound(null, fx.rest.x, fx.rest.y, fx.rest.z, ModSounds.FLIGHT_SPIN.get(),
                    SoundSource.PLAYERS, 2.0F, 0.7F);
            // 12 ticks up to 20 blocks above the rest spot, matching W_UP, so the hammer is at the
            // top when the next throw starts.
            h.fly(fx.rest.add(0, 20, 0), 12, 0, null);
        }
        // breaking through whatever is above it on the way up
        if (h != null && s > W_TEAR && s <= W_TEAR + 12) {
            // for the 12 ticks of the climb, blocks around the hammer's box are smashed so it does
            // not stop under a roof.
            run.wreck.smash(new AABB(h.position(), h.position()).inflate(0.6, 1.0, 0.6), h.getY() - 1.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.getX(), h.getY(), h.getZ(),
                    6, 0.2, 0.4, 0.2, 0.1);
        }

        // it flies to the player, with the camera following it
        if (h != null && s == W_TEAR + W_UP) {
            Vec3 to = p.position().add(0, 1.2, 0);
            double d = h.position().distanceTo(to);
            // flight time scales with distance and is clamped to 12 to 28 ticks: d = 48 gives 20
            // ticks, so arrival is s = 128; d = 10 gives 4.2, raised to 12.
            fx.flight = (int) Mth.clamp(d / 2.4, 12, 28);
            fx.arrival = s + fx.flight;
            // the third argument grows with distance, 2.0 + 0.04*d, which is 3.92 at d = 48.
            h.fly(to, fx.flight, 2.0 + d * 0.04, null);
            Vec3 dir = flat(to.subtract(h.position()));
            // camera relative to the hammer, 4 behind it closing to 3.2, over the same number of
            // ticks as the flight.
            SceneCam.play(run.viewers(), new SceneCam.Path(List.of(
                    rel(dir.scale(-4.0).add(side(dir).scale(1.2)).add(0, 1.0, 0), 0),
                    rel(dir.scale(-3.2).add(side(dir).scale(2.2)).add(0, 0.6, 0), fx.flight)),
                    h.getId(), true, true));
        }
        if (h != null && s > W_TEAR + W_UP && fx.arrival > 0 && s < fx.arrival) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.getX(), h.getY(), h.getZ(),
                    5, 0.15, 0.15, 0.15, 0.05);
            level.sendParticles(new DustParticleOptions(STORM, 1.2F), h.getX(), h.getY(), h.getZ(),
                    3, 0.1, 0.1, 0.1, 0.0);
        }

        // the hammer reaches the player
        if (fx.arrival > 0 && s == fx.arrival) {
            transform(run, p);
        }

        // the outfit builds up over the following ticks
        if (fx.arrival > 0 && s > fx.arrival && s < fx.arrival + 40 && s % 2 == 0) {
            // even ticks for 39 ticks after arrival; the amount passed reaches 1.0 at arrival+30
            // and goes up to 38/30.
            DestroyerOutfit.materialise(level, p, (s - fx.arrival) / 30.0F);
        }

        // a bolt from the player to the boss, which humbles it
        if (fx.arrival > 0 && s == fx.arrival + W_BLAST && boss != null) {
            bolt(level, boss.position());
            boss.humble(p.position());
            run.shake(boss.position(), 0.9F);
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 3.0F, 0.7F);
            Vec3 a = p.position().add(0, 1.2, 0);
            Vec3 b = boss.position().add(0, 2.5, 0);
            // 17 points from the player's chest to 2.5 above the boss's feet draw the bolt's path.
            for (int i = 0; i <= 16; i++) {
                Vec3 q = a.lerp(b, i / 16.0);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, q.x, q.y, q.z,
                        3, 0.1, 0.1, 0.1, 0.05);
            }
        }

        // reads as (arrival set and s >= arrival+95) or s > 400; the second half ends the scene
        // even when the hammer never arrived, such as when the prop was never made.
        if (fx.arrival > 0 && s >= fx.arrival + W_AFTER || s > 400) {
            endWorthy(run);
        }
    }

    private static void transform(DestroyerFight.Run run, ServerPlayer p) {
        ServerLevel level = run.level;
        State fx = run.fx;
        // the prop stands in for the hammer in flight and is removed as the player takes it.
        if (fx.hammer != null) {
            fx.hammer.discard();
            fx.hammer = null;
        }

        // worthyCalled makes sure worthyCalls runs once per scene, here with true and on the
        // lost-player path with false.
        if (!fx.worthyCalled) {
            fx.worthyCalled = true;
            run.worthyCalls(p, true);
        }
        ungrey(run, p);
        p.setHealth(p.getMaxHealth());
        p.clearFire();

        for (int i = 0; i < 3; i++) {
            bolt(level, p.position().add((i - 1) * 0.3, 0, 0));
        }
        DestroyerNetwork.send(run.audience(), new DestroyerNetwork.Pillar(p.position(), 40, 1.4F, 0));

        run.music(12);

        // 1.5 seconds of real time, measured in nanoseconds.
        slow(run, 1_500_000_000L);

        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 3.0F, 0.8F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1, p.getZ(),
                120, 1.2, 1.5, 1.2, 0.4);

        // test runs skip the outfit change but still call run.thor.
        if (!run.test) {
            DestroyerOutfit.transform(p);
        }
        run.thor(p);

        TitleCard.show(p,
                Component.translatable("message.melmelix.destroyer.worthy_title")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                Component.translatable("message.melmelix.destroyer.worthy_sub")
                        .withStyle(ChatFormatting.GRAY), 70);

        // with no boss, +z stands in as the direction, so the orbit still has a frame.
        Vec3 toBoss = run.boss == null ? new Vec3(0, 0, 1)
                : flat(run.boss.position().subtract(p.position()));
        Vec3 s = side(toBoss);
        // camera relative to the player, swinging from in front toward the boss round to 6 behind
        // and 3.2 up.
        SceneCam.play(run.viewers(), new SceneCam.Path(List.of(
                rel(toBoss.scale(2.6).add(s.scale(0.6)).add(0, 1.1, 0), 0),
                rel(toBoss.scale(1.6).add(s.scale(2.6)).add(0, 0.6, 0), 26),
                rel(toBoss.scale(-0.5).add(s.scale(3.6)).add(0, 1.4, 0), 24),
                rel(toBoss.scale(-4.0).add(s.scale(2.5)).add(0, 2.4, 0), 30),
                rel(toBoss.scale(-6.0).add(s.scale(1.5)).add(0, 3.2, 0), 20)),
                p.getId(), true, true));
    }

    /**
     * reached from the normal end, from a lost player and from startFinish; it always clears the
     * scene, humbles the boss if needed and moves the fight on with toThree.
     */
    private static void endWorthy(DestroyerFight.Run run) {
        State fx = run.fx;
        ServerPlayer p = run.sceneFocus();
        if (fx.hammer != null) {
            fx.hammer.discard();
            fx.hammer = null;
        }
        // when the focus player is gone, their entry in fx.grey stays until cleanUp clears it.
        if (p != null) {
            ungrey(run, p);
            run.sheltered.remove(p.getUUID());
            p.sendSystemMessage(Component.translatable(run.test
                    ? "message.melmelix.destroyer.worthy_test"
                    : "message.melmelix.destroyer.worthy")
                    .withStyle(ChatFormatting.AQUA));
            for (ServerPlayer o : run.players(run.story)) {
                // everyone else in the story hears who became worthy; the player gets their own
                // message.
                if (o != p) {
                    o.sendSystemMessage(Component.translatable(
                            "message.melmelix.destroyer.worthy_other", p.getDisplayName())
                            .withStyle(ChatFormatting.AQUA));
                }
            }
        }
        fx.focus = null;
        run.scene = DestroyerFight.Scene.NONE;
        if (run.boss != null && !run.boss.humbled()) {
            run.boss.humble();
        }
        if (run.boss != null && run.boss.action() == DestroyerEntity.ACT_LOOM) {
            // a boss still looming from startWorthy is put back to no action.
            run.boss.act(DestroyerEntity.ACT_NONE);
        }
        run.toThree();
    }

    private static void ungrey(DestroyerFight.Run run, ServerPlayer p) {
        // remove returns true only when the player was listed, so repeat calls send nothing and
        // cannot undo a greyscale set elsewhere.
        if (run.fx.grey.remove(p.getUUID())) {
            ScreenFx.greyscale(p, false);
        }
    }

    // the finishing blow: the boss kneels and the storm strikes it down
    static void startFinish(DestroyerFight.Run run, ServerPlayer by) {
        DestroyerEntity boss = run.boss;
        // does not check run.scene, so it also cuts into a running wrath scene.
        if (boss == null) return;
        // the scene is about the worthy player who struck, else the nearest
        // worthy one, else whoever struck
        ServerPlayer p = by != null && run.worthy.contains(by.getUUID()) ? by : null;
        if (p == null) {
            double bd = Double.MAX_VALUE;
            // distances are only compared in squared form and only for worthy players in the
            // boss's level.
            for (ServerPlayer o : run.players(run.worthy)) {
                double d = o.distanceToSqr(boss);
                if (o.level() == run.level && d < bd) {
                    bd = d;
                    p = o;
                }
            }
        }
        if (p == null) {
            p = by;
        }
        // closes an open worthy scene first so its props and greyscale are cleared before this one
        // takes over.
        if (run.scene == DestroyerFight.Scene.WORTHY) endWorthy(run);

        run.scene = DestroyerFight.Scene.FINISH;
        run.sceneAt = run.t;
        run.fx.focus = p == null ? null : p.getUUID();
        for (ServerPlayer o : run.players(run.story)) {
            // every story player is sheltered here; nothing in this class removes them again.
            run.sheltered.add(o.getUUID());
        }
        boss.kneelForFinish();

        boss.bossBar.setProgress(0.04F);
        for (ServerPlayer o : run.players(run.story)) {
            DestroyerFight.tell(o, "message.melmelix.destroyer.finish", ChatFormatting.AQUA);
        }

        if (p != null) {
            Vec3 toBoss = flat(boss.position().subtract(p.position()));
            Vec3 s = side(toBoss);
            SceneCam.play(run.viewers(), new SceneCam.Path(List.of(
                    rel(toBoss.scale(-3.5).add(s.scale(1.5)).add(0, 0.4, 0), 0),
                    rel(s.scale(3.6).add(0, 0.2, 0), 30),
                    rel(toBoss.scale(2.5).add(s.scale(2.0)).add(0, -0.2, 0), 30)),
                    p.getId(), true, true));
        }
    }

    private static void finishTick(DestroyerFight.Run run, int s) {
        ServerLevel level = run.level;
        DestroyerEntity boss = run.boss;
        ServerPlayer p = run.sceneFocus();
        // the scene centres on the focus player in the boss's level, else 6 blocks along +x from
        // the boss, else the arena centre.
        Vec3 at = p != null && p.level() == level ? p.position()
                : boss != null ? boss.position().add(6, 0, 0) : run.centre;

        // charge: the storm gathers around the player
        if (s < F_STRIKE) {
            // the charge runs s = 0 to 63, and k rises toward 63/64.
            float k = s / (float) F_STRIKE;
            // a rising spiral of sparks and storm dust
            for (int i = 0; i < 6; i++) {
                // each of six strands climbs 4 blocks per 6 ticks, then wraps; for i = 2 at s = 3,
                // h is 10, the radius is 4.5 and the dust sits roughly opposite the spark since
                // 3.1 is close to half a turn.
                double h = (i + ((s % 6) / 6.0)) * 4.0;
                double r = 1.0 + h * 0.35;
                double ang = s * 0.45 + i * 1.05 + h * 0.2;
                level.sendParticles(i % 2 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD,
                        at.x + Math.cos(ang) * r, at.y + h, at.z + Math.sin(ang) * r,
                        1, 0.05, 0.05, 0.05, 0.0);
                level.sendParticles(new DustParticleOptions(STORM, 1.5F),
                        at.x + Math.cos(ang + 3.1) * r, at.y + h * 0.9, at.z + Math.sin(ang + 3.1) * r,
                        1, 0.1, 0.1, 0.1, 0.0);
            }
            // lightning striking around the player, spreading as it charges
            if (s % 5 == 0) {
                double ang = level.random.nextDouble() * Math.PI * 2;
                double r = 5 + level.random.nextDouble() * 8 * k;
                bolt(level, DestroyerEntity.ground(level, at.add(Math.cos(ang) * r, 4, Math.sin(ang) * r)));
            }
            if (s % 12 == 0) {
                // the whoosh pitch climbs from 0.5 to about 1.09 across the charge.
                level.playSound(null, at.x, at.y, at.z, SoundEvents.ELYTRA_FLYING,
                        SoundSource.WEATHER, 1.5F, 0.5F + k * 0.6F);
            }
            if (s == 36) {
                run.music(14);
            }
        }

        // strike: the bolt lands on the boss
        if (s == F_STRIKE && boss != null) {
            Vec3 b = boss.position();
            DestroyerNetwork.send(run.audience(), new DestroyerNetwork.Pillar(b, 44, 2.0F, 0));
            // four visual bolts around the boss
            for (int i = 0; i < 4; i++) {
                // i%2 and integer i/2 give x and z offsets of plus or minus 0.6: i = 0 is (-0.6,
                // -0.6), 1 is (0.6, -0.6), 2 is (-0.6, 0.6), 3 is (0.6, 0.6).
                bolt(level, b.add((i % 2 - 0.5) * 1.2, 0, (i / 2 - 0.5) * 1.2));
            }
            // 1.7 seconds of real time; with more than one player it only flashes and shakes.
            slow(run, 1_700_000_000L);
            level.playSound(null, b.x, b.y, b.z, DestroyerRegistry.SLOWMO.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
            level.playSound(null, b.x, b.y, b.z, SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.WEATHER, 6.0F, 0.6F);
            run.shake(b, 1.0F);
            run.wreck.crater(b, 3);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, b.x, b.y + 1, b.z, 3, 1.4, 0.5, 1.4, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y + 2.5, b.z, 200, 1.5, 2.5, 1.5, 0.6);

            // the camera pulls back from the boss on the player's side
            Vec3 from = p != null ? p.position() : b.add(10, 0, 0);
            Vec3 u = flat(from.subtract(b));
            Vec3 sd = side(u);
            // world-space keys moving from 9 to 15 blocks out and from 2 to 4.5 up, keeping the
            // boss in frame.
            SceneCam.play(run.viewers(), new SceneCam.Path(List.of(
                    key(b.add(u.scale(9.0)).add(sd.scale(3.0)).add(0, 2.0, 0), b.add(0, 3.0, 0), 0),
                    key(b.add(u.scale(10.0)).add(sd.scale(4.5)).add(0, 2.8, 0), b.add(0, 2.4, 0), 50),
                    key(b.add(u.scale(15.0)).add(sd.scale(6.0)).add(0, 4.5, 0), b.add(0, 1.4, 0), 70)),
                    -1, true, true));
        }

        // the boss falls
        if (s == F_FALL && boss != null && boss.stage() == DestroyerEntity.STAGE_FINISH) boss.startFall();
        // the scene lasts until s = 186; sceneAt is left as it was.
        if (s >= F_END) run.scene = DestroyerFight.Scene.NONE;
    }

    static void tick(DestroyerFight.Run run) {
        // ticks since the current scene opened; every start method sets sceneAt to run.t.
        int s = run.t - run.sceneAt;
        switch (run.scene) {
            case WRATH -> wrathTick(run, s);
            case WORTHY -> worthyTick(run, s);
            case FINISH -> finishTick(run, s);
            default -> {
            }
        }
    }

    static void cleanUp(DestroyerFight.Run run) {
        State fx = run.fx;
        if (fx.hammer != null) {
            fx.hammer.discard();
            fx.hammer = null;
        }
        // the copy removes duplicates and keeps order, and lets fx.grey be cleared right after.
        for (ServerPlayer p : run.players(new LinkedHashSet<>(fx.grey))) {
            ScreenFx.greyscale(p, false);
        }
        fx.grey.clear();
        fx.focus = null;
        // ends any hit-stop still in force, even one started by another run, since the flag is
        // static.
        unslow(run.level.getServer());
    }

    // a visual-only lightning bolt
    static void bolt(ServerLevel level, Vec3 at) {
        // create can return null, in which case no bolt appears.
        LightningBolt b = EntityType.LIGHTNING_BOLT.create(level);
        if (b != null) {
            b.moveTo(at.x, at.y, at.z);
            // visual-only, so it lights the scene without burning or hurting anything.
            b.setVisualOnly(true);
            level.addFreshEntity(b);
        }
    }

    // the average position of the players, or a point beside or when there are none
    private static Vec3 centroid(List<ServerPlayer> ps, Vec3 or) {
        if (ps.isEmpty()) {
            // 8 blocks along +z from the fallback point, so a direction taken from it is never
            // zero.
            return or.add(0, 0, 8);
        }
        Vec3 c = Vec3.ZERO;
        for (ServerPlayer p : ps) {
            c = c.add(p.position());
        }
        return c.scale(1.0 / ps.size());
    }


    // hit-stop: slows the server tick rate for a while, only with a single
    // player and only from the normal rate; everyone gets the flash and shake
    static void slow(DestroyerFight.Run run, long nanos) {
        MinecraftServer server = run.level.getServer();
        ServerTickRateManager rate = server.tickRateManager();
        boolean solo = server.getPlayerCount() <= 1;
        // the slow-down only starts with one player or fewer, when no hit-stop is already running,
        // and when the rate is 20, not frozen and not sprinting.
        if (solo
                && !slowed
                && Math.abs(rate.tickrate() - 20.0F) < 0.01F
                && rate.runsNormally()
                && !rate.isSprinting()) {
            slowed = true;
            // the deadline is in wall time so it does not stretch with the slower tick rate: 1.5e9
            // ns is 1.5 seconds, about 10 ticks at 7.
            slowUntil = System.nanoTime() + nanos;
            rate.setTickRate(SLOW_RATE);
        }
        for (ServerPlayer p : run.audience()) {
            // everyone gets the flash and shake; when the slow-down is skipped for several players
            // the flash lasts 22 instead of 8.
            ScreenFx.flash(p, 0xFFFFFF, solo ? 8 : 22);
            ScreenFx.shake(p, 16, 0.8F);
        }
    }

    static void unslow(MinecraftServer server) {
        // does nothing unless slow set the rate.
        if (!slowed) return;
        slowed = false;
        ServerTickRateManager rate = server.tickRateManager();
        // the rate is only put back to 20 if it is still SLOW_RATE, so a rate changed meanwhile is
        // left alone; the flag is cleared either way.
        if (Math.abs(rate.tickrate() - SLOW_RATE) < 0.01F) {
            rate.setTickRate(20.0F);
        }
    }

    static void clock(MinecraftServer server) {
        // needs to be called regularly from outside; it is the only thing here that ends a
        // hit-stop on its deadline.
        if (slowed && System.nanoTime() >= slowUntil) {
            unslow(server);
        }
    }
}
