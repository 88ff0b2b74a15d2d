package com.melmelix.registry;

import com.melmelix.storm.StormBond;
import com.mojang.serialization.Codec;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The item data components shared across the mod: the gem slots of the gauntlet and the Cosmi-Rod,
 * the compass targets, the thunder weapons' bond and charge, and the stones' own counters. Every one
 * is saved with the stack and synchronised to clients.
 */
public final class ModComponents {
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "melmelix");

    /** The gems set in a gauntlet or a Cosmi-Rod, one stack a slot. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> GEM_SLOTS =
            COMPONENTS.register("gem_slots", () -> DataComponentType.<ItemContainerContents>builder()
                    .persistent(ItemContainerContents.CODEC).networkSynchronized(ItemContainerContents.STREAM_CODEC)
                    .cacheEncoding().build());

    /** Where a Temporal Compass or Cognitive Tracker points; absent while it has nothing to find. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> COMPASS_TARGET =
            COMPONENTS.register("compass_target", () -> DataComponentType.<GlobalPos>builder()
                    .persistent(GlobalPos.CODEC).networkSynchronized(GlobalPos.STREAM_CODEC).build());

    /** A thunder weapon holding a lightning charge; removed rather than set to false. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> CHARGED =
            COMPONENTS.register("charged", () -> DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());

    /** The bond between a thunder weapon and its owner. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<StormBond>> BOND =
            COMPONENTS.register("bond", () -> DataComponentType.<StormBond>builder()
                    .persistent(StormBond.CODEC).networkSynchronized(StormBond.STREAM_CODEC).build());

    /**
     * False marks a dormant, un-enchanted Mjolnir; an absent component reads as enchanted.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> MJOLNIR_ENCHANTED =
            COMPONENTS.register("mjolnir_enchanted", () -> DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());

    /** The Eye of Agamotto's look: SHUT, OPEN, EMPTY or AWAKE (see EyeItem). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> EYE_STATE =
            COMPONENTS.register("eye_state", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /** A Cosmi-Rod mended at the forge. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> COSMI_ROD_REPAIRED =
            COMPONENTS.register("cosmi_rod_repaired", () -> DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());

    /** A gauntlet scorched by the snap. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> BURNED =
            COMPONENTS.register("burned", () -> DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());

    /** A gauntlet bound to its wearer after the snap. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> BOUND =
            COMPONENTS.register("bound", () -> DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());

    /** A relic carried over from a universe that was reset. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> OLD_UNIVERSE =
            COMPONENTS.register("old_universe", () -> DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());

    /** Who let a bonded weapon go, so it does not fly straight back into their hand. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> RELEASED_BY =
            COMPONENTS.register("released_by", () -> DataComponentType.<UUID>builder()
                    .persistent(UUIDUtil.CODEC).networkSynchronized(UUIDUtil.STREAM_CODEC).build());

    /** The mastery a stone has earned, kept on the gem itself. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> STONE_XP =
            COMPONENTS.register("stone_xp", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /** The souls the Soul Stone holds. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SOUL_CHARGE =
            COMPONENTS.register("soul_charge", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    private ModComponents() {}
}
