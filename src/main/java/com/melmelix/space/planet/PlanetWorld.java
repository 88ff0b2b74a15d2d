/*
 * Declares a feature register in the melmelix namespace holding one surface feature that takes no
 * configuration. register must be given the mod event bus so the deferred entry is created during
 * registration.
 */
package com.melmelix.space.planet;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the planet surface feature.
 */
public final class PlanetWorld {

    private PlanetWorld() {}

    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "melmelix");

    /**
     * The supplier runs during registry registration, not at class load, so this holder is filled
     * only after that.
     */
    public static final DeferredHolder<Feature<?>, PlanetSurfaceFeature> PLANET_SURFACE =
            FEATURES.register("planet_surface",
                    () -> new PlanetSurfaceFeature(NoneFeatureConfiguration.CODEC));

    public static void register(IEventBus modBus) {
        FEATURES.register(modBus);
    }

}
