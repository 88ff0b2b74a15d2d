/*
 * Declares the blocks, block items, loose items, two block entities, one sentry entity and the
 * sound events of the adventure content in deferred registers under the "melmelix" namespace,
 * along with resource keys for four data-driven damage types. Every block goes through block(),
 * which also registers a matching block item; block() and item() each append to the shared TAB
 * list while the class initialises. The list is then read back when the creative tab is built.
 * register() must be called once with the mod event bus so the registers, attribute and tab
 * listeners, setup work and worldgen bootstrap take effect; damage() turns a damage key into a
 * DamageSource at play time.
 */
package com.melmelix.space.adventure;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;
import com.melmelix.space.adventure.block.CryoPodBlock;
import com.melmelix.space.adventure.block.DistressBeaconBlock;
import com.melmelix.space.adventure.block.LiveConduitBlock;
import com.melmelix.space.adventure.block.ReactorCoreBlock;
import com.melmelix.space.adventure.block.ReactorCoreBlockEntity;
import com.melmelix.space.adventure.block.SalvageCrateBlock;
import com.melmelix.space.adventure.block.SalvageCrateBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Adventure content registry: the blocks of the ruined
 * ships and hazard fields, the salvage/asteroid/anomaly loot items, two
 * block-entities, the derelict sentry, its sounds, the adventure damage
 * types, and the worldgen bootstrap.
 */
public final class AdRegistry {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AdRegistry() {}

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * Collects each block item and loose item for the creative tab in declaration order. It must
     * be declared above the block and item fields because static fields initialise top to bottom,
     * and block() and item() add to it while those fields are being set.
     */
    private static final List<Supplier<? extends Item>> TAB = new ArrayList<>();

    // ---- Blocks -------------------------------------------------------

    private static BlockBehaviour.Properties hull(net.minecraft.world.level.material.MapColor colour) {
        // Shared base for ship plating: hardness 5, blast resistance 9, and no drops unless the
        // correct tool is used. Callers that chain a later strength() replace both numbers, as
        // DERELICT_PANEL does with 3.5/6.
        return BlockBehaviour.Properties.of()
            .mapColor(colour)
            .instrument(NoteBlockInstrument.BASEDRUM)
            .requiresCorrectToolForDrops()
            .strength(5.0F, 9.0F)
            .sound(SoundType.NETHERITE_BLOCK);
    }

    /** Ruined hull — the bulk material of every derelict. */
    public static final DeferredBlock<Block> DERELICT_HULL =
        simple("derelict_hull", hull(net.minecraft.world.level.material.MapColor.COLOR_GRAY));
    /** Hull with orange caution banding. */
    public static final DeferredBlock<Block> DERELICT_HULL_STRIPED =
        simple("derelict_hull_striped", hull(net.minecraft.world.level.material.MapColor.COLOR_ORANGE));
    /**
     * Same base numbers as the plain hull; only the map colour differs.
     */
    public static final DeferredBlock<Block> SCORCHED_HULL =
        simple("scorched_hull", hull(net.minecraft.world.level.material.MapColor.COLOR_BLACK));
    /**
     * Softer interior plating: the chained strength(3.5, 6) replaces the hull's 5/9, while the
     * base sound and tool requirement stay.
     */
    public static final DeferredBlock<Block> DERELICT_PANEL =
        simple("derelict_panel", hull(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_GRAY).strength(3.5F, 6.0F));
    public static final DeferredBlock<Block> DERELICT_DECK =
        simple("derelict_deck", hull(net.minecraft.world.level.material.MapColor.COLOR_GRAY).strength(4.0F, 7.0F));
    /** Cracked viewport glass: breakable, never suffocating. */
    public static final DeferredBlock<Block> DERELICT_GLASS =
        block("derelict_glass", () -> new TransparentBlock(BlockBehaviour.Properties.of()
            .mapColor(net.minecraft.world.level.material.MapColor.NONE)
            .strength(1.2F, 4.0F)
            .sound(SoundType.GLASS)
            .noOcclusion()
            .isValidSpawn((s, l, p, t) -> false)
            .isRedstoneConductor((s, l, p) -> false)
            .isSuffocating((s, l, p) -> false)
            .isViewBlocking((s, l, p) -> false)));
    /** Dim emergency lighting. */
    public static final DeferredBlock<Block> EMERGENCY_LIGHT =
        simple("emergency_light",
            hull(net.minecraft.world.level.material.MapColor.COLOR_ORANGE)
                .strength(2.0F, 4.0F).sound(SoundType.METAL).lightLevel(s -> 11));
    /** Kree composite plating. */
    public static final DeferredBlock<Block> KREE_HULL =
        simple("kree_hull", hull(net.minecraft.world.level.material.MapColor.COLOR_BLUE).strength(6.0F, 10.0F));
    /**
     * Same 6/10 strength as KREE_HULL but gives off light level 8 in every state.
     */
    public static final DeferredBlock<Block> KREE_TRIM =
        simple("kree_trim",
            hull(net.minecraft.world.level.material.MapColor.COLOR_CYAN)
                .strength(6.0F, 10.0F).lightLevel(s -> 8));
    /** Ancient hull — very hard and blast resistant. */
    public static final DeferredBlock<Block> ANCIENT_HULL =
        simple("ancient_hull", hull(net.minecraft.world.level.material.MapColor.COLOR_BLACK).strength(8.0F, 30.0F));
    /**
     * Shares ANCIENT_HULL's 8/30 strength and glows at level 12.
     */
    public static final DeferredBlock<Block> ANCIENT_GLYPH =
        simple("ancient_glyph",
            hull(net.minecraft.world.level.material.MapColor.GOLD)
                .strength(8.0F, 30.0F).lightLevel(s -> 12));
    /** Exposed power conduit. */
    public static final DeferredBlock<Block> LIVE_CONDUIT =
        block("live_conduit", () -> new LiveConduitBlock(hull(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_BLUE)
            .strength(3.0F, 6.0F).lightLevel(s -> 6)));
    /** The ship's power source; cannot be pushed by pistons. */
    public static final DeferredBlock<Block> REACTOR_CORE =
        block("reactor_core", () -> new ReactorCoreBlock(hull(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_GREEN)
            .strength(7.0F, 9.0F).lightLevel(s -> 14)
            .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));
    /**
     * Built from fresh properties rather than hull(), so it does not require a correct tool for
     * drops. CRATE_BE is bound to this block.
     */
    public static final DeferredBlock<Block> SALVAGE_CRATE =
        block("salvage_crate", () -> new SalvageCrateBlock(BlockBehaviour.Properties.of()
            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GRAY)
            .strength(3.0F, 6.0F).sound(SoundType.METAL)));
    /**
     * Light follows the LIT state property: level 9 when lit, 0 when not. The property is read
     * from DistressBeaconBlock, so the block's state definition must contain it.
     */
    public static final DeferredBlock<Block> DISTRESS_BEACON =
        block("distress_beacon", () -> new DistressBeaconBlock(BlockBehaviour.Properties.of()
            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_RED)
            .strength(3.0F, 6.0F).sound(SoundType.METAL).noOcclusion()
            .lightLevel(s -> s.getValue(DistressBeaconBlock.LIT) ? 9 : 0)));
    /**
     * Light is 7 while OCCUPIED is true and 2 otherwise, so an empty pod still glows faintly.
     */
    public static final DeferredBlock<Block> CRYO_POD =
        block("cryo_pod", () -> new CryoPodBlock(BlockBehaviour.Properties.of()
            .mapColor(net.minecraft.world.level.material.MapColor.ICE)
            .strength(3.0F, 6.0F).sound(SoundType.METAL).noOcclusion()
            .lightLevel(s -> s.getValue(CryoPodBlock.OCCUPIED) ? 7 : 2)));

    // ---- Asteroid field + anomaly --------------------------------------

    public static final DeferredBlock<Block> ASTEROID_ROCK =
        simple("asteroid_rock", rock(net.minecraft.world.level.material.MapColor.COLOR_BROWN, 2.2F));
    /**
     * The chained sound replaces rock()'s tuff sound. Hardness is 3.6 against 2.2 for plain
     * asteroid rock, and blast resistance stays at rock()'s 6.
     */
    public static final DeferredBlock<Block> DENSE_ASTEROID_ROCK =
        simple("dense_asteroid_rock",
            rock(net.minecraft.world.level.material.MapColor.DEEPSLATE, 3.6F).sound(SoundType.DEEPSLATE));
    /** Slippery asteroid ice. */
    public static final DeferredBlock<Block> ASTEROID_ICE =
        simple("asteroid_ice", BlockBehaviour.Properties.of()
            .mapColor(net.minecraft.world.level.material.MapColor.ICE)
            .strength(1.2F, 3.0F).friction(0.98F).sound(SoundType.GLASS).requiresCorrectToolForDrops());

    /**
     * The last two numbers are the inclusive experience range passed to ore(). Here 0 to 2, so a
     * broken block can drop no experience.
     */
    public static final DeferredBlock<Block> ASTEROID_IRON_ORE =
        ore("asteroid_iron_ore", rock(net.minecraft.world.level.material.MapColor.COLOR_BROWN, 3.0F), 0, 2);
    /**
     * Experience ranges rise with rarity: titanium 1–3, palladium 2–4, iridium 3–6, neutronium
     * 6–10.
     */
    public static final DeferredBlock<Block> ASTEROID_TITANIUM_ORE =
        ore("asteroid_titanium_ore", rock(net.minecraft.world.level.material.MapColor.COLOR_BROWN, 3.2F), 1, 3);
    public static final DeferredBlock<Block> ASTEROID_PALLADIUM_ORE =
        ore("asteroid_palladium_ore",
            rock(net.minecraft.world.level.material.MapColor.DEEPSLATE, 4.0F).sound(SoundType.DEEPSLATE), 2, 4);
    public static final DeferredBlock<Block> ASTEROID_IRIDIUM_ORE =
        ore("asteroid_iridium_ore",
            rock(net.minecraft.world.level.material.MapColor.DEEPSLATE, 4.5F).sound(SoundType.DEEPSLATE), 3, 6);
    /**
     * The hardest ore at 7.0, with its own sound and a faint light of 3.
     */
    public static final DeferredBlock<Block> NEUTRONIUM_ORE =
        ore("neutronium_ore",
            rock(net.minecraft.world.level.material.MapColor.COLOR_BLACK, 7.0F)
                .sound(SoundType.ANCIENT_DEBRIS).lightLevel(s -> 3), 6, 10);

    /**
     * Not built on rock(), so its blast resistance is 12 rather than 6.
     */
    public static final DeferredBlock<Block> GRAVITON_CLUSTER =
        simple("graviton_cluster", BlockBehaviour.Properties.of()
            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PURPLE)
            .strength(5.0F, 12.0F).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()
            .lightLevel(s -> 12));
    /**
     * Same construction as GRAVITON_CLUSTER, slightly softer (4.0) and brighter (13).
     */
    public static final DeferredBlock<Block> QUANTUM_BLOOM =
        simple("quantum_bloom", BlockBehaviour.Properties.of()
            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_CYAN)
            .strength(4.0F, 12.0F).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()
            .lightLevel(s -> 13));

    // ---- Items ---------------------------------------------------------

    public static final DeferredItem<Item> SALVAGED_WIRING = item("salvaged_wiring", Rarity.COMMON);
    /**
     * Each loose item differs only in id and rarity. Because these fields follow the blocks, the
     * items are added to TAB after every block item.
     */
    public static final DeferredItem<Item> THRUSTER_COIL = item("thruster_coil", Rarity.COMMON);
    public static final DeferredItem<Item> KREE_COMPOSITE = item("kree_composite", Rarity.UNCOMMON);
    public static final DeferredItem<Item> TARGETING_MATRIX = item("targeting_matrix", Rarity.UNCOMMON);
    public static final DeferredItem<Item> RAW_IRIDIUM = item("raw_iridium", Rarity.UNCOMMON);
    public static final DeferredItem<Item> IRIDIUM_INGOT = item("iridium_ingot", Rarity.UNCOMMON);
    public static final DeferredItem<Item> COMETARY_ICE = item("cometary_ice", Rarity.COMMON);
    public static final DeferredItem<Item> GRAVITON_CRYSTAL = item("graviton_crystal", Rarity.RARE);
    public static final DeferredItem<Item> QUANTUM_FILAMENT = item("quantum_filament", Rarity.RARE);
    public static final DeferredItem<Item> NEUTRONIUM_SHARD = item("neutronium_shard", Rarity.EPIC);

    // ---- Block entities --------------------------------------------------

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SalvageCrateBlockEntity>> CRATE_BE =
        BLOCK_ENTITIES.register("salvage_crate",
            () -> BlockEntityType.Builder.of(SalvageCrateBlockEntity::new,
                SALVAGE_CRATE.get()).build(null));

    /**
     * The supplier calls REACTOR_CORE.get() only when the block-entity register fires, so the
     * block must already be registered by then. The builder is given this single valid block, and
     * build(null) supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReactorCoreBlockEntity>> REACTOR_BE =
        BLOCK_ENTITIES.register("reactor_core",
            () -> BlockEntityType.Builder.of(ReactorCoreBlockEntity::new,
                REACTOR_CORE.get()).build(null));

    // ---- Entity ----------------------------------------------------------

    public static final DeferredHolder<EntityType<?>, EntityType<DerelictSentryEntity>> SENTRY =
        ENTITIES.register("derelict_sentry",
            () -> EntityType.Builder.of(DerelictSentryEntity::new, MobCategory.MONSTER)
                .sized(0.9F, 0.9F).eyeHeight(0.55F).clientTrackingRange(10).updateInterval(2)
                .fireImmune().build("derelict_sentry"));

    // ---- Sounds ------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> BEACON_PING = sound("ship.salvage.beacon_ping");
    /**
     * Each sound id carries the "ship.salvage." prefix. sound() uses it as both the registry name
     * and the event location.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SENTRY_WAKE = sound("ship.salvage.sentry_wake");
    public static final DeferredHolder<SoundEvent, SoundEvent> SENTRY_FIRE = sound("ship.salvage.sentry_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> REACTOR_PULSE = sound("ship.salvage.reactor_pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONDUIT_ZAP = sound("ship.salvage.conduit_zap");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAVITY_HUM = sound("ship.salvage.gravity_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> ION_CRACKLE = sound("ship.salvage.ion_crackle");
    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_SHIMMER = sound("ship.salvage.rift_shimmer");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRYO_THAW = sound("ship.salvage.cryo_thaw");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_MINE = sound("ship.salvage.laser_mine");

    // ---- Damage types --------------------------------------------------------

    public static final ResourceKey<DamageType> SHOCK = key("live_conduit");
    /**
     * These are only keys. The damage types themselves come from data, so damage() fails at play
     * time if a matching entry is absent.
     */
    public static final ResourceKey<DamageType> RADIATION = key("reactor_radiation");
    public static final ResourceKey<DamageType> SENTRY_SHOT = key("derelict_sentry");
    public static final ResourceKey<DamageType> ANOMALY_HARM = key("space_anomaly");

    // ---- helpers -------------------------------------------------------------

    private static BlockBehaviour.Properties rock(net.minecraft.world.level.material.MapColor colour, float hardness) {
        // Base for asteroid stone. Only hardness varies per caller, while blast resistance is
        // fixed at 6 unless a caller chains its own strength().
        return BlockBehaviour.Properties.of()
            .mapColor(colour)
            .instrument(NoteBlockInstrument.BASEDRUM)
            .requiresCorrectToolForDrops()
            .strength(hardness, 6.0F)
            .sound(SoundType.TUFF);
    }

    /**
     * Central path for every block. It registers the block lazily, gives it an item, and queues
     * that item for the creative tab.
     */
    private static DeferredBlock<Block> block(String id, Supplier<? extends Block> b) {
        // The supplier is not run here; the block object is created when the block registry fires
        // on the mod bus.
        DeferredBlock<Block> holder = BLOCKS.register(id, b);
        // The block item uses the same id as the block and default item properties.
        DeferredItem<BlockItem> item = ITEMS.registerSimpleBlockItem(holder);
        // Stores the deferred item rather than the item itself, since the item does not exist
        // until registration.
        TAB.add(item);
        return holder;
    }

    /**
     * The Properties object is built once, when the field initialises. The lambda then creates a
     * plain Block from it when the registry fires.
     */
    private static DeferredBlock<Block> simple(String id, BlockBehaviour.Properties p) {
        return block(id, () -> new Block(p));
    }

    /**
     * UniformInt.of includes both ends, so ore("…", p, 3, 6) drops 3, 4, 5 or 6 experience each
     * time the block drops experience.
     */
    private static DeferredBlock<Block> ore(String id, BlockBehaviour.Properties p, int xpMin, int xpMax) {
        return block(id, () -> new DropExperienceBlock(UniformInt.of(xpMin, xpMax), p));
    }

    /**
     * Registers an item with default properties apart from rarity and queues it for the creative
     * tab.
     */
    private static DeferredItem<Item> item(String id, Rarity rarity) {
        DeferredItem<Item> i = ITEMS.registerSimpleItem(id, new Item.Properties().rarity(rarity));
        TAB.add(i);
        return i;
    }

    /**
     * Uses a variable-range event, so the audible distance scales with the volume at play time.
     * The sound's location is formed from the same id through MelmeLixMod.id.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        // The same id string serves as the registry name and, through MelmeLixMod.id, as the
        // event's location.
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * The resource location is built through MelmeLixMod.id, so the same id string also names
     * the data file.
     */
    private static ResourceKey<DamageType> key(String id) {
        // Creates only a key; nothing is registered here.
        return ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id(id));
    }

    /**
     * Looks up the damage-type registry on the level's registry access, then the holder for the
     * given key. Either lookup throws when missing, for example when no data entry exists for the
     * key. The result carries no attacking or direct entity.
     */
    public static DamageSource damage(Level level, ResourceKey<DamageType> type) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type));
    }

    // ---- wiring ---------------------------------------------------------------

    public static void register(IEventBus modBus) {
        // The five deferred registers must be attached to the mod bus during mod construction. If
        // they are not, none of the fields above ever resolve and their get() calls fail.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // Supplies the sentry's attribute set when the bus asks for entity attributes.
        modBus.addListener(AdRegistry::attributes);
        // Fills the main creative tab from TAB whenever tab contents are built.
        modBus.addListener(AdRegistry::fillTab);
        // Cross-module links are wired on the main thread after common setup.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(AdLinks::wire));
        // Runs immediately, in the calling thread, after the registers and listeners are attached,
        // not inside a later event.
        AdWorldgen.bootstrap();
    }

    /**
     * Pairs the SENTRY type with the attribute set built from DerelictSentryEntity.attributes().
     * SENTRY.get() is valid here because this event follows entity registration.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(SENTRY.get(), DerelictSentryEntity.attributes().build());
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main tab gets the content; the event fires for every tab, and all others are
        // left untouched.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // Items are added in TAB order, so the tab shows blocks in field order followed by
            // loose items in field order.
            for (Supplier<? extends Item> i : TAB) {
                // Resolves each deferred holder to its registered item at the moment the tab is
                // built.
                event.accept(i.get());
            }
        }
    }
}
