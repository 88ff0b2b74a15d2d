package com.melmelix.knowhere;

import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.flight.Flight;
import com.melmelix.magic.MagicFreeze;
import com.melmelix.network.CasinoScenePayload;
import com.melmelix.sanctum.Astral;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the casino jackpot cutscene: lifts the player into a play
 * space above the ground and brings him back to the gauntlet.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CasinoJackpot {

    private CasinoJackpot() {}

    // ── Beats, in ticks since the scene began ────────────────────────────────

    public static final int LIFT = 60;          // lift off the ground ends
    public static final int RIFT_OPEN = 100;    // the tear opens
    public static final int RIFT_FULL = 150;    // the tear at full opening
    public static final int TEAR = 160;
    public static final int THROUGH = TEAR + 100;
    public static final int APPROACH = THROUGH + 110;
    public static final int CLAP = APPROACH + 40;
    public static final int OPEN = CLAP + 10;
    public static final int OPENED = OPEN + 110;
    public static final int GIVEN = OPENED + 70;
    /**
     * LEAVE shares GIVEN's tick, so the departure starts on the same tick the jackpot is given.
     */
    public static final int LEAVE = GIVEN;
    /**
     * GONE is 690 ticks, so CLOSE (680) comes before it: the tear starts closing ten ticks before
     * the departure beat ends.
     */
    public static final int GONE = LEAVE + 90;
    public static final int CLOSE = GONE - 10;  // the tear closes
    public static final int CLOSED = CLOSE + 40;
    public static final int BACK = CLOSED + 25;
    public static final int LANDED = BACK + 45;
    public static final int REACH = LANDED + 5; // the jackpot grab unlocks
    public static final int POP = LANDED + 165; // he pops out at the gauntlet
    /**
     * TOTAL works out to 955 ticks, about 48 seconds at 20 ticks a second. The chain is TEAR 160,
     * THROUGH 260, APPROACH 370, CLAP 410, OPEN 420, OPENED 530, GIVEN 600, GONE 690, CLOSED 720,
     * BACK 745, LANDED 790, REACH 795 and POP 955. Moving an earlier beat shifts every beat
     * derived from it.
     */
    public static final int TOTAL = POP;

    // ── Geometry ─────────────────────────────────────────────────────────────

    /** Height of the play space above the highest nearby ground. */
    public static final double SPACE_ABOVE = 14.0;
    /** Minimum height of the play space above the origin. */
    public static final double SPACE_MIN = 24.0;
    /** How far the player drifts up after reaching the play space. */
    public static final double DRIFT_UP = 4.0;
    /** Highest lift the clearance check allows. */
    public static final double MAX_LIFT = 4.5;
    /** Where the tear opens, ahead of the player and just up. */
    public static final double RIFT_DIST = 70.0;
    public static final double RIFT_UP = 8.0;
    public static final double BEING_DIST = 31.0;
    public static final double BEING_DOWN = 13.6;
    /** Players further than this from both the player and the play space
     *  don't get the scene. */
    public static final double WATCH_RANGE = 320.0;
    /** Ticks of held sneak that skip the scene. */
    private static final int SKIP_HOLD = 20;

    private static final String SAVED = "melmelix_casino_jackpot";

    private static final class Scene {
        final ServerLevel level;
        final Vec3 origin;
        final Vec3 space;
        final float yaw;
        final float pitch;
        final double lift;
        final long start;
        final boolean wasFlying;
        final boolean wasMayfly;
        boolean inSpace;
        int sneak;
        Scene(ServerLevel level, Vec3 origin, Vec3 space, float yaw, float pitch,
               double lift, long start, boolean wasFlying, boolean wasMayfly) {
            this.level = level; this.origin = origin; this.space = space;
            this.yaw = yaw; this.pitch = pitch; this.lift = lift; this.start = start;
            this.wasFlying = wasFlying; this.wasMayfly = wasMayfly;
        }
    }

    private static final Map<UUID, Scene> SCENES = new ConcurrentHashMap<>();

    static {
        // Hold movement while this cutscene runs.
        Cutscenes.addHeldSource(p -> SCENES.containsKey(p.getUUID()));
    }

    // ── Scripted geometry ────────────────────────────────────────────────────

    /** Forward from a yaw, level in the horizontal. */
    public static Vec3 forward(float yaw) {
        return Vec3.directionFromRotation(0.0f, yaw);
    }

    /**
     * Smoothstep: 3f² − 2f³ on the clamped input. It starts and ends with zero slope, so the lift
     * has no jolt at either end.
     */
    private static double smooth(double f) {
        f = Mth.clamp(f, 0.0, 1.0);
        return f * f * (3.0 - 2.0 * f);
    }

    /** The player's position at beat {@code t}. */
    public static Vec3 playerAt(Vec3 origin, double lift, Vec3 space, double t) {
        // Lift off the ground, straight above the origin.
        if (t < LIFT) return origin.add(0, lift * smooth(t / LIFT), 0);
        // In the play space, floating softly.
        if (t < BACK) {
            // The ease-out drift runs over the first 50 ticks in the play space. The bob fades in
            // from 40 to 70 ticks after LIFT, so it begins only once the drift has mostly settled.
            double u = Mth.clamp((t - LIFT) / 50.0, 0.0, 1.0);
            // Ease-out: up fast, then settling.
            double drift = DRIFT_UP * (1.0 - (1.0 - u) * (1.0 - u));
            double bob = 0.25 * Math.sin((t - LIFT) * 0.08)
                    * Mth.clamp((t - LIFT - 40.0) / 30.0, 0.0, 1.0);
            return space.add(0, drift + bob, 0);
        }
        // Back down onto the origin.
        return origin.add(0, lift * (1.0 - smooth((t - BACK) / (LANDED - BACK))), 0);
    }

    /** The eye point of the play space. */
    public static Vec3 stageEye(Vec3 space) {
        return space.add(0, 5.62, 0);
    }

    /** Where the tear opens — ahead of a player at {@code yaw}, above the
     *  stage eye. */
    public static Vec3 riftCentre(Vec3 space, float yaw) {
        return stageEye(space).add(forward(yaw).scale(RIFT_DIST))
                .add(0, RIFT_UP, 0);
    }

    /** Where the player rests at the gauntlet, a little ahead of {@code eye}. */
    public static Vec3 gauntletRest(Vec3 eye, float yaw) {
        return eye.add(forward(yaw).scale(1.4)).add(0.0, -0.15, 0.0);
    }

    // ── Run ──────────────────────────────────────────────────────────────────

    public static boolean running(ServerPlayer p) {
        return SCENES.containsKey(p.getUUID());
    }

    /** Begin the scene. Refuses if any other cutscene runs. */
    public static boolean start(ServerPlayer p) {
        if (!p.isAlive() || p.isSpectator() || SCENES.containsKey(p.getUUID())
                || Cutscenes.isHeld(p) || p.connection == null) return false;
        ServerLevel level = p.serverLevel();

        if (p.isPassenger()) p.stopRiding();
        if (Astral.isAstral(p)) Astral.end(p);
        if (Flight.state(p) != null) Flight.stop(p);
        MagicFreeze.unfreeze(p);
        if (p.isFallFlying()) p.stopFallFlying();

        Vec3 origin = p.position();

        // The lift, clamped to clear air above his head.
        double lift = 0.0;
        // The lift is checked in quarter-block steps up to MAX_LIFT. The 1.0e-4 slack keeps the
        // final 4.5 step from being lost to floating-point drift. The lift stays at the last step
        // that was clear, and is 0 if even 0.25 is blocked.
        for (double dy = 0.25; dy <= MAX_LIFT + 1.0e-4; dy += 0.25) {
            if (!level.noCollision(p, p.getBoundingBox().move(0, dy, 0))) break;
            lift = dy;
        }
        // The play space sits above the highest ground around the origin.
        int top = Mth.floor(origin.y);
        int bx = Mth.floor(origin.x);
        int bz = Mth.floor(origin.z);
        // The ground is sampled on a 5 by 5 grid, 4 blocks apart, covering 8 blocks each way from
        // the origin, so the play space clears nearby terrain and trees, not only the ground
        // underfoot.
        for (int dx = -8; dx <= 8; dx += 4) {
            for (int dz = -8; dz <= 8; dz += 4) {
                top = Math.max(top, level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING, bx + dx, bz + dz));
            }
        }
        // The play space takes whichever is higher: 14 above that ground, or 24 above the origin.
        // For example, with the origin at y 64 and ground up to 80, the space sits at 94 rather
        // than 88.
        double sy = Math.max(top + SPACE_ABOVE, origin.y + SPACE_MIN);
        Vec3 space = new Vec3(origin.x, sy, origin.z);

        float yaw = p.getYRot();
        float pitch = p.getXRot();
        boolean flying = p.getAbilities().flying;
        boolean mayfly = p.getAbilities().mayfly;

        // Mayfly on, flying off, for the whole scene; end() restores both.
        p.getAbilities().flying = false;
        p.getAbilities().mayfly = true;
        p.onUpdateAbilities();

        Scene s = new Scene(level, origin, space, yaw, pitch, lift,
                level.getGameTime(), flying, mayfly);
        SCENES.put(p.getUUID(), s);

        // Saved so onLogin can restore him if the scene is cut off.
        CompoundTag saved = new CompoundTag();
        saved.putString("dim", level.dimension().location().toString());
        saved.putDouble("x", origin.x);
        saved.putDouble("y", origin.y);
        saved.putDouble("z", origin.z);
        saved.putFloat("yaw", yaw);
        saved.putFloat("pitch", pitch);
        saved.putBoolean("flying", flying);
        saved.putBoolean("mayfly", mayfly);
        p.getPersistentData().put(SAVED, saved);

        p.setNoGravity(true);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0.0f;
        p.hurtMarked = true;
        // The hold is renewed every tick with a 5-tick span, so it lapses on its own soon after
        // ticking stops.
        Cutscenes.hold(p, 5);
        send(p, s, 0);
        sound(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5f, 0.6f);
        sound(p, SoundEvents.BEACON_ACTIVATE, 1.2f, 0.8f);
        return true;
    }

    /**
     * The elapsed tick lets a client that joins late start the scene in step. This is only called
     * with 0 here.
     */
    private static void send(ServerPlayer p, Scene s, int elapsed) {
        // Players near the player or the play space get the scene.
        for (ServerPlayer o : s.level.players()) {
            boolean mine = o == p;
            // A player is skipped only when both distances are beyond 320 blocks. The owner always
            // receives the scene, with mine set.
            if (!mine && o.distanceToSqr(p) > 320.0 * 320.0
                    && o.position().distanceToSqr(s.space) > 320.0 * 320.0)
                continue;
            PacketDistributor.sendToPlayer(o,
                    new CasinoScenePayload(0,
                            p.getId(), mine,
                            s.origin.x, s.origin.y, s.origin.z, (float) s.lift,
                            s.space.x, s.space.y, s.space.z, s.yaw, elapsed));
        }
    }

    /** Stop the scene for every player in the level. */
    private static void sendStop(ServerPlayer p, ServerLevel level) {
        CasinoScenePayload stop = CasinoScenePayload.stop(p.getId());
        for (ServerPlayer o : level.players()) {
            PacketDistributor.sendToPlayer(o, stop);
        }
    }

    private static void sound(ServerPlayer p, SoundEvent e, float volume, float pitch) {
        p.level().playSound(null, p.getX(), p.getY() + 1.0, p.getZ(), e,
                SoundSource.PLAYERS, volume, pitch);
    }

    // ── Ticking ──────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SCENES.isEmpty()) return;
        // The loop runs over a copy of the keys because end() and skip() remove entries mid-loop.
        for (UUID id : new ArrayList<>(SCENES.keySet())) {
            Scene s = SCENES.get(id);
            if (s == null) continue;
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(id);
            if (p == null) {
                SCENES.remove(id); // no longer online
                continue;
            }
            long t = s.level.getGameTime() - s.start;
            // t < 0 catches a game-time rewind. A scene past TOTAL + 100 ticks was not closed by
            // step and is ended here as stale.
            if (!p.isAlive() || p.level() != s.level || t < 0 || t > TOTAL + 100) {
                // Dead, moved away, or stale past the end: end the scene.
                end(p, false);
                continue;
            }
            step(p, s, (int) t);
        }
    }

    private static void step(ServerPlayer p, Scene s, int t) {
        // Held sneak skips the scene until the way back starts.
        if (t > 5 && t < BACK) {
            // Sneak must be held on consecutive ticks: any tick without it resets the count to 0.
            s.sneak = CutsceneSkip.sneakHeld(p) ? s.sneak + 1 : 0;
            if (s.sneak >= SKIP_HOLD) {
                skip(p, s);
                return;
            }
        }
        // At the end he is put back on the origin and popped at the gauntlet.
        if (t >= TOTAL) {
            // The rest point is taken from the origin plus eye height after the teleport, so the
            // pop lands at the same spot as a skip or a grab.
            p.teleportTo(s.level, s.origin.x, s.origin.y, s.origin.z,
                    Set.of(), s.yaw, s.pitch);
            SlotMachine.pop(p, gauntletRest(
                    s.origin.add(0.0, p.getEyeHeight(), 0.0), s.yaw));
            end(p, true);
            return;
        }

        // Re-assert the scene's flight flags every tick.
        if (p.getAbilities().flying || !p.getAbilities().mayfly) {
            p.getAbilities().flying = false;
            p.getAbilities().mayfly = true;
            p.onUpdateAbilities();
        }
        if (Flight.state(p) != null) Flight.stop(p);

        // next is the position one tick ahead. Its difference from want becomes the velocity,
        // giving the client a motion hint that matches the path.
        Vec3 want = playerAt(s.origin, s.lift, s.space, t);
        Vec3 next = playerAt(s.origin, s.lift, s.space, t + 1);

        // inSpace records which side of the jump the player is on, so each jump from the ground to
        // the space and back teleports only once.
        boolean jump = (t >= LIFT && t < BACK && !s.inSpace)
                || (t >= BACK && s.inSpace);
        if (jump) {
            // Jump into or out of the play space.
            s.inSpace = t < BACK;
            // Pitch is levelled to 0 on each jump so the player looks straight at the scene ahead.
            p.teleportTo(s.level, want.x, want.y, want.z, Set.of(), s.yaw, 0.0f);
        } else if (t >= LANDED) {
            // Landed: pinned on the origin, facing the scene's yaw on arrival.
            if (t == LANDED) {
                // On the landing tick the pitch is set to 5 degrees, tipped slightly down toward
                // the gauntlet. After that only position drift is corrected and the player's own
                // look is kept.
                p.teleportTo(s.level, s.origin.x, s.origin.y, s.origin.z,
                        Set.of(), s.yaw, 5.0f);
            } else if (p.position().distanceToSqr(s.origin) > 1.0e-4) {
                p.teleportTo(s.level, s.origin.x, s.origin.y, s.origin.z,
                        Set.of(), p.getYRot(), p.getXRot());
            }
        } else if (p.position().distanceToSqr(want) > 0.36) {
            // Pulled back when he strays from the path; rotation is left alone.
            p.teleportTo(s.level, want.x, want.y, want.z, Set.of(), p.getYRot(), p.getXRot());
        }
        // Velocity along the path, so clients interpolate the movement.
        p.setNoGravity(true);
        p.fallDistance = 0.0f;
        // Zero once landed, or momentum carries him off the origin.
        p.setDeltaMovement(t >= LANDED ? Vec3.ZERO : next.subtract(want));
        p.hurtMarked = true;
        Cutscenes.hold(p, 5);

        cues(p, s, t);
    }

    private static void cues(ServerPlayer p, Scene s, int t) {
        // Particle trail during the lift and the way back down.
        if (t < 50 || (t >= BACK && t < LANDED)) {
            // Particles appear every other tick. The trail ends at tick 50, ten ticks before the
            // lift completes.
            if (t % 2 == 0) {
                s.level.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 0.9,
                        p.getZ(), 3, 0.6, 0.8, 0.6, 0.02);
                s.level.sendParticles(ParticleTypes.WAX_ON, p.getX(), p.getY() + 0.5,
                        p.getZ(), 1, 0.5, 0.3, 0.5, 0.0);
            }
        }
        // Each case fires on exactly one tick, since t rises by one each server tick. A beat
        // skipped by lag produces no sound.
        switch (t) {
            case LIFT - 14 -> sound(p, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.5f, 0.6f);
            case LIFT + 2 -> sound(p, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.2f, 0.5f);
            case RIFT_OPEN -> {
                sound(p, SoundEvents.END_PORTAL_SPAWN, 2.0f, 0.6f);
                sound(p, SoundEvents.GLASS_BREAK, 2.0f, 0.5f);
                sound(p, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.5f, 0.6f);
            }
            case RIFT_OPEN + 6 -> sound(p, SoundEvents.GLASS_BREAK, 2.0f, 0.4f);
            case TEAR, TEAR + 30, TEAR + 60 ->
                    sound(p, SoundEvents.RESPAWN_ANCHOR_CHARGE, 2.0f, 0.5f);
            case THROUGH - 20 -> sound(p, SoundEvents.CONDUIT_AMBIENT, 2.0f, 0.5f);
            case THROUGH + 60 -> sound(p, SoundEvents.BEACON_POWER_SELECT, 2.0f, 0.5f);
            case CLAP -> {
                sound(p, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.5f);
                sound(p, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.0f, 0.6f);
                sound(p, SoundEvents.WARDEN_SONIC_BOOM, 1.2f, 1.4f);
            }
            case CLAP + 20 -> sound(p, SoundEvents.BEACON_AMBIENT, 2.0f, 0.7f);
            case OPEN + 60 -> sound(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0f, 0.9f);
            case OPENED -> sound(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            case OPENED + 20 -> sound(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5f, 0.7f);
            case GIVEN + 10 -> sound(p, SoundEvents.BEACON_DEACTIVATE, 2.0f, 0.5f);
            case CLOSE + 20 -> sound(p, SoundEvents.GLASS_BREAK, 2.0f, 0.6f);
            case CLOSED -> sound(p, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.5f, 0.5f);
            case BACK + 2 -> sound(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.6f);
            default -> { }
        }
    }

    /**
     * Grabs the jackpot: once the reach beat has come and before the pop,
     * ends the scene with the player at the gauntlet.
     */
    public static void grab(ServerPlayer p) {
        Scene s = SCENES.get(p.getUUID());
        if (s == null || p.level() != s.level) return;
        long t = s.level.getGameTime() - s.start;
        // A grab is only accepted between REACH (795) and TOTAL (955). Earlier or later calls do
        // nothing.
        if (t < REACH || t >= TOTAL) return;
        // The stop is sent before the pop so clients end the cutscene before they see the player
        // at the gauntlet.
        sendStop(p, s.level);
        SlotMachine.pop(p, gauntletRest(
                s.origin.add(0.0, p.getEyeHeight(), 0.0), s.yaw));
        end(p, true);
    }

    /** Cut the scene short: back on the origin and popped at the gauntlet. */
    private static void skip(ServerPlayer p, Scene s) {
        sendStop(p, s.level);
        p.teleportTo(s.level, s.origin.x, s.origin.y, s.origin.z, Set.of(), s.yaw, s.pitch);
        SlotMachine.pop(p, gauntletRest(
                s.origin.add(0.0, p.getEyeHeight(), 0.0), s.yaw));
        end(p, true);
    }

    /** End the scene and give control back. With {@code finished} set, no
     *  stop is sent to the clients. */
    private static void end(ServerPlayer p, boolean finished) {
        // end() may run with no scene in the map. The save tag and physics are still reset, but
        // flight is restored and clients are told to stop only when a scene was removed.
        Scene s = SCENES.remove(p.getUUID());
        p.getPersistentData().remove(SAVED);
        p.setNoGravity(false);
        p.fallDistance = 0.0f;
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        if (s != null) {
            restoreFlight(p, s.wasMayfly, s.wasFlying);
            p.onUpdateAbilities();
        }
        Cutscenes.release(p);
        // Callers passing finished = true either sent the stop already (grab, skip) or reached the
        // natural end, where clients end the scene on their own clock.
        if (s != null && !finished && p.connection != null) sendStop(p, s.level);
    }

    /** Put flight back as he found it. Creative and spectator may always fly,
     *  and a spectator keeps flying. */
    private static void restoreFlight(ServerPlayer p, boolean mayfly, boolean flying) {
        // Creative and spectator players keep mayfly even if they had it off before. flying is
        // only restored when mayfly allows it.
        boolean may = mayfly || p.isCreative() || p.isSpectator();
        p.getAbilities().mayfly = may;
        p.getAbilities().flying = (flying && may) || p.isSpectator();
    }

    /** Ends the scene early, if one runs for this player. */
    public static boolean letGo(ServerPlayer p) {
        if (!SCENES.containsKey(p.getUUID())) return false;
        end(p, false);
        return true;
    }

    // ── Safety ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (SCENES.isEmpty()) return;
        // Damage tagged to bypass invulnerability, such as the void or /kill, still goes through,
        // so a player can still die mid-scene and onDeath ends the scene.
        if (event.getEntity() instanceof ServerPlayer p
                && SCENES.containsKey(p.getUUID())
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!SCENES.isEmpty() && SCENES.containsKey(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!SCENES.isEmpty() && SCENES.containsKey(event.getEntity().getUUID()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!SCENES.isEmpty() && SCENES.containsKey(event.getEntity().getUUID()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHitBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!SCENES.isEmpty() && SCENES.containsKey(event.getEntity().getUUID()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (!SCENES.isEmpty() && SCENES.containsKey(event.getEntity().getUUID()))
            event.setCanceled(true);
    }

    /** Logged out mid-scene: put him back on the origin with his old flight. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Scene s = SCENES.remove(p.getUUID());
            if (s != null) {
                // This uses moveTo rather than teleportTo because the player is leaving. The saved
                // position is written with the rest of the player's data.
                p.moveTo(s.origin.x, s.origin.y, s.origin.z, s.yaw, s.pitch);
                p.setNoGravity(false);
                p.fallDistance = 0.0f;
                p.setDeltaMovement(Vec3.ZERO);
                restoreFlight(p, s.wasMayfly, s.wasFlying);
                p.getPersistentData().remove(SAVED);
            }
        }
    }

    /** A player still carrying the save tag had his scene cut off: restore
     *  him from it and clear it. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!p.getPersistentData().contains(SAVED)) return;
        CompoundTag s = p.getPersistentData().getCompound(SAVED);
        // The tag is cleared before the restore, so a failure partway through cannot repeat the
        // restore on every login.
        p.getPersistentData().remove(SAVED);
        p.setNoGravity(false);
        p.fallDistance = 0.0f;
        ResourceLocation dim = ResourceLocation.tryParse(s.getString("dim"));
        // The position is restored only in the same dimension as the save. Flight is restored
        // either way.
        if (dim != null && dim.equals(p.level().dimension().location())) {
            p.teleportTo(p.serverLevel(), s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                    Set.of(), s.getFloat("yaw"), s.getFloat("pitch"));
        }
        restoreFlight(p, s.getBoolean("mayfly"), s.getBoolean("flying"));
        p.onUpdateAbilities();
    }

    /** Dying mid-scene ends it. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && SCENES.containsKey(p.getUUID())) {
            end(p, false);
        }
    }

    /** Changing dimension mid-scene ends it. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && SCENES.containsKey(p.getUUID())) {
            end(p, false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The scenes refer to levels of the stopped server, so they are dropped rather than
        // carried into the next one.
        SCENES.clear();
    }
}
