/*
 * Sets up the Rider's registrations under the "melmelix" namespace: two items, three player
 * attachments for the flame aura's state and learned moves, three client-bound packets, and
 * creative-tab entries. The static fields only queue these entries in their deferred registers.
 * They become real once register hands those registers to the mod event bus, which must happen
 * during mod setup before registry events fire. Packet handlers defer their work to the client's
 * main thread and pass along the local world's game time, or 0 when no player exists yet.
 */
package com.melmelix.rider;

import com.melmelix.registry.ModTabs;
import com.melmelix.rider.armor.RiderArmor;
import com.melmelix.rider.lucifer.Lucifer;
import com.melmelix.rider.moves.RiderUnlocks;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Deferred registrations and wiring for the Rider. */
public final class RiderRegistry {

    /**
     * Each entry added here is created lazily by its supplier when the registry event fires, so
     * item constructors never run during class loading.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * Attachment values are saved through their codecs, so flame state and unlocks persist with
     * the player's data.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "melmelix");

    /** Whether the Rider's flame aura is currently on. */
    public static final Supplier<AttachmentType<Boolean>> FLAME_ON =
            ATTACHMENTS.register("rider_flame_on", () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL).build());

    /** Remaining flame ticks. */
    public static final Supplier<AttachmentType<Integer>> FLAME_TICKS =
            ATTACHMENTS.register("rider_flame_ticks", () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT).build());

    /** Learned Rider soul moves, kept across death (copyOnDeath). See {@link RiderUnlocks}. */
    public static final Supplier<AttachmentType<RiderUnlocks.Data>> UNLOCKS =
            ATTACHMENTS.register("rider_unlocks", () -> AttachmentType.builder(() -> RiderUnlocks.Data.EMPTY)
                    .serialize(RiderUnlocks.Data.CODEC)
                    .copyOnDeath()
                    .build());

    // --- Items ---
    public static final DeferredItem<Item> UNSIGNED_CONTRACT = ITEMS.register("unsigned_contract",
            () -> new UnsignedContractItem(new Item.Properties()
                    .stacksTo(16).rarity(Rarity.UNCOMMON)));
    /**
     * Only this contract goes into the main creative tab; the unsigned one is registered but not
     * added by fillTab.
     */
    public static final DeferredItem<Item> DEVILS_CONTRACT = ITEMS.register("devils_contract",
            () -> new DevilsContractItem(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    private RiderRegistry() {}

    /** Registers everything on the mod event bus. */
    public static void register(IEventBus modBus) {
        // Both deferred registers must be attached to the bus, or their queued entries are never
        // registered.
        ITEMS.register(modBus);
        ATTACHMENTS.register(modBus);
        RiderArmor.register(modBus);
        Lucifer.register(modBus);
        modBus.addListener(RiderRegistry::fillTab);
        modBus.addListener(RiderRegistry::payloads);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // The registrar's version string tags every packet registered below.
        PayloadRegistrar r = event.registrar("rider1");
        r.playToClient(FlameOnPayload.TYPE, FlameOnPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    // A null player means no local world yet, so 0 is used as the game time.
                    Player me = ctx.player();
                    long now = me == null ? 0L : me.level().getGameTime();
                    Rider.receive(payload.player(), payload.on(), payload.animate(), now);
                }));
        r.playToClient(FlameTimePayload.TYPE, FlameTimePayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    Player me = ctx.player();
                    Rider.receiveTime(payload.left(), payload.total(), me == null ? 0L : me.level().getGameTime());
                }));
        // The unlock packet is forwarded unchanged to RiderUnlocks on the main thread.
        r.playToClient(RiderUnlocks.Payload.TYPE, RiderUnlocks.Payload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> RiderUnlocks.receive(payload)));
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Tab keys are compared with ==, so the items are added only to the main tab.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(DEVILS_CONTRACT.get());
            RiderArmor.tabItems().forEach(event::accept);
        }
    }
}
