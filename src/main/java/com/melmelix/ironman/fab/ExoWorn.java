package com.melmelix.ironman.fab;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.workshop.ArcReactors;
import com.melmelix.worthy.Worthiness;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The exoskeleton's worn state: one attached int of legacy flags, kept only to
 * migrate old saves, and one synced view (worn/hover flags plus the dock scene
 * kinematics) that clients read to pose and render the exoskeleton.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ExoWorn {

    private ExoWorn() {}

    /** Legacy state bits — read only to migrate old saves forward. */
    public static final int WORN = 1, SEEN = 2, MIGRATED = 4;

    /** View bits carried on the wire. */
    public static final int V_WORN = 0b01;
    public static final int V_HOVER = 0b10;

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");

    /** Legacy flags: read and sealed by the migration path only. */
    public static final Supplier<AttachmentType<Integer>> STATE = ATTACHMENTS.register("exo_worn",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).copyOnDeath().build());

    /** Each player's exoskeleton as clients see it — set from the Sync payload. */
    public static final Supplier<AttachmentType<View>> VIEW = ATTACHMENTS.register("exo_view",
            () -> AttachmentType.builder(() -> View.NONE).build());

    /**
     * Server-computed worn flags and dock scene kinematics.
     * {@code sceneAt < 0} ⇒ no scene running.
     */
    public record View(int flags, long sceneAt, boolean sceneOff, float sceneYaw) {
        public static final View NONE = new View(0, -1, false, 0f);

        public boolean hovering() {
            return (flags & V_HOVER) != 0;
        }
    }

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    public static View view(Player p) {
        View v = p == null ? null : p.getData(VIEW);
        return v == null ? View.NONE : v;
    }

    /** Bit i = the slot i holds THIS piece's item (ArmourPiece ordinal). */
    public static int pieces(LivingEntity p) {
        if (p == null) return 0;
        int bits = 0;
        var order = ArmourPiece.values();
        // Only the first four armour slots are checked; bit i is set when slot SLOTS[i] holds the
        // exo item for ArmourPiece ordinal i, so a full set gives 0b1111.
        for (int i = 0; i < 4; i++) {
            var s = p.getItemBySlot(SuitRuntime.SLOTS[i]);
            if (ExoArmorItem.is(s, order[i])) bits |= 1 << i;
        }
        return bits;
    }

    public static boolean worn(Player p) {
        return pieces(p) != 0;
    }

    /** An exoskeleton with no suit over it — the bare frame. */
    public static boolean bare(Player p) {
        // Any single exo piece counts as worn; bare additionally requires that no suit piece is
        // worn, so a suit over the frame switches off the frame's own powers.
        return worn(p) && SuitRuntime.pieces(p) == 0;
    }

    /** Bare exoskeleton with the reactor powered (or the worthiness bypass). */
    public static boolean powered(Player p) {
        return bare(p) && (Worthiness.bypass(p) || ArcReactors.powered(p));
    }

    /** Pieces 2 and 3 worn AND powered. */
    public static boolean canHover(Player p) {
        // 0b1100 means pieces at ordinals 2 and 3 must both be worn; one of them alone is not
        // enough.
        return (pieces(p) & 0b1100) == 0b1100 && powered(p);
    }

    /** Piece 1 worn AND powered. */
    public static boolean canBlast(Player p) {
        return (pieces(p) & 0b0010) != 0 && powered(p);
    }

    // ---- the dock scene: server callers publish; sync rides along ----

    static void scene(ServerPlayer p, long at, boolean off, float yaw) {
        // The yaw travels as raw float bits inside a long so the whole scene fits in one array;
        // viewOf turns it back with intBitsToFloat.
        SCENES.put(p.getUUID(), new long[] { at, off ? 1 : 0, Float.floatToIntBits(yaw) });
        sync(p);
    }

    private static final java.util.Map<java.util.UUID, long[]> SCENES = new java.util.concurrent.ConcurrentHashMap<>();

    private static View viewOf(ServerPlayer p) {
        long[] sc = SCENES.get(p.getUUID());
        // Self-expire: a scene is over 92 + 40 ticks after it started.
        long now = p.level().getGameTime();
        // With start tick 1000 the scene counts as running up to tick 1131 and is dropped at tick
        // 1132 (1000 + 92 + 40), the next time any view is built.
        if (sc != null && now >= sc[0] + 92 + 40) {
            SCENES.remove(p.getUUID());
            sc = null;
        }
        // The flags are recomputed from current equipment and hover state each time, so a sync
        // always carries live values rather than the stored VIEW.
        return new View((worn(p) ? V_WORN : 0) | (ExoPowers.hovering(p) ? V_HOVER : 0),
                sc == null ? -1 : sc[0], sc != null && sc[1] != 0,
                sc == null ? 0f : Float.intBitsToFloat((int) sc[2]));
    }

    public record Sync(int entity, int flags, long sceneAt, boolean sceneOff, float sceneYaw)
            implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(MelmeLixMod.id("exo_worn"));
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeVarInt(p.entity); buf.writeVarInt(p.flags); buf.writeLong(p.sceneAt);
                              buf.writeBoolean(p.sceneOff); buf.writeFloat(p.sceneYaw); },
                buf -> new Sync(buf.readVarInt(), buf.readVarInt(), buf.readLong(), buf.readBoolean(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static Sync payload(ServerPlayer p) {
        View v = viewOf(p);
        return new Sync(p.getId(), v.flags(), v.sceneAt(), v.sceneOff(), v.sceneYaw());
    }

    public static void sync(ServerPlayer p) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, payload(p));
    }

    // ---- lifecycle: join / respawn / dim change / start-tracking / logout ----

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            migrate(p);
            sync(p);
        }
    }

    /**
     * One-shot migration of legacy saves: a player flagged as wearing the
     * exoskeleton (or, if never seen, wearing a {@link CustomSuitItem} chest)
     * gets the exoskeleton set — into empty armour slots, otherwise given to
     * the player. MIGRATED seals it so the legacy flags are never read again.
     */
    static void migrate(ServerPlayer p) {
        Integer s = p.getData(STATE);
        int state = s == null ? 0 : s;
        if ((state & MIGRATED) != 0) return;
        boolean had = (state & WORN) != 0;
        if ((state & SEEN) == 0) {
            had |= CustomSuitItem.is(p.getItemBySlot(EquipmentSlot.CHEST));
        }
        // SEEN and MIGRATED are set and WORN cleared before any item is handed out, so a second
        // login returns early and cannot duplicate the set.
        p.setData(STATE, (state | SEEN | MIGRATED) & ~WORN);
        if (!had) return;
        java.util.List<ItemStack> set = ExoArmor.set();
        boolean all = true;
        for (int i = 0; i < 4; i++) {
            EquipmentSlot slot = SuitRuntime.SLOTS[i];
            // An occupied slot is never overwritten; its piece goes through ExoArmor.give instead,
            // and the message switches to the inventory wording.
            if (p.getItemBySlot(slot).isEmpty()) p.setItemSlot(slot, set.get(i));
            else { all = false; ExoArmor.give(p, set.get(i)); }
        }
        p.getInventory().setChanged();
        p.displayClientMessage(Component.translatable(all
                ? "message.melmelix.exo.migrated"
                : "message.melmelix.exo.migrated_inventory")
                .withStyle(ChatFormatting.AQUA), false);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    /** A viewer that starts tracking a player gets that player's current view. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer viewer) {
            // Only the new viewer is sent the payload; the tracked player and other viewers
            // already hold this view.
            PacketDistributor.sendToPlayer(viewer, payload(target));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this removal, scenes for players who log out mid-scene would stay in the map
        // until that player's next sync.
        SCENES.remove(event.getEntity().getUUID());
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // This version string is negotiated with clients, so it must change whenever the Sync
            // wire layout changes.
            PayloadRegistrar registrar = event.registrar("exoworn1");
            registrar.playToClient(Sync.TYPE, Sync.CODEC, (payload, context) ->
                    context.enqueueWork(() -> {
                        Player self = context.player();
                        // The handler runs on the client main thread through enqueueWork; an
                        // entity id that is not loaded on this client is ignored.
                        Entity e = self == null ? null : self.level().getEntity(payload.entity());
                        if (e instanceof Player p) {
                            p.setData(ExoWorn.VIEW, new View(payload.flags(), payload.sceneAt(),
                                    payload.sceneOff(), payload.sceneYaw()));
                        }
                    }));
        }
    }
}
