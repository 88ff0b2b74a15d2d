package com.melmelix.ironman.suit.client;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * The model parameters of one suit: the base sizes of head, body, arms, legs, waist and thighs, and the
 * inflation of each {@link SuitBaseModel.Part} the suit carries. Parts not set are absent from
 * {@link #parts()}.
 */
public final class SuitParams {

    private final float head;
    private final float body;
    private final float arms;
    private final float legs;
    private final float waist;
    private final float thighs;

    /** a builder with these base sizes and no parts. */
    public static Builder builder(float head, float body, float arms, float legs, float waist, float thighs) {
        return new Builder(head, body, arms, legs, waist, thighs);
    }

    private final Map<SuitBaseModel.Part, Float> parts;

    private SuitParams(Builder builder) {
        head = builder.head;
        body = builder.body;
        arms = builder.arms;
        legs = builder.legs;
        waist = builder.waist;
        thighs = builder.thighs;
        // A defensive copy, so later builder calls cannot change a built SuitParams.
        parts = new EnumMap<>(builder.parts);
    }

    public float head() {
        return head;
    }

    public float body() {
        return body;
    }

    public float arms() {
        return arms;
    }

    public float legs() {
        return legs;
    }

    public float waist() {
        return waist;
    }

    public float thighs() {
        return thighs;
    }

    public boolean has(SuitBaseModel.Part part) {
        return parts.containsKey(part);
    }

    public float inflation(SuitBaseModel.Part part) {
        Float value = parts.get(part);
        // A missing part reads as 0 inflation. Use has() to tell that apart from a part set to 0.
        return value == null ? 0 : value;
    }

    /**
     * The breastplate's front face: taken from the chest part's inflation when the suit has one, else from
     * the body size.
     * @return the front face as a model Z (negative is toward the front)
     */
    public float plateFront() {
        // With no chest part the plate sits at -2 - body, e.g. body 0.5 gives -2.5. With a chest
        // part at inflation 0.25 it sits at -3.25.
        return !has(SuitBaseModel.Part.CHEST) ? -2.0F - body : -3.0F - inflation(SuitBaseModel.Part.CHEST);
    }

    public Map<SuitBaseModel.Part, Float> parts() {
        // A read-only view of the live map, not a snapshot.
        return Collections.unmodifiableMap(parts);
    }

    /** a builder holding these sizes and parts. */
    public Builder toBuilder() {
        Builder builder = new Builder(head, body, arms, legs, waist, thighs);
        builder.parts.putAll(parts);
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SuitParams other)) return false;
        // Floats are compared with Float.compare, matching how Objects.hash boxes and hashes them.
        return Float.compare(head, other.head) == 0 && Float.compare(body, other.body) == 0
                && Float.compare(arms, other.arms) == 0 && Float.compare(legs, other.legs) == 0
                && Float.compare(waist, other.waist) == 0 && Float.compare(thighs, other.thighs) == 0
                && parts.equals(other.parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(head, body, arms, legs, waist, thighs, parts);
    }

    public static final class Builder {
        private final float head;
        private final float body;
        private final float arms;
        private final float legs;
        private final float waist;
        private final float thighs;
        private final Map<SuitBaseModel.Part, Float> parts = new EnumMap<>(SuitBaseModel.Part.class);

        private Builder(float head, float body, float arms, float legs, float waist, float thighs) {
            this.head = head;
            this.body = body;
            this.arms = arms;
            this.legs = legs;
            this.waist = waist;
            this.thighs = thighs;
        }

        /** sets this part, at this inflation. */
        public Builder part(SuitBaseModel.Part part, float inflation) {
            // Setting the same part again replaces its inflation.
            parts.put(part, inflation);
            return this;
        }

        public SuitParams build() {
            return new SuitParams(this);
        }
    }
}
