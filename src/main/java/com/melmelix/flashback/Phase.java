package com.melmelix.flashback;

import net.minecraft.server.level.ServerPlayer;

/**
 * One block of story, run while the session is at its step.
 */
public interface Phase {

    /** Entered once, when the step begins. */
    default void enter(StorySession s) {}

    /** Called every session tick on the server. */
    void tick(StorySession s);

    /** Leaving the step. */
    default void exit(StorySession s) {}

    /** A player came back to a session that is at this step. */
    default void rejoin(StorySession s, ServerPlayer p) {}
}
