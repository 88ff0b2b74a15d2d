package com.melmelix.rider.moves;

import com.melmelix.rider.moves.kit1.Kit1;
import com.melmelix.rider.moves.kit2.Kit2;
import com.melmelix.rider.moves.kit3.Kit3;
import com.melmelix.rider.passive.PassiveConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration for the Rider moves: the Soulfire and Condemned effects, the
 * move network payloads, the configs and the per-kit wiring.
 */
public final class RiderEffects {
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "melmelix");

    public static final DeferredHolder<MobEffect, MobEffect> SOULFIRE =
            EFFECTS.register("rider_soulfire", Soulfire.SoulfireEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> CONDEMNED =
            EFFECTS.register("rider_condemned", Soulfire.CondemnedEffect::new);

    private RiderEffects() {}

    public static void register(IEventBus modBus, ModContainer container) {
        // The register must be attached to the mod bus before registry events fire, or the effect
        // holders stay unbound.
        EFFECTS.register(modBus);
        modBus.addListener(RiderMoveNet::payloads);
        // Server values live in the server config, client feel in the client config.
        container.registerConfig(ModConfig.Type.SERVER,
                RiderMovesConfig.SERVER, "melmelix-rider-moves-server.toml");
        container.registerConfig(ModConfig.Type.CLIENT,
                RiderMovesConfig.CLIENT, "melmelix-rider-moves-client.toml");
        // The passives' tuning.
        container.registerConfig(ModConfig.Type.SERVER,
                PassiveConfig.SPEC, "melmelix-rider-passives-server.toml");
        // Each kit registers its own wiring.
        Kit1.register(modBus, container);
        Kit2.register(modBus, container);
        Kit3.register(modBus, container);
    }
}
