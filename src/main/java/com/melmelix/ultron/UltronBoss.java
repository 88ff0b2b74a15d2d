package com.melmelix.ultron;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.quantum.realm.chronopolis.ChronoRegistry;
import com.melmelix.world.wakanda.depths.DepthsArena;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <h2>Ultron Prime fight management.</h2>
 *
 * <p>Keeps the boss of each world, the single player flashback duel and the event hooks
 * that guard both.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class UltronBoss {

    private UltronBoss() {
    }

    // ------- Ascension (Cutscenes hooks) -------

    /** Players mid ascension; Cutscenes treats them as shown and held. */
    static final Set<UUID> ASCENDING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // ------- Boss registry -------

    /** The (one) boss fight running in each world. */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            UltronPrimeEntity> BOSSES = new java.util.HashMap<>();

    private static final List<java.util.function.BiConsumer<ServerLevel, List<ServerPlayer>>> ASCENDED
            = new CopyOnWriteArrayList<>();

    private static final java.util.Map<UltronPrimeEntity, Flash> FLASH = new java.util.WeakHashMap<>();
    /** The flashback duel's budget and health total. */
    public static final int FB_TICKS = 1500;
    public static final int FB_FLOORS = 3;
    public static final float FB_HEALTH = 600.0f;
    public static final float FB_FLOOR_HP = 2.0f;

    static {
        // These hooks make Cutscenes treat every ascending player as both shown and held.
        Cutscenes.addShownSource(p -> ASCENDING.contains(p.getUUID()));
        Cutscenes.addHeldSource(p -> ASCENDING.contains(p.getUUID()));
    }

    private static final class Flash {
        int t = -1;
        Vec3 pin = Vec3.ZERO;
        /** The charge's landing spot, where the clang plays. */
        Vec3 lunge = Vec3.ZERO;
        long lastFloor;
        boolean done;
        Vec3 centre;
    }

    /** Sets where the climax throws the player; without one the throw lands behind the charge. */
    public static void flashbackCentre(net.minecraft.world.entity.Entity duel, Vec3 centre) {
        Flash f = duel instanceof UltronPrimeEntity u ? FLASH.get(u) : null;
        if (f != null) {
            f.centre = centre;
        }

    }

    /** The tick of this player's flashback climax, or -1 when none is running. */
    public static int flashbackClimaxTick(ServerPlayer p) {
        UltronPrimeEntity e = p == null ? null : flashbackOf(p);
        Flash f = e == null ? null : FLASH.get(e);
        return f == null ? -1 : f.t;
    }

    /** Starts the fight, or returns the running boss; a boss in action 5 is replaced instead. */
    public static UltronPrimeEntity begin(ServerLevel level, UltronArena arena,
                                          java.util.Collection<ServerPlayer> fighters) {
        UltronPrimeEntity was = boss(level);
        if (was != null) {
            // Only a boss in action 5 is replaced; any other running boss is returned unchanged
            // and the fighters and arena are left as they are.
            if (was.action() != UltronPrimeEntity.A_WAIT) {
                return was;
            }
            was.discard();
        }
        UltronPrimeEntity e = UltronRegistry.PRIME.get().create(level);
        if (e == null) {
            return null;
        }
        Vec3 at = arena.bossSpawn();
        e.mode(UltronPrimeEntity.MODE_BOSS);
        // Spawns 16 blocks above the arena's boss spawn, facing the first fighter; 57.29578
        // converts radians to degrees and the -90 turns Minecraft's yaw to face that point.
        e.moveTo(at.x, at.y + 16.0, at.z, 0.0f, 0.0f);
        if (!fighters.isEmpty()) {
            ServerPlayer p = fighters.iterator().next();
            float yaw = (float) (Mth.atan2(p.getZ() - at.z, p.getX() - at.x) * 57.29578f) - 90.0f;
            e.setYRot(yaw);
            e.yBodyRot = yaw;
            e.yHeadRot = yaw;
        }
        // A fresh summon starts from a restored arena.
        arena.restore(level);
        arena.vision(level, 0);
        e.begin(arena, at);
        level.addFreshEntity(e);
        // Registered last, so a failed create leaves any earlier entry untouched.
        BOSSES.put(level.dimension(), e);
        return e;
    }

    /** The boss fight running in this world, or null. */
    @Nullable
    public static UltronPrimeEntity boss(ServerLevel level) {
        UltronPrimeEntity e = BOSSES.get(level.dimension());
        // A stale entry (removed, dead or moved to another world) is dropped here, so every caller
        // of boss sees only a live fight.
        if (e == null || e.isRemoved() || !e.isAlive() || e.level() != level) {
            BOSSES.remove(level.dimension());
            return null;
        }
        return e;
    }

    public static boolean active(ServerLevel level) {
        return boss(level) != null;
    }

    /**
     * <p><b>Resets the fight</b>: resets his phases, aborts the fight, clears the bolts around
     * the arena and sends every player in the world a cleared cage, indicator and music.
     * Returns whether there was a fight running.</p>
     */
    public static boolean reset(ServerLevel level) {
        boolean was = boss(level) != null;

        // Read from the map directly, since boss() above has already dropped a dead boss; a live
        // one was kept and is reset before abort removes it.
        UltronPrimeEntity e = BOSSES.get(level.dimension());
        if (e != null && !e.isRemoved()) {
            e.phases.reset();
        }

        abort(level);

        // Uses the boss read before abort, so bolts are cleared around his arena even after the
        // registry is emptied.
        for (UltronBolt b : level.getEntitiesOfClass(UltronBolt.class, arenaBox(level, e))) {
            b.discard();
        }

        // Any player may still be slowed, caged or hearing the music; clear them all.
        UltronClash.unslow(level.getServer(), true);
        for (ServerPlayer p : level.players()) {
            UltronNetwork.send(p, new UltronNetwork.Cage(0, 0));
            UltronNetwork.send(p, new UltronNetwork.Indicator(0, false));
            UltronNetwork.send(p, new UltronNetwork.Music(0));

        }

        return was;
    }

    /** The fight's box (the arena, or simply generous reach around a leftover boss). */
    private static AABB arenaBox(ServerLevel level, @Nullable UltronPrimeEntity e) {
        // Falls back to his position when he has no arena, and to the Depths arena when there is
        // no boss at all.
        Vec3 c = e != null && e.arena != null ? e.arena.centre()
                : e != null ? e.position() : DepthsArena.INSTANCE.centre();
        return new AABB(c, c).inflate(96.0, 64.0, 96.0);
    }

    // ------- Abort / listeners -------

    /** Stands the fight down: releases the ascending players and closes the boss, or clears
     *  its forces when there is no boss. */
    public static void abort(ServerLevel level) {
        UltronPrimeEntity e = boss(level);
        // Removed before close so nothing looking up the boss during close finds it.
        BOSSES.remove(level.dimension());
        // Iterates a copy, then clears; players offline are dropped from the set without a
        // release.
        for (UUID id : new ArrayList<>(ASCENDING)) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);

            if (p != null) {
                SceneCam.stop(p);
                Cutscenes.release(p);
            }
        }
        ASCENDING.clear();
        if (e != null) {
            e.close(level, true);
        } else {
            // No body to close, so nothing else would stand the UltronForces down.
            UltronForces.clear(level, "ultron_prime_fight");
        }
    }

    /** Registers a listener that runs when players ascend. */
    public static void onAscended(java.util.function.BiConsumer<ServerLevel, List<ServerPlayer>> hook) {
        if (hook != null) {
            ASCENDED.add(hook);
        }
    }

    /** Ends the world's fight for the ascending players and runs the listeners. */
    static void ascended(ServerLevel level, List<ServerPlayer> players) {
        BOSSES.remove(level.dimension());

        // Release each player from the cutscene hold.
        for (ServerPlayer p : players) {
            Cutscenes.release(p);
        }

        // Each listener is isolated: one failing is logged and the rest still run.
        for (java.util.function.BiConsumer<ServerLevel, List<ServerPlayer>> h : ASCENDED) {
            try {
                h.accept(level, players);
            } catch (RuntimeException ex) {
                LogUtils.getLogger().error("an ascension listener failed", ex);
            }
        }
    }
// ------- Player input -------

    /**
     * Forwards a clash key press from a player on the server to the clash.
     */
    static void clashInput(ServerPlayer p, int key) {
        // Returns early when the player is not in a server world.
        if (!(p.level() instanceof ServerLevel level)) {
            return;
        }

        UltronClash.route(p, key);
    }

    // ------- The flashback duel -------

    /**
     * Spawns a non-fighting actor Ultron.
     */
    @Nullable
    public static UltronPrimeEntity actor(ServerLevel level, Vec3 at, float yaw) {
        UltronPrimeEntity e = UltronRegistry.PRIME.get().create(level);

        if (e == null) {
            return null;
        }

        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        e.setYHeadRot(yaw);
        e.yBodyRot = yaw;
        e.makeActor();
        level.addFreshEntity(e);
        return e;
    }

    /**
     * Spawns a floating Ultron in siege mode.
     */
    public static UltronPrimeEntity siege(ServerLevel level, Vec3 at, float yaw) {
        UltronPrimeEntity e = UltronRegistry.PRIME.get().create(level);
        if (e == null) {
            return null;
        }

        e.mode(UltronPrimeEntity.MODE_SIEGE);
        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        e.yBodyRot = yaw;
        e.yHeadRot = yaw;
        e.setNoGravity(true);
        // The siege boss starts in action 72 with gravity off, so it keeps floating.
        e.act(UltronPrimeEntity.A_SIEGE);
        level.addFreshEntity(e);

        return e;
    }

    /**
     * <h2>The flashback duel.</h2> A single player fight with FB_HEALTH health that runs
     * until its time budget (FB_TICKS) or until the player has been floored FB_FLOORS times,
     * then plays the climax; {@code onFall} runs after the climax fades out.
     */
    public static UltronPrimeEntity flashback(ServerLevel level, Vec3 at, float yaw,
                                              ServerPlayer tchaka, Runnable onFall) {
        // A player has at most one duel: any earlier one is ended, silently, before the new one
        // starts.
        endFlashback(tchaka);

        UltronPrimeEntity e = UltronRegistry.PRIME.get().create(level);
        if (e == null) {
            return null;
        }

        e.mode(UltronPrimeEntity.MODE_FLASHBACK);
        // Max health is raised first, or setHealth would be clamped to the old maximum.
        e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(FB_HEALTH);
        e.scripted = true; // the starting health is set as a scripted change
        e.setHealth(FB_HEALTH);
        e.scripted = false;
        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        e.yBodyRot = yaw;
        e.yHeadRot = yaw;
        e.home = at; // the duel's leash point
        e.fbPlayer = tchaka;
        e.fbFall = onFall;
        e.act(UltronPrimeEntity.A_WAIT); // the opening action; the duel's clock waits while it runs
        level.addFreshEntity(e);
        // Registered after the entity is added; FLASH keys weakly, so a boss that is dropped
        // elsewhere also drops its duel state.
        FLASH.put(e, new Flash());
        return e;
    }

    /** Ends this player's flashback duel at once. */
    public static void endFlashback(ServerPlayer p) {
        if (p == null) {
            return;
        }

        // Iterates a copy because entries are removed inside the loop.
        for (var en : new ArrayList<>(FLASH.entrySet())) {
            UltronPrimeEntity e = en.getKey();
            if (e.fbPlayer == null || !e.fbPlayer.getUUID().equals(p.getUUID())) {
                continue;
            }

            // Marks the duel done before it is removed, so the ending is not played; no onFall
            // runs here.
            en.getValue().done = true; // mute the ending
            FLASH.remove(e);
            e.clash.cancel(); // the duel is over
            e.discard();

            UltronNetwork.send(p, new UltronNetwork.Cage(0, 0));
            UltronNetwork.send(p, new UltronNetwork.Music(0));
        }
    }

    @Nullable
    private static UltronPrimeEntity flashbackOf(ServerPlayer p) {
        for (UltronPrimeEntity e : FLASH.keySet()) {
            if (e.isAlive() && !e.isRemoved() && e.fbPlayer != null
                    && e.fbPlayer.getUUID().equals(p.getUUID())) {
                return e;
            }
        }

        return null;
    }

    /**
     * <p>The flashback's tick. Returns false while the contest still runs, true once the
     * climax plays or the duel has ended because its player is gone.</p>
     */
    static boolean flashbackTick(UltronPrimeEntity e, ServerLevel level) {
        Flash f = FLASH.get(e);

        ServerPlayer p = e.fbPlayer;
        // A missing Flash or a player who left, died or changed world ends the duel with no climax
        // and no onFall.
        if (f == null || p == null || p.hasDisconnected() || p.level() != level || !p.isAlive()) {
            FLASH.remove(e);
            e.discard();

            return true;
        }

        // t below zero means the contest; flashbackClimax sets it to 0, and from then on each tick
        // plays the climax.
        if (f.t < 0) {
            // The contest: his lines play on the clock, and the climax starts at the time budget or the floor count.
            if (e.action() != UltronPrimeEntity.A_WAIT) {
                e.fbTicks++;
                if (e.fbTicks == 20) {
                    e.say("fb_intro", 60);
                } else if (e.fbTicks == 600) {
                    e.say("fb_analysis", 60);
                } else if (e.fbTicks == 1100) {
                    e.say("fb_analysis2", 60);
                }
            }

            // Either limit starts the climax: FB_TICKS ticks of contest or FB_FLOORS counted
            // floors.
            if (e.fbTicks < FB_TICKS && e.fbFloored < FB_FLOORS) {
                return false; // still the contest
            }

            flashbackClimax(e);
            return true;
        }

        climax(e, f, p, level);
        return true;
    }

    /**
     * Whether the flashback is still the contest, not yet taken by its climax.
     */
    static boolean flashbackLive(UltronPrimeEntity e) {
        Flash f = FLASH.get(e);

        return f != null && f.t < 0;
    }

    /** Starts the flashback's climax if the contest is still running. */
    static void flashbackClimax(UltronPrimeEntity e) {
        Flash f = FLASH.get(e);

        if (f != null && f.t < 0 && e.fbPlayer != null) {
            f.t = 0;
            // Cancel the contest and free him for the scene.
            e.clash.cancel();
            e.release();
            e.setNoGravity(false);
            e.setDeltaMovement(Vec3.ZERO);
            e.act(UltronPrimeEntity.A_FB_RESTRAIN);
        }
    }

    /** Plays one tick of the climax: the cage, the charge, the clang, the fall and the fade. */
    private static void climax(UltronPrimeEntity e, Flash f, ServerPlayer p, ServerLevel level) {
        // f.t counts up once per call, so t is 0 on the first climax tick; every beat below is
        // keyed to its exact value and runs once.
        int t = f.t++;
        List<ServerPlayer> ps = List.of(p);
        e.getNavigation().stop();

        if (t == 0) {
            f.pin = p.position(); // every beat is placed around this spot
            Vec3 d = e.position().subtract(f.pin).multiply(1, 0, 1);
            // When he stands on the player's spot the offset has no direction, so the player's
            // horizontal look direction is used instead.
            d = d.lengthSqr() < 0.001 ? Vec3.directionFromRotation(0, p.getYRot()) : d.normalize();
            Vec3 stand = f.pin.add(d.scale(4.5)); // where he stands for the restrain
            // He is placed at the pin's height, not his own, so the restrain plays on the player's
            // level.
            e.teleportTo(stand.x, f.pin.y, stand.z);
            e.face(f.pin, 180);
            Cutscenes.hold(p, 260);

            // A cage around the player for 70 ticks.
            UltronNetwork.send(p, new UltronNetwork.Cage(p.getId(), 70));
            e.sound(UltronRegistry.CAGE.get(), 2.0f, 0.9f);
            e.say("fb_restrain", 60);
            // The camera moves past the pair from the side.
            Vec3 side = new Vec3(-d.z, 0.0, d.x);
            Vec3 mid = f.pin.add(d.scale(2.25));
            SceneCam.play(ps, new SceneCam.Path(List.of(
                    UltronAscension.key(
                            mid.add(side.scale(5.0)).add(0.0, 1.4, 0.0),
                            mid.add(0.0, 1.4, 0.0), 0),
                    UltronAscension.key(
                            mid.add(side.scale(4.0)).add(d.scale(-1.0)).add(0.0, 1.8, 0.0),
                            mid.add(0.0, 1.5, 0.0), 70)), -1, true, false));
        }

        Vec3 toU = e.position().subtract(f.pin).multiply(1, 0, 1);

        // Same guard for a zero offset: fall back to the direction behind him.
        toU = toU.lengthSqr() < 0.001 ? e.forward().scale(-1) : toU.normalize();

        if (t < 70) {
            hold(p, f.pin);
            e.face(f.pin, 20);
            if (t % 3 == 0) {
                level.sendParticles(UltronPrimeEntity.BLUE, f.pin.x, f.pin.y + 1.0, f.pin.z,
                        4, 0.5, 0.8, 0.5, 0.02);
            }
        }
        if (t == 36) {
            e.say("fb_futile", 50); // over the rising cage
        }
        if (t == 70) {
            UltronNetwork.send(p, new UltronNetwork.Cage(0, 0));
            level.playSound(
                    null, f.pin.x, f.pin.y, f.pin.z, UltronRegistry.CAGE_BREAK.get(), SoundSource.HOSTILE, 1.6f, 1.0f);

            // The charge: the player is carried toward him and stops 1.6 blocks short.
            f.lunge = f.pin.add(toU.scale(Math.max(0.0, e.position().distanceTo(f.pin) - 1.6)));
            Vec3 side = new Vec3(-toU.z, 0.0, toU.x);
            SceneCam.play(ps, new SceneCam.Path(List.of(
                    UltronAscension.key(
                            f.pin.add(side.scale(-3.0))
                                    .add(toU.scale(1.0))
                                    .add(0.0, 1.0, 0.0),
                            e.position().add(0.0, 1.6, 0.0), 0),
                    UltronAscension.key(
                            f.pin.add(side.scale(-2.4))
                                    .add(toU.scale(2.6))
                                    .add(0.0, 1.3, 0.0),
                            e.position().add(0.0, 1.8, 0.0), 30)), -1, true, false));
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2f, 0.8f);
        }
        if (t > 70 && t <= 80) {
            // The player arcs along the charge.
            hold(p, f.pin.lerp(f.lunge, (t - 70) / 10.0)
                    .add(0.0, Math.sin((t - 70) / 10.0 * Math.PI) * 1.2, 0.0));
        }
        if (t == 80) {
            // The clang: sounds, flash, shake and sparks, then the spot the player is thrown to.
            e.act(UltronPrimeEntity.A_FB_COUNTER);
            e.sound(ChronoRegistry.CLANG.get(), 2.6f, 0.7f);
            e.sound(UltronRegistry.BOT_MELEE.get(), 2.4f, 0.5f);
            ScreenFx.flash(p, 0xFFFFFF, 5);
            ScreenFx.shake(p, 24, 0.9f);
            Vec3 c = f.lunge.add(0, 1.4, 0);
            level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 2, 0.2, 0.2, 0.2, 0.0);
            level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 20, 0.4, 0.4, 0.4, 0.4);
            // The pin moves here to the throw's target: the set centre, or 6 blocks back from the
            // landing, passed through inArena.
            f.pin = f.centre != null ? f.centre : e.inArena(f.lunge.subtract(toU.scale(6.0)));
        }
        if (t > 80 && t <= 96) {
            // The throw: from the clang to the pin, ending at the floor health.
            double u = (t - 80) / 16.0;
            // With a set centre the throw has no arc, so the player is placed there for every
            // throw tick.
            if (f.centre != null) {
                // With a set centre the player is placed there directly.
                hold(p, f.pin);
            } else {
                hold(p, f.lunge.lerp(f.pin, u).add(0.0, Math.sin(u * Math.PI) * 1.6, 0.0));
            }
            if (t == 96) {
                // Only lowers health, never raises it: a player already under FB_FLOOR_HP keeps
                // the lower value.
                p.setHealth(Math.min(p.getHealth(), FB_FLOOR_HP));
                level.playSound(null, f.pin.x, f.pin.y, f.pin.z, SoundEvents.PLAYER_BIG_FALL, SoundSource.PLAYERS,
                        1.4f, 0.6f);
            }
        }
        if (t == 96) {
            Vec3 side = new Vec3(-toU.z, 0.0, toU.x);
            SceneCam.play(ps, new SceneCam.Path(List.of(
                    UltronAscension.key(
                            f.pin.add(side.scale(2.0))
                                    .add(toU.scale(-1.5))
                                    .add(0.0, 0.5, 0.0),
                            f.pin.add(0.0, 0.4, 0.0), 0),
                    UltronAscension.key(
                            f.pin.add(side.scale(1.2))
                                    .add(toU.scale(-1.0))
                                    .add(0.0, 3.5, 0.0),
                            f.pin.add(0.0, 0.3, 0.0), 80)), -1, true, false));
            ScreenFx.greyscale(p, true);
        }
        if (t > 96) {
            hold(p, f.pin); // the player stays down while he looks on
            e.face(f.pin, 10);
        }
        if (t == 100) {
            e.act(UltronPrimeEntity.A_TAUNT);
        }

        if (t == 110) {
            e.say("fb_end", 60);
        }

        if (t == 170) {
            // The fade's callback does the cleanup, so the player stays held and greyscaled until
            // the fade reaches it; onFall runs last and only for a player still connected.
            Fade.fade(ps, 30, 40, 20, 0, () -> {
                FLASH.remove(e);
                SceneCam.stop(p);
                Cutscenes.release(p);
                ScreenFx.greyscale(p, false);
                UltronNetwork.send(p, new UltronNetwork.Music(0));
                if (e.isAlive()) {
                    e.discard();
                }

                Runnable r = e.fbFall;
                if (r != null && !p.hasDisconnected()) {
                    try {
                        r.run();
                    } catch (RuntimeException ex) {
                        LogUtils.getLogger().error("the flashback's onFall failed", ex);
                    }
                }
            });

            // Set at the fade's start, not in its callback, so the ending is marked while the fade
            // still plays.
            f.done = true;
        }
    }

    /** Pin the player: stop, zero the fall, and snap back if slid. */
    private static void hold(ServerPlayer p, Vec3 at) {
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0.0f;
        // 0.04 is 0.2 blocks squared; smaller slides are left alone so the player is not
        // teleported every tick.
        if (p.position().distanceToSqr(at) > 0.04) {
            p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
        }
    }

    // ------- Hooks (damage cap, death guard) -------

    /**
     * <p>Caps each blow on Ultron at his current blow cap, and keeps a player in a
     * flashback duel from dropping below the floor health; each such floor during the
     * contest counts toward the climax.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        // LOWEST priority lets every other listener change the damage first, so the cap applies to
        // the final figure.
        if (event.getEntity() instanceof UltronPrimeEntity u && !u.level().isClientSide) {
            float cap = u.blowCap();
            if (event.getNewDamage() > cap) {
                event.setNewDamage(cap);
            }

            return;
        }

        if (event.getEntity() instanceof ServerPlayer p) {
            // Damage that bypasses invulnerability is left alone, so such damage can still kill a
            // player in a duel; the empty check skips the search when no duel runs.
            if (FLASH.isEmpty() || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return;
            }

            UltronPrimeEntity e = flashbackOf(p);
            if (e == null) {
                return;
            }

            // Nothing is fatal in the duel: the player stops at the floor health.
            float after = p.getHealth() + p.getAbsorptionAmount() - event.getNewDamage();
            if (after < FB_FLOOR_HP) {
                // Clamped at zero so a player already at or below the floor health takes no damage
                // rather than being healed by a negative amount.
                event.setNewDamage(Math.max(0.0f, p.getHealth() + p.getAbsorptionAmount() - FB_FLOOR_HP));

                Flash f = FLASH.get(e);
                // The 60-tick gap since the last counted floor means a burst of hits in one moment
                // counts once toward FB_FLOORS; damage is still clamped every time, only the count
                // waits.
                long now = p.level().getGameTime();
                if (f != null && f.t < 0 && now - f.lastFloor > 60) {
                    f.lastFloor = now;
                    e.fbFloored++;
                    ScreenFx.shake(p, 12, 0.6f);

                    if (e.fbFloored < FB_FLOORS) {
                        e.say("fb_floored", 40);
                    }
                }
            }
        }
    }

    /** Cancels the death of a player in a flashback duel and leaves them at the floor health. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Same exemptions as onDamage, so a death that onDamage would not have prevented is
            // not cancelled here either.
            if (FLASH.isEmpty() || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return;
            }
            if (flashbackOf(p) != null) {
                event.setCanceled(true);
                // Health is set to the floor after cancelling, or the player would stay alive at
                // zero health.
                p.setHealth(FB_FLOOR_HP);
            }
        }
    }

    /**
     * A player logging out ends their duel and is released from an ascension.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Logging out ends the duel without onFall, and releases the player from the cutscene
            // only if they were ascending.
            endFlashback(p);
            if (ASCENDING.remove(p.getUUID())) {
                Cutscenes.release(p);
            }
        }
    }

    /** Lifts expired clash slowdowns and ticks the managed clashes.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        UltronClash.unslow(event.getServer(), false);
        UltronClash.tickManaged();
    }

    /**
     * <h2>Lifts every clash slowdown.</h2>
     * Runs while the server is stopping.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        UltronClash.unslow(event.getServer(), true);
    }

    /**
     * Drops all clash, boss, duel and ascension state once the server has stopped.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        UltronClash.clearAll();
        // The maps are static, so stale entities would otherwise carry across a restart in the
        // same process.
        BOSSES.clear();
        FLASH.clear();
        ASCENDING.clear();
    }

    // ------- Debug readout -------

    /**
     * A readout of his phase, his health and what he has learned about the players.
     */
    static Component describe(UltronPrimeEntity e) {
        StringBuilder learned = new StringBuilder();
        // Eight adaptive slots are read; a slot is listed once it has a level or a score of at
        // least 1.
        for (int i = 0; i < 8; i++) {
            if (e.adaptive.level(i) > 0 || e.adaptive.score(i) >= 1.0f) {
                learned.append(' ')
                        .append(UltronAdaptive.KEYS[i])
                        .append(' ')
                        .append(e.adaptive.level(i))
                        .append('/')
                        .append(Math.round(e.adaptive.score(i)));
            }
        }

        // Health and its percentage are rounded: 450 of 600 reads 450/600 (75%).
        return Component.literal("Ultron: phase " + e.phase() + ", " + Math.round(e.getHealth()) + "/" + Math.round(e.getMaxHealth()) + " ("
                + Math.round(100f * e.getHealth() / e.getMaxHealth()) + "%)"
                + (learned.length() > 0 ? "; learned:" + learned : ""));
    }
}
