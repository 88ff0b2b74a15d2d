/*
 * Creates the restaurant's registry entries under the "melmelix" namespace: four deferred
 * registers receive their entries while the static fields initialise, and `register` attaches all
 * four to the mod event bus. Holders such as PROP or PLATE resolve only after that bus has run
 * registration. `prop` builds prop states from PROP for `JemiahProps`, `PlateEntity.of` takes its
 * type from PLATE, and `fillTab` puts the dishes into the main creative tab. The private helpers
 * `dish` and `sound` keep each entry to one call.
 */
package com.melmelix.knowhere.restaurant;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrations for the restaurant: the generic prop block, the plate entity,
 * six dish items and four sounds. The dishes are added to the main creative tab.
 */
public final class JemiahRegistry {
    private JemiahRegistry() {}

    /**
     * All four registers use the same namespace, so every id below becomes "melmelix:<name>"; the
     * registers do nothing until `register(modBus)` hands them to the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    // ---- props: one block, model-driven --------------------------------

    public static final DeferredBlock<JemiahPropBlock> PROP =
            BLOCKS.register("jemiah_prop", () -> new JemiahPropBlock(BlockBehaviour.Properties
                    .of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .sound(SoundType.WOOD)
                    .strength(2.0F, 6.0F)
                    .noOcclusion()
                    .noLootTable()
                    .lightLevel(s -> JemiahPropBlock.light(s.getValue(JemiahPropBlock.KIND)))));

    /**
     * KIND and FACING must hold values the block's properties allow, or `setValue` throws;
     * `JemiahProps.stateAt` only calls this with a kind below 26 and a horizontal facing from
     * `from2DDataValue`.
     */
    public static BlockState prop(int kind, Direction facing) {
        return PROP.get().defaultBlockState()
                .setValue(JemiahPropBlock.KIND, kind)
                .setValue(JemiahPropBlock.FACING, facing);
    }

    // ---- the plate ------------------------------------------------------

    public static final DeferredHolder<EntityType<?>, EntityType<PlateEntity>> PLATE =
            ENTITIES.register("jemiah_plate", () -> EntityType.Builder
                    .<PlateEntity>of(PlateEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.2F)
                    .noSave()
                    .noSummon()
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .build("jemiah_plate"));

    // ---- the menu -------------------------------------------------------

    public static final DeferredItem<DishItem> MIXED_GRILL = dish(
            "boots_mixed_grill", Rarity.UNCOMMON, () -> new FoodProperties.Builder()
                    .nutrition(12).saturationModifier(1.0F)
                    .effect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 900, 0), 1.0F)
                    .effect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 900, 0), 1.0F)
                    .build());

    /**
     * Effect durations are in ticks at 20 per second, so 1200 here is 60 seconds and the grill's
     * 900 is 45; amplifier 0 is level I, and the 1.0 chance applies each effect on every meal.
     */
    public static final DeferredItem<DishItem> VOID_PEPPER_DUMPLINGS = dish(
            "void_pepper_dumplings", Rarity.COMMON, () -> new FoodProperties.Builder()
                    .nutrition(7).saturationModifier(0.6F)
                    .effect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0), 1.0F)
                    .build());

    /**
     * `usingConvertsTo(Items.BOWL)` gives the eater a bowl back once the risotto is eaten.
     */
    public static final DeferredItem<DishItem> GLOWCAP_RISOTTO = dish(
            "glowcap_risotto", Rarity.COMMON, () -> new FoodProperties.Builder()
                    .nutrition(8).saturationModifier(0.7F).usingConvertsTo(Items.BOWL)
                    .effect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1800, 0), 1.0F)
                    .effect(new MobEffectInstance(MobEffects.REGENERATION, 120, 0), 1.0F)
                    .build());

    public static final DeferredItem<DishItem> BRINEFISH_FILLET = dish(
            "brinefish_fillet", Rarity.COMMON, () -> new FoodProperties.Builder()
                    .nutrition(7).saturationModifier(0.8F)
                    .effect(new MobEffectInstance(MobEffects.WATER_BREATHING, 1500, 0), 1.0F)
                    .effect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 400, 0), 1.0F)
                    .build());

    /**
     * `fast()` shortens the eating time compared with the other dishes.
     */
    public static final DeferredItem<DishItem> STARFRUIT_TART = dish(
            "starfruit_tart", Rarity.COMMON, () -> new FoodProperties.Builder()
                    .nutrition(5).saturationModifier(0.5F).fast()
                    .effect(new MobEffectInstance(MobEffects.JUMP, 900, 0), 1.0F)
                    .effect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 0), 1.0F)
                    .build());

    /**
     * `alwaysEdible()` lets the pudding be eaten even when the hunger bar is full.
     */
    public static final DeferredItem<DishItem> NEBULA_PUDDING = dish(
            "nebula_pudding", Rarity.UNCOMMON, () -> new FoodProperties.Builder()
                    .nutrition(4).saturationModifier(0.6F).alwaysEdible()
                    .effect(new MobEffectInstance(MobEffects.ABSORPTION, 1200, 0), 1.0F)
                    .effect(new MobEffectInstance(MobEffects.LUCK, 2400, 0), 1.0F)
                    .build());

    /**
     * The food supplier is called inside the item supplier, so each FoodProperties is built when
     * the item registers, not when this class loads.
     */
    private static DeferredItem<DishItem> dish(String id, Rarity rarity,
                                               Supplier<FoodProperties> food) {
        // Every dish stacks to 16 and uses the `DishItem` class; only rarity and food differ
        // between them.
        return ITEMS.register(id, () -> new DishItem(new Item.Properties()
                .stacksTo(16).rarity(rarity).food(food.get())));
    }

    // Variable-range sounds.

    public static final DeferredHolder<SoundEvent, SoundEvent> SIZZLE = sound("jemiah.sizzle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHOP = sound("jemiah.chop");
    public static final DeferredHolder<SoundEvent, SoundEvent> PLATE_DOWN = sound("jemiah.plate");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL = sound("jemiah.bell");

    /**
     * The registry name and the sound's location come from the same string, so "jemiah.sizzle"
     * must match the sound definition under the mod's namespace; a variable-range event takes its
     * hearing range from the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                MelmeLixMod.id(name)));
    }

    /**
     * This must run on the mod bus while the mod is being constructed; registering any of these
     * registers later is too late for their entries to be created.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // The tab-contents event fires on the mod bus, which is why the listener goes here and not
        // on the game bus.
        modBus.addListener(JemiahRegistry::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Any other tab returns at once, so the dishes appear only in the main tab.
        if (event.getTabKey() != ModTabs.MAIN.getKey()) return;
        // The order of this list is the order the dishes show in the tab.
        for (var dish : List.of(MIXED_GRILL, VOID_PEPPER_DUMPLINGS, GLOWCAP_RISOTTO,
                BRINEFISH_FILLET, STARFRUIT_TART, NEBULA_PUDDING)) {
            event.accept(dish.get());
        }
    }
}
