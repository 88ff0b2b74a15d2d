package com.melmelix.ironman.bench;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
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

/** The suit workbench's network payloads: {@link View} carries bench state down to
 *  a client, {@link Act} carries a player's bench action up to the server. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class BenchNetwork {

    private BenchNetwork() {}

    /** Client-side handler for incoming views; replaced by client code. */
    public static Consumer<View> clientView = v -> {};

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar's version string is shared by every payload below; client and server must
        // agree on it for these payloads to connect.
        PayloadRegistrar r = event.registrar("bench1");
        // Handlers run off the game thread, so the client hook is queued onto the main thread
        // before it touches client state.
        r.playToClient(View.TYPE, View.CODEC, (p, ctx) -> ctx.enqueueWork(() -> clientView.accept(p)));
        r.playToServer(Act.TYPE, Act.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Actions from anything but a server player are dropped silently.
            if (ctx.player() instanceof ServerPlayer sp) BenchCrafting.handle(sp, p);
        }));
        // The rig pose relay payloads share this registrar.
        BenchRigSync.register(r);
    }

    /** Sends a bench view to one player. */
    static void send(ServerPlayer player, BlockPos pos, CompoundTag tag) {
        PacketDistributor.sendToPlayer(player, new View(pos, tag));
    }

    /** Bench state for the client: the bench position and a tag describing it. */
    public record View(BlockPos pos, CompoundTag tag) implements CustomPacketPayload {
        /**
         * Kinds of view a bench can send; the tag says which one applies.
         */
        public static final int ENTER = 1, KICK = 2, CATALOG = 3, SAY = 4;
        public static final Type<View> TYPE =
                new Type<>(MelmeLixMod.id("bench_view"));
        public static final StreamCodec<FriendlyByteBuf, View> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, View::pos,
                ByteBufCodecs.COMPOUND_TAG, View::tag, View::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One player action at a bench. {@code a}, {@code b}, {@code c}, {@code q} and
     *  {@code key} are the action's arguments; {@code key} is at most 256 chars. */
    public record Act(BlockPos pos, int action,
                      int a, int b, int c, float q, String key) implements CustomPacketPayload {
        /**
         * Action codes carried in the action field; the server decides how a, b, c, q and key are
         * read for each.
         */
        public static final int START = 1, BEAT = 2, ADVANCE = 3, LEAVE = 4,
                CANCEL = 5, TAKE = 6, AUTO = 7, UNPLACE = 8;
        public static final Type<Act> TYPE =
                new Type<>(MelmeLixMod.id("bench_act"));
        /**
         * Write and read order must match field for field; a mismatch shifts every later value.
         */
        public static final StreamCodec<FriendlyByteBuf, Act> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos); buf.writeVarInt(p.action);
                    buf.writeVarInt(p.a); buf.writeVarInt(p.b); buf.writeVarInt(p.c);
                    // The 256-char cap applies on both sides, so a longer key fails to encode
                    // rather than arriving cut short.
                    buf.writeFloat(p.q); buf.writeUtf(p.key, 256);
                },
                buf -> new Act(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readFloat(),
                        buf.readUtf(256)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
