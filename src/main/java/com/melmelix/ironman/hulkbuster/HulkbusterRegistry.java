/*
 * Declares the deferred registers for the Hulkbuster suit, its gantry blocks and block entities,
 * blueprint items and pilot attachment, and the keys of its two damage types. Each entry is built
 * lazily by its supplier only when its registry fills. The block entity suppliers therefore rely
 * on the gantry blocks already existing when they run. register() attaches every register to the
 * mod bus, adds the attribute and creative tab listeners, and starts the move sounds, networking,
 * deployment and ability setup.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.hulkbuster.deploy.HbDeployRegistry;
import com.melmelix.ironman.hulkbuster.moves.HbMoveSounds;
import com.melmelix.registry.ModTabs;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class HulkbusterRegistry {

    /**
     * Only static members are held here, so the class is never instantiated.
     */
    private HulkbusterRegistry() { }

    /**
     * Every register uses the "melmelix" namespace, so the ids given below resolve under this
     * mod.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items  ITEMS  = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    /**
     * Holds the pilot attachment, whose default is the NONE value and which is written through its
     * codec, so a pilot survives saving with whatever it is attached to.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES,
                    "melmelix");

    /** The suit entity. */
    public static final DeferredHolder<EntityType<?>, EntityType<HulkbusterEntity>> HULKBUSTER =
            ENTITIES.register("hulkbuster", () -> EntityType.Builder
                    .of(HulkbusterEntity::new, MobCategory.MISC)
                    .sized(2.6f, 4.45f)
                    .eyeHeight(4.05f)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(4)
                    .build("hulkbuster"));

    /**
     * Hardness 5 with blast resistance 1200 makes the controller slow to mine and very resistant
     * to explosions. noLootTable means breaking it drops nothing through a table, and noOcclusion
     * keeps neighbouring faces drawn around its open model.
     */
    public static final DeferredBlock<HulkbusterGantryBlock> GANTRY =
            BLOCKS.register("hulkbuster_gantry", () -> new HulkbusterGantryBlock(
                BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(5f, 1200f)
                    .sound(SoundType.ANVIL)
                    .noOcclusion()
                    .noLootTable()
                    .requiresCorrectToolForDrops()));

    /**
     * Uses the same properties as the controller, so both blocks of a gantry mine, sound and
     * resist explosions alike.
     */
    public static final DeferredBlock<HulkbusterGantryPartBlock> GANTRY_PART =
            BLOCKS.register("hulkbuster_gantry_part", () -> new HulkbusterGantryPartBlock(
                BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(5f, 1200f)
                    .sound(SoundType.ANVIL)
                    .noOcclusion()
                    .noLootTable()
                    .requiresCorrectToolForDrops()));

    /** The gantry controller's block entity and the part's. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HulkbusterGantryBlockEntity>>
            GANTRY_BE = BLOCK_ENTITIES.register("hulkbuster_gantry",
            () -> BlockEntityType.Builder.of(HulkbusterGantryBlockEntity::new, GANTRY.get()).build(null));

    /**
     * Each block entity type is valid only on its own block, and build(null) passes no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HulkbusterGantryPartBlockEntity>>
            PART_BE = BLOCK_ENTITIES.register("hulkbuster_gantry_part",
            () -> BlockEntityType.Builder.of(HulkbusterGantryPartBlockEntity::new, GANTRY_PART.get()).build(null));

    /**
     * stacksTo(1) keeps each gantry blueprint in its own slot.
     */
    public static final DeferredItem<HulkbusterGantryBlueprintItem>
            GANTRY_BLUEPRINT = ITEMS.register("hulkbuster_gantry_blueprint",
            () -> new HulkbusterGantryBlueprintItem(new Item.Properties().stacksTo(1)));

    /** The Mark 44 schematic sheet. One item serves every piece; the stack's piece decides which. */
    public static final DeferredItem<Mark44BlueprintItem>
            MARK44_BLUEPRINT = ITEMS.register("mark44_blueprint",
            () -> new Mark44BlueprintItem(new Item.Properties().stacksTo(1)));

    /** The pilot seated in the suit. */
    public static final Supplier<AttachmentType<HulkbusterPilot.Data>>
            PILOT = ATTACHMENTS.register("hulkbuster_pilot",
                    () -> AttachmentType
                        .builder(() -> HulkbusterPilot.Data.NONE)
                        .serialize(HulkbusterPilot.Data.CODEC)
                        .build());

    /** Punch damage type. */
    public static final ResourceKey<DamageType>
            PUNCH = ResourceKey.create(Registries.DAMAGE_TYPE,
                    MelmeLixMod.id("hulkbuster_punch"));
    /** Beam damage type. */
    public static final ResourceKey<DamageType>
            BEAM = ResourceKey.create(Registries.DAMAGE_TYPE,
                    MelmeLixMod.id("hulkbuster_beam"));

    /**
     * Must run while the mod bus is still open for registration, because each register has to be
     * attached before the registry events fire or its entries are never created.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ATTACHMENTS.register(modBus);
        HbMoveSounds.register(modBus);
        // Both listeners are mod-bus events, so they are added here alongside the registers rather
        // than on the game bus.
        modBus.addListener(HulkbusterRegistry::attributes);
        modBus.addListener(HulkbusterRegistry::fillTab);
        HulkbusterNet.register(modBus);
        HbDeployRegistry.register(modBus);
        // Unlike the calls above, this setup takes no event bus.
        HulkbusterAbilities.register();
    }

    /**
     * The suit is a living entity type, so it needs an attribute set. Without this put, spawning
     * it would fail for lack of attributes.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        // HULKBUSTER.get() resolves here because the event fires after the entity registry is
        // filled.
        event.put(HULKBUSTER.get(), HulkbusterEntity.attributes().build());
    }

    /** Adds the four Mark 44 sheets to the main tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // ResourceKeys are interned, so comparing references is enough to match the main tab.
        if (event.getTabKey() != ModTabs.MAIN.getKey()) return;
        // Adds one sheet for each piece index from 0 to 3, in that order, so the tab lists piece 0
        // first.
        for (int i = 0; i < 4; i++) {
            // Each sheet is the one Mark 44 blueprint item, distinguished only by the piece stored
            // on the stack.
            event.accept(Mark44Pieces.sheet(i));
        }
    }
}
