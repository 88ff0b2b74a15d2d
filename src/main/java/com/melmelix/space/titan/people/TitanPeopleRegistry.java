/*
 * Declares the "melmelix" registers for the Titanian entity, a steel block and its item, an ingot,
 * three foods, a spawn egg and the star chart. register() attaches the three registers and two
 * listeners to the mod event bus: one supplies the entity's attributes and the other adds the
 * items to the main creative tab. Entries are created only when the registries fire, so every
 * get() must run after registration.
 */
package com.melmelix.space.titan.people;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TitanPeopleRegistry {

    private TitanPeopleRegistry() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");

    /**
     * The entity uses the MISC category, with a hitbox 0.95 blocks wide and 2.8 tall, and is
     * tracked by clients within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TitanianEntity>> TITANIAN =
            ENTITIES.register("titanian", () -> EntityType.Builder.of(
                            TitanianEntity::new, MobCategory.MISC)
                    .sized(0.95f, 2.8f)
                    .clientTrackingRange(10)
                    .build("titanian"));

    /**
     * The egg takes the entity holder rather than the type, so the type resolves later; the two
     * ints are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> TITANIAN_EGG =
            ITEMS.register("titanian_spawn_egg", () -> new DeferredSpawnEggItem(
                    TITANIAN, 0x7B5AA0, 0x2E8C88, new Item.Properties()));

    public static final DeferredBlock<Block> TITAN_STEEL_BLOCK = BLOCKS.register("titan_steel_block",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(5.0f, 6.0f)
                    .sound(SoundType.METAL)));

    /**
     * TITAN_STEEL_BLOCK.get() sits inside the supplier, so it runs only when items register, by
     * which point blocks already exist.
     */
    public static final DeferredItem<BlockItem> TITAN_STEEL_BLOCK_ITEM =
            ITEMS.register("titan_steel_block", () -> new BlockItem(TITAN_STEEL_BLOCK.get(), new Item.Properties()));

    public static final DeferredItem<Item> TITAN_STEEL_INGOT =
            ITEMS.register("titan_steel_ingot", () -> new Item(new Item.Properties()));

    /**
     * A higher saturation modifier keeps hunger filled for longer. fast() makes the fruit quicker
     * to eat, and alwaysEdible() lets the honeycake be eaten on a full hunger bar.
     */
    public static final DeferredItem<Item> SUNFRUIT = ITEMS.register("titan_sunfruit",
            () -> new Item(new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(5).saturationModifier(0.7f).fast().build())));

    public static final DeferredItem<Item> SKYFISH_SKEWER = ITEMS.register("titan_skyfish_skewer",
            () -> new Item(new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(8).saturationModifier(0.85f).build())));

    public static final DeferredItem<Item> HONEYCAKE = ITEMS.register("titan_honeycake",
            () -> new Item(new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(7).saturationModifier(0.6f).alwaysEdible().build())));

    /**
     * The chart does not stack; each copy takes its own slot.
     */
    public static final DeferredItem<StarChartItem> STAR_CHART =
            ITEMS.register("titan_star_chart", () -> new StarChartItem(new Item.Properties().stacksTo(1)));

    /**
     * This must receive the mod bus before the registry events fire, or none of these entries will
     * exist.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(TitanPeopleRegistry::attributes);
        modBus.addListener(TitanPeopleRegistry::fillTab);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Supplies the attribute set built by TitanianEntity.attributes() for the Titanian type.
        event.put(TITANIAN.get(), TitanianEntity.attributes().build());
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Items go only into the mod's main tab, in the order accepted below.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(TITANIAN_EGG.get());
            event.accept(TITAN_STEEL_INGOT.get());
            event.accept(TITAN_STEEL_BLOCK_ITEM.get());
            event.accept(SUNFRUIT.get());
            event.accept(SKYFISH_SKEWER.get());
            event.accept(HONEYCAKE.get());
            event.accept(STAR_CHART.get());
        }
    }
}
