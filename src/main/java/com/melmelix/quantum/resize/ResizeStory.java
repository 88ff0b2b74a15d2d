package com.melmelix.quantum.resize;

import com.melmelix.quantum.QuantumStory;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.story.AntManStory;
import com.melmelix.quest.QuestProgress;
import com.melmelix.story.ChapterProgress;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Step marks of the resize chapter, set through {@link QuantumStory}. */
public final class ResizeStory {
    private ResizeStory() {}

    public static final String BELT = "qr.belt";
    public static final String LOADED = "qr.loaded";
    public static final String SUITED = "qr.suited";
    public static final String RESIZED = "qr.resized";
    public static final String REGULATOR = "qr.regulator";
    public static final String REALM = "qr.realm";

    /**
     * Order defines step numbers for cond and adminSet: index 0 is BELT through index 5 is REALM.
     */
    private static final String[] STEP_MARKS = {BELT, LOADED, SUITED, RESIZED, REGULATOR, REALM};

    /** The chapter is open while the Ant-Man blueprints are open. */
    public static boolean open(ServerPlayer p) {
        return AntManStory.blueprintsOpen(p);
    }

    static void mark(ServerPlayer p, String mark) {
        // Marks are dropped silently while the chapter is closed.
        if (open(p)) QuantumStory.mark(p, mark);
    }

    /** Which of the first {@code n} step marks the player has. */
    public static boolean[] cond(ServerPlayer p, int n) {
        // The array always has length n; entries past the six known marks stay false.
        boolean[] out = new boolean[n];
        for (int i = 0; i < n && i < STEP_MARKS.length; i++) out[i] = QuantumStory.has(p, STEP_MARKS[i]);
        return out;
    }

    /** Sets the first {@code done} step marks and clears the rest; past step 4 also unlocks the regulator level
     *  if the player lacks it. */
    public static void adminSet(ServerPlayer p, int done) {
        for (int i = 0; i < STEP_MARKS.length; i++) {
            // With done 3, BELT, LOADED and SUITED are set and RESIZED, REGULATOR and REALM are
            // cleared; a negative done clears all six.
            if (i < done) ChapterProgress.setMark(p, STEP_MARKS[i]);
            else ChapterProgress.clearMarks(p.server, p.getUUID(), STEP_MARKS[i]);
        }
        // done of 5 or more means REGULATOR is set, so the matching mastery level at index 5 is
        // granted too.
        if (done > 4 && !QuantumMastery.regulatorUnlocked(p)) QuantumMastery.set(p, QuantumMastery.LEVELS[5], false);
        QuestProgress.dirty(p);
    }

    /** Once a second, while the belt is worn and the chapter is open, marks the belt-side steps. */
    static void onTick(PlayerTickEvent.Post event) {
        // Fires on tick counts 11, 31, 51 and so on, once every 20 ticks, offset from other
        // once-a-second checks.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 11) return;
        if (!QuantumBelt.worn(p) || !open(p)) return;
        QuantumStory.mark(p, BELT);
        // Counts discs from both belt sides; either side holding one is enough.
        if (QuantumBelt.discs(p, true) + QuantumBelt.discs(p, false) > 0) QuantumStory.mark(p, LOADED);
        if (QuantumBelt.suited(p)) QuantumStory.mark(p, SUITED);
        if (QuantumBelt.regulatorOff(p)) QuantumStory.mark(p, REGULATOR);
    }
}
