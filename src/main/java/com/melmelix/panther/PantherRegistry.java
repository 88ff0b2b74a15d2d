/*
 * Sets up the panther entries in the "melmelix" namespace through four deferred registers: the
 * herb item, the suit-state data component, the mastery XP attachment and the sound events. Each
 * entry is built lazily by its supplier, so a holder only resolves once its register is bound to
 * the mod bus. register(modBus) does that binding for all four and also hooks the creative-tab
 * listener, so it must run once during mod setup, before any holder's get() is used. The herb()
 * helper and the tab listener both read the item holder, so they depend on that setup having run.
 */
package com.melmelix.panther;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * All panther registration — the herb item, the suit-state data component, the mastery attachment and the sounds.
 */
public final class PantherRegistry {

    /**
     * The class only holds static registration fields and helpers and is never instantiated.
     */
    private PantherRegistry() {
    }

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
        DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "melmelix");
    /**
     * Attachment types go into NeoForge's own registry rather than a vanilla one, which is why
     * NeoForgeRegistries is used here.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * The suit state — saved and synced to clients.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<PantherState>> STATE =
        COMPONENTS.register("panther_state",
            () -> DataComponentType.<PantherState>builder()
                                   .persistent(PantherState.CODEC)
                                   .networkSynchronized(PantherState.STREAM)
                                   .build());

    /**
     * stacksTo(1) keeps every herb in its own slot, and fireResistant lets a dropped herb survive
     * fire and lava.
     */
    public static final DeferredItem<HeartHerbItem> HEART_SHAPED_HERB =
        ITEMS.register("heart_shaped_herb",
            () -> new HeartHerbItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    /**
     * Mastery XP. Saved, and copied on death so it survives dying.
     */
    public static final Supplier<AttachmentType<Float>> XP =
        ATTACHMENTS.register("panther_mastery",
            () -> AttachmentType.builder(() -> 0f)
                                .serialize(Codec.FLOAT)
                                .copyOnDeath()
                                .build());

    /**
     * Each sound's id string serves both as its registry name and, through MelmeLixMod.id, as the
     * event location, so a sound definition must use the same name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HERB = sound("panther.herb");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_DEPLOY = sound("panther.suit_deploy");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_RETRACT = sound("panther.suit_retract");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLAW_SWIPE = sound("panther.claw_swipe");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLAW_HIT = sound("panther.claw_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> FINISHER = sound("panther.finisher");
    public static final DeferredHolder<SoundEvent, SoundEvent> POUNCE = sound("panther.pounce");
    public static final DeferredHolder<SoundEvent, SoundEvent> LAND = sound("panther.land");
    public static final DeferredHolder<SoundEvent, SoundEvent> COUNTER = sound("panther.counter");
    public static final DeferredHolder<SoundEvent, SoundEvent> COUNTER_HIT = sound("panther.counter_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> KINETIC_ABSORB = sound("panther.kinetic_absorb");
    public static final DeferredHolder<SoundEvent, SoundEvent> KINETIC_FULL = sound("panther.kinetic_full");
    public static final DeferredHolder<SoundEvent, SoundEvent> KINETIC_BURST = sound("panther.kinetic_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> KINETIC_LANCE = sound("panther.kinetic_lance");
    /**
     * Panther Senses toggling — on and off.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SENSES_ON = sound("panther.senses_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> SENSES_OFF = sound("panther.senses_off");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLIMB = sound("panther.climb");

    /**
     * A variable-range event has no fixed hearing distance; how far it carries follows the volume
     * it is played at, for example 0.7f for the senses toggle.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * Builds a new one-item stack on each call, so callers can change or hand out the result
     * without affecting other stacks.
     */
    public static ItemStack herb() {
        return new ItemStack(HEART_SHAPED_HERB.get());
    }

    /**
     * All four registers must be bound before the mod bus fires registry events; a register bound
     * after that would leave its holders unresolved.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        ATTACHMENTS.register(modBus);
        SOUNDS.register(modBus);
        modBus.addListener(PantherRegistry::fillTab);
    }

    /**
     * Put the herb in the mod's main creative tab.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Tab events fire for every creative tab, and all of them except the mod's main tab are
        // skipped here.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(HEART_SHAPED_HERB.get());
        }
    }
}
