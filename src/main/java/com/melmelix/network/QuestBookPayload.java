/*
 * Carries the whole quest-book view in three wire sections: a composite core, a string map of
 * per-quest arguments, and an essentials bitmask. CODEC packs the core fields into the private
 * Core carrier, because a single composite covers only six fields. The decoder reads the three
 * sections in the same order before building the record. The helper methods test bits of flags and
 * essentials, and look up arguments, with no further state.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Quest book state. On the wire: a composite core (quests/claimers/bosses/stones/flags/known),
 * then the string args map, then the essentials bits.
 */
public record QuestBookPayload(List<Integer> quests, List<String> claimers, int bosses, int stones,
                               int flags, List<Long> known, Map<String, String> args,
                               int essentials) implements CustomPacketPayload {

    // Step mask and state bits.
    public static final int STEPS = 31;
    /**
     * STEPS masks the low five bits, giving values 0 to 31. REVEALED and CLAIMED are bits 5 and 6,
     * just above the mask, so they never overlap a step count.
     */
    public static final int REVEALED = 32;
    public static final int CLAIMED = 64;
    // Bits of `flags`: story off in bit 0, chapter n at bit CHAPTER_SHIFT + n.
    public static final int STORY_OFF = 1;
    /**
     * Chapters start at bit 1 because bit 0 is STORY_OFF. For example, chapter 0 is mask 2 and
     * chapter 3 is mask 16.
     */
    public static final int CHAPTER_SHIFT = 1;
    // Bits of `essentials`.
    public static final int ESS_WORKBENCH = 1;
    public static final int ESS_ARC_GENERATOR = 2;
    public static final int ESS_LAB_COMPUTER = 4;
    public static final int ESS_MAKESHIFT = 8;
    /**
     * ESS_ALL is the OR of the four essentials bits: 1|2|4|8 = 15.
     */
    public static final int ESS_ALL = 15;

    public static final Type<QuestBookPayload> TYPE = new Type<>(MelmeLixMod.id("quest_book"));

    /**
     * The quest and claimer lists have no explicit cap here, while known is limited to 17 longs.
     */
    private static final StreamCodec<ByteBuf, Core> CORE = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Core::quests,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Core::claimers,
            ByteBufCodecs.VAR_INT, Core::bosses,
            ByteBufCodecs.VAR_INT, Core::stones,
            ByteBufCodecs.VAR_INT, Core::flags,
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(17)), Core::known,
            Core::new);

    /**
     * Allows at most 64 argument entries, and decoding always produces a HashMap.
     */
    private static final StreamCodec<ByteBuf, Map<String, String>> ARGS = ByteBufCodecs.map(
            HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8, 64);

    /** Core, then args, then essentials. */
    public static final StreamCodec<ByteBuf, QuestBookPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                CORE.encode(buf, new Core(p.quests(), p.claimers(), p.bosses(), p.stones(),
                        p.flags(), p.known()));
                ARGS.encode(buf, p.args());
                ByteBufCodecs.VAR_INT.encode(buf, p.essentials());
            },
            buf -> {
                Core c = CORE.decode(buf);
                // The map must be read before the final VarInt so that the byte order matches the
                // encoder.
                Map<String, String> a = ARGS.decode(buf);
                return new QuestBookPayload(c.quests(), c.claimers(), c.bosses(), c.stones(),
                        c.flags(), c.known(), a, ByteBufCodecs.VAR_INT.decode(buf));
            });

    public boolean storyOff() { return (flags & STORY_OFF) != 0; }

    public boolean chapterOpen(int chapter) {
        // The limit of 30 keeps the shift at 30 or less, so the sign bit is never tested. Chapter
        // 29 checks 1<<30, and chapter 30 or any negative chapter returns false.
        return chapter >= 0 && chapter < 30 && (flags & (1 << (CHAPTER_SHIFT + chapter))) != 0;
    }

    /**
     * Passing a mask with several bits returns true if any one of them is set. For example, with
     * essentials = 2, essential(ESS_ALL) is true.
     */
    public boolean essential(int bit) { return (essentials & bit) != 0; }

    /** The stored argument for a quest, or "" when there is none. */
    public String arg(String quest) {
        // A null map and a missing key both end up as "".
        String v = args == null ? null : args.get(quest);
        return v == null ? "" : v;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Carrier for the fields CORE encodes, in on-wire order. */
    private record Core(List<Integer> quests, List<String> claimers, int bosses, int stones,
                        int flags, List<Long> known) {}
}
