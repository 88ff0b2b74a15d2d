/*
 * Contract for a beam-duel participant: readiness, firing, power, suit rank and worthiness
 * queries, press handling, and answer and end callbacks. It also holds int codes for beam kinds,
 * duel outcomes, and MASH, COMBO and KEY_DUEL, where value 2 is unused.
 */
package com.melmelix.power;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Something that can fire a beam into a beam duel.
 */
public interface BeamDuelist {

    /** Beam kinds. */
    int BEAM_NONE = 0, BEAM_POWER = 1, BEAM_ROD = 2, BEAM_UNIBEAM = 3,
        BEAM_REPULSOR = 4, BEAM_COSMIC = 5;

    boolean duelReady();

    void duelAnswer(LivingEntity opponent, Vec3 point, boolean iPunched, int intensity, float strain, int row, int spend);

    boolean duelFiring();

    float duelPower();

    int duelSuitRank();

    int duelWorthiness();

    int duelPress(int kind, int phase, int presses, RandomSource rng);

    void duelOver(int wonCasters, int remoteWonCasters);

    /** Duel outcomes. */
    int LET_GO = 0, WON = 1, LOST = 2, DRAW = 3;

    int MASH = 0, COMBO = 1, KEY_DUEL = 3;
}
