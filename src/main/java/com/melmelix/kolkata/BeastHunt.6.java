package com.melmelix.kolkata;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.kolkata.maze.MazeGame;
import com.melmelix.kolkata.plan.HuntPlan;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The scripted beast hunt, driven phase by phase.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BeastHunt {

    enum Phase { IDLE, WAKE, BURST, CHASE, CAUGHT, VAULT, INTRO, HIDE, HUNT, QTE, WIN, DOWN, JOLT,
        LAB, GAS, BLACKOUT, HANDOFF, DONE, ROOM_DONE, HURL, CORRIDOR, COR_CAUGHT, CLAP, MAZE }

    private static Phase phase = Phase.IDLE;
    private static int clock, at;
    private static ServerLevel lvl;
    private static net.minecraft.world.entity.Entity beast;
    private static int labAt;
    private static boolean pipeBurst, gasStarted;
    private static final java.util.Set<java.util.UUID> SHOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /* ── the corridor and the clap ─────────────────────────────────────────── */

    /** The beast's push-front along the corridor (plan X), monotonic. */
    private static double corX;
    /** Clock ticks at which the clap wave started and the beast broke free; -1 while not yet. */
    private static int clapWaveAt = -1, breakAt = -1, brokeAt = -1;
    private static boolean corCaughtFading, doorBurst;
    /** The clap wave's front along the corridor (plan X). */
    private static double waveX;
    private static final java.util.Map<java.util.UUID, Integer> LAUNCHED;
    private static final java.util.Map<java.util.UUID, Integer> FLUNG;

    /* ── the caught beat ───────────────────────────────────────────────────── */

    private static void corridorCatch(ServerLevel level, List<ServerPlayer> here, ServerPlayer victim) {
        go(Phase.COR_CAUGHT);
        corCaughtFading = false;
        SHOWN.add(victim.getUUID());
        HuntLinks.place(beast, beastPos(), KolkataTrip.yaw(beastPos(), victim.position()));
        HuntLinks.play(beast, BruteAction.GRAB_KILL, 1.0F);
        HuntLinks.grab(beast, victim);
        killScene(here, victim, true);
        tell(here, "caught", ChatFormatting.DARK_RED, victim.getDisplayName());
    }

    /**
     * Plays the kill beats, lets go of the victim, and near the end of the catch
     * fades out to restart the corridor.
     */
    private static void corridorCaught(ServerLevel level, List<ServerPlayer> here, int t) {
        killBeats(level, here);
        if (t == Math.round(57.0F)) HuntLinks.release(beast);
        if (t >= catchLen() - 12 && !corCaughtFading) fadeRestart(level, here);
    }

    /** Fades to black, heals everyone present and restarts the corridor. */
    private static void fadeRestart(ServerLevel level, List<ServerPlayer> here) {
        corCaughtFading = true;
        hud(here, 0, 0, 0);
        Fade.fade(new java.util.ArrayList<>(here), 12, 30, 30, 0, () -> {
            if (phase != Phase.COR_CAUGHT) return;
            List<ServerPlayer> now = KolkataTrip.present();
            for (ServerPlayer p : now) {
                p.setHealth(p.getMaxHealth());
                p.removeAllEffects();
            }
            HuntLinks.release(beast);
            startCorridor(level, now, true);
            Fade.holdThrough(now, 30);
        });
    }

    /* ── the clap ──────────────────────────────────────────────────────────── */

    /** Starts the clap: the beast begins charging while the camera pulls back along the corridor. */
    private static void startClap(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.CLAP);
        clapWaveAt = -1;
        breakAt = -1;
        doorBurst = false;
        LAUNCHED.clear();
        hud(here, 0, 0, 0);
        HuntLinks.play(beast, BruteAction.THUNDERCLAP_CHARGE, 0.0F);
        Vec3 b = beastPos();
        Vec3 from = HuntLinks.corAt(HuntLinks.labDoorX() - 3.0).add(0, 0.9, 1.0);
        Vec3 to = HuntLinks.corAt(HuntLinks.labDoorX() - 6.0).add(0, 1.3, 0.6);
        shot(here, key(from, b.add(0, 3.2, 0), 0),
            key(to, b.add(0, 3.0, 0), 38));
        tell(here, "clap", ChatFormatting.RED);
        hear(here, LabSounds.ROAR, 1.6F, 0.7F);
    }

    /** Runs the clap phase: the charge-up, the clap itself, the travelling wave, then the break-free. */
    private static void clap(ServerLevel level, List<ServerPlayer> here, int t) {
        Vec3 b = beastPos();
        int clapT = 50 + Math.round(3.2F);
        if (t < 50) {
            float k = t / 50.0F;
            HuntLinks.play(beast, BruteAction.THUNDERCLAP_CHARGE, k);
            if (t % 6 == 0) {
                shake(here, 8, 0.2F + 0.8F * k);
                sound(level, b, SoundEvents.CHAIN_PLACE, 1.2F + k, 0.5F + 0.3F * k);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ASH,
                    b.x, 15.8, b.z, 10 + Math.round(20 * k), 3.0, 0.1, 1.6, 0.0);
            }
            if (t % 15 == 0) sound(level, b, SoundEvents.WARDEN_AGITATED, 2.5F, 0.5F + 0.2F * k);
            if (t == 38) {   // a closer shot near the end of the charge
                Vec3 f = HuntLinks.corAt(HuntLinks.planX(b) + 6.5).add(0, 0.7, -0.8);
                shot(here, key(f, b.add(0, 2.8, 0), 0),
                    key(f.add(-1.2, 0.2, 0.2), b.add(0, 3.0, 0), 22));
            }
        }
        if (t == 50) {
            HuntLinks.play(beast, BruteAction.THUNDERCLAP, 1.0F);
            sound(level, b, SoundEvents.WARDEN_ROAR, 3.0F, 0.7F);
        }
        if (t == clapT) {   // the clap lands
            Vec3 hands = b.add(2.0, 2.6, 0.0);
            flash(here, 0xFFFFFF, 6);
            shake(here, 40, 2.4F);
            sound(level, hands, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.5F);
            sound(level, hands, SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.6F);
            sound(level, hands, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.5F, 0.6F);
            hear(here, LabSounds.RUMBLE, 1.2F, 0.6F);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                hands.x, hands.y, hands.z, 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SONIC_BOOM,
                hands.x, hands.y, hands.z, 1, 0.0, 0.0, 0.0, 0.0);
            waveX = HuntLinks.planX(b) + 2.5;   // the wave starts just ahead of the beast
            clapWaveAt = clock;
        }
        if (clapWaveAt >= 0 && waveX < HuntLinks.labDoorX() + 12) wave(level, here);

        // Thirty ticks after a player is launched, bring their camera back to their own eyes.
        for (ServerPlayer p : here) {
            Integer at = LAUNCHED.get(p.getUUID());
            if (at != null && clock - at == 30) {
                toEyes(List.of(p), p.position().add(2.2, 1.2, 1.3), p.position().add(0, 1.0, 0), 14);
            }
        }

        // Once the wave is past the lab door, wait for the last launched player's
        // camera to settle before the beast breaks free.
        if (clapWaveAt >= 0 && breakAt < 0 && waveX >= HuntLinks.labDoorX() + 12) {
            int last = clapWaveAt;
            for (int at : LAUNCHED.values()) last = Math.max(last, at);
            if (clock >= last + 30 + 14 + 6) startBreak(level, here);
        }
        if (breakAt >= 0) breakFree(level, here, clock - breakAt);
    }

    /** Advances the wave front: particles, wall and floor debris in the corridor, the lab
     *  door bursting, and launching every player it has passed. */
    private static void wave(ServerLevel level, List<ServerPlayer> here) {
        waveX += 2.4;
        double x = 6144 + waveX;
        boolean inLab = waveX > HuntLinks.labDoorX() + 1;
        double half = inLab ? 4.0 : 2.3;   // wider spread inside the lab
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, x, 12.0, 29.5,
            inLab ? 16 : 24, 0.3, 1.8, half * 0.6, 0.12);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, x, 10.0, 29.5,
            10, 0.3, 0.6, half * 0.6, 0.05);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
            x, 11.0, 29.5, 3, 0.2, 1.2, half * 0.5, 0.0);
        if (!inLab) {
            // block-break debris off the walls and floor, in the corridor only
            for (int k = 0; k < 3; k++) {
                int y = 9 + level.getRandom().nextInt(6);
                int z = level.getRandom().nextBoolean() ? 26 : 32;
                net.minecraft.core.BlockPos wallAt = net.minecraft.core.BlockPos.containing(x, y, z);
                level.levelEvent(2001, wallAt, net.minecraft.world.level.block.Block.getId(level.getBlockState(wallAt)));
            }
            net.minecraft.core.BlockPos floorAt = net.minecraft.core.BlockPos.containing(x, 8,
                29 + level.getRandom().nextInt(3) - 1);
            level.levelEvent(2001, floorAt, net.minecraft.world.level.block.Block.getId(level.getBlockState(floorAt)));
        }
        if (clock % 3 == 0) {
            sound(level, new Vec3(x, 11, 29.5), SoundEvents.GENERIC_EXPLODE.value(), 1.4F, 0.4F);
        }
        // the wave bursts the lab door once it gets close
        if (!doorBurst && waveX >= HuntLinks.labDoorX() - 7) {
            doorBurst = true;
            Vec3 d = HuntLinks.labDoor();
            HuntLinks.smash(level, HuntLinks.labDoorId());
            sound(level, d, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 3.0F, 0.5F);
            sound(level, d, SoundEvents.ANVIL_LAND, 3.0F, 0.4F);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                d.x, d.y + 2.0, d.z, 4, 0.5, 1.2, 1.5, 0.0);
        }
        int i = 0;
        for (ServerPlayer p : here) {
            if (!LAUNCHED.containsKey(p.getUUID()) && HuntLinks.planX(p.position()) <= waveX) {
                launch(level, p, i);
            }
            i++;
        }
    }

    /** Flings a player toward the lab; the push scales with their distance to the lab door. */
    private static void launch(ServerLevel level, ServerPlayer p, int i) {
        LAUNCHED.put(p.getUUID(), clock);
        SHOWN.add(p.getUUID());
        double toDoor = HuntLinks.labDoorX() - HuntLinks.planX(p.position());
        double reach = Math.max(4.0, toDoor) + 6 + 1.6 * (i % 4);
        double tz = 29.5 + (i % 3 - 1) * 1.1;   // per-player sideways scatter
        double vx = Mth.clamp(reach / 8.2, 0.9, 4.6);
        Vec3 v = new Vec3(vx, 0.5, Mth.clamp((tz - p.getZ()) / 8.2 * Math.max(1.0, vx / 2.0),
            -0.6, 0.6));
        p.setDeltaMovement(v);
        p.hurtMarked = true;
        p.resetFallDistance();
        FLUNG.put(p.getUUID(), clock + 60);
        ScreenFx.flash(p, 0xFFFFFF, 4);
        ScreenFx.shake(p, 26, 2.2F);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
            SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.5F, 0.6F);
        // The camera rides behind the player, then swings round in front of them.
        follow(List.of(p), p,
            new SceneCam.Key(new Vec3(-3.6, 1.5, 0.0), 0.0F, 0.0F, 0),
            new SceneCam.Key(new Vec3(-2.6, 1.1, 0.9), 0.0F, 0.0F, 10),
            new SceneCam.Key(new Vec3(2.2, 1.2, 1.3), 0.0F, 0.0F, 20));
    }

    /* ── the beast breaks free ─────────────────────────────────────────────── */

    /** The beast snaps its cords; players still short of the lab are moved inside, and the
     *  camera follows the beast's run to the lab door. */
    private static void startBreak(ServerLevel level, List<ServerPlayer> here) {
        breakAt = clock;
        brokeAt = (int) level.getGameTime();
        sendCords(here);
        Vec3 b = beastPos();
        HuntLinks.play(beast, BruteAction.ENRAGED_ROAR, 1.0F);
        sound(level, b, SoundEvents.CHAIN_BREAK, 3.0F, 0.5F);
        sound(level, b, SoundEvents.LEASH_KNOT_BREAK, 3.0F, 0.5F);
        sound(level, b, SoundEvents.WARDEN_ROAR, 3.0F, 0.55F);
        hear(here, LabSounds.ROAR, 1.6F, 0.8F);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
            b.x, b.y + 2.0, b.z, 60, 1.2, 1.4, 1.2, 0.6);
        shake(here, 30, 1.2F);
        // anyone not yet inside the lab is dropped at a spot in it, facing the door
        int i = 0;
        for (ServerPlayer p : here) {
            if (HuntLinks.planX(p.position()) < HuntLinks.labDoorX() + 1.5) {
                Vec3 drop = HuntLinks.labDrop(i);
                KolkataTrip.put(p, level, drop, KolkataTrip.yaw(drop, HuntLinks.labDoor()));
            }
            i++;
        }
        Vec3 door = HuntLinks.labDoor();
        Vec3 from = door.add(8, 1.0, 2.2);
        Vec3 to = door.add(6, 1.3, 1.6);
        int run = (int) Math.ceil((HuntPlan.BEAST_LAB[0] - corX) / 0.55);
        shot(here, key(from, b.add(0, 2.6, 0), 0),
            key(to, door.add(0, 2.4, 0), 40 + Math.max(10, run) + 6));
        tell(here, "free", ChatFormatting.DARK_RED);
    }

    /** The beast walks the corridor to its lab spot, then the lab phase begins. */
    private static void breakFree(ServerLevel level, List<ServerPlayer> here, int t) {
        if (t < 40) return;   // stands still for the first 40 ticks
        if (t == 40) HuntLinks.play(beast, BruteAction.CHARGE, 1.0F);
        double target = HuntPlan.BEAST_LAB[0];
        corX = Math.min(target, corX + 0.55);
        HuntLinks.place(beast, HuntLinks.corAt(corX), HuntLinks.corYaw());
        if (t % 6 == 0) {
            shake(here, 8, 0.7F);
            sound(level, beastPos(), SoundEvents.IRON_GOLEM_STEP, 3.0F, 0.35F);
        }
        if (corX >= target) {
            HuntLinks.ghost(beast, false);
            cordsOff(here);
            Vec3 b = beastPos();
            toEyes(here, HuntLinks.labDoor().add(6, 1.3, 1.6), b.add(0, 2.6, 0), 20);
            SHOWN.clear();
            startLab(level, here);
        }
    }

    /* ── maze hooks ────────────────────────────────────────────────────────── */
    /** The players currently present. */
    public static List<ServerPlayer> mazePresent() { return KolkataTrip.present(); }
    /** Moves a player, once a level is known. */
    public static void mazePut(ServerPlayer p, Vec3 at, float yaw) {
        if (lvl != null) KolkataTrip.put(p, lvl, at, yaw);
    }
    /** Marks the victim as shown and plays their kill scene to them alone. */
    public static void mazeKill(ServerPlayer victim) {
        SHOWN.add(victim.getUUID());
        killScene(List.of(victim), victim, true);
    }

    public static void mazeKillBeats(ServerLevel level, List<ServerPlayer> here) {
        killBeats(level, here);
    }

    /** Length of the catch scene. */
    public static int mazeCatchLen() {
        return catchLen();
    }

    /** Marks or clears a player as shown. */
    public static void mazeShown(ServerPlayer p, boolean on) {
        if (on) SHOWN.add(p.getUUID()); else SHOWN.remove(p.getUUID());
    }

    /** Spawns the beast again and puts it under cinematic control. */
    public static net.minecraft.world.entity.Entity mazeRespawnBeast(ServerLevel level, Vec3 at) {
        spawnBeast(level, at, 0);
        if (beast != null) HuntLinks.cinematic(beast);
        return beast;
    }

    /** A camera shot on the beast from a fixed spot in the maze. */
    public static void mazeBlastShot(List<ServerPlayer> here) {
        Vec3 b = beastPos();
        int ox = 6144;
        Vec3 from = new Vec3(ox + 211.5, 11.4, 33.6);
        Vec3 to = new Vec3(ox + 210.2, 10.7, 32.4);
        shot(here, key(from, b.add(0, 2.0, 0), 0), key(to, b.add(-1.0, 1.4, 0), 50));
    }

    /** Switches to the gas phase from the maze, taking over the given beast if it is still alive. */
    public static void mazeGas(ServerLevel level, List<ServerPlayer> here, net.minecraft.world.entity.Entity b) {
        if (b != null && !b.isRemoved()) beast = b;
        go(Phase.GAS);
        at = clock - 26 + 1;
        gasStarted = true;
        hud(here, 0, 0, 0);
        HuntLinks.cinematic(beast);
        HuntLinks.play(beast, BruteAction.NONE, 0.0F);
        HuntLinks.fillGas(level);
    }

    /* ── the lab ───────────────────────────────────────────────────────────── */

    /** Hands the lab over to the maze game. */
    private static void startLab(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.MAZE);
        labAt = clock;
        gasStarted = false;
        pipeBurst = false;
        hud(here, 0, 0, 0);
        MazeGame.start(level, here, beast);
    }

    /** The earlier lab start, with batons and the chamber meter. */
    private static void startLabOld(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.LAB);
        labAt = clock;
        gasStarted = false;
        pipeBurst = false;
        for (ServerPlayer p : here) HuntLinks.giveBatons(p);
        HuntLinks.play(beast, BruteAction.ENRAGED_ROAR, 1.0F);
        tell(here, "batons", ChatFormatting.GOLD);
        hud(here, 3, 0, 0);
    }

    private static void lab(ServerLevel level, List<ServerPlayer> here, int t) {
        int broken = HuntLinks.chambersBroken(level);
        if (clock % 10 == 0) hud(here, 3, broken, 0);
        if (beast != null) {
            // a roar and a stun blast on a 120-tick cycle
            if (t % 120 == 60) {
                HuntLinks.play(beast, BruteAction.ENRAGED_ROAR, 1.0F);
                sound(level, beastPos(), SoundEvents.WARDEN_ROAR, 2.5F, 0.7F);
                shake(here, 20, 0.5F);
            } else if (t % 120 == 0) {
                HuntLinks.play(beast, BruteAction.STUN_BLAST, 0.6F);
            }
            // it drifts toward whoever is nearest
            ServerPlayer near = nearest(here, beastPos());
            if (near != null && t % 120 > 70 && t % 3 == 0 && near.distanceTo(beast) > 7) {
                Vec3 b = beastPos();
                Vec3 step = flat(near.position().subtract(b)).scale(0.06);
                HuntLinks.place(beast, b.add(step), KolkataTrip.yaw(b, near.position()));
            }
        }
        if (broken >= 2) {
            startGas(level, here, false);
        } else if (t >= 1200 && !pipeBurst) {    // the pipe bursts after 1200 ticks
            pipeBurst = true;
            HuntLinks.burstPipe(level);
            tell(here, "pipe", ChatFormatting.GOLD);
            startGas(level, here, true);
        } else if (t == 600) {
            tell(here, "batons_hint", ChatFormatting.GRAY);
        }
    }

    static void chamberBroken(ServerLevel level, int idx) {
        if (phase != Phase.LAB) return;
        List<ServerPlayer> here = KolkataTrip.present();
        tell(here, "chamber", ChatFormatting.GREEN, Math.min(2, HuntLinks.chambersBroken(level)));
    }

    /* ── the gas ───────────────────────────────────────────────────────────── */

    private static void startGas(ServerLevel level, List<ServerPlayer> here, boolean pipe) {
        MazeGame.stopAll(level);
        go(Phase.GAS);
        gasStarted = true;
        hud(here, 0, 0, 0);
        HuntLinks.cinematic(beast);
        HuntLinks.play(beast, BruteAction.NONE, 0.0F);
        HuntLinks.fillGas(level);
        hear(here, LabSounds.STATIC, 0.6F, 0.5F);
        for (ServerPlayer p : here) HuntLinks.takeBatons(p);
        Vec3 c = HuntLinks.labCentre();
        Vec3 b = beastPos();
        Vec3 away = flat(c.subtract(b));
        Vec3 side = new Vec3(-away.z, 0, away.x);   // perpendicular to away, in the horizontal plane
        Vec3 from = c.add(away.scale(4)).add(side.scale(4)).add(0, 4.5, 0);
        Vec3 to = c.add(away.scale(2.5)).add(side.scale(3)).add(0, 3.8, 0);
        shot(here, key(from, c.add(0, 0.5, 0), 0),
            key(to, b.add(0, 1.5, 0), 56));
    }

    /** The gassed beast lurches toward the nearest player and stands still once close. */
    private static void gasWalk(List<ServerPlayer> here, Vec3 b, int t) {
        ServerPlayer near = nearest(here, b);
        if (near == null || flat(near.position().subtract(b)).lengthSqr() < 1e-6
            || near.position().distanceTo(b) < 4.5) {
            HuntLinks.cineMove(beast, null, 0);   // close enough: stand
            if (near != null && t % 10 == 0 && beast != null) HuntLinks.face(beast, near.position());
            return;
        }
        Vec3 to = flat(near.position().subtract(b));
        // faster and straight at first, then a slow side-to-side lurch
        double pace = t < 26 ? 0.08 : 0.04;
        double lurch = t < 26 ? 0.0 : net.minecraft.util.Mth.sin(t * 0.21F) * 1.6;
        Vec3 goal = b.add(to.scale(3.0)).add(new Vec3(-to.z, 0, to.x).scale(lurch));
        HuntLinks.cineMove(beast, new Vec3(goal.x, b.y, goal.z), pace);
    }

}
