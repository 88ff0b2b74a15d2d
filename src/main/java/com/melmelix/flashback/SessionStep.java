package com.melmelix.flashback;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a flashback session, each tied to the area it plays in.
 */
public enum SessionStep {
    BROOKLYN_ARRIVE(FlashbackLayout.Area.BROOKLYN),
    SHOP(FlashbackLayout.Area.BROOKLYN),
    ESCORT(FlashbackLayout.Area.BROOKLYN),
    LAB(FlashbackLayout.Area.BROOKLYN),
    ENGINEER(FlashbackLayout.Area.BROOKLYN),
    CHAMBER(FlashbackLayout.Area.BROOKLYN),
    REBIRTH(FlashbackLayout.Area.BROOKLYN),
    AFTER_REBIRTH(FlashbackLayout.Area.BROOKLYN),
    CAR(FlashbackLayout.Area.BROOKLYN),
    BASE_TRAINING(FlashbackLayout.Area.BASE),
    BASE_GENERAL(FlashbackLayout.Area.BASE),
    BASE_PLANE(FlashbackLayout.Area.BASE),
    TONSBERG_ARRIVE(FlashbackLayout.Area.TONSBERG),
    CELLAR_SCENE(FlashbackLayout.Area.TONSBERG),
    CELLAR_FIGHT(FlashbackLayout.Area.TONSBERG),
    TONSBERG_PLANE(FlashbackLayout.Area.TONSBERG),
    BASE_REPORT(FlashbackLayout.Area.BASE),
    BASE_GEAR(FlashbackLayout.Area.BASE),
    BASE_TRAINING2(FlashbackLayout.Area.BASE),
    BASE_PLANE2(FlashbackLayout.Area.BASE),
    FORTRESS_OUTSIDE(FlashbackLayout.Area.FORTRESS),
    CELLS(FlashbackLayout.Area.FORTRESS),
    HANGAR_SCENE(FlashbackLayout.Area.FORTRESS),
    COLLAPSE(FlashbackLayout.Area.FORTRESS),
    ROOF(FlashbackLayout.Area.FORTRESS),
    SKY_CHASE(FlashbackLayout.Area.SKY),
    BOMBER_BAY(FlashbackLayout.Area.BOMBER),
    BOMBER_SCENE(FlashbackLayout.Area.BOMBER),
    BOMBER_FIGHT(FlashbackLayout.Area.BOMBER),
    BOMBER_REJECT(FlashbackLayout.Area.BOMBER),
    CONTROLS(FlashbackLayout.Area.BOMBER),
    CRASH(FlashbackLayout.Area.CRASH),
    END(FlashbackLayout.Area.CRASH),
    // Declared after END but placed into the story order by story().
    TRAIN_RIDGE(FlashbackLayout.Area.TRAIN),
    TRAIN_AMBUSH(FlashbackLayout.Area.TRAIN),
    TRAIN_ASSAULT(FlashbackLayout.Area.TRAIN),
    TRAIN_CAPTURE(FlashbackLayout.Area.TRAIN),
    // Not part of the story order.
    WAKE_ROOM(FlashbackLayout.Area.WAKE),
    WAKE_VIEW(FlashbackLayout.Area.WAKE),
    BOMBER_WING(FlashbackLayout.Area.BOMBER),
    BOMBER_DUEL(FlashbackLayout.Area.BOMBER);

    /** The steps in the order they are played. */
    private static final SessionStep[] STORY = story();

    private static SessionStep[] story() {
        List<SessionStep> l = new ArrayList<>(List.of(values()));
        // All eight are pulled out first so they can be inserted at fixed points without
        // duplicates.
        l.removeAll(List.of(TRAIN_RIDGE, TRAIN_AMBUSH, TRAIN_ASSAULT, TRAIN_CAPTURE, WAKE_ROOM, WAKE_VIEW, BOMBER_WING, BOMBER_DUEL));
        // The train sequence plays right before the fortress.
        l.addAll(l.indexOf(FORTRESS_OUTSIDE), List.of(TRAIN_RIDGE, TRAIN_AMBUSH, TRAIN_ASSAULT, TRAIN_CAPTURE));
        // Inserted after the train block, so indices are looked up in the already-changed list.
        l.add(l.indexOf(BOMBER_BAY) + 1, BOMBER_WING);
        l.add(l.indexOf(BOMBER_FIGHT) + 1, BOMBER_DUEL);
        return l.toArray(SessionStep[]::new);
    }

    public final FlashbackLayout.Area area;

    SessionStep(FlashbackLayout.Area area) { this.area = area; }

    public SessionStep next() {
        // Steps outside the story, such as WAKE_ROOM, go straight to END.
        if (!inStory()) return END;
        int i = order();
        // The last story step, END itself, maps to END again rather than running past the array.
        return i + 1 < STORY.length ? STORY[i + 1] : END;
    }

    public boolean inStory() {
        for (SessionStep s : STORY) if (s == this) return true;
        return false;
    }

    /** The step's position in the story order, which differs from declaration order; steps outside the story fall back to their ordinal. */
    public int order() {
        for (int i = 0; i < STORY.length; i++) if (STORY[i] == this) return i;
        // The ordinal fallback can overlap with a story position, so order() alone does not
        // identify a step.
        return ordinal();
    }
}
