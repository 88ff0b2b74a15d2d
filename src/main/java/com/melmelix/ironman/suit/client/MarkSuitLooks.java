package com.melmelix.ironman.suit.client;

import com.melmelix.ironman.suit.MarkSuit;

/** Maps each {@link MarkSuit} to its {@link SuitDesign}. */
public final class MarkSuitLooks {
    private MarkSuitLooks() {}

    /** The suit's {@link SuitDesign} (outer + inner, with its params). */
    public static SuitDesign design(MarkSuit m) {
        // The switch has no default, so it must name every MarkSuit constant or it fails to
        // compile.
        return switch (m) {
            case MARK2 -> Mark2Model.DESIGN;
            case MARK3 -> Mark3Model.DESIGN;
            case MARK4 -> Mark4Model.DESIGN;
            case MARK5 -> Mark5Model.DESIGN;
            case MARK6 -> Mark6Model.DESIGN;
            case MARK7 -> Mark7Model.DESIGN;
        };
    }
}
