/*
 * Holds the dimension's level key and the single feature that builds the whole nation. register()
 * hooks the feature registry and the placement setup onto the mod event bus and attaches the
 * server config file. It must run during mod construction, before registry events fire. The static
 * helpers test whether a level or key is this dimension and fetch the nation map for a level.
 */
package com.melmelix.world.wakanda;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Wakanda dimension: its level key, its nation feature and its server config.
 */
public final class Wakanda
{
    public static final String ID = "wakanda";

    public static final ResourceKey<Level> KEY =
            ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id(ID));

    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "melmelix");

    /** The whole nation is one feature. */
    public static final DeferredHolder<Feature<?>, WakandaFeature> NATION =
            FEATURES.register("wakanda_nation", () -> new WakandaFeature(NoneFeatureConfiguration.CODEC));

    private Wakanda() { }

    public static void register(IEventBus modBus, ModContainer container)
    {
        // Without attaching this register to the mod bus, NATION is never filled and reading it
        // fails.
        FEATURES.register(modBus);
        WakandaPlace.register(modBus);
        // A SERVER config is loaded per world, not at game start.
        container.registerConfig(ModConfig.Type.SERVER, WakandaConfig.SPEC,
                "melmelix-wakanda-server.toml");
    }

    public static boolean isLevel(ResourceKey<Level> key) { return KEY.equals(key); }
    /**
     * Null-safe: a null level simply reads as a different dimension.
     */
    public static boolean isLevel(Level level) { return level != null && KEY.equals(level.dimension()); }

    /**
     * Only the world seed is passed, so levels sharing a seed get the same map lookup.
     */
    public static WakandaMap map(ServerLevel level) { return WakandaMap.get(level.getSeed()); }
}
