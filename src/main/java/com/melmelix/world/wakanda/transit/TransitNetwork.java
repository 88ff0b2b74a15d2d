package com.melmelix.world.wakanda.transit;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The transit packets: the network sync and the stop boards go to the client,
 * a player's destination choice goes to {@link TransitServer}.
 */
public final class TransitNetwork {
    private TransitNetwork() {}

    /** Client-side handlers; no-ops until the client installs its own. */
    public static Consumer<NetSync> clientNet = p -> {};
    public static Consumer<Board> clientBoard = p -> {};
    /** Client-side board proximity test; false until the client installs one. */
    public static Predicate<BlockPos> clientNearBoard = p -> false;

    /** Registers the three payload channels on the mod bus. */
    static void register(IEventBus modBus) {
        modBus.addListener(TransitNetwork::payloads);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("maglev1");
        // Each handler defers to the main thread through enqueueWork; the packet is not handled on
        // the network thread.
        r.playToClient(NetSync.TYPE, NetSync.CODEC, (p, ctx) ->
            ctx.enqueueWork(() -> clientNet.accept(p)));
        r.playToClient(Board.TYPE, Board.CODEC, (p, ctx) ->
            ctx.enqueueWork(() -> clientBoard.accept(p)));
        r.playToServer(Choose.TYPE, Choose.CODEC, (p, ctx) ->
            ctx.enqueueWork(() -> {
                Player player = ctx.player();
                // Choose is only acted on for a server player; any other sender is ignored.
                if (player instanceof ServerPlayer sp)
                    TransitServer.choose(sp, p.from(), p.dest());
            }));
    }

    /** The map seed, every route's encoded data and the lift columns. */
    public record NetSync(long seed, List<byte[]> routes, int[] lifts) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NetSync> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("maglev_net"));
        public static final StreamCodec<FriendlyByteBuf, NetSync> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeLong(p.seed());
            buf.writeVarInt(p.routes().size());
            for (byte[] b : p.routes()) buf.writeByteArray(b);
            buf.writeVarIntArray(p.lifts());
        }, buf -> {
            long seed = buf.readLong();
            int n = buf.readVarInt();
            List<byte[]> l = new ArrayList<>();
            // Reads every route that was written, so the lift array follows at the right position.
            for (int i = 0; i < n; i++) l.add(buf.readByteArray());
            return new NetSync(seed, l, buf.readVarIntArray());
        });
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One destination offered on a board. */
    public record Option(String dest, String line, String toward, int waitTicks, int changes, int rideTicks) {}

    /** The options offered at a stop. */
    public record Board(String stop, List<Option> options) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Board> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("maglev_board"));
        public static final StreamCodec<FriendlyByteBuf, Board> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeUtf(p.stop());
            buf.writeVarInt(p.options().size());
            for (Option o : p.options()) {
                buf.writeUtf(o.dest()); buf.writeUtf(o.line()); buf.writeUtf(o.toward());
                buf.writeVarInt(o.waitTicks()); buf.writeVarInt(o.changes()); buf.writeVarInt(o.rideTicks());
            }
        }, buf -> {
            String stop = buf.readUtf();
            int n = buf.readVarInt();
            List<Option> l = new ArrayList<>();
            // Reads every option that was written, as NetSync does for routes.
            for (int i = 0; i < n; i++)
                l.add(new Option(buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
            return new Board(stop, l);
        });
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A player's chosen destination from a stop. */
    public record Choose(String from, String dest) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Choose> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("maglev_choose"));
        public static final StreamCodec<FriendlyByteBuf, Choose> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUtf(p.from()); buf.writeUtf(p.dest()); },
            buf -> new Choose(buf.readUtf(), buf.readUtf()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
