/*
 * Holds the wire formats for the supe-machine page. State travels server to client, Action travels
 * client to server, and Program exists only inside a State. Every codec must read fields in the
 * order it writes them. Two list limits are enforced: 16 status lines per program and 64 programs
 * per state.
 */
package com.melmelix.ironman.lab.supe;

import com.melmelix.MelmeLixMod;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class SupePayloads {

    private SupePayloads() {}

    /**
     * One machine's entry on the programs page; its status lines are built server-side.
     */
    public record Program(String id, boolean found, int distance, BlockPos origin, int rot,
                          boolean powered, boolean canActivate, List<Component> status,
                          boolean locked) {

        /** A program the player has not unlocked. */
        public static Program locked(String id) {
            // The placeholder values mean nothing; the client is expected to rely on the locked
            // flag.
            return new Program(id, false, 0, BlockPos.ZERO, 0, false, false, List.of(), true);
        }

        /**
         * This codec is written by hand because Program has nine fields. decode must consume
         * fields in exactly the order encode writes them, or every later field is misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Program> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Program decode(RegistryFriendlyByteBuf buf) {
                        // Java evaluates constructor arguments left to right, so the reads happen
                        // in parameter order, matching encode.
                        return new Program(
                                ByteBufCodecs.STRING_UTF8.decode(buf),
                                buf.readBoolean(), buf.readVarInt(),
                                BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(),
                                buf.readBoolean(), buf.readBoolean(),
                                LINES.decode(buf), buf.readBoolean());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, Program p) {
                        ByteBufCodecs.STRING_UTF8.encode(buf, p.id());
                        buf.writeBoolean(p.found());
                        buf.writeVarInt(p.distance());
                        BlockPos.STREAM_CODEC.encode(buf, p.origin());
                        buf.writeVarInt(p.rot());
                        buf.writeBoolean(p.powered());
                        buf.writeBoolean(p.canActivate());
                        LINES.encode(buf, p.status());
                        buf.writeBoolean(p.locked());
                    }
                };
    }

    /**
     * Caps a status list at 16 components; larger lists fail to encode, which is why send trims
     * them. It is referenced only inside codec methods, so it is set before first use.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Component>> LINES =
            ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(16));

    /** The whole programs page in one push. */
    public record State(BlockPos pos, boolean printing, List<Program> programs)
            implements CustomPacketPayload {

        /**
         * Identifies the payload in the mod's namespace; both sides must register the same id.
         */
        public static final Type<State> TYPE = new Type<>(MelmeLixMod.id("supe_state"));

        /**
         * Encodes the computer position, the printer-busy flag, and up to 64 programs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, State::pos,
                ByteBufCodecs.BOOL, State::printing,
                Program.CODEC.apply(ByteBufCodecs.list(64)), State::programs,
                State::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: print this machine's blueprint, or (re)activate next to {@code pos}. */
    public record Action(BlockPos pos, String id, int action) implements CustomPacketPayload {
        /** Just re-pull state. */
        public static final int REFRESH = 0;
        /**
         * The action codes must match the switch in the server handler; values there other than
         * PRINT and ACTIVATE just refresh.
         */
        public static final int PRINT = 1;
        public static final int ACTIVATE = 2;

        /**
         * The identifier must match on client and server, like the State type.
         */
        public static final Type<Action> TYPE = new Type<>(MelmeLixMod.id("supe_action"));

        /**
         * Encodes the target position, the machine id, and the action code as a var-int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Action::pos,
                ByteBufCodecs.STRING_UTF8, Action::id,
                ByteBufCodecs.VAR_INT, Action::action,
                Action::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
