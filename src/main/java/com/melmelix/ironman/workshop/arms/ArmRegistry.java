/*
 * Declares the workshop arm's deferred registers and their entries, then wires them into the mod
 * event bus through register. Entries are suppliers resolved during the registry events, so the
 * item and the block entity type can call ARM.get() inside their suppliers, because blocks are
 * registered before items and block entity types. After registration, common setup queues
 * BenchArms.install, ArmResearch.init and ArmSet.register to run in that order on the main thread,
 * and the creative tab event adds the block item and the blueprint to the main tab.
 */
package com.melmelix.ironman.workshop.arms;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The workshop arm's registries: the block, its item, the blueprint item,
 * the block entity and its sounds.
 */
public final class ArmRegistry {
    private ArmRegistry() {
    }

    /**
     * All four registers use the "melmelix" namespace, so the ids registered here resolve to
     * melmelix:<name>.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister
            .create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT,
            "melmelix");

    /**
     * The block the kit assembles.
     */
    public static final DeferredBlock<WorkshopArmBlock> ARM = BLOCKS.register("workshop_arm",
            () -> new WorkshopArmBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(s -> 3)));

    /**
     * The supplier reads ARM.get(), so it must only be resolved after the block registry event; a
     * stack holds at most 2.
     */
    public static final DeferredItem<BlockItem> ARM_ITEM = ITEMS.register("workshop_arm",
            () -> new BlockItem(ARM.get(), new Item.Properties()
                    .stacksTo(2)
                    .rarity(Rarity.RARE)));

    /**
     * The blueprint that teaches the recipe.
     */
    public static final DeferredItem<WorkshopArmBlueprintItem> BLUEPRINT = ITEMS.register(
            "workshop_arm_blueprint",
            () -> new WorkshopArmBlueprintItem(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.UNCOMMON)));

    /**
     * Valid only for the ARM block; build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WorkshopArmBlockEntity>> ARM_BE = BLOCK_ENTITIES
            .register("workshop_arm", () -> BlockEntityType.Builder
                    .of(WorkshopArmBlockEntity::new, ARM.get())
                    .build(null));

    /**
     * Each sound is registered under its dotted id; createVariableRangeEvent gives events whose
     * hearing range grows with volume.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SERVO = sound("arm.workshop_arm.servo");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNFOLD = sound("arm.workshop_arm.unfold");
    public static final DeferredHolder<SoundEvent, SoundEvent> FOLD = sound("arm.workshop_arm.fold");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOOL = sound("arm.workshop_arm.tool");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP = sound("arm.workshop_arm.grip");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHUTE = sound("arm.workshop_arm.chute");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHIRP = sound("arm.workshop_arm.chirp");
    public static final DeferredHolder<SoundEvent, SoundEvent> TAP = sound("arm.workshop_arm.tap");

    /**
     * The same string serves as the register key and is passed to MelmeLixMod.id for the event's
     * own location.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * Must be called with the mod event bus while the mod is constructed, before registry events
     * fire, or the deferred entries are never registered and get() on them fails.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // setup and fillTab are attached as listeners, each handling the event type taken from its
        // parameter.
        modBus.addListener(ArmRegistry::setup);
        modBus.addListener(ArmRegistry::fillTab);
    }

    private static void setup(FMLCommonSetupEvent event) {
        // enqueueWork runs the lambda on the main thread after the parallel setup phase;
        // ArmSet.register reads ArmKit.KIT, which loads ArmKit and runs its static block to build
        // the model.
        event.enqueueWork(() -> {
            BenchArms.install();
            ArmResearch.init();
            ArmSet.register();
        });
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main mod tab receives the entries, the block item first and then the blueprint.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(ARM_ITEM.get());
            event.accept(BLUEPRINT.get());
        }
    }
}
