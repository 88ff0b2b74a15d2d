/*
 * Registers the lab's three custom packets on the mod bus and gives small helpers to send them.
 * Two packets go from server to client: one opens the log screen with an entry count, and one sets
 * the feed mode and caption. Both hand their work to LabClient on the main thread. The third goes
 * from client to server with the number of entries read and reaches BannerLab.logsRead for the
 * sending player. Each packet is a record with a fixed type id and a codec that writes its ints as
 * varints.
 */
package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.client.LabClient;

import net.minecraft.network.FriendlyByteBuf;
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

/** Lab payloads: open the log screen, drive the feed, and report back how many log entries were read. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class LabNetwork {
    private LabNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar argument is the version string for these payloads, and client and server
        // must agree on it for the payloads to be accepted.
        PayloadRegistrar r = event.registrar("kolkata_lab1");
        // Payload handlers are called off the main thread, so enqueueWork moves the screen and
        // feed updates onto the main game thread before they touch client state.
        r.playToClient(OpenLogs.TYPE, OpenLogs.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> LabClient.openLogs(payload.entries())));
        r.playToClient(Feed.TYPE, Feed.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> LabClient.feed(payload.mode(), payload.caption())));
        r.playToServer(LogsRead.TYPE, LogsRead.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    // On a serverbound packet the context player is the sender, and the instanceof
                    // check ensures BannerLab is only ever handed a ServerPlayer.
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer p) {
                        BannerLab.logsRead(p, payload.entries());
                    }
                }));
    }

    /** Open the log UI with `entries` entries. */
    static void openLogs(ServerPlayer p, int entries) {
        PacketDistributor.sendToPlayer(p, new OpenLogs(entries));
    }

    /** Feed mode: FEED_OFF, FEED_ON with `caption`, or FEED_LOST. */
    static void feed(ServerPlayer p, int mode, String caption) {
        PacketDistributor.sendToPlayer(p, new Feed(mode, caption));
    }

    /** Client side: tell the server how many log entries were read. */
    public static void sendLogsRead(int entries) {
        // Sending to the server works only from the client while it is connected. The handler
        // registered above passes the count on to BannerLab.logsRead.
        PacketDistributor.sendToServer(new LogsRead(entries));
    }

    public record OpenLogs(int entries) implements CustomPacketPayload {
        public static final Type<OpenLogs> TYPE = new Type<>(MelmeLixMod.id("kolkata_lab_logs"));
        /**
         * The count travels as a varint, so a small count takes one byte, while a negative count
         * still encodes but takes five.
         */
        public static final StreamCodec<FriendlyByteBuf, OpenLogs> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeVarInt(payload.entries),
                buf -> new OpenLogs(buf.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: how many log entries the player has read. */
    public record LogsRead(int entries) implements CustomPacketPayload {
        public static final Type<LogsRead> TYPE = new Type<>(MelmeLixMod.id("kolkata_lab_logs_read"));
        public static final StreamCodec<FriendlyByteBuf, LogsRead> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeVarInt(payload.entries),
                buf -> new LogsRead(buf.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Feed(int mode, String caption) implements CustomPacketPayload {
        public static final Type<Feed> TYPE = new Type<>(MelmeLixMod.id("kolkata_lab_feed"));
        public static final StreamCodec<FriendlyByteBuf, Feed> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.mode);
                    // A null caption is sent as an empty string, so the client never receives
                    // null. writeUtf rejects a caption longer than 128 characters instead of
                    // cutting it, and the reader applies the same limit.
                    buf.writeUtf(payload.caption == null ? "" : payload.caption, 128);
                },
                buf -> new Feed(buf.readVarInt(), buf.readUtf(128)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * These are the values carried in Feed.mode. The codec passes the int through unchanged.
     */
    public static final int FEED_OFF = 0;
    public static final int FEED_ON = 1;
    public static final int FEED_LOST = 2;
}
