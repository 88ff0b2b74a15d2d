package com.melmelix.world.seamless;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.portal.PortalManager;
import com.melmelix.world.seamless.client.SeamlessClient;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Seamless travel between places and dimensions.
 *
 * <p>The server tells the client just before a player is moved and again after the move (or
 * that it did not happen), so the client can cover the transition. {@link #warm} adds chunk
 * tickets so destinations are loaded in advance.
 */
public final class Seamless {

    private Seamless() {}

    /** Transition styles. */
    public static final int GENERIC = 0;
    public static final int PORTAL = 1;
    public static final int BIFROST = 2;
    public static final int DOOM = 3;
    public static final int RIFT = 4;
    public static final int SKY_RIFT = 5;

    /** Counter for move tickets. */
    private static int tickets;

    /** > 0 while inside {@link #plain}; moves then run without a transition. */
    private static int plainDepth;

    /** @param turn yaw for the client after the move, or NaN for none */
    public record Hop(int phase, int style, float turn, int ticket, String dim) implements CustomPacketPayload {
        public static final int PRE = 0;   // before the move
        public static final int POST = 1;  // after the player moved
        public static final int ABORT = 2; // the move didn't happen
        public static final Type<Hop> TYPE = new Type<>(MelmeLixMod.id("seamless_hop"));
        public static final StreamCodec<FriendlyByteBuf, Hop> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.phase);
                    buf.writeVarInt(m.style);
                    buf.writeFloat(m.turn);
                    buf.writeVarInt(m.ticket);
                    // The dimension string is capped at 256 characters. The reader uses the same
                    // limit, so both sides must change together.
                    buf.writeUtf(m.dim, 256);
                },
                buf -> new Hop(buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readVarInt(), buf.readUtf(256)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: the player crossed the given portal. */
    public record Cross(int portal) implements CustomPacketPayload {
        public static final Type<Cross> TYPE = new Type<>(MelmeLixMod.id("seamless_cross"));
        public static final StreamCodec<FriendlyByteBuf, Cross> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.portal),
                buf -> new Cross(buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: the player stepped at the given position relative to a portal. */
    public record Step(int portal, double x, double y, double z) implements CustomPacketPayload {
        public static final Type<Step> TYPE = new Type<>(MelmeLixMod.id("seamless_step"));
        public static final StreamCodec<FriendlyByteBuf, Step> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.portal);
                    buf.writeDouble(m.x);
                    buf.writeDouble(m.y);
                    buf.writeDouble(m.z);
                },
                buf -> new Step(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: the player is near a portal. */
    public record Near() implements CustomPacketPayload {
        public static final Type<Near> TYPE = new Type<>(MelmeLixMod.id("seamless_near"));
        public static final StreamCodec<FriendlyByteBuf, Near> CODEC =
                StreamCodec.of((buf, m) -> {}, buf -> new Near());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- server warm-up ---------------------------------------------------

    /** Adds a portal ticket around the position so its chunks load; radius is clamped to 1..6. */
    public static void warm(ServerLevel level, double x, double y, double z, int radius) {
        if (level == null) return;
        BlockPos pos = BlockPos.containing(x, y, z);
        // The radius is clamped, so values of 0 or below become 1 and values above 6 become 6.
        level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(pos), Math.max(1, Math.min(6, radius)), pos);
    }

    public static void warm(ServerLevel level, Vec3 at, int radius) { warm(level, at.x, at.y, at.z, radius); }

    // ---- server choreography ----------------------------------------------

    public static void around(ServerPlayer p, int style, Runnable move) { around(p, style, Float.NaN, move); }

    /**
     * Runs {@code move} between a PRE hop and a POST hop, or ABORT if the player neither
     * changed level nor moved more than half a block. Without a connected player, or for
     * command-origin moves, {@code move} simply runs.
     */
    public static void around(ServerPlayer p, int style, float turn, Runnable move) {
        // Command-origin moves and players without a connection get no hops, and the move runs
        // directly.
        if (p == null || p.connection == null || commandOrigin()) { move.run(); return; }
        ServerLevel from = p.serverLevel();
        Vec3 was = p.position();
        // Skip 0 on wrap so absence and "no ticket" never collide.
        int ticket = ++tickets == 0 ? ++tickets : tickets;

        // PRE carries NaN and no dimension. The yaw and destination travel only with POST, once
        // the move has happened.
        PacketDistributor.sendToPlayer(p, new Hop(Hop.PRE, style, Float.NaN, ticket, ""));
        boolean moved = false;
        try {
            move.run();
            // 0.25 is half a block squared. A level change counts as a move regardless of
            // distance.
            moved = p.level() != from || p.position().distanceToSqr(was) > 0.25;
        } finally {
            PacketDistributor.sendToPlayer(p, new Hop(moved ? Hop.POST : Hop.ABORT, style, turn, ticket,
                    moved ? p.level().dimension().location().toString() : ""));
        }
    }

    /** Runs {@code action} with transitions suppressed. */
    public static void plain(Runnable action) {
        plainDepth++;
        // The depth count lets plain calls nest. The finally restores the count on exceptions.
        try { action.run(); } finally { plainDepth--; }
    }

    /**
     * True inside {@link #plain}, or when the first 96 stack frames include Brigadier or
     * Minecraft command classes.
     */
    public static boolean commandOrigin() {
        // Any depth above zero suppresses transitions without walking the stack.
        if (plainDepth > 0) return true;
        try {
            // The walk is limited to 96 frames to bound its cost. Command classes deeper in the
            // stack are not seen.
            return StackWalker.getInstance().walk(frames -> frames.limit(96)
                    .anyMatch(f -> {
                        String c = f.getClassName();
                        return c.startsWith("com.mojang.brigadier.")
                                || c.startsWith("net.minecraft.commands.")
                                || c.startsWith("net.minecraft.server.commands.");
                    }));
        } catch (RuntimeException ex) {
            // If the stack walk fails, the move is treated as a normal, non-command move.
            return false;
        }
    }

    public static void around(ServerPlayer p, Runnable move) { around(p, GENERIC, move); }

    // ---- mod bus ----------------------------------------------------------

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The registrar version is "1". Changing any codec here means bumping it so mismatched
            // client and server sides are refused.
            PayloadRegistrar r = event.registrar("1");
            r.playToClient(Hop.TYPE, Hop.CODEC, (m, ctx) ->
                    ctx.enqueueWork(() -> SeamlessClient.handle(m)));
            r.playToServer(Near.TYPE, Near.CODEC, (m, ctx) ->
                    ctx.enqueueWork(() -> {
                        // The instanceof check drops packets whose context has no server player.
                        if (ctx.player() instanceof ServerPlayer sp) {
                            PortalManager.clientNear(sp);
                        }
                    }));
            r.playToServer(Step.TYPE, Step.CODEC, (m, ctx) ->
                    ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer sp) {
                            PortalManager.clientStepped(sp, m.portal(), m.x(), m.y(), m.z());
                        }
                    }));
            r.playToServer(Cross.TYPE, Cross.CODEC, (m, ctx) ->
                    ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer sp) {
                            PortalManager.clientCrossed(sp, m.portal());
                        }
                    }));
        }
    }
}
