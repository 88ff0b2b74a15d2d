/*
 * Builds one mutable atmosphere Profile per QuantumRegion when the class loads, and hands it out
 * by the region's ordinal through of(). The static initialiser first creates a blank Profile for
 * each region in QuantumRegion.ALL. It then chains the fluent setters to fill in sky colours, fog,
 * pulse, light weights and nebula tints, and finally lays ground-light grades on top, so a later
 * call for the same region overwrites an earlier one. Profiles are shared: their array fields are
 * final references, but the array contents, scalars and layer list stay writable, and every caller
 * of of() gets the same instance.
 */
package com.melmelix.quantum.realm.client;

import com.melmelix.quantum.realm.QuantumRegion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Per-region atmosphere profiles for the quantum skies. Every region declares
 * a vertical gradient (horizon / zenith / below-horizon), fog distances, a
 * pulse period, four directional light weights, two nebula colours, a
 * ground-light ambient and fall colour, and optional decorative sky layers.
 */
public final class QuantumSkyProfiles {

    /**
     * The private constructor blocks instantiation; all access goes through the static of() and
     * all().
     */
    private QuantumSkyProfiles() {
    }

    /** A single atmosphere profile for one region. */
    public static final class Profile {

        /**
         * The owning region, fixed at construction; every setter returns this same Profile so that
         * calls can chain.
         */
        public final QuantumRegion region;

        // --- Outer gradient (sphere) ---
        public final float[] horizon = {0.5f, 0.5f, 0.5f};
        /**
         * Each colour array holds r, g, b in that order and is filled in place by set(), so the
         * reference never changes and any holder of the array sees later edits.
         */
        public final float[] zenith = {0.2f, 0.2f, 0.25f};
        public final float[] below = {0.2f, 0.2f, 0.2f};
        // --- Fog ---
        public float fogFar = 160f;
        /**
         * fog() sets fogFar from its first argument and fogNear from its second; the table below
         * uses far values from 80 to 420 and near values from 0 to 0.45.
         */
        public float fogNear = 0.2f;
        // --- Pulse ---
        public float pulse = 0f;        // 0 = no heartbeat
        // --- Directional light weights ---
        public float warm;
        /**
         * All four weights start at 0. PRISMATIC_PLAIN, SHARDWOOD and DRIFT_ISLES never call
         * light(), so they keep all four at 0. The weights are not normalised: INFERNAL_DEPTHS
         * uses a warm weight of 1.3.
         */
        public float violet;
        public float green;
        public float grey;
        // --- Nebula colours ---
        public final float[] nebulaA = {0.6f, 0.6f, 0.7f};
        /**
         * These defaults hold until nebula() overwrites both arrays in one call.
         */
        public final float[] nebulaB = {0.4f, 0.4f, 0.5f};
        // --- Ground-light identity ---
        // When the first channel is Float.NaN (the default), ambientColour() derives the
        // colour from the horizon/zenith blend instead.
        public final float[] ambient = {Float.NaN, 0f, 0f};
        /**
         * Both scalars start at 0; the default grade loop skips only CHRONOPOLIS, so it alone
         * keeps 0 here along with the NaN ambient colour.
         */
        public float ambientStrength;
        public float ambientDim;
        /**
         * This default equals the colour of the shared grade applied in the static block;
         * fallStrength stays 0 until fall() is called.
         */
        public final float[] fall = {1f, 0.58f, 0.3f};
        public float fallStrength;

        // --- Decorative sky layers ---
        public final List<SkyLayer> layers = new ArrayList<>(2);

        /**
         * Package-private, so construction stays inside this package, where createProfile stores
         * each new profile in PROFILES.
         */
        Profile(QuantumRegion region) {
            this.region = region;
        }

        /**
         * These three setters write into the existing arrays rather than replacing them, keeping
         * any held references valid.
         */
        public Profile horizon(float r, float g, float b) { set(horizon, r, g, b); return this; }
        public Profile zenith(float r, float g, float b) { set(zenith, r, g, b); return this; }
        public Profile below(float r, float g, float b) { set(below, r, g, b); return this; }

        /**
         * Sets both fog distances together, so a caller can't change one without restating the
         * other.
         */
        public Profile fog(float far, float near) { fogFar = far; fogNear = near; return this; }
        /**
         * STILL_HOUR and ASH_WASTES pass 0 here, which matches the field's no-heartbeat value.
         */
        public Profile pulse(float period) { pulse = period; return this; }

        /**
         * Overwrites all four weights at once, so a region that wants a single weight must pass 0
         * for the other three.
         */
        public Profile light(float warm, float violet, float green, float grey) {
            this.warm = warm;
            this.violet = violet;
            this.green = green;
            this.grey = grey;
            return this;
        }

        /**
         * The first triple goes to nebulaA and the second to nebulaB.
         */
        public Profile nebula(float a1, float b1, float c1, float a2, float b2, float c2) {
            set(nebulaA, a1, b1, c1); set(nebulaB, a2, b2, c2);
            return this;
        }

        /** Sets the ambient strength and dim factor. */
        public Profile ambient(float strength, float dim) {
            // Leaves the ambient colour untouched, so a profile still on the NaN default keeps
            // deriving its colour from the sky gradient.
            ambientStrength = strength;
            ambientDim = dim;
            return this;
        }

        /** Sets an explicit ambient colour together with its strength and dim factor. */
        public Profile ambient(float r, float g, float b, float strength, float dim) {
            set(ambient, r, g, b);
            // Stores the colour first, then delegates the strength and dim to the two-argument
            // overload, so both paths store those values the same way.
            return ambient(strength, dim);
        }

        /**
         * Sets the fall colour and strength in one call; nothing here ties fallStrength to
         * ambientStrength.
         */
        public Profile fall(float r, float g, float b, float strength) {
            set(fall, r, g, b);
            this.fallStrength = strength;
            return this;
        }

        /**
         * The ambient colour to paint: the explicit value, else the horizon/zenith blend,
         * normalised to its brightest channel and lifted toward white.
         */
        public float[] ambientColour() {
            // The NaN sentinel in the first channel alone decides the path; the other two channels
            // are ignored when it is NaN.
            float r = ambient[0], g = ambient[1], b = ambient[2];
            if (Float.isNaN(r)) {
                // The blend is 65% horizon and 35% zenith. For CHRONOPOLIS, horizon (0.42, 0.50,
                // 0.63) and zenith (0.12, 0.16, 0.26) give r = 0.273 + 0.042 = 0.315, g = 0.381
                // and b ≈ 0.5005.
                r = horizon[0] * 0.65f + zenith[0] * 0.35f;
                g = horizon[1] * 0.65f + zenith[1] * 0.35f;
                b = horizon[2] * 0.65f + zenith[2] * 0.35f;
            }
            // The 0.001 floor avoids dividing by zero: an all-black input returns (0.22, 0.22,
            // 0.22) instead of NaN.
            float m = Math.max(0.001f, Math.max(r, Math.max(g, b)));
            // The brightest channel maps to exactly 1.0, and the others are scaled into 0.22 to
            // 1.0 when non-negative. The default grade colour (0.70, 0.64, 1.00) has m = 1 and
            // becomes (0.766, 0.719, 1.0), and the CHRONOPOLIS blend becomes about (0.71, 0.81,
            // 1.0). A new array is returned on each call.
            return new float[] { r / m * 0.78f + 0.22f, g / m * 0.78f + 0.22f, b / m * 0.78f + 0.22f };
        }

        /** Appends a decorative sky layer. */
        public Profile layer(SkyLayer layer) {
            // Layers are kept in insertion order, and the list accepts the same layer more than
            // once.
            layers.add(layer);
            return this;
        }

        /** Removes every layer. */
        public Profile clearLayers() {
            // Empties the list in place, so the layers field keeps referring to the same list
            // object.
            layers.clear();
            return this;
        }

        /**
         * Writes three channels into an existing array without checking its length; the arrays in
         * Profile all hold exactly three.
         */
        private static void set(float[] c, float r, float g, float b) { c[0] = r; c[1] = g; c[2] = b; }
    }

    /** Per-frame values passed to {@link SkyLayer#draw}. */
    public static final class Ctx {
        /**
         * Plain public fields with no constructor: pose and cam start null, the numbers start at 0
         * and the flags start false until something assigns them.
         */
        public Matrix4f pose;
        public Vec3 cam;
        public float time;
        public float weight;
        public boolean lowPerf;
        public boolean shaders;
    }

    /** A decorative layer drawn each frame with the current {@link Ctx}. */
    @FunctionalInterface
    public interface SkyLayer {
        /**
         * Receives the shared per-frame Ctx as its only input.
         */
        void draw(Ctx ctx);
    }

    /** Region ordinal -> profile. Built once in the static initialiser. */
    private static final Profile[] PROFILES = new Profile[QuantumRegion.ALL.length];

    static {
        // Must run before any of() call below, because of() reads PROFILES directly and an empty
        // slot would throw on the first chained setter.
        for (QuantumRegion r : QuantumRegion.ALL) {
            createProfile(r);
        }

        // Each chain sets the gradient, fog, pulse, light weights and nebula for one region;
        // settings a chain leaves out keep the field defaults.
        of(QuantumRegion.AMBER_TENDRILS).horizon(0.30f, 0.09f, 0.04f).zenith(0.05f, 0.015f, 0.04f)
                .below(0.08f, 0.03f, 0.02f).fog(80f, 0f).pulse(90f)
                .light(1f, 0f, 0f, 0f).nebula(1f, 0.45f, 0.15f, 0.75f, 0.2f, 0.45f);
        of(QuantumRegion.VIOLET_CANYON).horizon(0.22f, 0.12f, 0.36f).zenith(0.03f, 0.03f, 0.11f)
                .below(0.06f, 0.04f, 0.1f).fog(280f, 0.35f).pulse(240f)
                .light(0f, 1f, 0f, 0f).nebula(0.4f, 0.3f, 1f, 0.95f, 0.3f, 0.85f);
        of(QuantumRegion.PRISMATIC_PLAIN).horizon(0.30f, 0.16f, 0.20f).zenith(0.04f, 0.03f, 0.11f)
                .below(0.10f, 0.05f, 0.07f).fog(170f, 0.2f).pulse(160f)
                .nebula(1f, 0.6f, 0.4f, 0.4f, 0.6f, 1f);
        of(QuantumRegion.LATTICE_VOID).horizon(0.06f, 0.17f, 0.11f).zenith(0.02f, 0.06f, 0.04f)
                .below(0.02f, 0.05f, 0.03f).fog(120f, 0.1f).pulse(55f)
                .light(0f, 0f, 1f, 0f).nebula(0.3f, 0.9f, 0.55f, 0.2f, 0.6f, 0.4f);
        of(QuantumRegion.STILL_HOUR).horizon(0.26f, 0.27f, 0.34f).zenith(0.05f, 0.06f, 0.10f)
                .below(0.10f, 0.10f, 0.13f).fog(150f, 0.3f).pulse(0f)
                .light(0f, 0f, 0f, 1f).nebula(0.75f, 0.8f, 0.95f, 0.5f, 0.55f, 0.75f);

        of(QuantumRegion.PROBABILITY_SEA).horizon(0.10f, 0.30f, 0.32f).zenith(0.02f, 0.07f, 0.14f)
                .below(0.03f, 0.12f, 0.14f).fog(160f, 0.2f).pulse(200f)
                .light(0f, 0f, 0.7f, 0f).nebula(0.3f, 1f, 0.9f, 0.2f, 0.6f, 1f);
        of(QuantumRegion.SHARDWOOD).horizon(0.30f, 0.18f, 0.34f).zenith(0.05f, 0.04f, 0.14f)
                .below(0.10f, 0.06f, 0.12f).fog(140f, 0.15f).pulse(120f)
                .nebula(1f, 0.5f, 0.85f, 0.45f, 0.8f, 1f);
        of(QuantumRegion.SPORE_MEADOW).horizon(0.30f, 0.14f, 0.34f).zenith(0.06f, 0.03f, 0.12f)
                .below(0.12f, 0.06f, 0.16f).fog(120f, 0.05f).pulse(70f)
                .light(0f, 0.6f, 0f, 0f).nebula(0.8f, 0.3f, 1f, 0.3f, 0.9f, 0.9f);
        of(QuantumRegion.DRIFT_ISLES).horizon(0.18f, 0.24f, 0.38f).zenith(0.03f, 0.05f, 0.14f)
                .below(0.05f, 0.07f, 0.13f).fog(260f, 0.35f).pulse(260f)
                .nebula(0.5f, 0.75f, 1f, 0.55f, 0.45f, 1f);
        of(QuantumRegion.QUICKSTEP_FLATS).horizon(0.36f, 0.22f, 0.10f).zenith(0.07f, 0.04f, 0.08f)
                .below(0.14f, 0.08f, 0.05f).fog(200f, 0.3f).pulse(24f)
                .light(0.6f, 0f, 0f, 0f).nebula(1f, 0.78f, 0.35f, 0.9f, 0.4f, 0.3f);
        of(QuantumRegion.GRAVEWELL).horizon(0.15f, 0.13f, 0.24f).zenith(0.03f, 0.02f, 0.06f)
                .below(0.03f, 0.02f, 0.05f).fog(90f, 0f).pulse(300f)
                .light(0f, 1f, 0f, 0f).nebula(0.5f, 0.3f, 0.9f, 0.25f, 0.15f, 0.5f);
        of(QuantumRegion.GALE_REACH).horizon(0.18f, 0.26f, 0.26f).zenith(0.03f, 0.06f, 0.11f)
                .below(0.06f, 0.09f, 0.09f).fog(220f, 0.3f).pulse(90f)
                .light(0f, 0f, 0.3f, 0f).nebula(0.6f, 0.95f, 0.75f, 0.4f, 0.6f, 0.95f);

        of(QuantumRegion.SCARLET_WASTES).horizon(0.42f, 0.13f, 0.10f).zenith(0.10f, 0.02f, 0.03f)
                .below(0.16f, 0.05f, 0.04f).fog(150f, 0.1f).pulse(40f)
                .light(0.8f, 0f, 0f, 0f).nebula(1f, 0.2f, 0.12f, 0.6f, 0.08f, 0.3f);

        of(QuantumRegion.SHATTERED_REACH).horizon(0.26f, 0.20f, 0.26f).zenith(0.05f, 0.04f, 0.09f)
                .below(0.10f, 0.09f, 0.11f).fog(320f, 0.4f).pulse(180f)
                .light(0f, 0f, 0f, 0.5f).nebula(0.7f, 0.65f, 0.8f, 0.5f, 0.45f, 0.55f);

        of(QuantumRegion.ASH_WASTES).horizon(0.26f, 0.23f, 0.24f).zenith(0.06f, 0.05f, 0.08f)
                .below(0.10f, 0.09f, 0.10f).fog(150f, 0.15f).pulse(0f)
                .light(0f, 0f, 0f, 0.8f).nebula(0.6f, 0.58f, 0.56f, 0.4f, 0.38f, 0.48f);

        of(QuantumRegion.BLOOD_CANYON).horizon(0.40f, 0.10f, 0.09f).zenith(0.10f, 0.015f, 0.03f)
                .below(0.18f, 0.04f, 0.04f).fog(170f, 0.15f).pulse(110f)
                .light(0.9f, 0f, 0f, 0f).nebula(0.9f, 0.15f, 0.1f, 0.5f, 0.05f, 0.25f);

        of(QuantumRegion.BURNING_BADLANDS).horizon(0.42f, 0.20f, 0.09f).zenith(0.09f, 0.03f, 0.03f)
                .below(0.20f, 0.08f, 0.03f).fog(130f, 0.1f).pulse(60f)
                .light(1f, 0f, 0f, 0f).nebula(1f, 0.5f, 0.15f, 0.6f, 0.2f, 0.2f);

        of(QuantumRegion.INFERNAL_DEPTHS).horizon(0.45f, 0.09f, 0.03f).zenith(0.08f, 0.01f, 0.01f)
                .below(0.36f, 0.07f, 0.01f).fog(120f, 0.05f).pulse(45f)
                .light(1.3f, 0f, 0f, 0f).nebula(1f, 0.3f, 0.05f, 0.7f, 0.1f, 0.1f);

        of(QuantumRegion.GILDED_GROVE).horizon(0.36f, 0.19f, 0.11f).zenith(0.05f, 0.03f, 0.10f)
                .below(0.14f, 0.07f, 0.05f).fog(210f, 0.25f).pulse(140f)
                .light(0.45f, 0f, 0f, 0f).nebula(1f, 0.66f, 0.26f, 0.66f, 0.3f, 0.8f);

        of(QuantumRegion.FLOATING_MESAS).horizon(0.26f, 0.13f, 0.24f).zenith(0.02f, 0.03f, 0.10f)
                .below(0.08f, 0.04f, 0.08f).fog(340f, 0.4f).pulse(220f)
                .light(0f, 0.8f, 0f, 0f).nebula(0.28f, 0.38f, 1f, 0.9f, 0.28f, 0.78f);

        of(QuantumRegion.TIDAL_EXPANSE).horizon(0.09f, 0.24f, 0.27f).zenith(0.01f, 0.05f, 0.10f)
                .below(0.03f, 0.09f, 0.10f).fog(300f, 0.35f).pulse(180f)
                .light(0f, 0f, 0.8f, 0f).nebula(0.2f, 0.85f, 0.85f, 0.2f, 0.35f, 0.95f);

        of(QuantumRegion.AMBER_HOLLOWS).horizon(0.38f, 0.16f, 0.11f).zenith(0.09f, 0.02f, 0.07f)
                .below(0.14f, 0.06f, 0.05f).fog(150f, 0.1f).pulse(100f)
                .light(0.8f, 0.25f, 0f, 0f).nebula(1f, 0.55f, 0.22f, 0.95f, 0.3f, 0.5f);

        of(QuantumRegion.FUNGAL_CATHEDRAL).horizon(0.46f, 0.30f, 0.12f).zenith(0.10f, 0.06f, 0.05f)
                .below(0.20f, 0.12f, 0.05f).fog(125f, 0.02f).pulse(170f)
                .light(0.7f, 0f, 0f, 0f).nebula(1f, 0.74f, 0.3f, 0.8f, 0.42f, 0.22f);

        of(QuantumRegion.PILLAR_VOID).horizon(0.44f, 0.30f, 0.34f).zenith(0.09f, 0.07f, 0.15f)
                .below(0.20f, 0.15f, 0.20f).fog(330f, 0.12f).pulse(230f)
                .light(0.2f, 0.3f, 0f, 0.1f).nebula(1f, 0.66f, 0.62f, 0.55f, 0.45f, 0.9f);

        of(QuantumRegion.OSSUARY_SANDS).horizon(0.62f, 0.46f, 0.24f).zenith(0.20f, 0.13f, 0.10f)
                .below(0.34f, 0.24f, 0.13f).fog(380f, 0.3f).pulse(260f)
                .light(0.5f, 0f, 0f, 0.1f).nebula(1f, 0.80f, 0.42f, 0.86f, 0.58f, 0.36f);

        of(QuantumRegion.ORB_SHOALS).horizon(0.30f, 0.30f, 0.26f).zenith(0.04f, 0.07f, 0.13f)
                .below(0.12f, 0.16f, 0.16f).fog(300f, 0.25f).pulse(210f)
                .light(0.2f, 0f, 0.4f, 0f).nebula(0.95f, 0.8f, 0.45f, 0.25f, 0.7f, 0.75f);

        of(QuantumRegion.NANITE_REEF).horizon(0.20f, 0.25f, 0.32f).zenith(0.03f, 0.04f, 0.09f)
                .below(0.07f, 0.09f, 0.12f).fog(240f, 0.25f).pulse(120f)
                .light(0f, 0.3f, 0.5f, 0f).nebula(0.65f, 0.85f, 1f, 0.45f, 0.55f, 0.95f);

        // Every region except Chronopolis gets a default ground-light grade, then
        // selected regions override it.
        for (QuantumRegion r : QuantumRegion.ALL) {
            // CHRONOPOLIS is skipped, so its ambient colour stays NaN and ambientColour() derives
            // it from the horizon/zenith blend.
            if (r == QuantumRegion.CHRONOPOLIS) {
                continue;
            }
            // The shared default grade: colour (0.70, 0.64, 1.00), strength 0.72, dim 0.30, and a
            // fall colour of (1.00, 0.58, 0.30) at strength 0.62.
            of(r).ambient(0.70f, 0.64f, 1.00f, 0.72f, 0.30f).fall(1.00f, 0.58f, 0.30f, 0.62f);
        }
        // These overrides must come after the default loop; moving them above it would let the
        // loop reset them to the shared grade.
        of(QuantumRegion.STILL_HOUR).ambient(0.80f, 0.84f, 1.00f, 0.60f, 0.24f).fall(0.90f, 0.90f, 1.00f, 0.30f);
        of(QuantumRegion.GRAVEWELL).ambient(0.55f, 0.62f, 1.00f, 0.70f, 0.38f).fall(1.00f, 0.58f, 0.30f, 0.30f);
        of(QuantumRegion.LATTICE_VOID).ambient(0.50f, 1.00f, 0.72f, 0.65f, 0.32f).fall(0.50f, 1.00f, 0.60f, 0.30f);
        of(QuantumRegion.PROBABILITY_SEA).ambient(0.50f, 0.90f, 1.00f, 0.66f, 0.28f).fall(1.00f, 0.58f, 0.30f, 0.40f);
        of(QuantumRegion.GALE_REACH).ambient(0.60f, 0.95f, 0.90f, 0.62f, 0.26f).fall(1.00f, 0.58f, 0.30f, 0.45f);
        of(QuantumRegion.GILDED_GROVE).ambient(0.86f, 0.66f, 0.90f, 0.70f, 0.26f).fall(1.00f, 0.66f, 0.30f, 0.85f);
        of(QuantumRegion.FUNGAL_CATHEDRAL).ambient(1.00f, 0.80f, 0.50f, 0.70f, 0.24f).fall(1.00f, 0.70f, 0.32f, 0.85f);
        of(QuantumRegion.OSSUARY_SANDS).ambient(1.00f, 0.86f, 0.62f, 0.60f, 0.12f).fall(1.00f, 0.70f, 0.36f, 0.50f);
        of(QuantumRegion.TIDAL_EXPANSE).ambient(0.50f, 0.92f, 1.00f, 0.66f, 0.28f).fall(1.00f, 0.58f, 0.30f, 0.42f);
        of(QuantumRegion.ORB_SHOALS).ambient(0.70f, 0.90f, 0.92f, 0.66f, 0.24f).fall(1.00f, 0.74f, 0.40f, 0.60f);
        of(QuantumRegion.PILLAR_VOID).ambient(0.92f, 0.74f, 0.86f, 0.64f, 0.20f).fall(1.00f, 0.62f, 0.40f, 0.60f);
        of(QuantumRegion.NANITE_REEF).ambient(0.66f, 0.80f, 1.00f, 0.66f, 0.26f).fall(0.70f, 0.85f, 1.00f, 0.50f);
        of(QuantumRegion.AMBER_HOLLOWS).ambient(0.90f, 0.60f, 0.80f, 0.70f, 0.28f).fall(1.00f, 0.58f, 0.28f, 0.85f);
        // The five regions in this loop get one warm grade. None of them appears in the overrides
        // above, so this loop is the only thing replacing their default.
        for (QuantumRegion r : new QuantumRegion[] {
                QuantumRegion.AMBER_TENDRILS, QuantumRegion.SCARLET_WASTES, QuantumRegion.BLOOD_CANYON,
                QuantumRegion.BURNING_BADLANDS, QuantumRegion.INFERNAL_DEPTHS }) {
            of(r).ambient(0.95f, 0.56f, 0.62f, 0.70f, 0.30f).fall(1.00f, 0.50f, 0.24f, 0.90f);
        }

        // CHRONOPOLIS gets only sky settings and no ground-light grade, so its ambientStrength,
        // ambientDim and fallStrength stay 0.
        of(QuantumRegion.CHRONOPOLIS).horizon(0.42f, 0.50f, 0.63f).zenith(0.12f, 0.16f, 0.26f)
                .below(0.16f, 0.18f, 0.24f).fog(420f, 0.45f).pulse(200f)
                .light(0f, 0.2f, 0f, 0.4f).nebula(0.5f, 0.7f, 1f, 0.35f, 0.45f, 0.75f);
    }

    public static Profile of(QuantumRegion region) {
        // A direct array index by ordinal that returns the shared instance rather than a copy.
        return PROFILES[region.ordinal()];
    }

    static Profile[] all() {
        // Returns the backing array itself, so writing to a slot replaces the profile that of()
        // returns for that region.
        return PROFILES;
    }

    private static Profile createProfile(QuantumRegion r) {
        // The assignment expression both stores the new profile at its ordinal and returns it.
        return PROFILES[r.ordinal()] = new Profile(r);
    }
}
