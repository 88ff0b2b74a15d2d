package com.melmelix.ironman.bench;

import java.util.Locale;

/**
 * What kind of work a step is: the {@link Tool} it uses, its auto duration and its pose.
 */
public enum StepType {
    /**
     * Third argument is the pose index; several types share poses.
     */
    PLACE(Tool.HAND, 20, 0),
    HAMMER(Tool.HAMMER, 26, 1),
    SOLDER(Tool.SOLDER_IRON, 34, 2),
    WELD(Tool.WELD_TORCH, 44, 3),
    SCREW(Tool.DRIVER, 22, 5),
    WIRE(Tool.PLIERS, 24, 2),
    WRAP(Tool.SPOOL, 16, 2),
    POUR(Tool.FLASK, 50, 0),
    INSERT(Tool.PRESS, 30, 0);

    public final Tool tool;
    /** Autonomous duration in ticks at motion scale 1.0. */
    public final int autoTicks;
    /** Pose index played for this step. */
    public final int pose;

    StepType(Tool tool, int autoTicks, int pose) {
        this.tool = tool;
        this.autoTicks = autoTicks;
        this.pose = pose;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Out-of-range indices fall back to PLACE rather than throwing.
     */
    public static StepType byIndex(int i) {
        StepType[] v = values();
        return i >= 0 && i < v.length ? v[i] : PLACE;
    }
}
