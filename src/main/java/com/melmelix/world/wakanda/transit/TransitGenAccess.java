package com.melmelix.world.wakanda.transit;

import com.melmelix.world.wakanda.transit.TransitNet.TLine;

/**
 * Public access to the package-private per-sample grade classifier.
 */
public final class TransitGenAccess {
    private TransitGenAccess() {}

    /** The per-sample grade-class array ({@code ELEV}/{@code CUT}/{@code TUNNEL}) for {@code line}. */
    public static byte[] modes(final TransitNet net, final TLine line) {
        // Returns the cached array shared by every caller, so any write to it changes the grade
        // used for all later carving of the line.
        return TransitGen.modes(net, line);
    }
}
