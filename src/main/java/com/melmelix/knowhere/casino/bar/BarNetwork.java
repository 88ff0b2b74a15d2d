/*
 * Defines and registers the bar's three network payloads, plus the server-side helpers that send
 * two of them. The server calls menu to send a bartender's entity id, display name and an ahead
 * count. The client handler then queues opening the menu screen with that message. The order comes
 * back as OrderMsg, carrying the same entity id and a list of counts, which the server hands to
 * Bar.order. tipsy sends a tick count that the client passes to BarClient.tipsy. Every handler
 * defers its work with enqueueWork, so it runs on the game thread instead of the network thread.
 */
package com.melmelix.knowhere.casino.bar;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.bar.client.BarClient;
import com.melmelix.knowhere.casino.bar.client.BarMenuScreen;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The bar's payloads: the menu opened for a player (S2C), a drink
 *  order (C2S), and the tipsy effect (S2C). */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class BarNetwork {
    private BarNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The argument is the version string shared by all three payloads registered on this
        // registrar.
        PayloadRegistrar r = event.registrar("bar1");
        r.playToClient(MenuMsg.TYPE, MenuMsg.CODEC, (m, c) -> c.enqueueWork(() -> BarMenuScreen.open(m)));
        r.playToServer(OrderMsg.TYPE, OrderMsg.CODEC, (m, c) -> c.enqueueWork(() -> {
            // The instanceof test drops the order when the sending side has no server player, so
            // Bar.order only ever receives a ServerPlayer.
            if (c.player() instanceof ServerPlayer sp) Bar.order(sp, m.entityId(), m.counts);
        }));
        r.playToClient(TipsyMsg.TYPE, TipsyMsg.CODEC, (m, c) -> c.enqueueWork(() -> {
            BarClient.tipsy(m.ticks);
        }));
    }

    /**
     * The bartender reaches the client only as its entity id and display name; ahead is forwarded
     * unchanged.
     */
    public static void menu(ServerPlayer p, BartenderEntity who, int ahead) {
        PacketDistributor.sendToPlayer(p, new MenuMsg(who.getId(), who.speakerName(), ahead));
    }

    public static void tipsy(ServerPlayer p, int ticks) {
        PacketDistributor.sendToPlayer(p, new TipsyMsg(ticks));
    }

    public record MenuMsg(int entityId, Component speaker, int ahead) implements CustomPacketPayload {
        public static final Type<MenuMsg> TYPE = new Type<>(MelmeLixMod.id("bar_menu"));
        /**
         * Fields are written and read in the order listed here; VAR_INT spends fewer bytes on
         * small values, so an entity id of 300 takes two bytes instead of four.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MenuMsg> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MenuMsg::entityId,
                ComponentSerialization.TRUSTED_STREAM_CODEC, MenuMsg::speaker,
                ByteBufCodecs.VAR_INT, MenuMsg::ahead, MenuMsg::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record OrderMsg(int entityId, List<Integer> counts) implements CustomPacketPayload {
        public static final Type<OrderMsg> TYPE = new Type<>(MelmeLixMod.id("bar_order"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OrderMsg> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OrderMsg::entityId,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), OrderMsg::counts, OrderMsg::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record TipsyMsg(int ticks) implements CustomPacketPayload {
        public static final Type<TipsyMsg> TYPE = new Type<>(MelmeLixMod.id("bar_tipsy"));
        /**
         * The tick count needs no registry access, so a plain FriendlyByteBuf codec is enough
         * here.
         */
        public static final StreamCodec<FriendlyByteBuf, TipsyMsg> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TipsyMsg::ticks, TipsyMsg::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
