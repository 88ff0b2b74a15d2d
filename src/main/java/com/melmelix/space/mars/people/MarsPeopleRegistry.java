/*
 * Declares the Martian content as deferred entries that NeoForge fills in when the registries are
 * built, then wires them to the mod event bus. register attaches the three registers, starts the
 * Mars settlement worldgen hook and adds two listeners. One listener supplies the attribute set
 * for the Martian type, and the other adds every item declared here to the main creative tab.
 * Entries are read through their holders' get(), which works only after registration has run.
 */
package com.melmelix.space.mars.people;

import com.melmelix.registry.ModTabs;
import com.melmelix.space.mars.MarsSettlement;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.DropExperienceBlock;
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

/**
 * Registers the Martian entity, its spawn egg, items and the hematite ore block in the
 * melmelix namespace.
 */
public final class MarsPeopleRegistry {
  private MarsPeopleRegistry() {
  }

  public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE,
      "melmelix");
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");

  /**
   * The Martian is 0.75 blocks wide and 2.4 tall, and clients track it within 10 chunks.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<MartianEntity>> MARTIAN = ENTITIES.register(
      "martian",
      () -> EntityType.Builder.of(MartianEntity::new, MobCategory.MISC)
          .sized(0.75F, 2.4F)
          .clientTrackingRange(10)
          .build("martian"));

  /**
   * The egg receives the MARTIAN holder rather than the type, so the entity is resolved lazily;
   * the two ints are the egg's base and spot colours.
   */
  public static final DeferredItem<DeferredSpawnEggItem> MARTIAN_EGG = ITEMS.register(
      "martian_spawn_egg",
      () -> new DeferredSpawnEggItem(MARTIAN, 0xB4583A, 0x3FB8A8, new Item.Properties()));

  public static final DeferredItem<Item> MINERAL_THREAD = ITEMS.register(
      "martian_thread",
      () -> new Item(new Item.Properties()));

  public static final DeferredItem<Item> HEMATITE = ITEMS.register(
      "mars_hematite",
      () -> new Item(new Item.Properties()));

  /**
   * Restores 3 hunger points, with saturation of 3 × 0.5 × 2 = 3.
   */
  public static final DeferredItem<Item> DUSTROOT = ITEMS.register(
      "martian_dustroot",
      () -> new Item(new Item.Properties()
          .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.5F).build())));

  /**
   * Restores 7 hunger points, with saturation of 7 × 0.75 × 2 = 10.5.
   */
  public static final DeferredItem<Item> ROOTBREAD = ITEMS.register(
      "martian_rootbread",
      () -> new Item(new Item.Properties()
          .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.75F).build())));

  /**
   * Drops 0 to 2 experience at random when mined and drops nothing unless broken with the correct
   * tool; hardness is 2.5 and blast resistance 3.
   */
  public static final DeferredBlock<DropExperienceBlock> HEMATITE_ORE = BLOCKS.register(
      "mars_hematite_ore",
      () -> new DropExperienceBlock(
          UniformInt.of(0, 2),
          BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).requiresCorrectToolForDrops()
              .strength(2.5F, 3.0F)
              .sound(SoundType.STONE)));

  /**
   * Shares its id with the block, which is allowed because blocks and items live in separate
   * registries; the supplier reads HEMATITE_ORE, so the block must already be registered when the
   * item is built.
   */
  public static final DeferredItem<BlockItem> HEMATITE_ORE_ITEM = ITEMS.register(
      "mars_hematite_ore",
      () -> new BlockItem(HEMATITE_ORE.get(), new Item.Properties()));

  public static void register(IEventBus modBus) {
    ENTITIES.register(modBus);
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    MarsSettlement.init();
    modBus.addListener(MarsPeopleRegistry::attributes);
    modBus.addListener(MarsPeopleRegistry::fillTab);
  }

  private static void attributes(EntityAttributeCreationEvent event) {
    event.put(MARTIAN.get(), MartianEntity.attributes().build());
  }

  private static void fillTab(BuildCreativeModeTabContentsEvent event) {
    // Only the main tab is filled, and items appear in the order they are accepted.
    if (event.getTabKey() == ModTabs.MAIN.getKey()) {
      event.accept(MARTIAN_EGG.get());
      event.accept(MINERAL_THREAD.get());
      event.accept(HEMATITE.get());
      event.accept(HEMATITE_ORE_ITEM.get());
      event.accept(DUSTROOT.get());
      event.accept(ROOTBREAD.get());
    }
  }
}
