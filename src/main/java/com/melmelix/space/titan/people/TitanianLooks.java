package com.melmelix.space.titan.people;

/** The extras a Titanian can wear, by role and look. */
public final class TitanianLooks {

    private TitanianLooks() {}

    public static final String[] EXTRAS = {
            "ear_r", "ear_l", "topknot", "hair_long", "braid", "wrap", "crest", "circlet",
            "beard", "hood", "skirt_long", "skirt_short", "belt", "satchel", "pack", "crate",
            "mantle", "scrolls", "pad_r", "pad_l", "glaive", "staff"
    };

    public static final int COUNT = 4;

    /** Which extras each base look wears, per role: one bit per entry of EXTRAS. */
    static final int[][] MASK = {
            {0xD823, 0x9807, 0xD803, 0x9813},
            {0x3423, 0x340B, 0x3423, 0x3407},
            {0x21603, 0x2140B, 0x21603, 0x21493},
            {0x1D18C3, 0x1C18C3, 0x1D1887, 0x1C18D3},
            {0x210503, 0x21048B, 0x210583, 0x210433},
            {0x1807, 0x1813, 0x1803, 0x1823}
    };

    public static boolean wears(TitanianRole role, int look, int extra) {
        // Role ordinals past the rows wrap with modulo, and floorMod keeps a negative look in
        // 0..3. An extra of -1 or 32 and up does not point to a real bit.
        return (MASK[role.ordinal() % MASK.length][Math.floorMod(look, COUNT)] & (1 << extra)) != 0;
    }

    public static int extra(String name) {
        for (int i = 0; i < EXTRAS.length; i++) if (EXTRAS[i].equals(name)) return i;
        // The result is -1 when the name is not in EXTRAS.
        return -1;
    }
}
