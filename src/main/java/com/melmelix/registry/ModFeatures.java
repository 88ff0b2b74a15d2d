/*
 * Registers two world-generation features under the melmelix namespace through a deferred
 * register, and exposes holders that resolve once the feature registry is populated.
 */
package com.melmelix.registry;

import com.melmelix.world.asgard.AsgardRealmFeature;
import com.melmelix.world.realm.RealmFeature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModFeatures {
    /**
     * The entries are created only after this register is attached to the mod event bus.
     */
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "melmelix");

    /**
     * This feature is built with the no-configuration codec, so placed features that use it take
     * no settings.
     */
    public static final DeferredHolder<Feature<?>, AsgardRealmFeature> ASGARD_REALM =
            FEATURES.register("asgard_realm", () -> new AsgardRealmFeature(NoneFeatureConfiguration.CODEC));
    public static final DeferredHolder<Feature<?>, RealmFeature> REALM =
            FEATURES.register("realm", RealmFeature::new);

    private ModFeatures() {}
}
