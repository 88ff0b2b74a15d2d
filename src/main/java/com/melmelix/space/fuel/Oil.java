/*
 * Registers the oil content: crude oil and oil shale blocks, empty and full canisters, the seep
 * and pocket world features, and a per-player long attachment. Each entry sits in a deferred
 * register and is built lazily by its supplier. register() must run with the mod event bus before
 * any holder's get() is called, because it hooks all four registers to the bus. It also adds the
 * creative tab listener and calls NavStations.init(). The two features read CRUDE_OIL and
 * OIL_SHALE through these holders when they place blocks.
 */
package com.melmelix.space.fuel;

import com.melmelix.registry.ModTabs;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The oil line: crude oil and oil shale blocks, oil canisters, and the world
 * features that place surface seeps and underground pockets of oil.
 */
public final class Oil {

    /**
     * Only static registers and holders live here, so the class is never instantiated.
     */
    private Oil() {}

    /**
     * All four registers use the "melmelix" namespace, so every id below resolves to
     * melmelix:<name> and must stay unique within its register.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "melmelix");
    /**
     * Attachment types go in NeoForge's own registry, not a vanilla one, so this register is keyed
     * by NeoForgeRegistries.ATTACHMENT_TYPES.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");

    /* ------------------------------------------------------------------ blocks & items */

    public static final DeferredBlock<CrudeOilBlock> CRUDE_OIL = BLOCKS.register("crude_oil",
            () -> new CrudeOilBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .noCollission().noOcclusion().replaceable()
                    .strength(100.0f).noLootTable()
                    .pushReaction(PushReaction.DESTROY)
                    .sound(SoundType.HONEY_BLOCK)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .isRedstoneConductor((s, l, p) -> false)));

    /**
     * Hardness is 2.0 and blast resistance 6.0, and requiresCorrectToolForDrops means mining it
     * with the wrong tool drops nothing.
     */
    public static final DeferredBlock<Block> OIL_SHALE = BLOCKS.register("oil_shale",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_BLACK)
                    .strength(2.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.DEEPSLATE)));

    /**
     * Passing false sets the full flag that OilCanisterItem uses to pick its tooltip. Both
     * canisters stack to 16.
     */
    public static final DeferredItem<OilCanisterItem> EMPTY_CANISTER = ITEMS.register("empty_oil_canister",
            () -> new OilCanisterItem(false, new Item.Properties().stacksTo(16)));

    /**
     * ShipFuel.perItem counts one of these as PER_CANISTER fuel units, but only for hulls whose
     * fuel is OIL.
     */
    public static final DeferredItem<OilCanisterItem> OIL_CANISTER = ITEMS.register("oil_canister",
            () -> new OilCanisterItem(true, new Item.Properties().stacksTo(16)));

    /**
     * The shale item shares the id oil_shale with its block. CRUDE_OIL gets no item in this class.
     */
    public static final DeferredItem<BlockItem> OIL_SHALE_ITEM = ITEMS.registerSimpleBlockItem(OIL_SHALE);

    /* ------------------------------------------------------------------ world */

    public static final DeferredHolder<Feature<?>, OilSeepFeature> OIL_SEEP =
            FEATURES.register("oil_seep", () -> new OilSeepFeature(NoneFeatureConfiguration.CODEC));
    /**
     * Both features take NoneFeatureConfiguration, so a configured feature passes them no
     * settings, and their size and shape come from the placement random inside place().
     */
    public static final DeferredHolder<Feature<?>, OilPocketFeature> OIL_POCKET =
            FEATURES.register("oil_pocket", () -> new OilPocketFeature(NoneFeatureConfiguration.CODEC));

    /** The discovered-bodies value, kept across deaths. */
    public static final Supplier<AttachmentType<Long>> DISCOVERED =
            ATTACHMENTS.register("discovered_bodies", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG)
                    .copyOnDeath()
                    .build());

    /**
     * The registers are attached first, and the listener added after them reads their holders only
     * when the event fires.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        FEATURES.register(modBus);
        ATTACHMENTS.register(modBus);
        // BuildCreativeModeTabContentsEvent is fired on the mod bus, so the listener goes there
        // rather than on the game bus.
        modBus.addListener(Oil::fillTab);
        NavStations.init();
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The listener runs for every creative tab. Only the MAIN tab receives items, and all
        // other tabs pass through untouched.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // The holders are resolved by the time tab contents are built, so get() here returns
            // the registered instances.
            event.accept(EMPTY_CANISTER.get());
            event.accept(OIL_CANISTER.get());
            event.accept(OIL_SHALE_ITEM.get());
        }
    }
}
