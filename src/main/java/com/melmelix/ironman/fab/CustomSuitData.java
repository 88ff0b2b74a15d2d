package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.Limb;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.design.PlateGrade;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.design.SuitDesignCodecs;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitStats;
import com.melmelix.ironman.design.UruPlating;
import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suit.MarkTuning;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One suit design in the flat shape used on the wire and by the printer.
 */
public record CustomSuitData(UUID designId, UUID owner, String name, int builtinMark, float scale, CoreShape core,
        List<AttachmentFit> actives, List<AttachmentFit> passives, boolean airBrakes, double tier, boolean ices,
        boolean needsAdvanced, float uru, int plateGrade) {

    /**
     * Missing fields fall back to these defaults, so an entry with only the two ids decodes as a
     * tier 2.0, scale 1.0 circle-core design at plate grade 1.
     */
    public static final Codec<CustomSuitData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("design").forGetter(CustomSuitData::designId),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(CustomSuitData::owner),
            Codec.STRING.optionalFieldOf("name", "").forGetter(CustomSuitData::name),
            Codec.INT.optionalFieldOf("mark", 0).forGetter(CustomSuitData::builtinMark),
            Codec.FLOAT.optionalFieldOf("scale", 1.0f).forGetter(CustomSuitData::scale),
            SuitDesignCodecs.CORE.optionalFieldOf("core", CoreShape.CIRCLE).forGetter(CustomSuitData::core),
            SuitDesignCodecs.FIT.listOf().optionalFieldOf("actives", List.of())
                    .forGetter(CustomSuitData::actives),
            SuitDesignCodecs.FIT.listOf().optionalFieldOf("passives", List.of())
                    .forGetter(CustomSuitData::passives),
            Codec.BOOL.optionalFieldOf("air_brakes", false).forGetter(CustomSuitData::airBrakes),
            Codec.DOUBLE.optionalFieldOf("tier", 2.0).forGetter(CustomSuitData::tier),
            Codec.BOOL.optionalFieldOf("ices", true).forGetter(CustomSuitData::ices),
            Codec.BOOL.optionalFieldOf("advanced", false).forGetter(CustomSuitData::needsAdvanced),
            Codec.FLOAT.optionalFieldOf("uru", 0f).forGetter(CustomSuitData::uru),
            Codec.INT.optionalFieldOf("plate_grade", 1).forGetter(CustomSuitData::plateGrade)
    ).apply(i, CustomSuitData::new));

    public static final StreamCodec<FriendlyByteBuf, CustomSuitData> STREAM = StreamCodec.of(
            (buf, d) -> {
                // This write order has to match the constructor order in the reader below, field
                // for field.
                buf.writeUUID(d.designId);
                buf.writeUUID(d.owner);
                buf.writeUtf(d.name, 256);
                buf.writeVarInt(d.builtinMark);
                buf.writeFloat(d.scale);
                buf.writeEnum(d.core);
                writeFits(buf, d.actives);
                writeFits(buf, d.passives);
                buf.writeBoolean(d.airBrakes);
                buf.writeDouble(d.tier);
                buf.writeBoolean(d.ices);
                buf.writeBoolean(d.needsAdvanced);
                buf.writeFloat(d.uru);
                buf.writeVarInt(d.plateGrade);
            },
            buf -> new CustomSuitData(buf.readUUID(), buf.readUUID(), buf.readUtf(256), buf.readVarInt(),
                    buf.readFloat(), buf.readEnum(CoreShape.class), readFits(buf), readFits(buf),
                    buf.readBoolean(), buf.readDouble(), buf.readBoolean(), buf.readBoolean(),
                    buf.readFloat(), buf.readVarInt()));

    /** Sorts both fit lists through {@link SuitDesignData#sortFits}, pins the
     *  air brakes flag off, turns a null name into an empty one and clamps the
     *  plate grade. */
    public CustomSuitData {
        // The incoming airBrakes flag is handed to sortFits before being pinned off. From then on,
        // hasAirBrakes() depends only on the air_brakes passive.
        java.util.List<AttachmentFit>[] sorted = SuitDesignData.sortFits(actives, passives, airBrakes);
        actives = sorted[0];
        passives = sorted[1];
        airBrakes = false;
        if (name == null) name = "";
        // Decoded and hand-built values alike go through the clamp, so the stored grade is always
        // in range.
        plateGrade = PlateGrade.clamp(plateGrade);
    }

    /** A design without an explicit plate grade; uses grade 1. */
    public CustomSuitData(UUID designId, UUID owner, String name, int builtinMark, float scale, CoreShape core,
            List<AttachmentFit> actives, List<AttachmentFit> passives, boolean airBrakes, double tier,
            boolean ices, boolean needsAdvanced, float uru) {
        // The default grade of 1 matches the codec default for a missing plate_grade.
        this(designId, owner, name, builtinMark, scale, core, actives, passives, airBrakes, tier, ices,
                needsAdvanced, uru, 1);
    }

    private static void writeFits(FriendlyByteBuf buf, List<AttachmentFit> fits) {
        SuitDesignCodecs.writeFits(buf, fits);
    }

    private static List<AttachmentFit> readFits(FriendlyByteBuf buf) {
        return SuitDesignCodecs.readFits(buf);
    }

    /** Copies a saved {@link SuitDesignData} onto the wire/printer shape. */
    public static CustomSuitData of(SuitDesignData d) {
        return new CustomSuitData(d.id(), d.owner(), d.name(), d.builtinMark(), d.scale(), d.core(),
                d.actives(), d.passives(), d.airBrakes(), d.tier(), d.ices(), d.needsAdvancedReactor(),
                (float) d.uruShare(), d.plateGrade());
    }

    /** Plating strength for this design's uru share. */
    public float uruStrength() {
        return UruPlating.strength(uru);
    }

    /** Built-in suit rather than a custom design. */
    public boolean builtin() {
        return builtinMark > 0;
    }

    /**
     * The stat block this design prints with, from its tier, scale, suitcase
     * passive and plate grade, tuned for its built-in mark.
     */
    public SuitStats stats() {
        return MarkTuning.tune(SuitStats.of(tier, scale, passive(Passive.SUITCASE.id()), plateGrade),
                builtinMark);
    }

    /** Tier of an active on this design, or 0 if it isn't fitted. */
    public int active(String id) {
        for (AttachmentFit f : actives) if (f.id().equals(id)) return f.tier();
        return 0;
    }

    /** Tier of a passive on this design, or 0 if it isn't fitted. */
    public int passive(String id) {
        for (AttachmentFit f : passives) if (f.id().equals(id)) return f.tier();
        return 0;
    }

    /** Tier of an attachment by id, wherever it's fitted (active or passive), or 0. */
    public int fitted(String id) {
        int a = active(id);
        // A tier of 0 or less on the active side falls through to the passive lookup.
        return a > 0 ? a : passive(id);
    }

    /** Every fitted attachment, actives first then passives. */
    public List<AttachmentFit> fits() {
        List<AttachmentFit> out = new ArrayList<>(actives.size() + passives.size());
        out.addAll(actives);
        out.addAll(passives);
        return out;
    }

    /** The {@link AttachmentFit} carrying this id (active or passive), or null if it
     *  isn't fitted. */
    public AttachmentFit fit(String id) {
        // Actives are searched first, so if an id appears in both lists, the active fit wins.
        for (AttachmentFit f : actives) if (f.id().equals(id)) return f;
        for (AttachmentFit f : passives) if (f.id().equals(id)) return f;
        return null;
    }

    /** Whether this design has the air brakes passive fitted. */
    public boolean hasAirBrakes() {
        return passive("air_brakes") > 0;
    }

    /** Which side this attachment is on, or null if it isn't fitted. */
    public Side side(String id) {
        AttachmentFit f = fit(id);
        return f == null ? null : f.side();
    }

    /** The {@link Limb} bitmask the arc thrusters ride (0 if unfitted). */
    public int thrusterLimbs() {
        return limbs(Attachment.ARC_THRUSTERS.id());
    }

    /** Whether the attachment is fitted on the given side. */
    public boolean has(String id, Side side) {
        AttachmentFit f = fit(id);
        return f != null && f.has(side);
    }

    /** Whether the attachment is fitted on the given limb. */
    public boolean hasLimb(String id, Limb limb) {
        AttachmentFit f = fit(id);
        return f != null && f.hasLimb(limb);
    }

    /** The {@link Limb} bitmask an attachment rides (0 if unfitted) — see
     *  {@link #thrusterLimbs} for the thrusters'. */
    public int limbs(String id) {
        AttachmentFit f = fit(id);
        return f == null ? 0 : f.limbs();
    }

    /** Whether the thrusters ride the legs, which is what lets the suit fly. */
    public boolean canFly() {
        // The mask must contain every LEGS bit. Only a partial overlap with the leg bits is not
        // enough.
        return (thrusterLimbs() & Limb.LEGS) == Limb.LEGS;
    }

    /** Whether the thrusters ride every limb. */
    public boolean fullFlight() {
        // True only when every bit in Limb.ALL is set; extra bits do not matter.
        return (thrusterLimbs() & Limb.ALL) == Limb.ALL;
    }

}
