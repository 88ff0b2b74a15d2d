package com.melmelix.lostintime.sky;

import com.melmelix.flashback.Phase;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.StorySession;

/** The wake-up steps: both advance the session straight to its end. */
final class WakeUp {

    private WakeUp() {
    }

    static void register() {
        // One phase serves both steps and ends the session on its first run.
        Phase home = s -> s.advance(SessionStep.END);
        SkyFight.phase(SessionStep.WAKE_ROOM, home);
        SkyFight.phase(SessionStep.WAKE_VIEW, home);
    }

}
