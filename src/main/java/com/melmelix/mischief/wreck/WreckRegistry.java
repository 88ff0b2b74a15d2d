/*
 * Holds five deferred registers under one namespace and the entries queued in them. Each entry is
 * built lazily by its supplier when its registry fires, so the static holders resolve through
 * get() only after registration. register() is the single entry point: it first hands the bus to
 * PalladiumOre, then attaches every register and two listeners, and must run during mod
 * construction, before the bus posts registration events. The attribute and creative-tab listeners
 * call get() only inside their events, which the bus posts after registration has filled the
 * holders.
 */
package com.melmelix.mischief.wreck;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the Chitauri wreck content: the hull blocks and their items,
 * the Chitauri alloy, rifle, blade and plasma grenade, the survivor entity
 * and the wreck structure with its piece. Also registers the palladium ore
 * content and fills the main creative tab.
 */
public final class WreckRegistry {

    private WreckRegistry() {}

    /**
     * All five registers share the "melmelix" namespace, so entries resolve as
     * melmelix:<name>.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "melmelix");
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "melmelix");

    /**
     * Hardness 6 and blast resistance 9; with requiresCorrectToolForDrops, breaking it without the
     * matching tool yields no drop.
     */
    public static final DeferredBlock<Block> HULL = BLOCKS.register("chitauri_hull",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(6.0F, 9.0F)
                    .sound(SoundType.NETHERITE_BLOCK)));

    /**
     * Same stats as HULL, differing only in map colour and a constant light level of 7 for every
     * block state.
     */
    public static final DeferredBlock<Block> HULL_CONDUIT = BLOCKS.register("chitauri_hull_conduit",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(6.0F, 9.0F)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .lightLevel(s -> 7)));

    /**
     * Each block item takes its block's registered name, so the item ids match the blocks, e.g.
     * melmelix:chitauri_hull.
     */
    public static final DeferredItem<BlockItem> HULL_ITEM = ITEMS.registerSimpleBlockItem(HULL);
    public static final DeferredItem<BlockItem> HULL_CONDUIT_ITEM = ITEMS.registerSimpleBlockItem(HULL_CONDUIT);

    public static final DeferredItem<Item> CHITAURI_ALLOY = ITEMS.registerSimpleItem("chitauri_alloy",
            new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * A durability of 240 makes the rifle damageable and also limits its stack to one.
     */
    public static final DeferredItem<ChitauriRifleItem> RIFLE = ITEMS.register("chitauri_rifle",
            () -> new ChitauriRifleItem(new Item.Properties()
                    .durability(240)
                    .rarity(Rarity.UNCOMMON)));

    /**
     * The attack-speed modifier of -2.8 against the player's base speed of 4 gives 1.2 attacks per
     * second; the 4 is added on top of the diamond tier's damage bonus.
     */
    public static final DeferredItem<SwordItem> BLADE = ITEMS.register("chitauri_blade",
            () -> new SwordItem(Tiers.DIAMOND, new Item.Properties()
                    .rarity(Rarity.UNCOMMON)
                    .attributes(SwordItem.createAttributes(Tiers.DIAMOND, 4, -2.8F))));

    /**
     * Grenades stack to 16 instead of the default 64.
     */
    public static final DeferredItem<PlasmaGrenadeItem> GRENADE = ITEMS.register("chitauri_plasma_grenade",
            () -> new PlasmaGrenadeItem(new Item.Properties().stacksTo(16)));

    /**
     * A 0.7 by 2.0 block hitbox with eyes at 1.7; clients track it within 10 chunks, and position
     * updates go out every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChitauriSurvivorEntity>> SURVIVOR =
            ENTITIES.register("chitauri_survivor", () -> EntityType.Builder.of(
                            ChitauriSurvivorEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.0F)
                    .eyeHeight(1.7F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("chitauri_survivor"));

    /**
     * The outer lambda is the supplier the register calls; the inner one implements
     * StructureType's single codec() method, returning the structure's codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<ChitauriWreckStructure>> WRECK =
            TYPES.register("chitauri_wreck", () -> () -> ChitauriWreckStructure.CODEC);

    /**
     * The cast selects the piece-type variant whose factory takes only the saved tag, so the
     * constructor reference fits; reusing the name chitauri_wreck from the structure type works
     * because the two live in different registries.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> WRECK_PIECE =
            PIECES.register("chitauri_wreck", () -> (StructurePieceType.ContextlessType) ChitauriWreckPiece::new);

    public static void register(IEventBus modBus) {
        PalladiumOre.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        TYPES.register(modBus);
        PIECES.register(modBus);
        modBus.addListener(WreckRegistry::attributes);
        modBus.addListener(WreckRegistry::fillTab);
    }

    /**
     * Supplies the survivor's default attribute set from the entity's own builder, so the living
     * entity has its attributes when it spawns.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(SURVIVOR.get(), ChitauriSurvivorEntity.attributes().build());
    }

    /**
     * Only the main tab is filled, palladium items first and then the wreck items, in the listed
     * order; events for any other tab add nothing.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(PalladiumOre.ORE_ITEM.get());
            event.accept(PalladiumOre.DEEP_ORE_ITEM.get());
            event.accept(PalladiumOre.RAW.get());
            event.accept(CHITAURI_ALLOY.get());
            event.accept(HULL_ITEM.get());
            event.accept(HULL_CONDUIT_ITEM.get());
            event.accept(RIFLE.get());
            event.accept(BLADE.get());
            event.accept(GRENADE.get());
        }
    }
}
