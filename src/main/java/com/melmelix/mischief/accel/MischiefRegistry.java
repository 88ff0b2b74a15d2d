/*
 * Declares deferred registers for the accelerator block, its block entity type and five sound
 * events under the melmelix namespace, and attaches them to the mod event bus. Each entry is built
 * lazily by its supplier when its registry fires. That lets the block entity supplier call
 * ACCELERATOR.get(), because blocks are registered before block entity types. register has to be
 * called with the mod bus during mod construction, or none of these holders receive values.
 */
package com.melmelix.mischief.accel;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mischief blocks, block entities and sound events.
 */
public final class MischiefRegistry {

    private MischiefRegistry() {}

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    /**
     * Destroy time -1 makes the block unbreakable in survival, and a 3,600,000 blast resistance
     * stops explosions from removing it. With no loot table and PushReaction.BLOCK, it also drops
     * nothing and pistons cannot move it. Only states whose PART is 1 give off light, at level 10;
     * every other part is dark.
     */
    public static final DeferredBlock<PortalAcceleratorBlock> ACCELERATOR = BLOCKS.register("portal_accelerator",
            () -> new PortalAcceleratorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(-1f, 3_600_000f)
                    .noLootTable()
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(PortalAcceleratorBlock.PART) == 1 ? 10 : 0)
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));

    /**
     * The supplier reads ACCELERATOR.get(), so it works only after the block has been registered.
     * The null passed to build is the data-fixer type, so no data fixing applies.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PortalAcceleratorBlockEntity>> ACCELERATOR_BE =
            BLOCK_ENTITIES.register("portal_accelerator", () -> BlockEntityType.Builder
                    .of(PortalAcceleratorBlockEntity::new, ACCELERATOR.get()).build(null));

    public static final DeferredRegister<net.minecraft.sounds.SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> ILLUSION =
            sound("gom.illusion");

    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> REVEAL =
            sound("gom.reveal");

    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> PORTAL =
            sound("gom.portal");

    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> RALLY =
            sound("gom.rally");

    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> COSMIC =
            sound("gom.cosmic");

    // Registers a variable-range sound event under the mod's namespace.
    private static DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> sound(
            String id) {
        // Variable-range events have their audible distance scaled by the volume they are played
        // at. The same id string serves as both the registry name and the event's location.
        return SOUNDS.register(id, () -> net.minecraft.sounds.SoundEvent
                .createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * Call this once with the mod event bus, because a DeferredRegister cannot be attached to a
     * second bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        SOUNDS.register(modBus);
    }
}
