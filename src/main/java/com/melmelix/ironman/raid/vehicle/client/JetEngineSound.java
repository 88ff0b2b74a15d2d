package com.melmelix.ironman.raid.vehicle.client;

import com.melmelix.ironman.raid.vehicle.FighterJet;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Looping flight audio that follows a fighter jet. Two layers play per jet:
 * a far-reaching roar ({@link ModSounds#FLIGHT_WIND}) and a shorter-reach
 * whoosh (the elytra flying sound), both pitch-shifted by a doppler estimate.
 */
final class JetEngineSound extends AbstractTickableSoundInstance {

    /** Roar layer reach, blocks. */
    static final float ROAR_REACH = 128.0F;

    /** Whoosh layer reach, blocks. */
    static final float WHOOSH_REACH = 40.0F;

    /** Doppler reference speed, blocks/tick. */
    private static final double SOUND_SPEED = 9.0D;

    /** Per-jet layer slots: [0] roar, [1] whoosh. */
    private static final class Slot {
        /**
         * Index 0 is the roar and index 1 the whoosh, matching the i == 0 test in tick.
         */
        final JetEngineSound[] layers = new JetEngineSound[2];
        /**
         * The tickCount of the jet from which each layer may be restarted.
         */
        final int[] retryAt = new int[2];
    }

    /** One slot per jet, keyed by entity id. */
    private static final Map<Integer, Slot> PLAYING = new HashMap<>();

    private final FighterJet jet;
    /** Roar layer (low pitch, long reach) vs whoosh layer (higher pitch, short reach). */
    private final boolean roar;

    private double lastDist = -1.0;
    private float doppler = 1.0F;

    private JetEngineSound(FighterJet jet, boolean roar) {
        // Roar uses the mod sound; the whoosh reuses the vanilla elytra loop.
        super(roar ? ModSounds.FLIGHT_WIND.get() : SoundEvents.ELYTRA_FLYING,
                SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
        this.jet = jet;
        this.roar = roar;
        this.looping = true;
        this.delay = 0;
        // Audible reach is 16 blocks per unit of volume.
        this.volume = (roar ? ROAR_REACH : WHOOSH_REACH) / 16F;
        this.pitch = roar ? 0.55F : 0.8F;
        this.x = jet.getX();
        this.y = jet.getY() + 0.8D;
        this.z = jet.getZ();
    }

    /**
     * Keep both layer loops of one jet playing. A layer that is not playing
     * is restarted, at most once every 20 ticks.
     */
    static void tick(FighterJet jet) {
        if (jet.isRemoved()) {
            PLAYING.remove(jet.getId());
            return;
        }
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        Slot slot = PLAYING.computeIfAbsent(jet.getId(), k -> new Slot());
        for (int i = 0; i < 2; i++) {
            JetEngineSound s = slot.layers[i];
            // A layer left from an earlier jet that had the same id counts as not playing.
            boolean playing = s != null && s.jet == jet && !s.isStopped()
                    && sounds.isActive(s);
            if (!playing && (jet.tickCount >= slot.retryAt[i] || (s != null && s.jet != jet))) {
                if (s != null) s.stop();
                s = new JetEngineSound(jet, i == 0);
                slot.layers[i] = s;
                // Throttles restarts to once per 20 ticks, so a sound the manager keeps refusing
                // is not retried every tick.
                slot.retryAt[i] = jet.tickCount + 20;
                sounds.play(s);
            }
        }
    }

    @Override
    public void tick() {
        if (jet.isRemoved()) {
            // Drop the jet's slot if this layer still belongs to it, then stop.
            Slot slot = PLAYING.get(jet.getId());
            // Only removed when this instance is still the current layer, so a stale sound does
            // not drop a newer jet's slot.
            if (slot != null && (slot.layers[0] == this || slot.layers[1] == this)) {
                PLAYING.remove(jet.getId());
            }
            stop();
            return;
        }
        this.x = jet.getX();
        this.y = jet.getY() + 0.8D;
        this.z = jet.getZ();
        // Distance is measured from the local camera.
        Entity cam = Minecraft.getInstance().getCameraEntity();
        Vec3 ear = cam != null ? cam.getEyePosition() : new Vec3(this.x, this.y, this.z);
        double dist = ear.distanceTo(new Vec3(this.x, this.y, this.z));
        // Zero on the first tick, since no earlier distance exists.
        double rate = lastDist < 0.0D ? 0.0D : dist - lastDist;
        this.lastDist = dist;
        // Closing distance compresses the wave (pitch up); opening stretches
        // it (pitch down). Smoothed so a near-radial spawn doesn't warble.
        float want = (float) Mth.clamp(SOUND_SPEED / (SOUND_SPEED + rate), 0.7D, 1.45D);
        // Moves 30% of the way to the target each tick.
        this.doppler += (want - this.doppler) * 0.3F;
        // Lower the pitch while the jet is dying.
        float dying = jet.isDeadOrDying() ? 0.75F : 1.0F;
        // Clamped to the 0.3–2.0 range before the pitch is set.
        this.pitch = Mth.clamp((roar ? 0.55F : 0.8F) * this.doppler * dying, 0.3F, 2.0F);
    }
}
