/*
 * Declares four deferred registers (blocks, items, entity types and sound events), all in the
 * melmelix namespace, and fills them through static field initialisers, so every entry exists as a
 * holder as soon as the class loads. The suppliers passed to each register only run when the
 * registers are attached to the mod bus by register and the bus fires its registry events, so
 * calling get() on any holder before then fails. register also adds a listener that gives
 * attribute maps to the four mob types.
 */
package com.melmelix.pointbreak.jotun;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Jotunheim's blocks, items, entities, attributes and sound catalogue; every id is namespaced {@code melmelix:}.
 */
public final class JotunRegistry {

    private JotunRegistry() {
    }

    /**
     * All four registers share the melmelix namespace, so every id below resolves to
     * melmelix:<name>.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    /**
     * Items live in a separate registry from blocks, so an item may reuse a block's id, as the
     * casket item does.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /** Unbreakable, immovable ice based on vanilla ice, dropping no loot. */
    public static final DeferredBlock<JotunIceBlock> JOTUN_ICE = BLOCKS.register("jotun_ice", () -> new JotunIceBlock(
            BlockBehaviour.Properties.ofFullCopy(Blocks.ICE).strength(-1.0f, 3_600_000.0f).noLootTable()
                    .pushReaction(PushReaction.BLOCK)));

    /** The casket: unbreakable, immovable, glass-sounding, non-occluding and lit at level 13. */
    public static final DeferredBlock<CasketBlock> CASKET = BLOCKS.register("casket_of_ancient_winters",
            () -> new CasketBlock(BlockBehaviour.Properties.of().mapColor(MapColor.ICE)
                    .strength(-1.0f, 3_600_000.0f).noLootTable().sound(SoundType.GLASS).noOcclusion()
                    .lightLevel(state -> 13).pushReaction(PushReaction.BLOCK)));

    /**
     * The supplier reads CASKET.get(), so it can only run after the block registry has been
     * filled; the resulting item shares the block's id and stacks to one.
     */
    public static final DeferredItem<CasketItem> CASKET_ITEM = ITEMS.register("casket_of_ancient_winters",
            () -> new CasketItem(CASKET.get(), new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /** The Jotun Ice Spear and Trickster's Dagger: plain single-stack items. */
    public static final DeferredItem<Item> ICE_SPEAR = ITEMS.register("jotun_ice_spear",
            () -> new Item(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<Item> DAGGER = ITEMS.register("trickster_dagger",
            () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * Hitbox is 1.5 wide by 3.6 tall, with eyes at 3.2; clients track it within 10 chunks and
     * receive position updates every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostGiantEntity>> FROST_GIANT =
            ENTITIES.register("frost_giant", () -> EntityType.Builder.of(FrostGiantEntity::new, MobCategory.MONSTER)
                    .sized(1.5f, 3.6f).eyeHeight(3.2f).clientTrackingRange(10).updateInterval(2)
                    .build("frost_giant"));

    /**
     * Registered under MISC rather than MONSTER, yet it still gets an attribute map in attributes
     * below. It updates every tick, twice as often as the giant.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TricksterEntity>> TRICKSTER =
            ENTITIES.register("jotun_trickster", () -> EntityType.Builder.of(TricksterEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.9f).eyeHeight(1.62f).clientTrackingRange(10).updateInterval(1)
                    .build("jotun_trickster"));

    /**
     * The explicit type witness on of() pins the builder to IceShardEntity. No eye height is set,
     * so the builder's default is used. The shard gets no put in attributes, so it is not treated
     * as a living mob with attributes here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IceShardEntity>> SHARD =
            ENTITIES.register("jotun_shard", () -> EntityType.Builder.<IceShardEntity>of(IceShardEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(6).updateInterval(1)
                    .build("jotun_shard"));

    /**
     * Its hitbox is 2.7 wide by 2.9 tall, with eyes at 2.3.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostBeastEntity>> FROST_BEAST =
            ENTITIES.register("jotun_frost_beast", () -> EntityType.Builder.of(FrostBeastEntity::new, MobCategory.MONSTER)
                    .sized(2.7f, 2.9f).eyeHeight(2.3f).clientTrackingRange(10).updateInterval(2)
                    .build("jotun_frost_beast"));

    /**
     * This is the largest hitbox registered here, 3.4 by 5.2, and the only one tracked out to 12
     * chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostHoundEntity>> FROST_HOUND =
            ENTITIES.register("jotun_frost_hound", () -> EntityType.Builder.of(FrostHoundEntity::new, MobCategory.MONSTER)
                    .sized(3.4f, 5.2f).eyeHeight(4.3f).clientTrackingRange(12).updateInterval(2)
                    .build("jotun_frost_hound"));

    /**
     * Registers a sound event under the dotted id it is given, for example "jotun.wind", and
     * returns its holder.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        // MelmeLixMod.id builds the event's location from the same id. A variable-range event's
        // audible distance follows the volume it is played at.
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    // -- Creature voices --------------------------------------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> WIND = sound("jotun.wind");
    /**
     * Each sound field calls sound() during static initialisation in declaration order. This works
     * only because SOUNDS is declared and assigned above these fields.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound("jotun.giant_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHATTER = sound("jotun.shatter");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLINK = sound("jotun.blink");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOLT = sound("jotun.bolt");
    // -- Frost Beast voices -----------------------------------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAST_ROAR = sound("jotun.beast_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAST_GROWL = sound("jotun.beast_growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAST_BREATH = sound("jotun.beast_breath");
    // -- World voices -----------------------------------------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> ICE_CRACK = sound("jotun.ice_crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRIDGE_COLLAPSE = sound("jotun.bridge_collapse");
    public static final DeferredHolder<SoundEvent, SoundEvent> LANDING = sound("jotun.landing");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_BURST = sound("jotun.gate_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> KING_BOOM = sound("jotun.king_boom");
    // -- Music ------------------------------------------------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_RAID = sound("jotun.music.raid");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_BEAST = sound("jotun.music.beast");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_KING = sound("jotun.music.king");
    // -- Stings -----------------------------------------------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> STING_ARRIVE = sound("jotun.sting.arrive");
    public static final DeferredHolder<SoundEvent, SoundEvent> STING_BEAST = sound("jotun.sting.beast");
    public static final DeferredHolder<SoundEvent, SoundEvent> STING_KING = sound("jotun.sting.king");
    public static final DeferredHolder<SoundEvent, SoundEvent> STING_ODIN = sound("jotun.sting.odin");
    public static final DeferredHolder<SoundEvent, SoundEvent> STING_WIN = sound("jotun.sting.win");
    // -- Frost Hound voices -----------------------------------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUND_HOWL = sound("jotun.hound_howl");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUND_GROWL = sound("jotun.hound_growl");

    /**
     * This must be called once with the mod event bus, before that bus fires its registry events;
     * otherwise none of the suppliers above ever run. The four registers are independent of one
     * another, so their order here does not matter.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // A mob entity type needs an attribute map before it can spawn. This listener supplies
        // those maps on the same mod bus.
        modBus.addListener(JotunRegistry::attributes);
    }

    /**
     * Each put pairs a registered type with the builder from its entity class. get() is safe here
     * because entity types are already registered by the time the attribute creation event is
     * fired.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(FROST_GIANT.get(), FrostGiantEntity.attributes().build());
        event.put(TRICKSTER.get(), TricksterEntity.attributes().build());
        event.put(FROST_BEAST.get(), FrostBeastEntity.attributes().build());
        event.put(FROST_HOUND.get(), FrostHoundEntity.attributes().build());
    }
}
