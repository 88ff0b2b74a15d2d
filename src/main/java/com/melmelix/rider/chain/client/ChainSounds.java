/*
 * Each client tick, this class walks the players within 48 blocks of the camera that hold a chain
 * and plays effects for each one. A spinning player gets a looping spin sound, a rattle on each
 * full revolution and trailing flame sparks. An idle player gets clinks from walking or from a
 * swinging rope, plus small sparks at the hand. A per-player Track carries state between ticks,
 * and its swing value is only updated through walk, which copies the rope's middle-node travel.
 */
package com.melmelix.rider.chain.client;

import com.melmelix.client.LowPerf;
import com.melmelix.rider.chain.ChainRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side chain sounds and sparks: the spin loop, the per-revolution rattle,
 * and the clinks from walking or a swinging rope.
 */
public final class ChainSounds {

    /**
     * Carries from one tick to the next: the active spin sound, the revolution count last seen,
     * the distance walked since the last clink, the previous position (null means distance
     * measuring starts over), the rope swing, and how many ticks remain before a swing may clink
     * again.
     */
    private static final class Track {
        Spin spin;
        float lastTurn;
        double walked;
        Vec3 last;
        double swing;
        int quiet;
    }

    private static final Map<Integer, Track> TRACKS = new ConcurrentHashMap<>();

    private ChainSounds() {}

    static void walk(Player p, ChainRope r) {
        // Creates the track if it is absent, so a swing can be recorded before onTick has seen the
        // player.
        TRACKS.computeIfAbsent(p.getId(), k -> new Track()).swing = r.swing();
    }

    static void clear() {
        TRACKS.clear();
    }

    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        // Every 40 game ticks, drops the tracks whose entity is no longer in the level.
        if (mc.level.getGameTime() % 40 == 0) {
            TRACKS.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        RandomSource random = mc.level.random;
        for (Player p : mc.level.players()) {
            if (!ChainClientState.held(p) || p.distanceToSqr(cam) > 48 * 48) {
                Track t = TRACKS.get(p.getId());
                if (t != null) {
                    // Clearing last keeps the position jump over the skipped ticks from counting
                    // as walking when the player returns.
                    t.last = null;
                    t.walked = 0;
                }
                continue;
            }
            Track t = TRACKS.computeIfAbsent(p.getId(), k -> new Track());
            if (ChainClientState.spinning(p)) {
                float ticks = ChainClientState.spinTicks(p, 0f), power = ChainClientState.spinPower(ticks);
                // A new loop starts only when none is playing, because Spin stops itself once the
                // player is removed or stops spinning.
                if (t.spin == null || t.spin.isStopped()) {
                    t.spin = new Spin(p);
                    mc.getSoundManager().play(t.spin);
                }
                // rattle once per full revolution, louder with spin power
                float turn = ChainClientState.spinAngle(ticks) / (float) (Math.PI * 2);
                // Compares whole revolutions. For example, lastTurn 2.9 and turn 3.1 give 3 > 2,
                // so the rattle plays once.
                if ((int) turn > (int) t.lastTurn) {
                    Vec3[] ring = ChainFx.spinFrame(p, 0f);
                    mc.level.playLocalSound(ring[0].x, ring[0].y, ring[0].z, ChainRegistry.RATTLE.get(),
                            SoundSource.PLAYERS, 0.35f + 0.35f * power,
                            0.7f + 0.25f * power + random.nextFloat() * 0.1f, false);
                }
                t.lastTurn = turn;
                // flame sparks trailing the spinning ring
                if (!LowPerf.on() || random.nextInt(3) == 0) {
                    Vec3[] ring = ChainFx.spinFrame(p, 0f);
                    float radius = ChainClientState.spinRadius(ticks);
                    double a = ChainClientState.spinAngle(ticks) - random.nextFloat() * 0.6;
                    // A point on the ring at radius r in the plane of ring[1] and ring[2] around
                    // ring[0], lagging up to 0.6 rad behind the current angle.
                    Vec3 at = ring[0].add(ring[1].scale(Math.cos(a) * radius)).add(ring[2].scale(Math.sin(a) * radius));
                    mc.level.addParticle(random.nextInt(3) == 0 ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
                            at.x, at.y, at.z,
                            -Math.sin(a) * 0.05, 0.02, Math.cos(a) * 0.05);
                }
                // Clearing last means movement while spinning is never counted toward a walking
                // clink.
                t.last = null;
                continue;
            }
            t.lastTurn = 0;
            // Idle: walking or a swinging rope clinks the chain, and the hand throws
            // small sparks. Skipped while a lasso or whip is active.
            if (ChainClientState.lasso(p) != null || WhipClient.active(p) != null) {
                t.last = null;
                continue;
            }
            Vec3 now = p.position();
            if (t.last != null) {
                // Horizontal distance plus half the vertical change. Moving 0.3 horizontally and
                // 0.2 up adds 0.3 + 0.1 = 0.4.
                t.walked += Math.sqrt((now.x - t.last.x) * (now.x - t.last.x)
                        + (now.z - t.last.z) * (now.z - t.last.z)) + Math.abs(now.y - t.last.y) * 0.5;
            }
            t.last = now;
            if (t.quiet > 0) {
                t.quiet--;
            }
            boolean step = t.walked > 1.1;
            // Only swing clinks wait for the quiet cooldown, while step clinks do not. Any clink
            // resets walked and sets a cooldown of 6 ticks.
            boolean swing = t.swing > 0.06 && t.quiet == 0;
            if ((step || swing)) {
                t.walked = 0;
                t.quiet = 6;
                Vec3 hand = ChainClientState.hand(p, 0f);
                mc.level.playLocalSound(hand.x, hand.y - 0.4, hand.z, ChainRegistry.CLINK.get(),
                        SoundSource.PLAYERS, swing ? 0.3f : 0.18f, 0.85f + random.nextFloat() * 0.4f, false);
            }
            // Hand sparks appear with a 1 in 8 chance per tick, or 1 in 24 under LowPerf.
            if (random.nextInt(LowPerf.on() ? 24 : 8) == 0) {
                Vec3 hand = ChainClientState.hand(p, 0f);
                mc.level.addParticle(ParticleTypes.SMALL_FLAME,
                        hand.x + random.nextGaussian() * 0.15, hand.y - 0.2 - random.nextFloat() * 0.5,
                        hand.z + random.nextGaussian() * 0.15, 0, 0.02, 0);
            }
        }
    }

    /** Looping spin sound that follows the player and rises with spin power. */
    static final class Spin extends AbstractTickableSoundInstance {
        private final Player player;

        Spin(Player player) {
            super(ChainRegistry.SPIN.get(), SoundSource.PLAYERS, SoundInstanceRandom.get());
            this.player = player;
            this.looping = true;
            this.delay = 0;
            // The loop starts almost silent. The first tick raises it to 0.25 + 0.75 * power, so
            // at power 1 the volume is 1.0 and the pitch is 1.1.
            this.volume = 0.05f;
            this.pitch = 0.7f;
            this.x = player.getX();
            this.y = player.getY() + 2.2;
            this.z = player.getZ();
        }

        @Override
        public void tick() {
            if (player.isRemoved() || !ChainClientState.spinning(player)) {
                stop();
                return;
            }
            float power = ChainClientState.spinPower(ChainClientState.spinTicks(player, 0f));
            volume = 0.25f + 0.75f * power;
            pitch = 0.6f + 0.5f * power;
            x = player.getX();
            y = player.getY() + 2.2;
            z = player.getZ();
        }

        @Override
        public boolean canStartSilent() {
            // Returning true lets the loop be started even if it would be silent.
            return true;
        }
    }

    private static final class SoundInstanceRandom {
        static net.minecraft.util.RandomSource get() {
            return net.minecraft.util.RandomSource.create();
        }
    }
}
