/*
 * Converts suit designs between three forms: a Codec for stored design data, a file codec for
 * shareable designs, and a hand-written stream codec for the network. The Codec forms keep enums,
 * sections and model parts as string ids. Decoding is lenient, so ids that fail to resolve are
 * dropped, a missing side falls back to BOTH, and rejected texture bytes become blank textures.
 * The stream form has no field names or tags, so write and read, writeParams and readParams, and
 * writeFit and readFit must visit fields in the same order with the same types. A change to one
 * side of any pair needs the same change on the other.
 */
package com.melmelix.ironman.design;

import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitParams;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Codecs for suit designs: the stored design ({@link #CODEC}), the design file
 * ({@link #FILE_CODEC}) and the network stream ({@link #STREAM}).
 */
public final class SuitDesignCodecs {
    /**
     * Holds only static codecs and helpers, so it is never instantiated.
     */
    private SuitDesignCodecs() {}

    /**
     * Shape and mask are stored by their string id, not by ordinal, so reordering those enums does
     * not change stored data.
     */
    public static final Codec<CoreShape> CORE =
            Codec.STRING.xmap(CoreShape::byId, CoreShape::id);
    public static final Codec<MaskStyle> MASK =
            Codec.STRING.xmap(MaskStyle::byId, MaskStyle::id);
    /** An unknown side id decodes as {@link Side#BOTH}. */
    public static final Codec<Side> SIDE =
            Codec.STRING.xmap(s -> { Side r = Side.byId(s); return r == null ? Side.BOTH : r; }, Side::id);

    /**
     * Only id is required. For example, an entry holding just an id decodes with tier 1, side BOTH
     * and limbs Limb.ALL.
     */
    public static final Codec<AttachmentFit> FIT = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(AttachmentFit::id),
            Codec.INT.optionalFieldOf("tier", 1).forGetter(AttachmentFit::tier),
            SIDE.optionalFieldOf("side", Side.BOTH).forGetter(AttachmentFit::side),
            Codec.INT.optionalFieldOf("limbs", Limb.ALL).forGetter(AttachmentFit::limbs)
    ).apply(i, AttachmentFit::new));

    /** Stored as a section id to composition id map; unknown entries are dropped on read. */
    public static final Codec<Map<Section, Composition>> COMPOSITIONS = Codec.unboundedMap(
            Codec.STRING, Codec.STRING
    ).xmap(SuitDesignCodecs::compositionsOf, SuitDesignCodecs::compositionIds);

    /** The six proportion handles plus {@code parts}, decoded through {@link SuitParams#builder}. */
    public static final Codec<SuitParams> PARAMS = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("head").forGetter(SuitParams::head),
            Codec.FLOAT.fieldOf("body").forGetter(SuitParams::body),
            Codec.FLOAT.fieldOf("arms").forGetter(SuitParams::arms),
            Codec.FLOAT.fieldOf("legs").forGetter(SuitParams::legs),
            Codec.FLOAT.fieldOf("waist").forGetter(SuitParams::waist),
            Codec.FLOAT.fieldOf("thighs").forGetter(SuitParams::thighs),
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT)
                    .optionalFieldOf("parts", Map.of()).forGetter(p -> partIds(p.parts()))
    ).apply(i, SuitDesignCodecs::paramsOf));

    /** Two texture layers; data the textures reject falls back to blank textures. */
    private static final Codec<SuitTextures> TEXTURES = RecordCodecBuilder.create(i -> i.group(
            Codec.BYTE_BUFFER.fieldOf("layer_1").forGetter(t -> ByteBuffer.wrap(t.png(0))),
            Codec.BYTE_BUFFER.fieldOf("layer_2").forGetter(t -> ByteBuffer.wrap(t.png(1)))
    ).apply(i, (layer1, layer2) -> texturesOf(bytes(layer1), bytes(layer2))));

    /** Fields in the record's order. */
    public static final Codec<SuitDesignData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(SuitDesignData::id),
            Codec.STRING.optionalFieldOf("name", "").forGetter(SuitDesignData::name),
            UUIDUtil.CODEC.optionalFieldOf("owner", SuitDesignData.NOBODY)
                    .forGetter(SuitDesignData::owner),
            Codec.INT.optionalFieldOf("builtin", 0).forGetter(SuitDesignData::builtinMark),
            Codec.FLOAT.optionalFieldOf("scale", 1.0f).forGetter(SuitDesignData::scale),
            CORE.optionalFieldOf("core", CoreShape.CIRCLE).forGetter(SuitDesignData::core),
            MASK.optionalFieldOf("mask", MaskStyle.DEFAULT).forGetter(SuitDesignData::maskStyle),
            COMPOSITIONS.optionalFieldOf("compositions", Map.of())
                    .forGetter(SuitDesignData::compositions),
            TEXTURES.fieldOf("textures").forGetter(SuitDesignData::textures),
            PARAMS.optionalFieldOf("params", MarkParams.MARK2).forGetter(SuitDesignData::params),
            FIT.listOf().optionalFieldOf("actives", List.of()).forGetter(SuitDesignData::actives),
            FIT.listOf().optionalFieldOf("passives", List.of()).forGetter(SuitDesignData::passives),
            Codec.BOOL.optionalFieldOf("air_brakes", false).forGetter(SuitDesignData::airBrakes),
            Codec.BOOL.optionalFieldOf("imported", false).forGetter(SuitDesignData::imported),
            Codec.INT.optionalFieldOf("plate_grade", 1).forGetter(SuitDesignData::plateGrade)
    ).apply(i, SuitDesignData::new));

    /**
     * A design file: the design without its id, owner, built-in mark, imported flag and
     * textures.
     */
    public record SuitFile(String name, float scale, CoreShape core, MaskStyle maskStyle,
                           Map<Section, Composition> compositions, SuitParams params,
                           List<AttachmentFit> actives, List<AttachmentFit> passives,
                           boolean airBrakes, int plateGrade) {

        /** Projects a design onto its file form. */
        public static SuitFile of(SuitDesignData d) {
            // Keeps every field that FILE_CODEC stores, and drops the id, owner, built-in mark,
            // imported flag and textures.
            return new SuitFile(d.name(), d.scale(), d.core(), d.maskStyle(), d.compositions(),
                    d.params(), d.actives(), d.passives(), d.airBrakes(), d.plateGrade());
        }

        /** Builds a design from this file with the given id, owner and textures. */
        public SuitDesignData toDesign(UUID id, UUID owner, SuitTextures textures) {
            // The builtin mark and imported flag are never set here, so they take whatever the
            // builder supplies. The caller supplies the id, owner and textures because a file does
            // not carry them.
            return SuitDesignData.builder()
                    .id(id).owner(owner)
                    .name(name).scale(scale).core(core).maskStyle(maskStyle)
                    .compositions(compositions).params(params)
                    .actives(actives).passives(passives)
                    .airBrakes(airBrakes).plateGrade(plateGrade)
                    .textures(textures)
                    .build();
        }
    }

    /**
     * Unlike CODEC, a missing name decodes as "Suit" rather than an empty string. There is no
     * textures field, so toDesign needs textures from elsewhere.
     */
    public static final Codec<SuitFile> FILE_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("name", "Suit").forGetter(SuitFile::name),
            Codec.FLOAT.optionalFieldOf("scale", 1.0f).forGetter(SuitFile::scale),
            CORE.optionalFieldOf("core", CoreShape.CIRCLE).forGetter(SuitFile::core),
            MASK.optionalFieldOf("mask", MaskStyle.DEFAULT).forGetter(SuitFile::maskStyle),
            COMPOSITIONS.optionalFieldOf("compositions", Map.of())
                    .forGetter(SuitFile::compositions),
            PARAMS.optionalFieldOf("params", MarkParams.MARK2).forGetter(SuitFile::params),
            FIT.listOf().optionalFieldOf("actives", List.of()).forGetter(SuitFile::actives),
            FIT.listOf().optionalFieldOf("passives", List.of()).forGetter(SuitFile::passives),
            Codec.BOOL.optionalFieldOf("air_brakes", false).forGetter(SuitFile::airBrakes),
            Codec.INT.optionalFieldOf("plate_grade", 1).forGetter(SuitFile::plateGrade)
    ).apply(i, SuitFile::new));

    // ── the wire ─────────────────────────────────────────────────────────────────────────────
    // Hand-written stream codecs; enums travel via writeEnum/readEnum.

    public static final StreamCodec<FriendlyByteBuf, SuitDesignData> STREAM =
            StreamCodec.of(SuitDesignCodecs::write, SuitDesignCodecs::read);
    /** The proportion controls alone. */
    public static final StreamCodec<FriendlyByteBuf, SuitParams> PARAMS_STREAM =
            StreamCodec.of(SuitDesignCodecs::writeParams, SuitDesignCodecs::readParams);

    /**
     * The field order here is the wire format. It must match read one for one, because a skipped
     * or reordered field shifts every later field.
     */
    static void write(FriendlyByteBuf b, SuitDesignData d) {
        b.writeUUID(d.id());
        // The 256 limit here must match the readUtf(256) limit in read.
        b.writeUtf(d.name(), 256);
        b.writeUUID(d.owner());
        b.writeVarInt(d.builtinMark());
        b.writeFloat(d.scale());
        b.writeEnum(d.core());
        b.writeEnum(d.maskStyle());
        // A count prefix followed by that many section and composition-id pairs. The section
        // travels as an enum ordinal, so both ends need the same Section ordering.
        b.writeVarInt(d.compositions().size());
        for (Map.Entry<Section, Composition> e : d.compositions().entrySet()) {
            b.writeEnum(e.getKey());
            b.writeUtf(e.getValue().id(), 64);
        }
        // Each layer is written as a length-prefixed array. read accepts at most 262144 bytes per
        // layer.
        b.writeByteArray(d.textures().png(0));
        b.writeByteArray(d.textures().png(1));
        writeParams(b, d.params());
        writeFits(b, d.actives());
        writeFits(b, d.passives());
        b.writeBoolean(d.airBrakes());
        b.writeBoolean(d.imported());
        b.writeVarInt(d.plateGrade());
    }

    /**
     * Reads in exactly the order that write uses.
     */
    static SuitDesignData read(FriendlyByteBuf b) {
        UUID id = b.readUUID();
        String name = b.readUtf(256);
        UUID owner = b.readUUID();
        int builtin = b.readVarInt();
        float scale = b.readFloat();
        CoreShape core = b.readEnum(CoreShape.class);
        MaskStyle mask = b.readEnum(MaskStyle.class);
        int n = b.readVarInt();
        // Keys come from an EnumMap, so a section sent twice keeps only its last parsed
        // composition.
        Map<Section, Composition> comps = new EnumMap<>(Section.class);
        for (int k = 0; k < n; k++) {
            Section s = b.readEnum(Section.class);
            Composition c = Composition.parse(b.readUtf(64));
            if (c != null) comps.put(s, c); // unparseable composition ids are skipped
        }
        byte[] l1 = b.readByteArray(262144);
        byte[] l2 = b.readByteArray(262144);
        // Bytes that SuitTextures rejects with IllegalArgumentException become blank textures, not
        // a decode error.
        SuitTextures textures = texturesOf(l1, l2);
        SuitParams params = readParams(b);
        List<AttachmentFit> actives = readFits(b);
        List<AttachmentFit> passives = readFits(b);
        boolean airBrakes = b.readBoolean();
        boolean imported = b.readBoolean();
        int plateGrade = b.readVarInt();
        // The locals are passed in the record's component order, which is also the order of the
        // CODEC fields.
        return new SuitDesignData(id, name, owner, builtin, scale, core, mask, comps, textures,
                params, actives, passives, airBrakes, imported, plateGrade);
    }

    /**
     * Six floats in a fixed order, then a count-prefixed list of part and float pairs, each part
     * sent by ordinal.
     */
    static void writeParams(FriendlyByteBuf b, SuitParams p) {
        b.writeFloat(p.head()); b.writeFloat(p.body());
        b.writeFloat(p.arms()); b.writeFloat(p.legs());
        b.writeFloat(p.waist()); b.writeFloat(p.thighs());
        b.writeVarInt(p.parts().size());
        for (Map.Entry<SuitBaseModel.Part, Float> e : p.parts().entrySet()) {
            b.writeEnum(e.getKey());
            b.writeFloat(e.getValue());
        }
    }

    static SuitParams readParams(FriendlyByteBuf b) {
        // Java evaluates arguments left to right, so the six reads fill head, body, arms, legs,
        // waist and thighs in the order writeParams wrote them.
        SuitParams.Builder r = SuitParams.builder(b.readFloat(), b.readFloat(),
                b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat());
        int n = b.readVarInt();
        for (int k = 0; k < n; k++) {
            SuitBaseModel.Part part = b.readEnum(SuitBaseModel.Part.class);
            r.part(part, b.readFloat());
        }
        return r.build();
    }

    /** A single fit, usable on its own. */
    public static void writeFit(FriendlyByteBuf b, AttachmentFit f) {
        // Each fit is an id of at most 64 chars, a tier, a side ordinal and a limbs value. readFit
        // reads them back in this order.
        b.writeUtf(f.id(), 64);
        b.writeVarInt(f.tier());
        b.writeEnum(f.side());
        b.writeVarInt(f.limbs());
    }

    public static AttachmentFit readFit(FriendlyByteBuf b) {
        // Left-to-right argument evaluation makes the four reads match the order in writeFit.
        return new AttachmentFit(b.readUtf(64), b.readVarInt(),
                b.readEnum(Side.class), b.readVarInt());
    }

    public static void writeFits(FriendlyByteBuf b, List<AttachmentFit> fits) {
        // The list is count-prefixed so readFits knows how many fits to read.
        b.writeVarInt(fits.size());
        for (AttachmentFit f : fits) writeFit(b, f);
    }

    public static List<AttachmentFit> readFits(FriendlyByteBuf b) {
        int n = b.readVarInt();
        // The capacity is capped by the readable bytes, so a large count does not preallocate a
        // huge list. Each fit takes at least four bytes, so the cap is never too small. The loop
        // still reads n fits.
        List<AttachmentFit> out = new ArrayList<>(Math.min(n, b.readableBytes()));
        for (int k = 0; k < n; k++) out.add(readFit(b));
        return out;
    }

    /**
     * An entry is kept only when both its section id and its composition id resolve. An entry with
     * an unknown key or an unparseable value is skipped without error.
     */
    static Map<Section, Composition> compositionsOf(Map<String, String> ids) {
        Map<Section, Composition> out = new EnumMap<>(Section.class);
        ids.forEach((k, v) -> {
            Section s = Section.byId(k);
            Composition c = Composition.parse(v);
            if (s != null && c != null) out.put(s, c);
        });
        return out;
    }

    /**
     * The inverse of compositionsOf. The map is a HashMap, so the order of the encoded keys is not
     * fixed.
     */
    static Map<String, String> compositionIds(Map<Section, Composition> comps) {
        Map<String, String> out = new HashMap<>();
        comps.forEach((s, c) -> out.put(s.id(), c.id()));
        return out;
    }

    /**
     * Keys parts by their id field, the same string that paramsOf matches against.
     */
    static Map<String, Float> partIds(Map<SuitBaseModel.Part, Float> parts) {
        Map<String, Float> out = new HashMap<>();
        parts.forEach((p, g) -> out.put(p.id, g));
        return out;
    }

    /**
     * Rebuilds the params through the builder, as readParams does. For each stored id it scans all
     * Part values linearly and sets every part whose id matches.
     */
    static SuitParams paramsOf(float head, float body, float arms, float legs,
                               float waist, float thighs, Map<String, Float> parts) {
        SuitParams.Builder b = SuitParams.builder(head, body, arms, legs, waist, thighs);
        parts.forEach((id, g) -> {
            for (SuitBaseModel.Part p : SuitBaseModel.Part.values())
                if (p.id.equals(id)) b.part(p, g); // ids with no matching part are dropped
        });
        return b.build();
    }

    /**
     * Reads through a duplicate, so the caller's buffer keeps its position. Only the bytes between
     * position and limit are copied.
     */
    private static byte[] bytes(ByteBuffer b) {
        byte[] out = new byte[b.remaining()];
        b.duplicate().get(out);
        return out;
    }

    /**
     * Only IllegalArgumentException is caught, so other exceptions from the constructor still
     * propagate. If either layer is rejected, both layers are replaced by the blank pair.
     */
    static SuitTextures texturesOf(byte[] layer1, byte[] layer2) {
        try {
            return new SuitTextures(layer1, layer2);
        } catch (IllegalArgumentException ignored) {
            return SuitTextures.blank();
        }
    }
}
