package com.melmelix.gamma.chamber;

import com.melmelix.ironman.lab.supe.SupeMachines;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Wires the Gamma Chamber machine into the SUPE: the machine instance, the
 * fuel feed, and its particle types on the mod bus.
 */
public final class ChamberRegistry {

    private ChamberRegistry() {}

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "melmelix");

    // The chamber's particle types.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GAMMA_GAS =
            PARTICLES.register("gamma_gas", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GAMMA_SPARK =
            PARTICLES.register("gamma_spark", () -> new SimpleParticleType(true));

    /** The chamber instance. */
    public static final GammaChamberMachine MACHINE =
            SupeMachines.register(new GammaChamberMachine());

    /** Register the particle types on the mod bus and set up {@link GammaFeed}. */
    public static void register(IEventBus modBus) {
        // Must run while the mod bus is accepting registrations, or the particle types are never
        // registered.
        PARTICLES.register(modBus);
        GammaFeed.register();
    }
}
