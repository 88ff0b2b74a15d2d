/*
 * Wires up the casino table's client-server messaging by registering two payloads under the
 * "table1" protocol version when the mod bus fires its payload event. The server pushes a whole
 * state tag to one player through state(), and the client passes it to LobbyScreen.receive. The
 * client sends a table, an action code and integer arguments, and the server passes them to
 * TableLobby.action along with the sending player. Both handlers defer their work with
 * enqueueWork, so it runs on the main game thread rather than the network thread.
 */
package com.melmelix.knowhere.casino.table;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.table.client.LobbyScreen;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class TableNetwork {

    private TableNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("table1");
        r.playToClient(StateMsg.TYPE, StateMsg.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> LobbyScreen.receive(msg.tag())));
        r.playToServer(ActionMsg.TYPE, ActionMsg.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> {
                    // The action is dropped unless the sender resolves to a ServerPlayer.
                    if (ctx.player() instanceof ServerPlayer p) {
                        TableLobby.action(p, msg.table(), msg.action(), msg.args());
                    }
                }));
    }

    /**
     * Sends one StateMsg to p alone, so the tag must carry everything that client's screen needs.
     */
    public static void state(ServerPlayer p, CompoundTag tag) {
        PacketDistributor.sendToPlayer(p, new StateMsg(tag));
    }

    public record StateMsg(CompoundTag tag) implements CustomPacketPayload {
        public static final Type<StateMsg> TYPE = new Type<>(MelmeLixMod.id("table_state"));

        public static final StreamCodec<FriendlyByteBuf, StateMsg> CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, StateMsg::tag, StateMsg::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ActionMsg(int table, int action, List<Integer> args)
            implements CustomPacketPayload {
        public static final Type<ActionMsg> TYPE = new Type<>(MelmeLixMod.id("table_action"));

        public static final StreamCodec<FriendlyByteBuf, ActionMsg> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ActionMsg::table,
                ByteBufCodecs.VAR_INT, ActionMsg::action,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), ActionMsg::args,
                ActionMsg::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
