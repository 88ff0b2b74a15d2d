package com.melmelix.lostintime;

import com.melmelix.flashback.sets.war.BasePlan;

/**
 * The training yard's layout: each course's stations in order, the instructor and partner positions, and the
 * range target positions. Coordinates are grid-local.
 */
public final class TrainingCourse {
    private TrainingCourse() {}

    /**
     * Each station carries its id, the count needed to clear it, and a grid-local x, y, z
     * position. Courses list stations by reference in COURSES, so reordering constants here does
     * not change course order.
     */
    public enum Station {
        // course one
        COMBAT_MODE ("combat_mode",   1,  -8.5, 64.0, 75.5),
        DOUBLE_JUMP ("double_jump",   3, -18.5, 64.0, 69.5),
        ROLLS       ("rolls",         3, -21.5, 64.0, 74.5),
        WALL_RUN    ("wall_run",      2, -23.5, 64.0, 82.5),
        // course two
        PARRY       ("parry",         3,  11.5, 64.0, 69.5),
        SLIDE       ("slide",         2,   9.5, 64.0, 76.5),
        LANDING     ("landing",       1,  31.5, 75.0, 65.5),
        CATCH       ("catch",         2,  21.5, 64.0, 68.5),
        TARGETS     ("targets",       5,   8.5, 64.0, 82.5);

        public final String id;
        public final int need;
        public final double x, y, z;
        Station(String id, int need, double x, double y, double z) {
            this.id = id; this.need = need; this.x = x; this.y = y; this.z = z;
        }
        /** Whether this station is masked. */
        public boolean masked() { return this == ROLLS || this == TARGETS; }
    }

    /** Indexed by course number. Course 0 has no stations. */
    private static final Station[][] COURSES = {
            {},
            {Station.COMBAT_MODE, Station.DOUBLE_JUMP, Station.ROLLS, Station.WALL_RUN},
            {Station.PARRY, Station.SLIDE, Station.LANDING, Station.CATCH, Station.TARGETS},
    };

    /**
     * Number of stations in a course; 0 for course 0 or any course outside COURSES, never an
     * exception.
     */
    public static int count(int course) {
        return course >= 1 && course < COURSES.length ? COURSES[course].length : 0;
    }

    /** The station at {@code index} in {@code course}, or null if either is out of range. */
    public static Station station(int course, int index) {
        // Course 0 is rejected even though COURSES has a row for it, so index 0 never yields a
        // station.
        return (course < 1 || course >= COURSES.length || index < 0 || index >= COURSES[course].length)
                ? null : COURSES[course][index];
    }

    /** The instructor's position per course (index 0 unused), grid-local, and the partner's. */
    public static final double[][] INSTRUCTOR = {{0, 0, 0}, {-4.5, 64.0, 75.5}, {4.5, 64.0, 75.5}};
    public static final double[] PARTNER = {11.5, 64.0, 65.5};

    /** Where each BasePlan range target stands, centred on its block. */
    public static final double[][] TARGETS = new double[BasePlan.RANGE_TARGETS.length][];
    static {
        // Each target sits at y 64 and is shifted by half a block on x and z to stand in the
        // block's centre, e.g. block (10, 70) gives (10.5, 64.0, 70.5).
        for (int i = 0; i < TARGETS.length; i++)
            TARGETS[i] = new double[]{BasePlan.RANGE_TARGETS[i][0] + 0.5, 64.0, BasePlan.RANGE_TARGETS[i][1] + 0.5};
    }

    /** Whether (lx,y,lz) is inside the given course's yard. */
    public static boolean inYard(int course, double lx, double y, double lz) {
        // Course 1 spans x -36..-6 and any other course spans 6..35, before margins. The margin is
        // 3 blocks on the low side and 4 on the high side, so course 1 accepts lx from -39 to -2.
        // Course 0 or unknown courses fall into the second yard.
        int x0 = course == 1 ? -36 : 6, x1 = course == 1 ? -6 : 35;
        return lx >= x0 - 3 && lx <= x1 + 4 && lz >= 60 && lz <= 90 && y >= 60 && y <= 82;
    }
}
