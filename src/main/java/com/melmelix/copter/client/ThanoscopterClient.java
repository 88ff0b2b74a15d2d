package com.melmelix.copter.client;

import com.melmelix.copter.ThanoscopterEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Client-only wiring for the copter: installs the {@link ThanoscopterEntity.ClientHooks} that read
 * the steering keys and play the rotor sound.
 */
public final class ThanoscopterClient {

    /** At most one rotor sound per copter, by entity id. */
    private static final Map<Integer, RotorSound> PLAYING = new HashMap<>();

    private ThanoscopterClient() {}

    public static void init() {
        // install only once
        if (ThanoscopterEntity.client != null) return;

        ThanoscopterEntity.client = new ThanoscopterEntity.ClientHooks() {
            @Override
            public int keys() {
                final var minecraft = Minecraft.getInstance();

                // A screen is open: the player is not steering.
                if (minecraft.screen != null) return 0;

                // bit 1: jump, bit 2: sprint
                int keys = 0;
                if (minecraft.options.keyJump.isDown()) keys |= 1;
                if (minecraft.options.keySprint.isDown()) keys |= 2;
                return keys;
            }

            @Override
            public void tick(ThanoscopterEntity copter) {
                // rotor barely turning: nothing to play
                if (copter.rotor(1) <= 0.02f) return;

                final var playing = PLAYING.get(copter.getId());

                // start a new sound unless this copter already has one running
                if (playing == null || playing.isStopped() || playing.copter != copter) {
                    RotorSound fresh = new RotorSound(copter);
                    PLAYING.put(copter.getId(), fresh);
                    Minecraft.getInstance().getSoundManager().play(fresh);
                }
            }
        };
    }

    /**
     * The rotor drone: vanilla's minecart riding loop, following the copter, with volume and pitch
     * from the rotor speed. Stops itself once the copter is gone or its rotor has stopped.
     */
    static final class RotorSound extends AbstractTickableSoundInstance {

        final ThanoscopterEntity copter;

        /** Drives the blade chop. */
        private int age;

        RotorSound(ThanoscopterEntity copter) {
            super(SoundEvents.MINECART_RIDING, SoundSource.NEUTRAL,
                    net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());

            this.copter = copter;
            this.looping = true;
            this.delay = 0;

            // starts near-silent until the first tick sets the volume
            this.volume = 0.01f;

            this.x = copter.getX();
            this.y = copter.getY() + 1;
            this.z = copter.getZ();
        }

        @Override
        public void tick() {
            final float rotor = copter.rotor(1);

            // copter gone or rotor stopped: end the loop
            if (copter.isRemoved() || rotor <= 0.01f) {
                // remove(key, this) removes the entry only if it still points to this sound, so a
                // newer sound registered for the same id is not dropped.
                PLAYING.remove(copter.getId(), this);
                stop();
                return;
            }

            age++;
            x = copter.getX();
            y = copter.getY() + 1.5;
            z = copter.getZ();

            // the blade chop: a slow flutter, faster with the spool
            final double speed = Math.min(copter.speed(), 1.0);

            // The chop factor swings between 0.36 and 1.0, and spins faster as the rotor rises,
            // e.g. at 0.6 + 1.2 radians per tick at full rotor.
            final float chop = 0.68f + 0.32f * net.minecraft.util.Mth.cos(age * (0.6f + 1.2f * rotor));

            // The lower bound of 0.001 keeps the volume from reaching zero while the loop is still
            // running.
            volume = net.minecraft.util.Mth.clamp(rotor * 0.85f * chop + (float) speed * 0.25f,0.001f, 1.0f);
            // Pitch runs from 0.45 with the rotor stopped to 1.0 at full rotor and full speed.
            pitch = 0.45f + 0.4f * rotor + (float) speed * 0.15f;
        }
    }
}
