/*
 * Holds one fixed SuitParams set for each suit mark from 1 to 7. Each set is built from six
 * leading numbers plus values for the parts it names, and of maps a mark number to its set.
 */
package com.melmelix.ironman.design;

import com.melmelix.ironman.suit.client.SuitBaseModel.Part;
import com.melmelix.ironman.suit.client.SuitParams;

public final class MarkParams {

    /**
     * Mark 1 sets far more parts than any later mark, and has the largest leading numbers of all
     * seven.
     */
    public static final SuitParams MARK1 = SuitParams.builder(0.60f, 1.25f, 0.80f, 1.30f, 0.50f, 0.80f)
            .part(Part.FACE, 0.45f).part(Part.BROW, 0.25f).part(Part.CHIN, 0.05f)
            .part(Part.CHEST, 1.55f).part(Part.BELT, 0.10f)
            .part(Part.SHOULDER, 1.25f).part(Part.BRACER, 1.05f).part(Part.HAND, 0.35f).part(Part.NOZZLE, 0.05f)
            .part(Part.CUFF, 0.75f).part(Part.TOE, 1.00f).part(Part.HEEL, 0.80f).part(Part.THIGH, 0.70f).part(Part.KNEE, 0.80f)
            .build();

    /**
     * Marks 2, 3, 4 and 6 share the same six leading numbers and differ only in the parts they
     * list. Mark 2 adds CREST and mark 3 adds BACK_PLATE. Mark 4 has neither, and mark 6 has both
     * but no KNEE.
     */
    public static final SuitParams MARK2 = SuitParams.builder(0.35f, 0.30f, 0.25f, 0.30f, 0.20f, 0.25f)
            .part(Part.FACE, 0.05f).part(Part.LAME, 0.30f).part(Part.CREST, 0.05f).part(Part.KNEE, 0.05f)
            .build();

    public static final SuitParams MARK3 = SuitParams.builder(0.35f, 0.30f, 0.25f, 0.30f, 0.20f, 0.25f)
            .part(Part.FACE, 0.05f).part(Part.LAME, 0.30f).part(Part.BACK_PLATE, 0.05f).part(Part.KNEE, 0.05f)
            .build();

    public static final SuitParams MARK4 = SuitParams.builder(0.35f, 0.30f, 0.25f, 0.30f, 0.20f, 0.25f)
            .part(Part.FACE, 0.05f).part(Part.LAME, 0.30f).part(Part.KNEE, 0.05f)
            .build();

    /**
     * Mark 5 lists the same parts as mark 4, with leading numbers lower than or equal to mark 4's
     * in every position.
     */
    public static final SuitParams MARK5 = SuitParams.builder(0.30f, 0.25f, 0.20f, 0.25f, 0.20f, 0.20f)
            .part(Part.FACE, 0.05f).part(Part.LAME, 0.30f).part(Part.KNEE, 0.05f)
            .build();

    public static final SuitParams MARK6 = SuitParams.builder(0.35f, 0.30f, 0.25f, 0.30f, 0.20f, 0.25f)
            .part(Part.FACE, 0.05f).part(Part.LAME, 0.30f).part(Part.CREST, 0.05f).part(Part.BACK_PLATE, 0.05f)
            .build();

    /**
     * Mark 7 has the largest leading numbers after mark 1, and the highest FACE, LAME and
     * BACK_PLATE values among marks 2 to 7.
     */
    public static final SuitParams MARK7 = SuitParams.builder(0.45f, 0.50f, 0.40f, 0.45f, 0.35f, 0.35f)
            .part(Part.FACE, 0.10f).part(Part.LAME, 0.45f).part(Part.BACK_PLATE, 0.15f)
            .build();

    private MarkParams() {}

    /**
     * Any mark outside 1 to 7, including 0, returns null rather than a fallback set.
     */
    public static SuitParams of(int mark) {
        return switch (mark) {
            case 1 -> MARK1;
            case 2 -> MARK2;
            case 3 -> MARK3;
            case 4 -> MARK4;
            case 5 -> MARK5;
            case 6 -> MARK6;
            case 7 -> MARK7;
            default -> null;
        };
    }
}
