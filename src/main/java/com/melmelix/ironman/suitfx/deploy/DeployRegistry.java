/*
 * Declares every registry entry the case and band need, on four deferred registers that register()
 * attaches to the mod bus. The holders resolve only after that, so code such as
 * DeployRegistry.RECALL_BAND.get() must run after registration. The stored-suit data components
 * and the pod-bond attachment share the codecs defined on StoredSuit and RecallBandData.
 */
package com.melmelix.ironman.suitfx.deploy;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The case and the band: registries, data components, attachments and the two entity types. */
public final class DeployRegistry {

    private DeployRegistry() {}

    /**
     * All four registers use the "melmelix" namespace. They take effect only after
     * register(modBus) is called.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * The "suit_case" id is reused by the component, the item and the entity. Each sits in a
     * different registry, so the ids do not clash.
     */
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "melmelix");

    /** The suit stored in the case item; persistent and synced to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<StoredSuit>> SUIT_CASE =
            COMPONENTS.register("suit_case", () -> DataComponentType.<StoredSuit>builder()
                    .persistent(StoredSuit.CODEC)
                    .networkSynchronized(StoredSuit.STREAM)
                    .build());

    /** The band's linked design and the stored suit; persistent and synced to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RecallBandData>> RECALL_BAND_DATA =
            COMPONENTS.register("recall_band", () -> DataComponentType.<RecallBandData>builder()
                    .persistent(RecallBandData.CODEC)
                    .networkSynchronized(RecallBandData.STREAM)
                    .build());

    /**
     * POD_BOND defaults to RecallBandData.BLANK, an immutable record, so one shared default
     * instance is fine. copyOnDeath keeps the bond and any stored suit after respawn.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");
    /** The player's bond to a pod. Serialized and kept across death. */
    public static final java.util.function.Supplier<AttachmentType<RecallBandData>> POD_BOND =
            ATTACHMENTS.register("pod_bond", () -> AttachmentType.builder(() -> RecallBandData.BLANK)
                    .serialize(RecallBandData.CODEC)
                    .copyOnDeath()
                    .build());
    /** Boolean flag on the player; not serialized. */
    public static final java.util.function.Supplier<AttachmentType<Boolean>> POD_BOND_HOME =
            ATTACHMENTS.register("pod_bond_home",
                    () -> AttachmentType.<Boolean>builder(() -> Boolean.FALSE).build());

    // ---- Items --------------------------------------------------------------------------
    public static final DeferredItem<SuitCaseItem> SUIT_CASE_ITEM = ITEMS.register("suit_case",
            () -> new SuitCaseItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));

    /**
     * The registered id is "suit_recall_band", unlike the field name and the "recall_band"
     * component id.
     */
    public static final DeferredItem<RecallBandItem> RECALL_BAND = ITEMS.register("suit_recall_band",
            () -> new RecallBandItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));

    // ---- Entities -----------------------------------------------------------------------
    public static final DeferredHolder<EntityType<?>, EntityType<SuitCaseEntity>> SUIT_CASE_ENTITY =
            ENTITIES.register("suit_case",
                    () -> EntityType.Builder.<SuitCaseEntity>of(SuitCaseEntity::new, MobCategory.MISC)
                            .sized(0.75f, 0.6f).clientTrackingRange(10).updateInterval(2)
                            .fireImmune().build("suit_case"));

    /**
     * The pod is 1 block wide and 2 tall. It sends position updates every tick and is tracked two
     * chunks further than the case, which updates every 2 ticks. noSummon keeps it out of the
     * summon command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SuitPodEntity>> SUIT_POD =
            ENTITIES.register("suit_pod",
                    () -> EntityType.Builder.<SuitPodEntity>of(SuitPodEntity::new, MobCategory.MISC)
                            .sized(1.0f, 2.0f).clientTrackingRange(12).updateInterval(1)
                            .fireImmune().noSummon().build("suit_pod"));

    /**
     * All four registers must be attached to the mod bus before registry events fire, or their
     * holders never resolve.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        ATTACHMENTS.register(modBus);
    }
}
