/*
 * Registers the custom payloads of the Kolkata trip and provides small send helpers for both
 * directions. Four payloads go from server to client: they open or close the keypad, report a
 * keypad result, show the dossier and set the camera mode. Two payloads come back from client to
 * server, carrying the tracker being raised or lowered and the keypad input. Each handler defers
 * its call with enqueueWork, and each record carries its own type id and stream codec.
 */
package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.client.KolkataClient;
import com.melmelix.kolkata.client.OgCam;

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

/**
 * Payloads for the Kolkata trip: the keypad, dossier and camera go to the client,
 * tracker and keypad input come back to the server.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class KolkataNetwork {

    /** Keypad action ids sent to the server. */
    public static final int PRESS = 0;
    /**
     * The action id travels as a varint in KeypadAction and is handed unchanged to
     * KolkataTrip.keypadAction, so the server receives whatever integer the client sent.
     */
    public static final int ENTER = 1;
    public static final int CLOSE = 2;

    private KolkataNetwork() {
    }

    /**
     * Runs on the mod bus while payloads are registered; every payload sent by the helpers below
     * is registered here.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // kolkata1 is the version string for this registrar, which NeoForge compares between the
        // two sides for these payloads.
        PayloadRegistrar r = event.registrar("kolkata1");
        // enqueueWork moves the call off the network thread onto the main game thread, where
        // client screens and game state are handled.
        r.playToClient(KeypadOpen.TYPE, KeypadOpen.CODEC, (KeypadOpen m, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> KolkataClient.keypad(m.open(), m.prints())));
        r.playToClient(KeypadResult.TYPE, KeypadResult.CODEC, (KeypadResult m, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> KolkataClient.keypadResult(m.ok(), m.inPlace())));
        r.playToClient(ReadDossier.TYPE, ReadDossier.CODEC, (ReadDossier m, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> KolkataClient.dossier()));
        r.playToClient(OgCamSync.TYPE, OgCamSync.CODEC, (OgCamSync m, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> OgCam.sync(m.mode())));
        // Server handlers test ctx.player() with instanceof, so a sender that is not a
        // ServerPlayer is dropped without any reply.
        r.playToServer(TrackerRaise.TYPE, TrackerRaise.CODEC, (TrackerRaise m, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer p) {
                        MotionTracker.raise(p, m.up());
                    }
                }));
        r.playToServer(KeypadAction.TYPE, KeypadAction.CODEC, (KeypadAction m, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer p) {
                        KolkataTrip.keypadAction(p, m.action(), m.code());
                    }
                }));
    }

    /**
     * openKeypad and closeKeypad share the KeypadOpen payload. Closing sends open false with
     * prints false.
     */
    static void openKeypad(ServerPlayer p, boolean prints) {
        PacketDistributor.sendToPlayer(p, new KeypadOpen(true, prints));
    }

    static void closeKeypad(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, new KeypadOpen(false, false));
    }

    /**
     * inPlace is passed as given; the codec alone adds and removes the offset.
     */
    static void keypadResult(ServerPlayer p, boolean ok, int inPlace) {
        PacketDistributor.sendToPlayer(p, new KeypadResult(ok, inPlace));
    }

    /** Tell the player's client which camera mode to use. */
    static void ogCam(ServerPlayer p, int mode) {
        PacketDistributor.sendToPlayer(p, new OgCamSync(mode));
    }

    /** Client: tell the server the tracker was raised or lowered. */
    public static void sendTracker(boolean up) {
        PacketDistributor.sendToServer(new TrackerRaise(up));
    }

    static void openDossier(ServerPlayer p) {
        // Always sends page 0.
        PacketDistributor.sendToPlayer(p, new ReadDossier(0));
    }

    /** Client: send a keypad action and the typed code to the server. */
    public static void sendAction(int action, String code) {
        PacketDistributor.sendToServer(new KeypadAction(action, code));
    }

    /** Keypad input from the client: an action id and the typed code (at most 16 chars). */
    public record KeypadAction(int action, String code) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<KeypadAction> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("kolkata_keypad_action"));
        /**
         * A null code is written as an empty string. Both the write and the read cap the string at
         * 16, so a longer code makes the write throw instead of being cut short, and the server
         * rejects a longer one while decoding.
         */
        public static final StreamCodec<FriendlyByteBuf, KeypadAction> CODEC = StreamCodec.of(
                (FriendlyByteBuf buf, KeypadAction m) -> {
                    buf.writeVarInt(m.action);
                    buf.writeUtf(m.code == null ? "" : m.code, 16);
                },
                (FriendlyByteBuf buf) -> new KeypadAction(buf.readVarInt(), buf.readUtf(16)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Opens or closes the keypad screen on the client. */
    public record KeypadOpen(boolean open, boolean prints) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<KeypadOpen> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("kolkata_keypad_open"));
        public static final StreamCodec<FriendlyByteBuf, KeypadOpen> CODEC = StreamCodec.of(
                (FriendlyByteBuf buf, KeypadOpen m) -> {
                    buf.writeBoolean(m.open);
                    buf.writeBoolean(m.prints);
                },
                (FriendlyByteBuf buf) -> new KeypadOpen(buf.readBoolean(), buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Result of a keypad entry; inPlace is sent offset by one. */
    public record KeypadResult(boolean ok, int inPlace) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<KeypadResult> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("kolkata_keypad_result"));
        public static final StreamCodec<FriendlyByteBuf, KeypadResult> CODEC = StreamCodec.of(
                (FriendlyByteBuf buf, KeypadResult m) -> {
                    buf.writeBoolean(m.ok);
                    // Adds one before writing, so a -1 travels as 0: one byte instead of the five
                    // that a negative varint takes. For example, 3 goes out as 4, and the reader's
                    // minus one restores 3.
                    buf.writeVarInt(m.inPlace + 1);
                },
                (FriendlyByteBuf buf) -> new KeypadResult(buf.readBoolean(), buf.readVarInt() - 1));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tells the client to show the dossier. */
    public record ReadDossier(int page) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ReadDossier> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("kolkata_dossier"));
        /**
         * The page travels as a varint in both directions of the codec.
         */
        public static final StreamCodec<FriendlyByteBuf, ReadDossier> CODEC = StreamCodec.of(
                (FriendlyByteBuf buf, ReadDossier m) -> buf.writeVarInt(m.page),
                (FriendlyByteBuf buf) -> new ReadDossier(buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Camera mode for the client (varint). */
    public record OgCamSync(int mode) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OgCamSync> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("kolkata_og_cam"));
        public static final StreamCodec<FriendlyByteBuf, OgCamSync> CODEC = StreamCodec.of(
                (FriendlyByteBuf buf, OgCamSync m) -> buf.writeVarInt(m.mode),
                (FriendlyByteBuf buf) -> new OgCamSync(buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client: the tracker went up, or came down. */
    public record TrackerRaise(boolean up) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TrackerRaise> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("kolkata_tracker_raise"));
        /**
         * A single boolean is enough: true for raised, false for lowered, passed to
         * MotionTracker.raise on the server.
         */
        public static final StreamCodec<FriendlyByteBuf, TrackerRaise> CODEC = StreamCodec.of(
                (FriendlyByteBuf buf, TrackerRaise m) -> buf.writeBoolean(m.up),
                (FriendlyByteBuf buf) -> new TrackerRaise(buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
