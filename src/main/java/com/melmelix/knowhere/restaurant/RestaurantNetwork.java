/*
 * Carries the restaurant's two-way exchange: the server calls menu to push a MenuMsg to one
 * player, whose client opens RestaurantMenuScreen from it, and that client's answer comes back as
 * an OrderMsg handed to Restaurant.order. Each record owns its TYPE and CODEC, and register binds
 * both to handlers when the mod bus fires RegisterPayloadHandlersEvent.
 */
package com.melmelix.knowhere.restaurant;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.restaurant.client.RestaurantMenuScreen;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Two packets for the restaurant: the menu goes down to the client, the
 *  order comes back up to the server. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class RestaurantNetwork {

    private RestaurantNetwork() {
    }

    public record MenuMsg(int place, Component speaker, int waiterId) implements CustomPacketPayload {
        public static final Type<MenuMsg> TYPE =
                new Type<>(MelmeLixMod.id("jemiah_menu"));
        /**
         * composite writes the fields in the listed order and reads them back in that same order
         * to call the constructor, so the order here is the wire format.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MenuMsg> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MenuMsg::place,
                ComponentSerialization.TRUSTED_STREAM_CODEC, MenuMsg::speaker,
                ByteBufCodecs.VAR_INT, MenuMsg::waiterId,
                MenuMsg::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OrderMsg(int place, List<Integer> food, List<Integer> drinks)
            implements CustomPacketPayload {
        public static final Type<OrderMsg> TYPE =
                new Type<>(MelmeLixMod.id("jemiah_order"));
        /**
         * list(32) caps each list at 32 entries; a longer food or drinks list is rejected by the
         * codec instead of being cut short.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OrderMsg> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OrderMsg::place,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(32)), OrderMsg::food,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(32)), OrderMsg::drinks,
                OrderMsg::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string "jemiah1" is what client and server compare for these payloads, so
        // both sides must register with the same one.
        PayloadRegistrar r = event.registrar("jemiah1");
        // Handlers run off the main thread; enqueueWork moves the screen opening onto the client's
        // main thread.
        r.playToClient(MenuMsg.TYPE, MenuMsg.CODEC, (msg, ctx) -> ctx.enqueueWork(
                () -> RestaurantMenuScreen.open(msg)));
        r.playToServer(OrderMsg.TYPE, OrderMsg.CODEC, (msg, ctx) -> ctx.enqueueWork(() -> {
            // ctx.player() is the sender; the pattern both guards the cast and gives
            // Restaurant.order the ServerPlayer it needs, applied on the server thread via
            // enqueueWork.
            if (ctx.player() instanceof ServerPlayer sp) {
                Restaurant.order(sp, msg.place(), msg.food(), msg.drinks());
            }
        }));
    }

    /**
     * Sends only to the given player, and MenuMsg must already be registered through register.
     */
    public static void menu(ServerPlayer player, int place, Component speaker, int waiterId) {
        PacketDistributor.sendToPlayer(player, new MenuMsg(place, speaker, waiterId));
    }
}
