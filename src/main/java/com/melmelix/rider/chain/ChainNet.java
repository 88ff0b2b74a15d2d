/*
 * Declares the chain feature's network messages and registers them: three server-to-client
 * payloads whose handlers forward to replaceable client callbacks, and one empty client-to-server
 * request that starts a whip swing on the server. `payloads` runs when the registration event
 * fires, through the listener that `ChainRegistry.register` adds to the mod bus. Each handler
 * hands its work to `enqueueWork`, so callbacks and `ChainWhip.request` run on the game thread
 * rather than the network thread. Until client code assigns the static consumers, received
 * payloads are dropped with no effect.
 */
package com.melmelix.rider.chain;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Chain payloads: manifest state, the lasso signal, the whip swing, and the
    client's whip request. */
public final class ChainNet
{
    // Client-side handlers; no-ops until client code replaces them.
    public static Consumer<StatePayload> onState = p -> {};
    public static Consumer<LassoPayload> onLasso = p -> {};
    public static Consumer<WhipPayload> onWhip = p -> {};

    private ChainNet()
    {
    }

    /**
     * Registers all four payloads on one registrar. Ids come from `MelmeLixMod.id`, so the types
     * and codecs below must match on both sides for a connection to accept them.
     */
    static void payloads( RegisterPayloadHandlersEvent event )
    {
        // Payload ids come from MelmeLixMod.id; "rider_chain" is only the registrar's version
        // string.
        PayloadRegistrar r = event.registrar( "rider_chain" );
        // The lambda reads `onState` when a packet arrives, not at registration, so a callback
        // assigned later still takes effect.
        r.playToClient( StatePayload.TYPE, StatePayload.CODEC,
                ( p, ctx ) -> ctx.enqueueWork( () -> onState.accept( p ) ) );
        r.playToClient( LassoPayload.TYPE, LassoPayload.CODEC,
                ( p, ctx ) -> ctx.enqueueWork( () -> onLasso.accept( p ) ) );
        r.playToClient( WhipPayload.TYPE, WhipPayload.CODEC,
                ( p, ctx ) -> ctx.enqueueWork( () -> onWhip.accept( p ) ) );
        // The request carries no data. The server decides everything from the sender alone, and a
        // sender that is not a `ServerPlayer` is ignored.
        r.playToServer( WhipRequestPayload.TYPE, WhipRequestPayload.CODEC,
                ( p, ctx ) -> ctx.enqueueWork( () -> {
                    Player player = ctx.player();
                    if ( player instanceof ServerPlayer sp ) ChainWhip.request( sp );
                } ) );
    }

    /** Chain-out state, sent to the player and everyone tracking them.
        {@code age} is the number of ticks since the chain was manifested. */
    public record StatePayload( int entity, boolean has, int age ) implements CustomPacketPayload
    {
        public static final Type<StatePayload> TYPE = new Type<>( MelmeLixMod.id( "rider_chain_state" ) );
        /**
         * Encodes `entity`, `has` and `age` in that order as varint, boolean and varint. The
         * decoder passes them to the canonical constructor in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StatePayload::entity,
                ByteBufCodecs.BOOL, StatePayload::has,
                ByteBufCodecs.VAR_INT, StatePayload::age,
                StatePayload::new );

        @Override
        public Type<? extends CustomPacketPayload> type()
        {
            return TYPE;
        }
    }

    /** One lasso event. {@code target} is an entity id or -1;
        {@code x/y/z} is a position. */
    public record LassoPayload( int owner, int phase, int target, double x, double y, double z,
                                int duration, float power, int flags ) implements CustomPacketPayload
    {
        public static final Type<LassoPayload> TYPE = new Type<>( MelmeLixMod.id( "rider_chain_lasso" ) );
        /**
         * Hand-written codec: the reader must consume fields in exactly the writer's order, or
         * every later field is misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LassoPayload> CODEC = StreamCodec.of(
                ( buf, p ) -> {
                    buf.writeVarInt( p.owner );
                    // `phase` and `flags` travel as one byte each. Only the low 8 bits survive,
                    // and `readByte` is signed, so a phase of 200 arrives as -56.
                    buf.writeByte( p.phase );
                    // Shifting by one keeps the "no target" value -1 at a one-byte varint 0
                    // instead of a five-byte negative varint. For example, target 42 is written as
                    // 43 and read back as 42.
                    buf.writeVarInt( p.target + 1 );        // -1 -> 0
                    buf.writeDouble( p.x );
                    buf.writeDouble( p.y );
                    buf.writeDouble( p.z );
                    buf.writeVarInt( p.duration );
                    buf.writeFloat( p.power );
                    buf.writeByte( p.flags );
                },
                buf -> new LassoPayload( buf.readVarInt(), buf.readByte(), buf.readVarInt() - 1,
                        buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readVarInt(), buf.readFloat(), buf.readByte() ) );

        /**
         * Convenience constructor for events with no flags; it sets `flags` to 0.
         */
        public LassoPayload( int owner, int phase, int target, double x, double y, double z, int duration, float power )
        {
            this( owner, phase, target, x, y, z, duration, power, 0 );
        }

        @Override
        public Type<? extends CustomPacketPayload> type()
        {
            return TYPE;
        }
    }

    /**
     * A whip swing event. {@code pattern == -1} means cancel-only. The aim
     * vector is only written when {@code aimed} is set.
     */
    public record WhipPayload( int owner, int pattern, float yaw, float pitch,
                               float length, int combo, boolean aimed,
                               float aimR, float aimU, float aimF, float speed ) implements CustomPacketPayload
    {
        public static final Type<WhipPayload> TYPE = new Type<>( MelmeLixMod.id( "rider_chain_whip" ) );
        public static final StreamCodec<RegistryFriendlyByteBuf, WhipPayload> CODEC = StreamCodec.of(
                ( buf, p ) -> {
                    buf.writeVarInt( p.owner );
                    // Written as a signed byte, so the cancel value -1 round-trips intact;
                    // patterns above 127 would not.
                    buf.writeByte( p.pattern );
                    buf.writeFloat( p.yaw );
                    buf.writeFloat( p.pitch );
                    buf.writeFloat( p.length );
                    buf.writeByte( p.combo );
                    buf.writeBoolean( p.aimed );
                    // The three aim floats, 12 bytes, are sent only when `aimed` is true. The
                    // reader tests the same flag, so both sides must agree on it before `speed`.
                    if ( p.aimed )
                    {
                        buf.writeFloat( p.aimR );
                        buf.writeFloat( p.aimU );
                        buf.writeFloat( p.aimF );
                    }
                    buf.writeFloat( p.speed );
                },
                buf -> {
                    int owner = buf.readVarInt();
                    int pattern = buf.readByte();
                    float yaw = buf.readFloat(), pitch = buf.readFloat(), length = buf.readFloat();
                    int combo = buf.readByte();
                    boolean aimed = buf.readBoolean();
                    // The declarators evaluate left to right, so `r`, `u` and `f` are read in the
                    // order they were written. When not aimed, they default to 0 without touching
                    // the buffer.
                    float r = aimed ? buf.readFloat() : 0F, u = aimed ? buf.readFloat() : 0F, f = aimed ? buf.readFloat() : 0F;
                    float speed = buf.readFloat();
                    return new WhipPayload( owner, pattern, yaw, pitch, length, combo, aimed, r, u, f, speed );
                } );

        /**
         * Builds a cancel-only swing: pattern -1, combo 0, not aimed, speed 1.
         */
        public static WhipPayload cancel( int owner )
        {
            return new WhipPayload( owner, -1, 0F, 0F, 0F, 0F == 0F ? 0 : 0, false, 0F, 0F, 0F, 1F );
        }

        /** The aim vector, or null when not aimed. */
        public double[] aim() { return aimed ? new double[]{ aimR, aimU, aimF } : null; }

        @Override
        public Type<? extends CustomPacketPayload> type()
        {
            return TYPE;
        }
    }

    /** Client to server: request a whip swing. */
    public record WhipRequestPayload() implements CustomPacketPayload
    {
        public static final Type<WhipRequestPayload> TYPE = new Type<>( MelmeLixMod.id( "rider_chain_whip_req" ) );
        /**
         * Unit codec: nothing is written, and decoding always yields this one shared instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WhipRequestPayload> CODEC = StreamCodec.unit( new WhipRequestPayload() );

        @Override
        public Type<? extends CustomPacketPayload> type()
        {
            return TYPE;
        }
    }
}
