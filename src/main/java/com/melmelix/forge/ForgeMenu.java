package com.melmelix.forge;

import com.melmelix.network.ForgeMenuPayload;
import com.melmelix.npc.NpcEntity;
import com.melmelix.registry.ModComponents;
import com.melmelix.ronan.CosmiRodItem;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Forge menu helpers: the offers sent to the client, cost checks against a player's inventory,
 * and routing a chosen offer back to the smith that made it.
 */
public final class ForgeMenu {

    private ForgeMenu() {}

    /** Upper bound on how many crafts one request may ask for. */
    public static final int MAX_CRAFTS = 64;

    /** One craftable offer as sent to the client. */
    public record Offer(
            /** The offer's id, sent back when the player picks it. */
            String id,
            /** Display name. */
            Component name,
            ItemStack result,
            /** The items it costs. */
            List<ItemStack> cost,
            /** The worthiness the craft is weighed against. */
            int worthiness,
            /** Whether the player is currently worthy of it. */
            boolean worthy,
            /** How many crafts may be requested at once, clamped to 1..{@link #MAX_CRAFTS}. */
            int maxCrafts) {

        public Offer {
            // Out-of-range values from either constructor or the decoder are clamped, e.g. 0
            // becomes 1 and 100 becomes 64.
            maxCrafts = Math.max(1, Math.min(MAX_CRAFTS, maxCrafts));
        }

        /** A single-craft offer. */
        public Offer(String id, Component name, ItemStack result, List<ItemStack> cost, int worthiness, boolean worthy) {
            this(id, name, result, cost, worthiness, worthy, 1);
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Offer> STREAM_CODEC = StreamCodec.of(
                (buf, o) -> {
                    ByteBufCodecs.STRING_UTF8.encode(buf, o.id());
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, o.name());
                    ItemStack.STREAM_CODEC.encode(buf, o.result());
                    ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, o.cost());
                    ByteBufCodecs.VAR_INT.encode(buf, o.worthiness());
                    ByteBufCodecs.BOOL.encode(buf, o.worthy());
                    // Field order here must match the decoder below exactly; both sides read and
                    // write the same seven fields in sequence.
                    ByteBufCodecs.VAR_INT.encode(buf, o.maxCrafts());
                },
                buf -> new Offer(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                        ItemStack.STREAM_CODEC.decode(buf),
                        ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf)));
    }

    /**
     * How many crafts one request may ask for. Only utility results that stack get more than one:
     * as many as fit in one stack of the result, capped at {@link #MAX_CRAFTS}.
     */
    public static int maxCrafts(ItemStack result, boolean utility) {
        // Non-utility, empty or non-stacking results always allow exactly one craft.
        if (!utility || result.isEmpty() || result.getMaxStackSize() <= 1) return 1;
        // A result count of 0 is treated as 1 so the division below cannot divide by zero.
        final int per = Math.max(1, result.getCount());
        // Worked example: max stack 64 and a result of 4 gives 16 crafts; a result of 3 gives 21,
        // since the division rounds down.
        return Math.max(1, Math.min(MAX_CRAFTS, result.getMaxStackSize() / per));
    }

    /** An entity that answers forge requests itself. */
    public interface Smith {
        /** The player picked this offer. */
        void forgeRequest(ServerPlayer player, String id);

        /** A request for several crafts; by default only single crafts are handled. */
        default void forgeRequest(ServerPlayer player, String id, int crafts) {
            // Implementations that don't override this silently ignore requests for more than one
            // craft.
            if (crafts == 1) forgeRequest(player, id);
        }
    }

    /** An NPC role that answers forge requests for the NPC holding it. */
    public interface SmithRole {
        /** The player picked this offer from the given NPC. */
        void forgeRequest(ServerPlayer player, NpcEntity npc, String id);

        /** A request for several crafts; by default only single crafts are handled. */
        default void forgeRequest(ServerPlayer player, NpcEntity npc, String id, int crafts) {
            // As in Smith, multi-craft requests are dropped unless the role overrides this.
            if (crafts == 1) forgeRequest(player, npc, id);
        }
    }

    /**
     * Does this stack meet a cost line?
     *
     * Cosmic rods are matched by repair state: a cost that asks for a repaired rod accepts only a repaired,
     * undamaged rod, and a cost for a plain rod refuses repaired ones. Everything else matches by item.
     */
    public static boolean matches(ItemStack cost, ItemStack s) {
        // Empty stacks never match, so empty slots contribute nothing to a count.
        if (s.isEmpty() || !s.is(cost.getItem())) return false;
        if (s.getItem() instanceof CosmiRodItem) {
            final boolean wantsMended = Boolean.TRUE.equals(cost.get(ModComponents.COSMI_ROD_REPAIRED.get()));
            final boolean mended = CosmiRodItem.repaired(s);
            // A damaged repaired rod fails a repaired-rod cost and also fails a plain-rod cost, so
            // it matches neither.
            return wantsMended ? (mended && !s.isDamaged()) : !mended;
        }
        return true;
    }

    /** How much of a cost line a player carries. */
    public static int count(Inventory inv, ItemStack cost) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            final ItemStack s = inv.getItem(i);
            // Sums every matching slot, so a cost can be met across several partial stacks.
            if (matches(cost, s)) n += s.getCount();
        }
        return n;
    }

    /** Can they meet the whole cost right now? */
    public static boolean affords(Inventory inv, List<ItemStack> cost) {
        return affords(inv, cost, 1);
    }

    /** Can they meet the whole cost for this many crafts? Every line is multiplied by the count. */
    public static boolean affords(Inventory inv, List<ItemStack> cost, int crafts) {
        // The multiplication is done in long so a large cost count times crafts cannot overflow
        // int and wrongly pass.
        for (ItemStack c : cost) if (count(inv, c) < (long) c.getCount() * crafts) return false;
        return true;
    }

    /** Open the forge menu on the player. */
    public static void open(ServerPlayer player, Entity smith, Component speaker, List<Offer> offers) {
        PacketDistributor.sendToPlayer(player,
                new ForgeMenuPayload(smith.getId(), speaker, offers));
    }

    /** The player took an offer from the menu. */
    public static void requested(ServerPlayer player, int entityId, String id) {
        requested(player, entityId, id, 1);
    }

    /**
     * The player took an offer from the menu, for a number of crafts.
     *
     * The request goes to the entity if it is a {@link Smith}, or to the role of an NPC whose role is a
     * {@link SmithRole}.
     */
    public static void requested(ServerPlayer player, int entityId, String id, int crafts) {
        // Rejects crafts outside 1..MAX_CRAFTS before any lookup, matching the clamp applied to
        // offers.
        if (crafts < 1 || crafts > MAX_CRAFTS || id == null) return;
        // The entity is looked up only in the requesting player's own level, so an id from another
        // dimension resolves to nothing.
        final Entity e = player.level().getEntity(entityId);
        // Only answered while the smith is alive and within 12 blocks.
        if (e == null || !e.isAlive() || e.distanceToSqr(player) > 12.0 * 12.0) return;
        // A Smith entity takes priority; the NPC role is only checked when the entity itself is
        // not a Smith.
        if (e instanceof Smith smith) {
            smith.forgeRequest(player, id, crafts);
        } else if (e instanceof NpcEntity npc && npc.role().handler() instanceof SmithRole role) {
            role.forgeRequest(player, npc, id, crafts);
        }
    }
}
