/*
 * Registers the titan_world feature in the melmelix namespace through a deferred feature register;
 * register must be given the mod event bus so the entry is created during registration.
 */
package com.melmelix.space.titan;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the {@code melmelix:titan_world} feature. */
public final class TitanWorld {
    private TitanWorld() {
    }

    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "melmelix");

    /**
     * The supplier runs only when the register fires, so TitanFeature is built then, with the
     * no-config codec.
     */
    public static final DeferredHolder<Feature<?>, TitanFeature> TITAN_WORLD =
            FEATURES.register("titan_world", () -> new TitanFeature(NoneFeatureConfiguration.CODEC));

    public static void register(IEventBus modBus) {
        FEATURES.register(modBus);
    }
}
