package com.melmelix.space.factory;

/**
 * The boxes of the shipyard assembly model, grouped by build stage. Each box is ten floats;
 * index 8 flags a mirrored box and index 9 a glass one.
 */
public final class ShipParts {
    /**
     * Outer index is build stage, then box, then the ten floats. The offset values and the two
     * flags sit at fixed positions, so adding a field shifts indexes 8 and 9.
     */
    public static final float[][][] BOXES = {
{{0f, 0f, -9f, 10f, -26f, 18f, 6f, 52f, 0f, 0f}, {0f, 109f, -5f, 5f, 20f, 10f, 5f, 12f, 0f, 0f}, {74f, 109f, -7f, 4f, 10f, 14f, 6f, 10f, 0f, 0f}, {144f, 87f, -7f, 10f, -38f, 14f, 6f, 12f, 0f, 0f}, {194f, 109f, -4f, 11f, -46f, 8f, 4f, 8f, 0f, 0f}, {168f, 126f, -1f, 12f, -51f, 2f, 2f, 5f, 0f, 0f}},
{{0f, 58f, 5f, 6f, 14f, 8f, 9f, 20f, 1f, 0f}, {32f, 126f, 6f, 7f, 34f, 6f, 7f, 4f, 1f, 0f}, {44f, 109f, 9f, 7f, -10f, 3f, 5f, 12f, 1f, 0f}},
{{28f, 87f, -7f, 6f, -30f, 14f, 4f, 16f, 0f, 0f}, {56f, 58f, 7f, 6f, -14f, 2f, 4f, 24f, 1f, 0f}, {192f, 126f, -6f, 5f, -15f, 12f, 2f, 2f, 0f, 0f}, {108f, 58f, 9f, 12f, -6f, 13f, 2f, 26f, 1f, 0f}, {88f, 87f, 22f, 12f, 2f, 10f, 2f, 18f, 1f, 0f}, {122f, 109f, 32f, 12f, 8f, 4f, 2f, 12f, 1f, 0f}, {186f, 58f, 33f, 9f, -4f, 4f, 3f, 22f, 1f, 0f}, {52f, 126f, 34f, 10f, -14f, 2f, 1f, 10f, 1f, 0f}, {0f, 87f, 8f, -4f, 22f, 2f, 10f, 12f, 1f, 0f}, {100f, 126f, 7f, 11f, -32f, 8f, 1f, 8f, 1f, 0f}},
{{154f, 109f, -4f, -1f, -3f, 8f, 11f, 2f, 0f, 0f}, {174f, 109f, -4f, -1f, 8f, 8f, 11f, 2f, 0f, 0f}, {132f, 126f, -1f, 16f, -31f, 2f, 6f, 2f, 0f, 0f}, {140f, 126f, -2f, 22f, -33f, 4f, 2f, 6f, 0f, 0f}, {160f, 126f, 5f, 16f, 10f, 2f, 6f, 2f, 1f, 0f}, {76f, 126f, 4f, 22f, 7f, 4f, 2f, 8f, 1f, 0f}, {140f, 0f, -7f, -7f, -13f, 14f, 13f, 22f, 0f, 1f}, {0f, 126f, -6f, -2f, -17f, 12f, 8f, 4f, 0f, 1f}, {196f, 87f, -5f, -9f, -10f, 10f, 2f, 16f, 0f, 1f}},
};

    /**
     * Counts the model's stage groups, which is separate from any blueprint's stage count; callers
     * have to keep stage indices inside this range.
     */
    public static final int STAGES = BOXES.length;

    private ShipParts() {}

    /**
     * Throws for a stage outside 0..STAGES-1; there is no clamping here.
     */
    public static int count(int stage) {
        return BOXES[stage].length;
    }

    /**
     * Any nonzero value counts as glass, not only 1.
     */
    public static boolean glass(int stage, int box) {
        return BOXES[stage][box][9] != 0f;
    }

    /** Whether the box is flagged as mirrored. */
    public static boolean mirrored(int stage, int box) {
        return BOXES[stage][box][8] != 0f;
    }

    /** The box being installed at stage progress {@code p} (0..1), or -1 when {@code p} is negative. */
    public static int current(int stage, float p) {
        int n = count(stage);
        // p = 1 would give n, so it is capped to the last box; with 3 boxes, p = 0.5 gives box 1.
        return p < 0f ? -1 : Math.min(n - 1, (int) (p * n));
    }
}
