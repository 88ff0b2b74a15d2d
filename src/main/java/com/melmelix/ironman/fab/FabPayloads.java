/*
 * Defines the packets that carry suit fabrication between client and server. Client requests print
 * a blueprint, ask for a bench's gantry list or a design's look, press a fab button, refit a slot,
 * begin forging a piece or toggle gantry skip; server answers carry gantry lists, catalogs, looks
 * and notice lines. Each payload record pairs a TYPE id with a StreamCodec whose writer and reader
 * must handle fields in the same order, so a change on one side has to be mirrored on the other.
 * The row types GantryEntry and DesignRow are encoded inline by the list and catalog codecs, and
 * most readers clamp element counts before allocating.
 */
package com.melmelix.ironman.fab;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.SuitDesignCodecs;
import com.melmelix.ironman.design.SuitDesignData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Suit-fab network payloads: the client's requests, the server's answers and its
 * notices.
 */
public final class FabPayloads {
    /**
     * Holder for nested records only; never instantiated.
     */
    private FabPayloads() {}

    /** C→S: print the blueprint of a design at a block. */
    public record PrintBlueprint(BlockPos pos, UUID designId) implements CustomPacketPayload {
        public static final Type<PrintBlueprint> TYPE = new Type<>(MelmeLixMod.id("suit_print"));
        /**
         * Position goes first, then the design UUID, and the reader takes them back in that same
         * order.
         */
        public static final StreamCodec<FriendlyByteBuf, PrintBlueprint> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeUUID(p.designId);
                },
                buf -> new PrintBlueprint(buf.readBlockPos(), buf.readUUID()));
        /**
         * Each payload returns its own TYPE here, and the network layer uses that id to pick the
         * matching codec.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** S→C: a fab notice line; {@code bad} marks a failure. */
    public record FabNotice(Component text, boolean bad) implements CustomPacketPayload {
        public static final Type<FabNotice> TYPE = new Type<>(MelmeLixMod.id("suit_fab_notice"));
        /**
         * The component codec needs registry access, so this is the one codec bound to
         * RegistryFriendlyByteBuf; every other payload here uses plain FriendlyByteBuf.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FabNotice> CODEC = StreamCodec.of(
                (buf, p) -> {
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.text);
                    buf.writeBoolean(p.bad);
                },
                buf -> new FabNotice(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: ask the bench at {@code pos} for its gantry list. */
    public record FabListRequest(BlockPos pos) implements CustomPacketPayload {
        public static final Type<FabListRequest> TYPE = new Type<>(MelmeLixMod.id("suit_fab_list_request"));
        public static final StreamCodec<FriendlyByteBuf, FabListRequest> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeBlockPos(p.pos),
                buf -> new FabListRequest(buf.readBlockPos()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** S→C: one entry of a fab bench's list of gantries, with its state. */
    public record GantryEntry(BlockPos pos, UUID design, UUID player, String name,
            int mark, int done, int suitUp,
            Map<Integer, Map<String, Integer>> paid, int[] slots, long mounted, long calAt) {
        /**
         * Short form for entries without payment data; it chains to the eight-argument form with
         * an empty, immutable map, so that map cannot be added to later.
         */
        public GantryEntry(BlockPos pos, UUID design, UUID player, String name,
                int mark, int done, int suitUp) {
            this(pos, design, player, name, mark, done, suitUp, Map.of());
        }
        public GantryEntry(BlockPos pos, UUID design, UUID player, String name,
                int mark, int done, int suitUp,
                Map<Integer, Map<String, Integer>> paid) {
            // Defaults for the remaining fields: no slots, mounted 0 and calAt -1. As slots is an
            // array, the record's equals and hashCode compare it by reference, not by contents.
            this(pos, design, player, name, mark, done, suitUp, paid, new int[0], 0, -1);
        }

        /**
         * Field order here must match read exactly. The name and every item key are limited to 256
         * characters, and writeUtf throws on longer strings, so an over-long name fails the whole
         * packet. paid goes out as a piece count, then per piece its key, its item count and the
         * key/value pairs, in the map's iteration order; for example {2: {"a": 3}} writes 1, 2, 1,
         * "a", 3.
         */
        static void write(FriendlyByteBuf buf, GantryEntry e) {
            buf.writeBlockPos(e.pos);
            buf.writeUUID(e.design);
            buf.writeUUID(e.player);
            buf.writeUtf(e.name, 256);
            buf.writeVarInt(e.mark);
            buf.writeVarInt(e.done);
            buf.writeVarInt(e.suitUp);
            buf.writeVarInt(e.paid.size());
            for (var p : e.paid.entrySet()) {
                buf.writeVarInt(p.getKey());
                buf.writeVarInt(p.getValue().size());
                for (var i : p.getValue().entrySet()) {
                    buf.writeUtf(i.getKey(), 256);
                    buf.writeVarInt(i.getValue());
                }
            }
            buf.writeVarInt(e.slots.length);
            // Slots are sent as a length prefix followed by one varint each.
            for (int d : e.slots) buf.writeVarInt(d);
            buf.writeLong(e.mounted);
            buf.writeLong(e.calAt);
        }

        /**
         * Rebuilds the entry from the wire, reading at most 8 pieces, 256 items per piece and 24
         * slots. Decoded maps are TreeMaps, so paid comes back sorted by piece number and item key
         * whatever order the sender used.
         */
        static GantryEntry read(FriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            UUID design = buf.readUUID();
            UUID player = buf.readUUID();
            String name = buf.readUtf(256);
            int mark = buf.readVarInt();
            int done = buf.readVarInt();
            int suitUp = buf.readVarInt();
            // A sent count of 10 pieces reads only 8 here; a count of 3 reads all 3.
            int n = Math.min(buf.readVarInt(), 8);
            Map<Integer, Map<String, Integer>> paid = new java.util.TreeMap<>();
            for (int k = 0; k < n; k++) {
                int piece = buf.readVarInt();
                int items = Math.min(buf.readVarInt(), 256);
                Map<String, Integer> row = new java.util.TreeMap<>();
                // If an item key repeats within a piece, put keeps the value read last.
                for (int i = 0; i < items; i++) row.put(buf.readUtf(256), buf.readVarInt());
                // Likewise, a repeated piece number replaces the earlier row.
                paid.put(piece, row);
            }
            // Array length is the smaller of the sent count and 24.
            int[] slots = new int[Math.min(buf.readVarInt(), 24)];
            for (int i = 0; i < slots.length; i++) slots[i] = buf.readVarInt();
            long mounted = buf.readLong();
            long calAt = buf.readLong();
            // The long fields are read last, after slots, as they were written.
            return new GantryEntry(pos, design, player, name, mark, done, suitUp,
                    paid, slots, mounted, calAt);
        }
    }

    /** S→C: a bench's gantries and its queued repairs. */
    public record FabList(BlockPos pos, List<GantryEntry> gantries,
            List<SuitRepair.Entry> repairs) implements CustomPacketPayload {
        public static final Type<FabList> TYPE = new Type<>(MelmeLixMod.id("suit_fab_list"));
        public static final StreamCodec<FriendlyByteBuf, FabList> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    // Gantries travel as a count plus inline entries; repairs follow, written and
                    // read through SuitRepair.Entry's own methods.
                    buf.writeVarInt(p.gantries.size());
                    for (GantryEntry e : p.gantries) GantryEntry.write(buf, e);
                    buf.writeVarInt(p.repairs.size());
                    for (SuitRepair.Entry e : p.repairs) SuitRepair.Entry.write(buf, e);
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    // The gantry count is used as sent, while the repair count below is clamped to
                    // 256.
                    int n = buf.readVarInt();
                    List<GantryEntry> gantries = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) gantries.add(GantryEntry.read(buf));
                    int r = Math.min(buf.readVarInt(), 256);
                    // The list is sized from the clamped count.
                    List<SuitRepair.Entry> repairs = new ArrayList<>(r);
                    for (int i = 0; i < r; i++) repairs.add(SuitRepair.Entry.read(buf));
                    // The decoded lists are mutable ArrayLists.
                    return new FabList(pos, gantries, repairs);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: request the look of a design. */
    public record LookRequest(UUID designId) implements CustomPacketPayload {
        public static final Type<LookRequest> TYPE =
                new Type<>(MelmeLixMod.id("suit_look_request"));
        public static final StreamCodec<FriendlyByteBuf, LookRequest> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeUUID(p.designId),
                buf -> new LookRequest(buf.readUUID()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** S→C: a design to render; {@code design} may be null. */
    public record SuitLook(UUID designId, SuitDesignData design) implements CustomPacketPayload {
        public static final Type<SuitLook> TYPE = new Type<>(MelmeLixMod.id("suit_look"));
        public static final StreamCodec<FriendlyByteBuf, SuitLook> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUUID(p.designId);
                    // A presence flag precedes the design, so a null design costs one boolean byte
                    // and no codec call.
                    buf.writeBoolean(p.design != null);
                    if (p.design != null) SuitDesignCodecs.STREAM.encode(buf, p.design);
                },
                buf -> {
                    UUID id = buf.readUUID();
                    // A false flag yields a null design, and only a true flag reads design data.
                    SuitDesignData d = buf.readBoolean()
                            ? SuitDesignCodecs.STREAM.decode(buf) : null;
                    return new SuitLook(id, d);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: the gantry skip toggle. */
    public record GantrySkip(boolean skip) implements CustomPacketPayload {
        public static final Type<GantrySkip> TYPE = new Type<>(MelmeLixMod.id("gantry_skip"));
        /**
         * A single boolean is the whole body; the payload carries no position.
         */
        public static final StreamCodec<FriendlyByteBuf, GantrySkip> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeBoolean(p.skip),
                buf -> new GantrySkip(buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: one button on a fab screen; {@code action} is one of the codes below. */
    public record FabAction(BlockPos computer, BlockPos gantry, int action, int arg)
            implements CustomPacketPayload {
        /**
         * Codes for the action field; the codec sends action and arg as plain varints and does not
         * check them against these values.
         */
        public static final int CRAFT = 1;
        public static final int CANCEL = 2;
        public static final int REPAIR = 3;
        public static final int REACTOR = 4;

        public static final Type<FabAction> TYPE = new Type<>(MelmeLixMod.id("suit_fab_action"));
        /**
         * Computer position precedes gantry position, and the reader relies on that order because
         * both are BlockPos values.
         */
        public static final StreamCodec<FriendlyByteBuf, FabAction> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.computer);
                    buf.writeBlockPos(p.gantry);
                    buf.writeVarInt(p.action);
                    buf.writeVarInt(p.arg);
                },
                buf -> new FabAction(buf.readBlockPos(), buf.readBlockPos(),
                        buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: refit one slot of a gantry's suit with a design. */
    public record RefitAction(BlockPos computer, BlockPos gantry, int slot, UUID design)
            implements CustomPacketPayload {
        public static final Type<RefitAction> TYPE = new Type<>(MelmeLixMod.id("suit_refit"));
        /**
         * The slot and design follow the two positions, and the reader takes them back in the same
         * order.
         */
        public static final StreamCodec<FriendlyByteBuf, RefitAction> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.computer);
                    buf.writeBlockPos(p.gantry);
                    buf.writeVarInt(p.slot);
                    buf.writeUUID(p.design);
                },
                buf -> new RefitAction(buf.readBlockPos(), buf.readBlockPos(),
                        buf.readVarInt(), buf.readUUID()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One design row of a fab catalog. */
    public record DesignRow(UUID design, String name, int mark, boolean needsUpdate) {}

    /** S→C: what a fab computer offers the player. */
    public record FabCatalog(BlockPos pos, List<DesignRow> designs,
            List<BlockPos> free, int[] mk44) implements CustomPacketPayload {
        public static final Type<FabCatalog> TYPE = new Type<>(MelmeLixMod.id("suit_fab_catalog"));
        /**
         * Each DesignRow goes out as UUID, name of at most 256 characters, mark and needsUpdate,
         * followed by the free positions and the mk44 values, each list prefixed by its length.
         */
        public static final StreamCodec<FriendlyByteBuf, FabCatalog> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.designs.size());
                    for (DesignRow d : p.designs) {
                        buf.writeUUID(d.design());
                        buf.writeUtf(d.name(), 256);
                        buf.writeVarInt(d.mark());
                        buf.writeBoolean(d.needsUpdate());
                    }
                    buf.writeVarInt(p.free.size());
                    for (BlockPos b : p.free) buf.writeBlockPos(b);
                    buf.writeVarInt(p.mk44.length);
                    for (int v : p.mk44) buf.writeVarInt(v);
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    // At most 512 designs are read, then at most 64 free positions and 8 mk44
                    // values.
                    int n = Math.min(buf.readVarInt(), 512);
                    List<DesignRow> designs = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        designs.add(new DesignRow(buf.readUUID(), buf.readUtf(256),
                                buf.readVarInt(), buf.readBoolean()));
                    }
                    int f = Math.min(buf.readVarInt(), 64);
                    List<BlockPos> free = new ArrayList<>(f);
                    for (int i = 0; i < f; i++) free.add(buf.readBlockPos());
                    // If the sender's count is below 8, the array takes that size; otherwise it
                    // holds 8.
                    int[] mk44 = new int[Math.min(buf.readVarInt(), 8)];
                    for (int i = 0; i < mk44.length; i++) mk44[i] = buf.readVarInt();
                    return new FabCatalog(pos, designs, free, mk44);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: start forging one piece of a design at a gantry. */
    public record FabBegin(BlockPos computer, BlockPos gantry, java.util.UUID design,
            int piece) implements CustomPacketPayload {
        public static final Type<FabBegin> TYPE = new Type<>(MelmeLixMod.id("suit_fab_begin"));
        // The piece travels shifted by one on the wire.
        public static final StreamCodec<FriendlyByteBuf, FabBegin> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.computer);
                    buf.writeBlockPos(p.gantry);
                    buf.writeUUID(p.design);
                    // Piece 3 is written as 4 and read back as 3; piece -1 is written as 0, which
                    // fits a single varint byte, where a negative varint would take five.
                    buf.writeVarInt(p.piece + 1);
                },
                buf -> new FabBegin(buf.readBlockPos(), buf.readBlockPos(), buf.readUUID(),
                        buf.readVarInt() - 1));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
