/*
 * Registers the civilization content under the "melmelix" namespace: two mob types, the glimcap
 * block, its food and spore items, raw trade goods, spawn eggs and seven sound events. Each public
 * field is a deferred holder filled only after its register is attached to the mod event bus, so
 * values are read with get() inside suppliers or event listeners. register must be called once
 * with the mod bus. It attaches the four registers and calls CivWorld.init. It then adds the
 * listeners that give both mobs their attributes and fill the main creative tab.
 */
package com.melmelix.space.civ;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Civilization content: the native folk and puffnut mobs, the glimcap
 * plant, raw trade goods, spawn eggs and the species sounds.
 */
public final class CivRegistry {
    /**
     * Only static holders and helpers live here, so the class is never instantiated.
     */
    private CivRegistry() {}

    /**
     * Entity types go here. FOLK and PUFFNUT are resolved from it in the attribute listener and
     * the spawn eggs.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * Blocks register is separate from ITEMS so that the spore item's supplier can resolve
     * GLIMCAP_BLOCK once blocks are registered.
     */
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("melmelix");

    /**
     * Items register for every item here, including the spawn eggs.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("melmelix");

    // --- mobs ---

    public static final DeferredHolder<EntityType<?>, EntityType<CivFolkEntity>> FOLK =
        ENTITIES.register("civ_folk", () -> EntityType.Builder
            .of(CivFolkEntity::new, MobCategory.MISC)
            .sized(0.7F, 2.4F).eyeHeight(2.1F).clientTrackingRange(10)
            .build("civ_folk"));

    /** Ambient creature. */
    public static final DeferredHolder<EntityType<?>, EntityType<PuffnutEntity>> PUFFNUT =
        ENTITIES.register("puffnut", () -> EntityType.Builder
            .of(PuffnutEntity::new, MobCategory.CREATURE)
            .sized(0.8F, 0.85F).eyeHeight(0.6F).clientTrackingRange(8)
            .build("puffnut"));

    // --- glimcap: glowing plant, food ---

    public static final DeferredBlock<GlimcapBlock> GLIMCAP_BLOCK =
        BLOCKS.register("glimcap", () -> new GlimcapBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_GREEN)
            .noCollission()
            .randomTicks()
            .instabreak()
            .sound(SoundType.FUNGUS)
            .pushReaction(PushReaction.DESTROY)
            .lightLevel(state -> state.getValue(GlimcapBlock.AGE) * 3)));

    /**
     * Edible glimcap restores 4 hunger points with a saturation modifier of 0.5.
     */
    public static final DeferredItem<Item> GLIMCAP = ITEMS.registerSimpleItem("glimcap",
        new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(4).saturationModifier(0.5F).build()));

    /**
     * The spore item places the glimcap block. The block is looked up inside the supplier because
     * the block holder is not bound when this field initialises.
     */
    public static final DeferredItem<Item> GLIMCAP_SPORE = ITEMS.register("glimcap_spore",
        () -> new ItemNameBlockItem(GLIMCAP_BLOCK.get(), new Item.Properties()));

    /**
     * Plain item with default properties, sold by MURROW folk in CivTrades.
     */
    public static final DeferredItem<Item> PUFF_FLUFF =
        ITEMS.registerSimpleItem("puff_fluff", new Item.Properties());

    // --- raw goods ---

    public static final DeferredItem<Item> VEIN_RESIN =
        ITEMS.registerSimpleItem("vein_resin", new Item.Properties());

    /**
     * Raw good sold only by OOMRA folk in CivTrades.
     */
    public static final DeferredItem<Item> RIME_PEARL =
        ITEMS.registerSimpleItem("rime_pearl", new Item.Properties());

    // --- spawn eggs & sounds ---

    public static final DeferredItem<DeferredSpawnEggItem> FOLK_EGG = ITEMS.register(
        "civ_folk_spawn_egg",
        () -> new DeferredSpawnEggItem(FOLK, 0xD9D6D4, 0x3AB0A8, new Item.Properties()));

    /**
     * DeferredSpawnEggItem takes the entity holder rather than the type itself, so the egg can be
     * built before PUFFNUT is resolved. The two int arguments are the egg's background and
     * highlight colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> PUFFNUT_EGG = ITEMS.register(
        "puffnut_spawn_egg",
        () -> new DeferredSpawnEggItem(PUFFNUT, 0xE8CFC6, 0x7A5245, new Item.Properties()));

    /**
     * Registers a variable-range sound event under the given path, using MelmeLixMod.id(id) as the
     * sound's location. For example, "civ.trade" is both the register name and the location path.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * These four holders are looked up per species by ambient.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VELLUMI = sound("civ.vellumi");
    public static final DeferredHolder<SoundEvent, SoundEvent> MURROW = sound("civ.murrow");
    public static final DeferredHolder<SoundEvent, SoundEvent> OOMRA = sound("civ.oomra");
    public static final DeferredHolder<SoundEvent, SoundEvent> QUILLICK = sound("civ.quillick");
    public static final DeferredHolder<SoundEvent, SoundEvent> PUFFNUT_SOUND = sound("civ.puffnut");
    /**
     * Returned by CivMerchant as the sound played when a trade completes.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRADE = sound("civ.trade");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOARD = sound("civ.board");

    /** The ambient sound of a species. */
    public static SoundEvent ambient(CivSpecies s) {
        // The switch expression has no default, so it must list every CivSpecies constant. A new
        // species will not compile until it gets a case here.
        return switch (s) {
            case VELLUMI -> VELLUMI.get();
            case MURROW -> MURROW.get();
            case OOMRA -> OOMRA.get();
            case QUILLICK -> QUILLICK.get();
        };
    }

    /**
     * Attaching each register lets its entries be created during registration. The listeners below
     * run on the same mod bus.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        CivWorld.init();
        // EntityAttributeCreationEvent is where each mob type receives its default attribute set.
        modBus.addListener(CivRegistry::attributes);
        modBus.addListener(CivRegistry::fillTab);
    }

    /**
     * Each mob type gets the attribute set built from its entity class's attributes() builder.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(FOLK.get(), CivFolkEntity.attributes().build());
        event.put(PUFFNUT.get(), PuffnutEntity.attributes().build());
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // ResourceKey instances are interned, so comparing by identity matches only the mod's main
        // tab. Items are added in the order accepted, which sets their order in the tab.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(FOLK_EGG.get());
            event.accept(PUFFNUT_EGG.get());
            event.accept(GLIMCAP.get());
            event.accept(GLIMCAP_SPORE.get());
            event.accept(PUFF_FLUFF.get());
            event.accept(VEIN_RESIN.get());
            event.accept(RIME_PEARL.get());
        }
    }
}
