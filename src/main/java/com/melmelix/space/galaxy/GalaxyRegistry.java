/*
 * Declares the galaxy feature's deferred registers under the "melmelix" namespace: items, the
 * dealer entity type, per-player attachments, and the space biome-source and chunk-generator
 * codecs. Static initializers fill them when the class loads. register(modBus) then binds each one
 * to the mod bus and adds the attribute and creative-tab listeners, so it has to be called while
 * the mod is being constructed, before registry events fire.
 */
package com.melmelix.space.galaxy;

import com.melmelix.registry.ModTabs;
import com.melmelix.space.site.SpaceBiomeSource;
import com.melmelix.space.site.SpaceChunkGenerator;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class GalaxyRegistry {
    private GalaxyRegistry() {}

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");

    /**
     * Per-player int, default 0, the same width as the galaxies field in the Known packet. It is
     * saved with a codec and copied on death so a respawned player keeps it.
     */
    public static final Supplier<AttachmentType<Integer>> GALAXIES = ATTACHMENTS.register(
            "charted_galaxies",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT)
                    .copyOnDeath()
                    .build());

    /**
     * Per-player long, default 0, the same width as the bodies field in the Known packet.
     */
    public static final Supplier<AttachmentType<Long>> VISITED = ATTACHMENTS.register(
            "visited_worlds",
            () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG)
                    .copyOnDeath()
                    .build());

    /**
     * These three boolean flags start false and, like the masks above, are saved and kept across
     * death.
     */
    public static final Supplier<AttachmentType<Boolean>> LEGACY = ATTACHMENTS.register(
            "galaxy_legacy_checked",
            () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL)
                    .copyOnDeath()
                    .build());

    public static final Supplier<AttachmentType<Boolean>> ASGARD_MOVED = ATTACHMENTS.register(
            "galaxy_asgard_moved",
            () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL)
                    .copyOnDeath()
                    .build());

    public static final Supplier<AttachmentType<Boolean>> SPACE_LAYOUT_MOVED = ATTACHMENTS.register(
            "space_layout_r247",
            () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL)
                    .copyOnDeath()
                    .build());

    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "melmelix");
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "melmelix");

    static {
        BIOME_SOURCES.register("space_biomes", () -> SpaceBiomeSource.CODEC);
        CHUNK_GENERATORS.register("space", () -> SpaceChunkGenerator.CODEC);
    }

    /**
     * EnumMap iterates in Galaxy ordinal order, which sets the order star maps appear in the
     * creative tab.
     */
    public static final Map<Galaxy, DeferredItem<StarMapItem>> STAR_MAPS =
            new EnumMap<>(Galaxy.class);

    /**
     * 0.6 by 1.95 blocks with a client tracking range of 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DealerEntity>> DEALER =
            ENTITIES.register("black_market_dealer",
                    () -> EntityType.Builder.of(DealerEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.95f)
                            .clientTrackingRange(10)
                            .build("black_market_dealer"));

    static {
        // Every galaxy except the home one gets a star map.
        for (Galaxy g : Galaxy.values()) {
            if (g == Galaxy.MILKY_WAY) continue;
            // This block sits textually after ITEMS, so ITEMS is already initialized when it runs.
            // Item ids follow "star_map_" plus the galaxy id.
            STAR_MAPS.put(g, ITEMS.register("star_map_" + g.id(),
                    () -> new StarMapItem(g, new Item.Properties()
                            .stacksTo(16).rarity(Rarity.UNCOMMON))));
        }
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        ATTACHMENTS.register(modBus);
        BIOME_SOURCES.register(modBus);
        CHUNK_GENERATORS.register(modBus);
        modBus.addListener(GalaxyRegistry::attributes);
        modBus.addListener(GalaxyRegistry::fillTab);
        // KnowhereDock.registerPad is called after the registers are bound to the bus.
        KnowhereDock.registerPad();
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Supplies the attribute set the dealer entity type is created with.
        event.put(DEALER.get(), DealerEntity.attributes().build());
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Star maps are added only to the mod's main tab.
        if (event.getTabKey() == ModTabs.MAIN.getKey())
            for (DeferredItem<StarMapItem> m : STAR_MAPS.values())
                event.accept(m.get());

    }
}
