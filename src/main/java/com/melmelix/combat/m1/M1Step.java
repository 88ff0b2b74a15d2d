/*
 * Holds the immutable timing and strike settings for one step of a chain, created only through the
 * Builder returned by of(). The builder supplies defaults and clamps single values, and the
 * private constructor then reconciles impact and cancel against the length, so every built step
 * has 0 <= impact <= cancel <= length and length >= 1.
 */
package com.melmelix.combat.m1;

import com.melmelix.serum.anim.SoldierMove;

/**
 * A pure-data chain node. Timing is in ticks.
 */
public final class M1Step {

    /**
     * May be null; the default client play in M1Style then plays no animation.
     */
    public final SoldierMove move;

    /** Total length of the step (at least 1). */
    public final int length;

    /** Tick on which the strike is delivered; defaults to a third of the length, never past it. */
    public final int impact;

    /** Tick from which the step may be cancelled; clamped between {@link #impact} and {@link #length},
     *  unset = the length. */
    public final int cancel;

    /** Hit-stop ticks. */
    public final int stop;

    /** Default hit FX kind ({@link M1Net} {@code HIT_*}). */
    public final int fx;

    /** Damage multiplier for this step. */
    public final float mul;

    public final float shake;

    public final double reach;

    /** Hit cone, in degrees. */
    public final double arc;

    public final double knock;
    public final double lift;

    public final double lunge;

    public final double radius;

    public final boolean sweep;

    public final boolean finisher;

    public final boolean ranged;

    private M1Step(Builder b) {
        this.move = b.move;
        this.length = b.length;
        // An explicit impact past the length is pulled back to it; for example, impact(10) on a
        // length-6 step gives 6.
        this.impact = Math.min(b.impact, b.length);
        // Example with length 12 and the default impact of 4: an unset cancel (-1) gives 12,
        // cancel(2) is raised to 4, and cancel(20) is cut to 12.
        this.cancel = Math.max(this.impact, Math.min(b.cancel < 0 ? b.length : b.cancel, b.length));
        this.stop = b.stop;
        this.fx = b.fx;
        this.mul = b.mul;
        this.shake = b.shake;
        this.reach = b.reach;
        this.arc = b.arc;
        this.knock = b.knock;
        this.lift = b.lift;
        this.lunge = b.lunge;
        this.radius = b.radius;
        this.sweep = b.sweep;
        this.finisher = b.finisher;
        this.ranged = b.ranged;
    }

    public static Builder of(SoldierMove move, int length) {
        return new Builder(move, length);
    }

    public static final class Builder {
        private final SoldierMove move;
        private final int length;
        private int impact;
        /**
         * -1 marks cancel as unset; the constructor treats any negative value the same way.
         */
        private int cancel = -1;
        /**
         * Unset fields keep these defaults; lift, radius and fx default to 0 and the flags to
         * false.
         */
        private int stop = 2;
        private int fx;
        private float mul = 1.0F;
        private float shake = 0.2F;
        private double reach = 3.2;
        private double arc = 55.0;
        private double knock = 0.3;
        private double lift;
        private double lunge = 0.2;
        private double radius;
        private boolean sweep;
        private boolean finisher;
        private boolean ranged;

        private Builder(SoldierMove move, int length) {
            this.move = move;
            this.length = Math.max(1, length);
            // The default impact is a third of the length, but at least 1: length 2 gives 1, and
            // length 10 gives 3.
            this.impact = Math.max(1, this.length / 3);
        }

        public Builder impact(int t) {
            // An explicit impact may be 0, which is below the default minimum of 1; negative
            // values become 0.
            this.impact = Math.max(0, t);
            return this;
        }

        /** Cancel tick; negative/unset = the step's length. */
        public Builder cancel(int t) {
            this.cancel = t;
            return this;
        }

        public Builder mul(float m) {
            this.mul = m;
            return this;
        }

        public Builder reach(double r) {
            this.reach = r;
            return this;
        }

        public Builder arc(double degrees) {
            this.arc = degrees;
            return this;
        }

        public Builder stop(int ticks) {
            // A negative hit-stop becomes 0.
            this.stop = Math.max(0, ticks);
            return this;
        }

        public Builder knock(double k) {
            this.knock = k;
            return this;
        }

        public Builder lift(double l) {
            this.lift = l;
            return this;
        }

        public Builder lunge(double v) {
            this.lunge = v;
            return this;
        }

        public Builder shake(float s) {
            this.shake = s;
            return this;
        }

        public Builder sweep() {
            this.sweep = true;
            return this;
        }

        public Builder radius(double r) {
            this.radius = r;
            return this;
        }

        public Builder fx(int kind) {
            this.fx = kind;
            return this;
        }

        public Builder ranged() {
            this.ranged = true;
            return this;
        }

        public Builder finisher() {
            this.finisher = true;
            return this;
        }

        /**
         * Each call builds a new step from the builder's current values, so one builder can
         * produce several steps.
         */
        public M1Step build() {
            return new M1Step(this);
        }
    }
}
