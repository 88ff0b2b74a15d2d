package com.melmelix.panther;

import com.melmelix.MelmeLixMod;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * All panther networking in one place, on one registrar ("panther1").
 *
 * <p>Server → client: {@link Sync}, {@link MasteryXp}, {@link Fx} (one-shot VFX), {@link Trail}. Client → server:
 * {@link Move}.
 */
public final class PantherNet {

    private PantherNet() {
    }

    /// Flags carried by {@link Sync#flags}.
    public static final int F_CLAWS = 1;
    /**
     * Bit values, combined with OR into one mask; each new flag needs the next unused power of two
     * so it does not overlap the others.
     */
    public static final int F_POUNCE = 2;
    public static final int F_GUARD = 4;
    public static final int F_SENSES = 8;

    /**
     * VFX kinds for {@link Fx#kind}.
     */
    public static final int FX_BURST = 0;
    /**
     * The kind travels as a plain VarInt, so these numbers must match on client and server;
     * renumbering one changes which effect older peers play.
     */
    public static final int FX_LANCE = 1;
    public static final int FX_COUNTER = 2;
    public static final int FX_ABSORB = 3;
    public static final int FX_CLAW = 4;
    public static final int FX_FINISHER = 5;
    public static final int FX_POUNCE = 6;
    public static final int FX_FULL = 7;

    /**
     * Movement command kinds (client → server) for {@link Move#move}; {@link Move#arg} carries the per-kind parameter.
     */
    public static final int MOVE_CLIMB = 0;
    /**
     * Sent from the client, so the server handler receives whatever int arrives here and must
     * treat unknown kinds itself.
     */
    public static final int MOVE_CLIMB_END = 1;
    public static final int MOVE_LOCK = 2;

    /**
     * Server → client: an entity's charge level and flag mask.
     */
    public record Sync(int entityId, float charge, int flags) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(MelmeLixMod.id("panther_sync"));
        /**
         * Fields are written and read in the listed order; reordering or inserting a field changes
         * the wire format for both sides at once.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Sync::entityId,
            ByteBufCodecs.FLOAT, Sync::charge,
            ByteBufCodecs.VAR_INT, Sync::flags,
            Sync::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server → client: the mastery XP and unlock value.
     */
    public record MasteryXp(float xp, int unlock) implements CustomPacketPayload {
        public static final Type<MasteryXp> TYPE = new Type<>(MelmeLixMod.id("panther_mastery"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MasteryXp> CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, MasteryXp::xp,
            ByteBufCodecs.VAR_INT, MasteryXp::unlock,
            MasteryXp::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server → client: a one-shot effect of the given {@code FX_*} kind. {@code x,y,z} is the world position, and {@code
     * size}/{@code yaw}/{@code pitch} parameterise the effect per {@link #kind}.
     */
    public record Fx(int kind, int entityId, float x, float y, float z, float size, float yaw, float pitch)
        implements CustomPacketPayload {
        public static final Type<Fx> TYPE = new Type<>(MelmeLixMod.id("panther_fx"));
        /**
         * The writer and the reader must list the same eight fields in the same order, since there
         * are no field tags on the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Fx> CODEC = StreamCodec.of(
            (buf, f) -> {
                buf.writeVarInt(f.kind());
                buf.writeVarInt(f.entityId());
                buf.writeFloat(f.x());
                buf.writeFloat(f.y());
                buf.writeFloat(f.z());
                buf.writeFloat(f.size());
                buf.writeFloat(f.yaw());
                buf.writeFloat(f.pitch());
            },
            buf -> new Fx(buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                          buf.readFloat(), buf.readFloat(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server → client: a trail. {@code points} is a flattened {@code x,y,z} sequence (at most 256 points); {@code ticks} how long
     * the client keeps it.
     */
    public record Trail(List<Float> points, int ticks) implements CustomPacketPayload {
        public static final Type<Trail> TYPE = new Type<>(MelmeLixMod.id("panther_trail"));
        /**
         * The list cap is 256 * 3 = 768 floats, that is 256 x,y,z points; PantherSenses.trail
         * trims to 256 points so it never exceeds this.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Trail> CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list(256 * 3)), Trail::points,
            ByteBufCodecs.VAR_INT, Trail::ticks,
            Trail::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client → server: a movement command. {@link #move} is one of {@code MOVE_*}; {@link #arg} carries the per-kind parameter.
     * Handled by {@link PantherCombat#clientMove}.
     */
    public record Move(int move, int arg) implements CustomPacketPayload {
        public static final Type<Move> TYPE = new Type<>(MelmeLixMod.id("panther_move"));
        /**
         * Both fields arrive from the client unchecked by this codec; range checks belong in the
         * handler.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Move> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Move::move,
            ByteBufCodecs.VAR_INT, Move::arg,
            Move::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client-side handlers for the server → client payloads; no-ops until the client sets them.
     */
    public static Consumer<Sync> clientSync = p -> {
    };
    public static Consumer<MasteryXp> clientMastery = p -> {
    };
    public static Consumer<Fx> clientFx = p -> {
    };
    public static Consumer<Trail> clientTrail = p -> {
    };

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Reg {

        private Reg() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Every payload here shares the "panther1" version string; changing a payload's layout
            // calls for changing this string with it.
            PayloadRegistrar registrar = event.registrar("panther1");
            registrar.playToClient(Sync.TYPE, Sync.CODEC,
                (payload, context) -> context.enqueueWork(() -> clientSync.accept(payload)));
            registrar.playToClient(MasteryXp.TYPE, MasteryXp.CODEC,
                (payload, context) -> context.enqueueWork(() -> clientMastery.accept(payload)));
            registrar.playToClient(Fx.TYPE, Fx.CODEC,
                (payload, context) -> context.enqueueWork(() -> clientFx.accept(payload)));
            registrar.playToClient(Trail.TYPE, Trail.CODEC,
                (payload, context) -> context.enqueueWork(() -> clientTrail.accept(payload)));
            registrar.playToServer(Move.TYPE, Move.CODEC, (payload, context) -> context.enqueueWork(() -> {
                Player player = context.player();
                // Only a ServerPlayer is passed on; any other player value drops the command.
                if (player instanceof ServerPlayer p) {
                    PantherCombat.clientMove(p, payload.move(), payload.arg());
                }
            }));
        }
    }
}
