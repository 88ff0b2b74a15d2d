/*
 * Registers the vibranium shield item, its thrown entity type and ten sound events through three
 * deferred registers, and adds the item to the mod's main creative tab. The holders declared here
 * resolve with get() only after register(modBus) has attached the registers to the mod event bus
 * and registration has run. register also adds the creative-tab listener. The holding helper lets
 * other code ask whether a player has a shield in hand that is not broken.
 */
package com.melmelix.vibranium;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The shield's registrations: the item, its thrown entity and its sounds.
 */
public final class VibraniumShields {

    /**
     * All three registers use the melmelix namespace, so every id here is
     * melmelix:<name>.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    /**
     * Entity types, such as the thrown shield below, are registered here.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    /**
     * Sound events are added through the sound helper, so each one gets its registry name straight
     * from the string passed in.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * The supplier runs during registration, not at class load. It builds the item with 3000
     * durability, fire resistance and epic rarity.
     */
    public static final DeferredItem<VibraniumShieldItem> VIBRANIUM_SHIELD = ITEMS.register(
            "vibranium_shield",
            () -> new VibraniumShieldItem(new Item.Properties()
                    .durability(3000)
                    .fireResistant()
                    .rarity(Rarity.EPIC)));

    /** The thrown shield. */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownVibraniumShield>> THROWN =
            ENTITIES.register("thrown_vibranium_shield",
                    () -> EntityType.Builder.<ThrownVibraniumShield>of(ThrownVibraniumShield::new, MobCategory.MISC)
                            .sized(0.8F, 0.3F)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .fireImmune()
                            .noSummon()
                            .build("thrown_vibranium_shield"));

    // ---------------------------------------------------------------------
    // Sounds. Variable-range events, registered as melmelix:shield.<x>.
    // ---------------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> CLANG        = sound("shield.clang");
    /**
     * Each of these constants calls sound() during static initialisation, which only queues the
     * entry. get() is valid only after registration.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DEFLECT      = sound("shield.deflect");
    public static final DeferredHolder<SoundEvent, SoundEvent> THROW        = sound("shield.throw");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICOCHET     = sound("shield.ricochet");
    public static final DeferredHolder<SoundEvent, SoundEvent> CATCH        = sound("shield.catch");
    public static final DeferredHolder<SoundEvent, SoundEvent> PARRY        = sound("shield.parry");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAGNET       = sound("shield.magnet");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE_HIT   = sound("shield.charge_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE_WALL  = sound("shield.charge_wall");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLAM         = sound("shield.slam");

    /**
     * This class only holds static registrations and helpers, so it is never instantiated.
     */
    private VibraniumShields() {}

    /**
     * True if either hand holds an unbroken vibranium shield.
     */
    public static boolean holding(Player player) {
        // A null player counts as not holding, so callers may pass a missing player.
        if (player == null) {
            return false;
        }
        // Both hands are checked, and the first qualifying one returns true. With a broken shield
        // in the main hand and a whole one in the off hand, the loop still reaches the off hand
        // and returns true.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (VibraniumShieldItem.is(stack) && !VibraniumShieldItem.broken(stack)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // The registry name is the raw name, and the event's location comes from
        // MelmeLixMod.id(name). A variable-range event's audible distance scales with the volume
        // it is played at.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    /**
     * Call this once, with the mod event bus, during mod construction. The registers and the tab
     * listener do nothing until it runs.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // The listener runs for every creative tab being built, and fillTab filters for the main
        // one.
        modBus.addListener(VibraniumShields::fillTab);
    }

    private static void fillTab(final BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // Tabs are built after registration, so the item holder already resolves here.
            event.accept(VIBRANIUM_SHIELD.get());
        }
    }
}
