package com.melmelix.ironman.pod;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.deploy.DeployRegistry;
import com.melmelix.ironman.suitfx.deploy.RecallBandData;
import com.melmelix.ironman.suitfx.deploy.RecallBandItem;
import com.melmelix.ironman.suitfx.deploy.StoredSuit;
import com.melmelix.registry.ModAttachments;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The server-side truth about the pod bond: who is bound, to what, and
 * whether {@code home} is true. Stored on the player as an attachment; the
 * home flag is signalled to clients by a tiny {@link Sync} packet.
 *
 * <p>The bond is driven from the suit's {@link Passive#POD_DEPLOY}: worn,
 * it binds the wearer's suit design unless a different home pairing exists.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PodBond {

    private PodBond() {}

    /** Whether the player has a linked pod at home. Client-safe: the client reads the synced flag. */
    public static boolean hasBoundPod(Player p) {
        if (p == null) return false;
        // On the client the bond attachment is not synced; only the home flag sent by Sync is
        // readable, and a missing value counts as false.
        if (p.level().isClientSide) return Boolean.TRUE.equals(p.getData(DeployRegistry.POD_BOND_HOME));
        // On the server the flag is derived: a pod counts as home only when the bond is both
        // linked and marked home.
        RecallBandData d = get(p);
        return d.linked() && d.home();
    }

    public static RecallBandData get(Player p) {
        // A missing attachment reads as BLANK, so callers never see null.
        RecallBandData d = p.getData(DeployRegistry.POD_BOND);
        return d == null ? RecallBandData.BLANK : d;
    }

    /** Whether anything is worn in the suit slots. */
    public static boolean armorOn(Player p) {
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            if (!p.getItemBySlot(slot).isEmpty()) return true;
        }
        return false;
    }

    public static void set(ServerPlayer p, RecallBandData d) {
        // The flag is compared before and after the write so a packet goes out only when the
        // visible home state actually flips, not on every set.
        boolean was = hasBoundPod(p);
        // Null is stored as BLANK, keeping get() and the flag derivation free of null checks.
        p.setData(DeployRegistry.POD_BOND, d == null ? RecallBandData.BLANK : d);
        if (was != hasBoundPod(p)) sync(p);
    }

    /** Bind this suit design as the pairing; refused while a different home pairing exists. */
    public static boolean bind(ServerPlayer p, UUID design, String name) {
        RecallBandData d = get(p);
        // A home pairing to another design wins; binding over it would silently drop that pod.
        if (d.home() && !d.linkedTo(design)) return false;
        // Rebinding the same design is skipped so an already linked bond keeps its stored suit and
        // causes no write.
        if (!d.linkedTo(design)) set(p, RecallBandData.BLANK.linkTo(design, name));
        return true;
    }

    /** Unbind, handing any suit stored in the bond back as real items. */
    public static void unbind(ServerPlayer p) {
        RecallBandData d = get(p);
        // Stored pieces are returned before the bond is cleared; reversing the order would lose
        // them.
        give(p, d.stored());
        set(p, RecallBandData.BLANK);
    }

    private static void give(ServerPlayer p, StoredSuit suit) {
        for (ItemStack s : suit.pieces()) {
            if (s.isEmpty()) continue;
            // Copies are handed out so the stored stacks are not shared with the world; anything
            // the inventory refuses is dropped at the player's feet instead of lost.
            if (!p.getInventory().add(s.copy())) p.drop(s.copy(), false);
        }
    }

    /**
     * Absorb a found Recall Band into the bond, then consume it. When both the
     * band and the player hold a home pod, the band's stored suit is handed
     * back as items instead.
     */
    public static void absorb(ServerPlayer p, ItemStack band) {
        RecallBandData b = RecallBandItem.data(band);
        // A stack without band data is left untouched and not consumed.
        if (b == null) return;
        RecallBandData d = get(p);
        if (b.linked() && b.home()) {
            if (d.home()) give(p, b.stored());  // two homes: keep the player's own
            else set(p, b);                     // the band's pod becomes the home pairing
        } else if (b.linked() && !d.linked()) set(p, b); // linked band → empty bond: pairing restored
        // The band is consumed on every path past the null check, including the two-homes case.
        band.setCount(0); // absorbed — the band itself is consumed
        p.displayClientMessage(Component.translatable("message.melmelix.pod.band_bound").withStyle(ChatFormatting.AQUA), true);
    }

    // --- the binding itself ------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // Runs every 10 ticks on the server only, to limit inventory scans.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 0) return;
        // Absorb any Recall Band found in the inventory.
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof RecallBandItem) {
                absorb(p, s);
                // Once absorb has zeroed the count, the slot is also emptied so no zero-size
                // stack stays referenced in the slot.
                if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // A Recall Band in the accessory slot is absorbed too.
        ItemStack acc = p.getData(ModAttachments.ACCESSORY);
        if (acc != null && acc.getItem() instanceof RecallBandItem) {
            absorb(p, acc);
            // The accessory attachment holds its own stack, so it is reset explicitly after
            // absorbing.
            if (acc.isEmpty()) p.setData(ModAttachments.ACCESSORY, ItemStack.EMPTY);
        }
        SuitRuntime.WornSuit suit = SuitRuntime.worn(p).orElse(null);
        if (suit != null && suit.has(Passive.POD_DEPLOY) && suit.designId() != null) {
            RecallBandData d = get(p);
            // Returning early here also means a home pairing is never replaced by the worn suit's
            // design.
            if (d.home() || d.linkedTo(suit.designId())) return; // already truth — no per-tick writes
            bind(p, suit.designId(), suit.name());
        }
    }

    // --- client visibility -------------------------------------------------------------

    /** The synced home flag for one player entity. Claims no authority. */
    public record Sync(int entity, boolean home) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(MelmeLixMod.id("pod_bond"));
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Sync::entity,
            ByteBufCodecs.BOOL, Sync::home,
            Sync::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void sync(ServerPlayer p) {
        // Sends to the player and everyone tracking them so all nearby clients agree on the flag.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new Sync(p.getId(), hasBoundPod(p)));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer viewer) {
            // A viewer that starts tracking has no flag for this player yet, so it is sent to that
            // viewer alone.
            PacketDistributor.sendToPlayer(viewer, new Sync(target.getId(), hasBoundPod(target)));
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            PayloadRegistrar r = event.registrar("podbond1");
            r.playToClient(Sync.TYPE, Sync.CODEC, (Sync payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                Player self = ctx.player();
                // The entity id is resolved in the receiver's current level; if it is not loaded
                // there the packet is ignored.
                Entity e = self == null ? null : self.level().getEntity(payload.entity());
                if (e instanceof Player p) p.setData(DeployRegistry.POD_BOND_HOME, payload.home());
            }));
        }
    }
}
