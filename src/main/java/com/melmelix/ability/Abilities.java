/*
 * Installs the mod's server-side ability handlers and runs each feature's registration exactly
 * once per run. bootstrap first registers six anonymous AbilityHandler instances with
 * ServerAbilities, keyed by GemAbility constants. Each one forwards its press, and in one case its
 * state query, to a static helper in the storm package. It then calls the static registration
 * entry point of every other feature class in a fixed order. Any handler method left unoverridden
 * falls back to the AbilityHandler defaults: press returns false, state returns 0, and hold,
 * release and action do nothing.
 */
package com.melmelix.ability;

import com.melmelix.ability.stone.StoneAbilities;
import com.melmelix.copter.Thanoscopter;
import com.melmelix.eye.EyeAbilities;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.moves.GammaMoves;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.fab.ExoPowers;
import com.melmelix.ironman.suit.Mark1Abilities;
import com.melmelix.ironman.suitfx.SuitFxHooks;
import com.melmelix.mystic.MysticAbilities;
import com.melmelix.panther.Panther;
import com.melmelix.power.Aberration;
import com.melmelix.power.BlackHole;
import com.melmelix.power.Cognition;
import com.melmelix.power.Deflect;
import com.melmelix.power.Forcefield;
import com.melmelix.power.Infinity;
import com.melmelix.power.MeteorShower;
import com.melmelix.power.PowerBeam;
import com.melmelix.power.PowerUp;
import com.melmelix.power.PurpleStorm;
import com.melmelix.power.Soul;
import com.melmelix.power.Telekinesis;
import com.melmelix.power.Upheaval;
import com.melmelix.reset.ResetUniverse;
import com.melmelix.rider.RiderAbilities;
import com.melmelix.serum.SuperSoldier;
import com.melmelix.storm.AxeOrbit;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.storm.GodSlam;
import com.melmelix.storm.LightningFist;
import com.melmelix.storm.LightningMode;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.ThunderCleave;
import com.melmelix.storm.Thunderclap;
import com.melmelix.storm.UnworthyPin;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.charge.HammerSlam;
import com.melmelix.storm.charge.LightningStrike;
import com.melmelix.storm.charge.StormCharge;
import com.melmelix.storm.godmode.GodOfThunder;
import com.melmelix.time.TimeEffects;
import com.melmelix.time.TimeSnare;
import com.melmelix.xgene.optic.OpticBlast;

import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the ability handlers with the {@link ServerAbilities} registry.
 */
public final class Abilities {

    /**
     * Starts false and is set by the first bootstrap call and never cleared. It is read and
     * written only inside the synchronized bootstrap, so every thread sees the update.
     */
    private static boolean done;

    /**
     * The private constructor keeps the class as a holder of static code only.
     */
    private Abilities() {}

    /**
     * The method is synchronized so that two threads making the first call at once cannot both
     * pass the check and register everything twice.
     */
    public static synchronized void bootstrap() {
        if (done) {
            return;
        }
        // The flag is set before any registration runs. If a later step throws, repeat calls still
        // return early and do not retry the remaining registrations.
        done = true;

        // This is the only one of these six handlers that overrides state, passing through
        // LightningMode's value. The other five report the default 0.
        ServerAbilities.register(GemAbility.LIGHTNING_MODE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return LightningMode.toggle(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return LightningMode.state(player);
            }
        });

        // Both throw handlers share ThrownStormbreaker.throwFrom and differ only in the Weapon
        // argument. The helper's boolean is returned unchanged as the press result.
        ServerAbilities.register(GemAbility.THROW_STORMBREAKER, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return ThrownStormbreaker.throwFrom(player, Weapon.STORMBREAKER);
            }
        });

        ServerAbilities.register(GemAbility.THROW_MJOLNIR, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return ThrownStormbreaker.throwFrom(player, Weapon.MJOLNIR);
            }
        });

        // The two recall handlers follow the same pattern as the throw handlers, using
        // StormLoyalty.recall with the matching Weapon.
        ServerAbilities.register(GemAbility.RECALL_MJOLNIR, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return StormLoyalty.recall(player, Weapon.MJOLNIR);
            }
        });

        ServerAbilities.register(GemAbility.ASGARD_BIFROST, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return BifrostAbility.toAsgard(player);
            }
        });

        ServerAbilities.register(GemAbility.RECALL_STORMBREAKER, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return StormLoyalty.recall(player, Weapon.STORMBREAKER);
            }
        });

        // From here on, each feature class does its own registration through a static method. Only
        // StoneAbilities and SuitFxHooks use differently named entry points, registerAll and
        // registerHandlers.
        GodSlam.register();
        ThunderCleave.register();
        AxeOrbit.register();
        Thunderclap.register();
        LightningFist.register();
        UnworthyPin.register();
        StormCharge.register();
        GodOfThunder.register();
        LightningStrike.register();
        HammerSlam.register();
        TimeEffects.register();
        TimeSnare.register();
        Telekinesis.register();
        Forcefield.register();
        Deflect.register();
        BlackHole.register();

        PowerUp.register();
        PowerBeam.register();
        MeteorShower.register();
        Upheaval.register();
        PurpleStorm.register();
        Aberration.register();
        Soul.register();
        Cognition.register();
        Infinity.register();
        ResetUniverse.register();
        Thanoscopter.register();
        EyeAbilities.register();
        StoneAbilities.registerAll();
        Mark1Abilities.register();
        ExoPowers.register();
        SuitFxHooks.registerHandlers();

        SuperSoldier.register();
        GammaForm.register();
        GammaMoves.register();

        OpticBlast.register();

        RiderAbilities.register();

        MysticAbilities.register();

        Panther.register();
    }

}
