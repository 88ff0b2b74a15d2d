package com.melmelix.cinema;

import com.melmelix.bossfight.CutsceneSkip;

import java.util.ArrayList;
import java.util.List;

/**
 * Scenes that offer themselves for skipping without being an entity: a
 * scene calls {@link #offer} when it starts, and {@link CutsceneSkip} picks
 * it up each tick while it is still valid. Spent scenes drop out on their
 * own.
 */
public final class SceneSkips {

    private SceneSkips() {}

    private static final List<CutsceneSkip.Scene> OFFERED = new ArrayList<>();

    /** Offer a scene for skipping until it is no longer valid. */
    public static void offer(CutsceneSkip.Scene scene) {
        if (scene != null) OFFERED.add(scene);
    }

    /** Withdraw every offer. */
    public static void clear() {
        OFFERED.clear();
    }

    /** The scenes still on offer; spent ones are dropped here. */
    public static List<CutsceneSkip.Scene> offered() {
        OFFERED.removeIf(s -> !s.valid());
        return List.copyOf(OFFERED);
    }
}
