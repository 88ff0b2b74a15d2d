package com.melmelix.nanotech;

import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.research.ResearchNodes;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Research nodes gating the nanotech content, with checks against them.
 */
public final class NanoResearch {
    private NanoResearch() {}

    // ---- research node ids -----------------------------------------

    /** Unlocks the nanite microscope build. */
    public static final String MICROSCOPE = "quantum.microscope";
    /** Granted through {@link #grantMakeup}. */
    public static final String MAKEUP = "quantum.nanite_makeup";
    /**
     * This node is part of nodes() but has no check helper in this class.
     */
    public static final String FREEZE = "quantum.nanite_freeze";
    /** Unlocks the nano reactor build. */
    public static final String REACTOR = "quantum.nano_reactor";

    public static List<String> nodes() {
        return List.of(MICROSCOPE, MAKEUP, FREEZE, REACTOR);
    }

    /**
     * This overload does not include the creative bypass applied by the ServerPlayer overload.
     */
    public static boolean has(PlayerResearch r, String node) {
        return ResearchNodes.has(r, node);
    }

    /** Creative players pass every check. */
    public static boolean has(ServerPlayer p, String node) {
        // A null player always fails the check. A creative player always passes, whether or not
        // the research is recorded.
        return p != null && (p.isCreative() || ResearchNodes.has(p, node));
    }

    public static boolean reactorUnlocked(PlayerResearch r) {
        return has(r, REACTOR);
    }

    public static boolean microscopeUnlocked(PlayerResearch r) {
        return has(r, MICROSCOPE);
    }

    /** Grants the nanite makeup node. */
    public static boolean grantMakeup(ServerPlayer p) {
        // Returns whatever ResearchNodes.grant reports.
        return ResearchNodes.grant(p, MAKEUP);
    }
}
