package com.melmelix.knowhere.casino;

import com.melmelix.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Casino ambience, played server-side: staggered crowd murmurs from fixed emitters
 * ({@link #EMITTERS}), random slot cabinet chimes, chip clicks at tables and an occasional
 * card shuffle.
 */
public final class CasinoAmbience {

    /** Ticks between a given emitter's murmur (staggered per emitter, randomized pitch). */
    static final int MURMUR = 64 * 2;

    private CasinoAmbience() {
    }

    /** Emitter positions (x, y, z). */
    static final double[][] EMITTERS = {
            {-38, 127, 8}, {-38, 127, 22.5}, {-35, 127, 33},
            {-40, 136, 7}, {-38, 136, 35}
    };

    /** Per-level tick driver. */
    static void tick(ServerLevel level, long now) {
        RandomSource r = level.getRandom();
        // Murmurs: each emitter on its own phase, slight pitch wander so layers never phase.
        for (int i = 0; i < EMITTERS.length; i++) {
            // The offset of 43 ticks per emitter staggers the five emitters inside each 128-tick
            // cycle, for example emitter 0 at tick 0 and emitter 1 at tick 85 of the cycle;
            // floorMod keeps the test valid for any tick value.
            if (Math.floorMod(now + i * 43L, MURMUR) == 0) {
                double[] e = EMITTERS[i];
                play(level, e[0], e[1], e[2], ModSounds.CASINO_MURMUR.get(), 0.55f,
                        0.94f + r.nextFloat() * 0.10f);
            }
        }
        // Cabinet chimes: infrequent, one machine at a time.
        if (r.nextInt(55) == 0) {
            CasinoSpots.Cabinet c = CasinoSpots.CABINETS[r.nextInt(CasinoSpots.CABINETS.length)];
            // Chimes are placed at the centre of the cabinet block, at a fixed height of 126.5.
            play(level, c.x() + 0.5, 126.5, c.z() + 0.5, ModSounds.CASINO_SLOT_CHIME.get(),
                    0.28f + r.nextFloat() * 0.12f, 0.9f + r.nextFloat() * 0.3f);
        }
        // Chip clicks at a random card or blackjack table.
        if (r.nextInt(70) == 0) {
            double[] t = r.nextBoolean()
                    ? CasinoSpots.CARD_TABLES[r.nextInt(CasinoSpots.CARD_TABLES.length)]
                    : CasinoSpots.BLACKJACK_TABLES[r.nextInt(CasinoSpots.BLACKJACK_TABLES.length)];
            play(level, t[0], t[1], t[2], ModSounds.CASINO_CHIPS.get(),
                    0.30f + r.nextFloat() * 0.10f, 0.9f + r.nextFloat() * 0.25f);
        }
        // Shuffle: rare, at a random card table.
        if (r.nextInt(500) == 0) {
            double[] t = CasinoSpots.CARD_TABLES[r.nextInt(CasinoSpots.CARD_TABLES.length)];
            play(level, t[0], t[1], t[2], ModSounds.CASINO_SHUFFLE.get(), 0.40f,
                    0.95f + r.nextFloat() * 0.10f);
        }
    }

    private static void play(ServerLevel level, double x, double y, double z,
                             SoundEvent s, float vol, float pitch) {
        // A null player means the sound is sent to every nearby player, none left out.
        level.playSound(null, x, y, z, s, SoundSource.AMBIENT, vol, pitch);
    }
}
