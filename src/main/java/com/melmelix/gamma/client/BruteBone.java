package com.melmelix.gamma.client;

import java.util.Locale;

/**
 * The Brute's bones. The ordinal indexes every per-bone table (poses, clip tracks, masks), and
 * {@link #id} names the bone in the model and the baked clips; a {@code right_} bone mirrors the
 * {@code left_} bone of the same name. Chains run root, pelvis, abdomen, chest, then neck and head,
 * or shoulder, arm, forearm, hand and its fingers and thumb; the thighs hang from the pelvis and
 * the Gamma device sits on the left wrist.
 */
public enum BruteBone {
    ROOT,
    PELVIS,
    ABDOMEN,
    CHEST,
    NECK,
    HEAD,
    RIGHT_SHOULDER,
    RIGHT_ARM,
    RIGHT_FOREARM,
    RIGHT_HAND,
    RIGHT_FINGERS,
    RIGHT_THUMB,
    LEFT_SHOULDER,
    LEFT_ARM,
    LEFT_FOREARM,
    LEFT_HAND,
    LEFT_FINGERS,
    LEFT_THUMB,
    DEVICE,
    RIGHT_THIGH,
    LEFT_THIGH;

    /** Every bone, in ordinal order. */
    public static final BruteBone[] ALL = values();

    /** The bone's name in the model and the clips, e.g. {@code right_forearm}. */
    public final String id = name().toLowerCase(Locale.ROOT);
}
