/*
 * Runs scripted footage reels on the server, one per player. play registers a Reel under the
 * player's UUID in a free room slot, plays a sound and starts a fade, and the fade callback enters
 * the viewing room. Each server tick, onServerTick advances every reel, and its timed script plays
 * out in at; at LEN a closing fade calls end. end discards the actors, restores the player's view,
 * and runs the callback only for a finished reel. REELS and BY_PLAYER are shared static state;
 * actors tagged with TAG are refused when reloaded from disk, and all state is dropped on server
 * stop.
 */
package com.melmelix.quantum.story.footage;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.Viewing;
import com.melmelix.quantum.story.StoryNet;
import com.melmelix.quantum.story.StoryRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Pym lab footage reel, played for one player at a time in its own footage sub-room.
 *
 * Each reel is a staged scene: an actor, scenecam shots, footage captions and sounds. Up to 16
 * reels can run at once, each in its own slot. Server-side only.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PymFootage {

    private PymFootage() {}

    /** Where the viewer stands in the footage room. */
    public static final Vec3 VIEWER = new Vec3(-7.5, 64, -5.5);

    /**
     * Put on every spawned actor so that onJoin can refuse it if it is loaded back from disk.
     */
    static final String TAG = "melmelix_pym_footage";
    private static final String F = "footage.melmelix.pym.";
    /** Reel length in ticks. */
    static final int LEN = 470;

    /** Dust colours for the shrink aura and the final vanishing. */
    private static final Vector3f RED = new Vector3f(0.95f, 0.25f, 0.22f);
    private static final Vector3f PALE = new Vector3f(1.0f, 0.75f, 0.7f);

    /* ---- lifecycle ---- */

    private static final List<Reel> REELS = new ArrayList<>();
    /**
     * Holds the same Reel objects as REELS, keyed by viewer UUID. end removes the map entry at
     * once, but the list entry stays until the next removeIf in onServerTick.
     */
    private static final Map<UUID, Reel> BY_PLAYER = new HashMap<>();

    /** True while this player is already watching a reel. */
    public static boolean busy(ServerPlayer p) {
        // A null player is never busy.
        return p != null && BY_PLAYER.containsKey(p.getUUID());
    }

    /**
     * Play the footage reel for one player behind a fade, then return them to normal play and
     * call {@code after}. One reel per player at a time.
     */
    public static void play(ServerPlayer p, Runnable after) {
        // A refused request returns silently, and the callback never runs.
        if (p == null || p.hasDisconnected() || busy(p) || SceneCam.playing(p)) return;
        // The reel is registered before the fade, so busy(p) is already true and ticks count the
        // wait while t is still -1.
        int slot = freeSlot();
        Reel r = new Reel(p.getUUID(), slot, after);
        REELS.add(r);
        BY_PLAYER.put(p.getUUID(), r);
        p.playNotifySound(StoryRegistry.FOOTAGE_REEL.get(),
                SoundSource.MASTER, 0.6f, 1.0f);
        Fade.fade(List.of(p), 20, 14, 20, 0, () -> r.enter(p));
    }

    /** Highest sub-room slot (of 16) no active reel is using, or 0 if all are taken. */
    private static int freeSlot() {
        // Scans from the top, so with slots 15 and 14 in use it returns 13. With all 16 in use it
        // falls through to 0, which another reel already occupies.
        for (int s = 15; s >= 0; s--) {
            boolean used = false;
            for (Reel r : REELS) used |= r.slot == s;
            if (!used) return s;
        }
        return 0;
    }

    /** One player's reel: its own room slot, actor, elapsed time, and cleanup. */
    private static final class Reel {
        final UUID who;
        final int slot;
        final Runnable after;
        final List<Entity> actors = new ArrayList<>();
        /**
         * Set only in enter; it stays null until the fade has finished.
         */
        ServerLevel level;
        CastEntity pym;
        /**
         * -1 means waiting for enter; from 0 up to LEN it is script time in ticks.
         */
        int t = -1;
        /**
         * over is set once, by end. leaving marks that the closing fade has started. waited counts
         * ticks spent before enter.
         */
        boolean over;
        boolean leaving;
        int waited;

        Reel(UUID who, int slot, Runnable after) {
            this.who = who;
            this.slot = slot;
            this.after = after;
        }

        /** A point in this reel's footage sub-room, by layout-relative coords. */
        Vec3 toWorld(double x, double y, double z) {
            return Viewing.world(FlashbackLayout.Area.PYM_LAB, slot, x, y, z);
        }

        ServerPlayer player(MinecraftServer server) {
            // Gives null for a player who is no longer online, and every caller passes that on to
            // end.
            return server.getPlayerList().getPlayer(who);
        }

        void enter(ServerPlayer p) {
            // If the viewing room can't be started, the reel ends unfinished, so after is not run.
            if (p.hasDisconnected() || !Viewing.start(p, FlashbackLayout.Area.PYM_LAB, slot, VIEWER,
                    135f)) {
                end(p, false);
                return;
            }
            this.level = p.serverLevel();
            this.t = 0;
        }

        void tick(MinecraftServer server) {
            if (over) return;
            ServerPlayer p = player(server);
            if (t < 0) { // waiting for the fade to drop
                // After more than 200 ticks without enter, the reel gives up. p may be null here,
                // which end accepts.
                if (p == null || p.hasDisconnected() || ++waited > 200) end(p, false);
                return;
            }
            // Leaving the flashback level part-way aborts the reel.
            if (p == null || p.hasDisconnected() || !Flashback.isLevel(p.level())) {
                end(p, false);
                return;
            }
            // Disconnect checks still run while the closing fade plays. If they abort first, the
            // fade's later end(p, true) hits the over guard and does nothing.
            if (leaving) return;
            // at runs for t = 0 through LEN inclusive, so the script sees 471 ticks, and the
            // closing fade starts at t == LEN.
            at(p, t);
            if (t >= LEN) {
                leaving = true;
                Fade.fade(List.of(p), 16, 14, 24, 0, () -> end(p, true));
                return;
            }
            t++;
        }

        void at(ServerPlayer p, int t) {
            double floor = 64.0;
            // The platform's floor point, used for the walk target, sounds and particles.
            Vec3 plat = toWorld(4.5, floor, 0.5); // floor level on the platform

            switch (t) {
                case 0 -> {
                    var startWorld = toWorld(-0.5, floor, 0.5);
                    pym = CastEntity.spawn(level, CastRole.PYM_SCIENTIST, 0, startWorld.x, floor,
                            startWorld.z, -90f);
                    pym.setActor(true);
                    pym.setPoseKey("typing");
                    pym.addTag(TAG);
                    level.addFreshEntity(pym);
                    actors.add(pym);

                    // camera shots: the console, then the platform from the side, then back to the corner camera
                    Vec3 cam = toWorld(-7.6, floor + 3.85, -5.6);
                    // The key tick counts 0+150+60+1+120+80+1+58 add up to 470, the same as LEN.
                    List<SceneCam.Key> Keys = List.of(
                            look(cam, toWorld(-1.0, floor + 0.8, 0.5), 0),
                            look(cam, toWorld(1.5, floor + 0.6, 0.5), 150),
                            look(cam, toWorld(3.0, floor + 0.6, 0.5), 60),
                            look(toWorld(-2.6, floor + 1.6, 3.6),
                                    plat.add(0, 0.8, 0), 1),
                            look(toWorld(-2.4, floor + 1.55, 3.4),
                                    plat.add(0, 0.6, 0), 120),
                            look(toWorld(-2.2, floor + 1.5, 3.2),
                                    plat.add(0, 0.25, 0), 80),
                            look(cam, plat.add(0, 0.4, 0), 1),
                            look(cam, plat.add(0, 0.2, 0), 58));
                    SceneCam.play(List.of(p), new SceneCam.Path(Keys, -1, true, true));
                    ScreenFx.greyscale(p, true);
                    // An empty sub sends an empty subtitle string instead of a translation key.
                    footage(p, "cam1", "");
                }
                case 20 -> footage(p, "cam1", "log.1");
                case 75 -> {
                    pym.setPoseKey("");
                    pym.walkTo(plat.x, plat.y, plat.z, 0.55); // walks up onto the platform
                    footage(p, "cam1", "log.2");
                }
                case 150 -> {
                    turn(pym, 90f);
                    pym.setPoseKey("hold");
                    sound(plat, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.5f);
                }
                case 211 -> footage(p, "cam2", "log.3");
                case 300 -> {
                    footage(p, "cam2", "log.4");
                    pym.setPoseKey("stagger");
                    sound(plat, SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.7f);
                }
                case 330 -> { // the collapse
                    ScreenFx.flash(p, 0xFFFFFF, 8);
                    ScreenFx.shake(p, 16, 0.6f);
                    sound(plat, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.6f);
                    sound(plat, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5f, 1.8f);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, plat.x, plat.y + 1, plat.z, 30, 0.6, 0.6, 0.6, 0.02);
                    level.sendParticles(ParticleTypes.LAVA, plat.x, plat.y + 1, plat.z, 12, 0.3, 0.3, 0.3, 0.1);
                    footage(p, "cam2", "log.5");
                }
                case 392 -> { // the actor vanishes
                    footage(p, "cam2", "");
                    level.sendParticles(new DustParticleOptions(PALE, 0.6f), plat.x, plat.y + 0.1, plat.z,
                            16, 0.1, 0.05, 0.1, 0.01);
                    sound(plat, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 2.0f);
                    // Discarded here and removed from actors so end won't touch it again. From now
                    // on pym is not alive, so the code after the switch returns early.
                    pym.discard();
                    actors.remove(pym);
                }
                case 413 -> footage(p, "cam1", "");
                case 440 -> footage(p, "end", "");
                default -> {
                }
            }

            // At t 0 the actor was spawned in case 0 just above, so this check passes from the
            // first tick.
            if (pym == null || !pym.isAlive()) return;

            // shrink to 0.7, hold, then collapse towards a tiny husk
            double s = scale(t);
            AttributeInstance attr = pym.getAttribute(Attributes.SCALE);
            // The attribute is written only when the value moves by more than 1e-4, so the flat
            // 1.0 and 0.7 stretches cause no writes.
            if (attr != null && Math.abs(attr.getBaseValue() - s) > 1e-4) attr.setBaseValue(s);

            if (t >= 160 && t < 392 && t % 3 == 0) {
                // The radius follows scale: s = 1 gives 0.75 and s = 0.7 gives 0.63. The angle
                // advances 0.45 rad per tick, so 1.35 rad between emissions.
                double r = 0.35 + 0.4 * s;
                double a = t * 0.45;
                level.sendParticles(new DustParticleOptions(RED, 0.7f),
                        pym.getX() + Math.cos(a) * r, pym.getY() + 0.9 * s, pym.getZ() + Math.sin(a) * r,
                        2, 0.05, 0.1 * s, 0.05, 0);
            }
            if (t >= 250 && t < 330 && t % 6 == 0) {
                for (int i = 0; i < 4; i++) {
                    // i 0..3 gives the four diagonal corners two blocks out from the platform:
                    // (-2,-2), (-2,+2), (+2,-2), (+2,+2).
                    double mx = plat.x + (i < 2 ? -2 : 2), mz = plat.z + (i % 2 == 0 ? -2 : 2);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mx, plat.y + 2.9, mz,
                            4, 0.1, 0.1, 0.1, 0.15);
                }
                sound(plat, SoundEvents.REDSTONE_TORCH_BURNOUT, 0.5f,
                        1.4f + level.random.nextFloat() * 0.4f);
            }
            if (t >= 330 && t < 392 && t % 4 == 0) {
                sound(pym.position(), SoundEvents.BEACON_DEACTIVATE, 0.4f,
                        Mth.clamp(1.0f + (t - 330) / 40.0f, 1.0f, 2.0f));
            }
        }

        /** Scale schedule: 1.0 → 0.7 over 170–300, hold, then collapse to a 0.02 husk. */
        static double scale(int t) {
            if (t < 170) return 1.0;
            // Linear drop: t 235 gives 1 − 0.3·65/130 = 0.85.
            if (t < 300) return 1.0 - 0.3 * (t - 170) / 130.0;
            if (t < 330) return 0.7;
            // A geometric fall from 0.7 to 0.02 over t 330..392. For example, t 361 gives k = 0.5
            // and 0.7·sqrt(0.02/0.7) ≈ 0.118. The clamp on k and the 0.02 floor hold the husk size
            // afterwards.
            double k = (t - 330) / 62.0;
            return Math.max(0.02, 0.7 * Math.pow(0.02 / 0.7, Math.min(1.0, k)));
        }

        void end(ServerPlayer p, boolean finished) {
            // end can be reached from several paths: enter failing, the wait timeout, a
            // disconnect, or the closing fade. Only the first call has any effect.
            if (over) return;
            over = true;
            for (Entity e : actors) e.discard();
            actors.clear();
            BY_PLAYER.remove(who);
            // after runs only for a player still connected, and only when the reel finished;
            // a reel aborted early with finished=false skips it.
            if (p != null && !p.hasDisconnected()) {
                // Clears the footage overlay first, then undoes greyscale, the camera path and the
                // viewing room, in that order.
                StoryNet.footage(p, false, "", "");
                ScreenFx.greyscale(p, false);
                SceneCam.stop(p);
                Viewing.end(p);
                if (finished && after != null) after.run();
            }
        }

        void footage(ServerPlayer p, String caption, String sub) {
            // The key is the fixed prefix plus the caption; an empty sub becomes an empty string,
            // not a key.
            StoryNet.footage(p, true, "footage.melmelix.pym." + caption,
                    sub.isEmpty() ? "" : "footage.melmelix.pym." + sub);
        }

        void sound(Vec3 at, SoundEvent s, float vol, float pitch) {
            level.playSound(null, at.x, at.y, at.z, s, SoundSource.NEUTRAL, vol, pitch);
        }
    }

    /** Keyframe that faces a world point. */
    static SceneCam.Key look(Vec3 cam, Vec3 at, int ticks) {
        Vec3 d = at.subtract(cam);
        // Turns the atan2 angle into the game's yaw, where 0 faces +z. Looking straight along +z
        // gives atan2(1, 0) = 90°, minus 90 = 0. Pitch is negated, so looking up gives a negative
        // pitch.
        float yaw = (float) (Mth.atan2(d.z, d.x) * (180.0 / Math.PI)) - 90f;
        float pitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * (180.0 / Math.PI));
        return new SceneCam.Key(cam, yaw, pitch, ticks);
    }

    static void turn(Entity e, float yaw) {
        // Body, head and yaw are all set so that the model doesn't turn back toward an old body
        // angle.
        e.setYRot(yaw);
        e.setYHeadRot(yaw);
        if (e instanceof LivingEntity living) living.setYBodyRot(yaw);
    }

    /* ---- events ---- */

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (REELS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterates over a copy because an after callback run from end could call play and add to
        // REELS during the loop.
        for (Reel r : new ArrayList<>(REELS)) r.tick(server);
        // Drops only the reels that ended. Any reel added during this tick stays and starts
        // ticking next time.
        REELS.removeIf(r -> r.over);
    }

    /** Entities dragged back from disk have no owning reel, just remove them so rooms stay clean. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side entities loaded from disk are checked; freshly spawned actors pass
        // through.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        if (event.getEntity().getTags().contains(TAG)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Actors are discarded directly without calling end, so no player view is restored and no
        // after callback runs.
        for (Reel r : REELS) for (Entity e : r.actors) e.discard();
        REELS.clear();
        BY_PLAYER.clear();
    }

}
