/*
 * Calls the static register method of each Soul, Mind, Reality, Space, Time and Power ability
 * class, grouped by stone, so one call to registerAll covers the twenty-seven classes listed here.
 */
package com.melmelix.ability.stone;

import com.melmelix.ability.stone.mind.Puppet;
import com.melmelix.ability.stone.mind.Turn;
import com.melmelix.ability.stone.mind.Visions;
import com.melmelix.ability.stone.power.OverchargeStrike;
import com.melmelix.ability.stone.power.RingOfPower;
import com.melmelix.ability.stone.reality.AetherGrip;
import com.melmelix.ability.stone.reality.InfernoInversion;
import com.melmelix.ability.stone.reality.Shatter;
import com.melmelix.ability.stone.reality.Transmute;
import com.melmelix.ability.stone.reality.Unravel;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ability.stone.soul.BoundSouls;
import com.melmelix.ability.stone.soul.EssenceDrain;
import com.melmelix.ability.stone.soul.PriceOfTheStone;
import com.melmelix.ability.stone.soul.SoulEcho;
import com.melmelix.ability.stone.soul.SoulHarvest;
import com.melmelix.ability.stone.soul.SoulRend;
import com.melmelix.ability.stone.space.CubeCage;
import com.melmelix.ability.stone.space.GravityWell;
import com.melmelix.ability.stone.space.Pocket;
import com.melmelix.ability.stone.space.PocketDimension;
import com.melmelix.ability.stone.space.PortalPunch;
import com.melmelix.ability.stone.time.Decay;
import com.melmelix.ability.stone.time.Glimpse;
import com.melmelix.ability.stone.time.Quicken;
import com.melmelix.ability.stone.time.Restore;
import com.melmelix.ability.stone.time.TimeLoop;

/**
 * Registers every Soul / Mind / Reality / Space / Time / Power ability in one place.
 */
public final class StoneAbilities {
    /**
     * The class holds only a static entry point, and the private constructor keeps it from being
     * instantiated.
     */
    private StoneAbilities() {}

    /**
     * Makes the twenty-seven register calls in the order written and returns nothing; an exception
     * thrown by any one call stops all the calls after it.
     */
    public static void registerAll() {
        // SOUL
        SoulHarvest.register();
        SoulRend.register();
        // StoneLimits.modBoss also consults BoundSouls, so this class serves both as a registered
        // ability and as part of the boss check.
        BoundSouls.register();
        PriceOfTheStone.register();
        SoulEcho.register();
        EssenceDrain.register();
        // MIND
        Puppet.register();
        Turn.register();
        Visions.register();
        // REALITY
        AetherGrip.register();
        Transmute.register();
        Shatter.register();
        Mirage.register();
        Unravel.register();
        InfernoInversion.register();
        // SPACE
        PortalPunch.register();
        GravityWell.register();
        CubeCage.register();
        // Pocket and PocketDimension are separate classes, and each one needs its own register
        // call.
        Pocket.register();
        PocketDimension.register();
        // TIME
        Decay.register();
        TimeLoop.register();
        Restore.register();
        Glimpse.register();
        Quicken.register();
        // POWER
        OverchargeStrike.register();
        RingOfPower.register();
    }
}
