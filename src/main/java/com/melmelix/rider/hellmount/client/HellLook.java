/*
 * Holds, for each mount species, the textures and emitter anchor tables of the Hellfire look as
 * static constants built once when the class loads. Each constant resolves a skin, a glow map and
 * five crack layers under one texture directory, and points at a species anchor array that may be
 * shared with other looks. texture() chooses between the entity's own skin and the fallen skin by
 * reading HellMount.progress at the current partial tick against a 0.5 cutoff. When the fallen
 * skin is chosen, texture() hands the skin and glow to ZarathosTex.curBase. Anchor records carry a
 * part-name path, a position, a size, an int kind tag and three extra offsets that only nostril
 * and mouth entries fill in.
 */
package com.melmelix.rider.hellmount.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.hellmount.HellMount;
import com.melmelix.rider.zarathos.client.ZarathosTex;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The per-species Hellfire look: the fallen skin, its glow map, the crack stages and the
 * flame/core/hoof/nostril/mouth anchors for every mount that has one.
 */
public final class HellLook {
    /** Horse-shaped rigs: head parts, body, tail, hooves and muzzle. */
    static final Anchor[] HORSE_A = {
            new Anchor(new String[]{"head_parts"}, 0, -9.5f, 6.2f, 5.5f, 9, Anchor.FLAME),
            new Anchor(new String[]{"head_parts"}, 0, -6.0f, 6.4f, 6, 10, Anchor.FLAME),
            new Anchor(new String[]{"head_parts"}, 0, -2.5f, 6.6f, 6, 10, Anchor.FLAME),
            new Anchor(new String[]{"head_parts"}, 0, 1.0f, 6.6f, 5.5f, 9, Anchor.FLAME),
            new Anchor(new String[]{"head_parts"}, 0, 4.0f, 6.4f, 5, 7, Anchor.FLAME),
            new Anchor(new String[]{"head_parts", "head"}, 0, -11.5f, 2.5f, 4, 6, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, -8.2f, -15.0f, 5, 6, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, -8.2f, 2.5f, 5, 6, Anchor.FLAME),
            new Anchor(new String[]{"body", "tail"}, 0, 2.0f, 2.0f, 5, 8, Anchor.FLAME),
            new Anchor(new String[]{"body", "tail"}, 0, 6.0f, 2.0f, 5.5f, 9, Anchor.FLAME),
            new Anchor(new String[]{"body", "tail"}, 0, 10.0f, 2.0f, 5, 8, Anchor.FLAME),
            new Anchor(new String[]{"body", "tail"}, 0, 13.5f, 2.0f, 4, 7, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, -3.0f, -11.0f, 8, 9, Anchor.CORE),
            new Anchor(new String[]{"body"}, 0, -3.0f, -4.0f, 9, 10, Anchor.CORE),
            new Anchor(new String[]{"body"}, 0, -3.0f, 2.0f, 7, 8, Anchor.CORE),
            new Anchor(new String[]{"left_hind_leg"}, -1.0f, 9.6f, 1.0f, 4.5f, 4.5f, Anchor.HOOF),
            new Anchor(new String[]{"right_hind_leg"}, 1.0f, 9.6f, 1.0f, 4.5f, 4.5f, Anchor.HOOF),
            new Anchor(new String[]{"left_front_leg"}, -1.0f, 9.6f, 0.1f, 4.5f, 4.5f, Anchor.HOOF),
            new Anchor(new String[]{"right_front_leg"}, 1.0f, 9.6f, 0.1f, 4.5f, 4.5f, Anchor.HOOF),
            new Anchor(new String[]{"head_parts"}, 0.9f, -9.25f, -7.05f, 2, 4.8f, Anchor.NOSTRIL, 0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"head_parts"}, -0.9f, -9.25f, -7.05f, 2, 4.8f, Anchor.NOSTRIL, -0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"head_parts"}, 2.05f, -7.9f, -5.0f, 1.8f, 3.2f, Anchor.MOUTH, 0.75f, 0.35f, -0.55f),
            new Anchor(new String[]{"head_parts"}, -2.05f, -7.9f, -5.0f, 1.8f, 3.2f, Anchor.MOUTH, -0.75f, 0.35f, -0.55f),
    };

    /**
     * Llama rig: four flames step down the head from y -15 to 0, and a mirrored pair sits higher
     * at x ±2.5, y -19.5. Unlike the horse table, all four hooves sit at x 0, z 0, and the hind
     * legs come first, right before left.
     */
    static final Anchor[] LLAMA_A = {
            new Anchor(new String[]{"head"}, 0, -15.0f, 0.2f, 5, 8, Anchor.FLAME),
            new Anchor(new String[]{"head"}, 0, -10.0f, 0.4f, 6, 9, Anchor.FLAME),
            new Anchor(new String[]{"head"}, 0, -5.0f, 0.4f, 6, 9, Anchor.FLAME),
            new Anchor(new String[]{"head"}, 0, 0.0f, 0.4f, 5, 7, Anchor.FLAME),
            new Anchor(new String[]{"head"}, -2.5f, -19.5f, -3.0f, 3, 5, Anchor.FLAME),
            new Anchor(new String[]{"head"}, 2.5f, -19.5f, -3.0f, 3, 5, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, -8.0f, 3.4f, 5, 6, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, 6.5f, 3.4f, 5, 7, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, -5.0f, -2.0f, 9, 9, Anchor.CORE),
            new Anchor(new String[]{"body"}, 0, 3.0f, -2.0f, 9, 9, Anchor.CORE),
            new Anchor(new String[]{"right_hind_leg"}, 0, 13.6f, 0.0f, 4.5f, 4.5f, Anchor.HOOF),
            new Anchor(new String[]{"left_hind_leg"}, 0, 13.6f, 0.0f, 4.5f, 4.5f, Anchor.HOOF),
            new Anchor(new String[]{"right_front_leg"}, 0, 13.6f, 0.0f, 4.5f, 4.5f, Anchor.HOOF),
            new Anchor(new String[]{"left_front_leg"}, 0, 13.6f, 0.0f, 4.5f, 4.5f, Anchor.HOOF),
            new Anchor(new String[]{"head"}, 0.8f, -12.8f, -10.05f, 2, 4.8f, Anchor.NOSTRIL, 0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"head"}, -0.8f, -12.8f, -10.05f, 2, 4.8f, Anchor.NOSTRIL, -0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"head"}, 2.05f, -11.4f, -7.5f, 1.8f, 3.2f, Anchor.MOUTH, 0.75f, 0.35f, -0.55f),
            new Anchor(new String[]{"head"}, -2.05f, -11.4f, -7.5f, 1.8f, 3.2f, Anchor.MOUTH, -0.75f, 0.35f, -0.55f),
    };

    /**
     * Camel rig: the first two flames hang off the hump through the body then hump chain, and the
     * head is also reached through body, so every head anchor carries a two-step path. Hooves sit
     * at y 22.6, the largest hoof y of any table here, and the nostril pair uses whole-number x
     * offsets of ±1.
     */
    static final Anchor[] CAMEL_A = {
            new Anchor(new String[]{"body", "hump"}, 0, -5.2f, -3.0f, 7, 10, Anchor.FLAME),
            new Anchor(new String[]{"body", "hump"}, 0, -5.2f, 3.0f, 7, 10, Anchor.FLAME),
            new Anchor(new String[]{"body", "head"}, 0, -20.0f, -8.2f, 5, 8, Anchor.FLAME),
            new Anchor(new String[]{"body", "head"}, 0, -15.0f, -8.2f, 5.5f, 8, Anchor.FLAME),
            new Anchor(new String[]{"body", "head"}, 0, -10.0f, -8.2f, 5, 7, Anchor.FLAME),
            new Anchor(new String[]{"body", "head"}, 0, -21.5f, -12.0f, 4, 6, Anchor.FLAME),
            new Anchor(new String[]{"body", "tail"}, 0, 4.0f, 0.0f, 4.5f, 7, Anchor.FLAME),
            new Anchor(new String[]{"body", "tail"}, 0, 9.0f, 0.0f, 4.5f, 7, Anchor.FLAME),
            new Anchor(new String[]{"body", "tail"}, 0, 13.0f, 0.0f, 4, 6, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, -6.0f, -16.0f, 11, 10, Anchor.CORE),
            new Anchor(new String[]{"body"}, 0, -6.0f, -6.0f, 11, 10, Anchor.CORE),
            new Anchor(new String[]{"left_hind_leg"}, 0, 22.6f, 0.0f, 5.5f, 5, Anchor.HOOF),
            new Anchor(new String[]{"right_hind_leg"}, 0, 22.6f, 0.0f, 5.5f, 5, Anchor.HOOF),
            new Anchor(new String[]{"left_front_leg"}, 0, 22.6f, 0.0f, 5.5f, 5, Anchor.HOOF),
            new Anchor(new String[]{"right_front_leg"}, 0, 22.6f, 0.0f, 5.5f, 5, Anchor.HOOF),
            new Anchor(new String[]{"body", "head"}, 1, -19.5f, -21.05f, 2, 4.8f, Anchor.NOSTRIL, 0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"body", "head"}, -1, -19.5f, -21.05f, 2, 4.8f, Anchor.NOSTRIL, -0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"body", "head"}, 2.55f, -17.7f, -18.5f, 1.8f, 3.2f, Anchor.MOUTH, 0.75f, 0.35f, -0.55f),
            new Anchor(new String[]{"body", "head"}, -2.55f, -17.7f, -18.5f, 1.8f, 3.2f, Anchor.MOUTH, -0.75f, 0.35f, -0.55f),
    };

    /**
     * Pig rig: flames and muzzle all hang off head. The mouth pair is spread wider (x ±4.05) and
     * is smaller (1.6 by 2.8) than the horse's, and the hooves sit at y 5.6 with no x or z offset.
     */
    static final Anchor[] PIG_A = {
            new Anchor(new String[]{"head"}, 0, -4.3f, -4.0f, 5, 7, Anchor.FLAME),
            new Anchor(new String[]{"head"}, -2.8f, -4.3f, -1.5f, 3.5f, 5, Anchor.FLAME),
            new Anchor(new String[]{"head"}, 2.8f, -4.3f, -1.5f, 3.5f, 5, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, -8.0f, 1.3f, 5, 6, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, 4.5f, 1.3f, 5, 6, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, 6.2f, -2.5f, 4, 5, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, -5.0f, -3.0f, 8, 8, Anchor.CORE),
            new Anchor(new String[]{"body"}, 0, 2.0f, -3.0f, 8, 8, Anchor.CORE),
            new Anchor(new String[]{"right_hind_leg"}, 0, 5.6f, 0.0f, 4, 4, Anchor.HOOF),
            new Anchor(new String[]{"left_hind_leg"}, 0, 5.6f, 0.0f, 4, 4, Anchor.HOOF),
            new Anchor(new String[]{"right_front_leg"}, 0, 5.6f, 0.0f, 4, 4, Anchor.HOOF),
            new Anchor(new String[]{"left_front_leg"}, 0, 5.6f, 0.0f, 4, 4, Anchor.HOOF),
            new Anchor(new String[]{"head"}, 0.8f, 1.5f, -9.05f, 1.6f, 3.6f, Anchor.NOSTRIL, 0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"head"}, -0.8f, 1.5f, -9.05f, 1.6f, 3.6f, Anchor.NOSTRIL, -0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"head"}, 4.05f, 2.9f, -6.5f, 1.6f, 2.8f, Anchor.MOUTH, 0.75f, 0.35f, -0.55f),
            new Anchor(new String[]{"head"}, -4.05f, 2.9f, -6.5f, 1.6f, 2.8f, Anchor.MOUTH, -0.75f, 0.35f, -0.55f),
    };

    /** The strider has no separate head part: its flames, bristles and mouths all hang off the body. */
    static final Anchor[] STRIDER_A = {
            new Anchor(new String[]{"body"}, -5, -6.3f, -5.0f, 6, 9, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 5, -6.3f, -5.0f, 6, 9, Anchor.FLAME),
            new Anchor(new String[]{"body"}, -5, -6.3f, 5.0f, 6, 9, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 5, -6.3f, 5.0f, 6, 9, Anchor.FLAME),
            new Anchor(new String[]{"body", "right_top_bristle"}, -9, 0.0f, 8.0f, 6, 9, Anchor.FLAME),
            new Anchor(new String[]{"body", "left_top_bristle"}, 9, 0.0f, 8.0f, 6, 9, Anchor.FLAME),
            new Anchor(new String[]{"body", "right_middle_bristle"}, -10, 0.0f, 4.0f, 5, 8, Anchor.FLAME),
            new Anchor(new String[]{"body", "left_middle_bristle"}, 10, 0.0f, 12.0f, 5, 8, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, 0.0f, 0.0f, 12, 12, Anchor.CORE),
            new Anchor(new String[]{"body"}, 0, 2.0f, 3.0f, 10, 10, Anchor.CORE),
            new Anchor(new String[]{"right_leg"}, 0, 15.6f, 0.0f, 5, 5, Anchor.HOOF),
            new Anchor(new String[]{"left_leg"}, 0, 15.6f, 0.0f, 5, 5, Anchor.HOOF),
            new Anchor(new String[]{"body"}, 5, 4.5f, -8.05f, 2.4f, 4, Anchor.MOUTH, 0.75f, 0.35f, -0.55f),
            new Anchor(new String[]{"body"}, -5, 4.5f, -8.05f, 2.4f, 4, Anchor.MOUTH, -0.75f, 0.35f, -0.55f),
            new Anchor(new String[]{"body"}, 0, 4.5f, -8.1f, 2.76f, 4.4f, Anchor.MOUTH, 0.0f, 0.25f, -1.0f),
    };

    /**
     * Wolf rig: its mirrored pairs are centred on x 1.0 rather than 0, so the nostrils sit at 1.0
     * ± 0.5 (1.5 and 0.5), the mouths at 1.0 ± 1.55 (2.55 and -0.55) and the head flames at 1.0 ±
     * 2 (3.0 and -1.0). Head and tail anchors go through the nested real_head and real_tail parts.
     */
    static final Anchor[] WOLF_A = {
            new Anchor(new String[]{"upper_body"}, 1.0f, -1.5f, 4.2f, 4.5f, 6, Anchor.FLAME),
            new Anchor(new String[]{"upper_body"}, 1.0f, 1.5f, 4.2f, 4.5f, 6, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, 2.0f, 3.2f, 4, 5, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, 5.5f, 3.2f, 4, 5, Anchor.FLAME),
            new Anchor(new String[]{"head", "real_head"}, -1.0f, -5.2f, 0.5f, 2.5f, 4, Anchor.FLAME),
            new Anchor(new String[]{"head", "real_head"}, 3.0f, -5.2f, 0.5f, 2.5f, 4, Anchor.FLAME),
            new Anchor(new String[]{"tail", "real_tail"}, 1.0f, 2.0f, 0.0f, 3.5f, 5, Anchor.FLAME),
            new Anchor(new String[]{"tail", "real_tail"}, 1.0f, 5.0f, 0.0f, 3.5f, 6, Anchor.FLAME),
            new Anchor(new String[]{"tail", "real_tail"}, 1.0f, 7.8f, 0.0f, 3, 5, Anchor.FLAME),
            new Anchor(new String[]{"body"}, 0, 2.5f, 0.0f, 5, 5, Anchor.CORE),
            new Anchor(new String[]{"upper_body"}, 1.0f, 0.0f, 0.5f, 6, 6, Anchor.CORE),
            new Anchor(new String[]{"right_hind_leg"}, 1.0f, 7.6f, 0.0f, 2.6f, 3, Anchor.HOOF),
            new Anchor(new String[]{"left_hind_leg"}, 1.0f, 7.6f, 0.0f, 2.6f, 3, Anchor.HOOF),
            new Anchor(new String[]{"right_front_leg"}, 1.0f, 7.6f, 0.0f, 2.6f, 3, Anchor.HOOF),
            new Anchor(new String[]{"left_front_leg"}, 1.0f, 7.6f, 0.0f, 2.6f, 3, Anchor.HOOF),
            new Anchor(new String[]{"head", "real_head"}, 1.5f, 0.6f, -5.05f, 1.2f, 3, Anchor.NOSTRIL, 0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"head", "real_head"}, 0.5f, 0.6f, -5.05f, 1.2f, 3, Anchor.NOSTRIL, -0.2f, 0.3f, -1.0f),
            new Anchor(new String[]{"head", "real_head"}, 2.55f, 1.9f, -3.0f, 1.2f, 2.2f, Anchor.MOUTH, 0.75f, 0.35f, -0.55f),
            new Anchor(new String[]{"head", "real_head"}, -0.55f, 1.9f, -3.0f, 1.2f, 2.2f, Anchor.MOUTH, -0.75f, 0.35f, -0.55f),
    };

    /**
     * Number of crack stages; it sizes cracks and bounds the loops in both constructors, so every
     * look has indices 0 to 4 filled.
     */
    public static final int STAGES = 5;
    /**
     * Shared prefix for every path the private constructor builds; for example, the horse glow
     * resolves through MelmeLixMod.id from textures/entity/rider/hellmount/horse_glow.png.
     */
    private static final String DIR = "textures/entity/rider/hellmount/";

    /**
     * Species looks: the first name is the skin, the second the glow map and the third the crack
     * layout, which is the file stem for the five crack layers.
     */
    public static final HellLook HORSE = new HellLook("horse", "horse_glow", "horse", HORSE_A);
    /**
     * Donkey keeps its own skin, glow and crack files but reuses the horse anchors; HORSE_A is the
     * same array object in four looks, so an edit to it moves the anchors on all of them.
     */
    public static final HellLook DONKEY = new HellLook("donkey", "donkey_glow", "donkey", HORSE_A);
    /**
     * Zombie horse has its own skin and glow but takes the horse crack layers.
     */
    public static final HellLook ZOMBIE_HORSE = new HellLook("zombie_horse", "zombie_horse_glow", "horse", HORSE_A);
    /**
     * Skin stays null here, so texture always returns the entity's own texture, while the glow map
     * and horse crack layers are still built.
     */
    public static final HellLook SKELETON_HORSE = new HellLook(null, "skeleton_horse_glow", "horse", HORSE_A);
    public static final HellLook LLAMA = new HellLook("llama", "llama_glow", "llama", LLAMA_A);
    public static final HellLook CAMEL = new HellLook("camel", "camel_glow", "camel", CAMEL_A);
    public static final HellLook PIG = new HellLook("pig", "pig_glow", "pig", PIG_A);
    public static final HellLook STRIDER = new HellLook("strider", "strider_glow", "strider", STRIDER_A);
    public static final HellLook WOLF = new HellLook("wolf", "wolf_glow", "wolf", WOLF_A);

    /** Fallen skin; {@code null} keeps the entity's own texture. */
    public final ResourceLocation skin;
    /** Glow map paired with {@link #skin}. */
    public final ResourceLocation glow;
    /** Crack layers, one per stage. */
    public final ResourceLocation[] cracks = new ResourceLocation[STAGES];
    /** Anchors in model space, each with its part chain. */
    public final Anchor[] anchors;

    /**
     * Builds every location from bare names under DIR. A null skin name is kept as null rather
     * than turned into a path, while glow and crackLayout are always concatenated, so a null there
     * would become the literal text null inside the path.
     */
    private HellLook(String skin, String glow, String crackLayout, Anchor[] anchors) {
        this.skin = skin == null ? null : MelmeLixMod.id(DIR + skin + ".png");
        this.glow = MelmeLixMod.id(DIR + glow + ".png");
        for (int i = 0; i < STAGES; i++) {
            // The stage index goes straight into the file name, so for the horse layout stage 0
            // reads horse_cracks_0.png and stage 4 reads horse_cracks_4.png.
            cracks[i] = MelmeLixMod.id(DIR + crackLayout + "_cracks_" + i + ".png");
        }
        // Stores the array reference as given, not a copy, which is how several looks point at one
        // table.
        this.anchors = anchors;
    }

    /**
     * Package-private route for callers that already hold resolved locations; skin may be null
     * here too, with the same effect in texture.
     */
    HellLook(ResourceLocation skin, ResourceLocation glow, ResourceLocation[] cracks, Anchor[] anchors) {
        this.skin = skin;
        this.glow = glow;
        // Shorter crack lists repeat their last layer for the remaining stages.
        for (int i = 0; i < STAGES; i++) {
            // With two layers, stages 0 to 4 map to layers 0, 1, 1, 1, 1, and an array longer than
            // STAGES has its extra entries ignored. The array needs at least one entry, since an
            // empty one makes the index min(0, -1) = -1 and the copy throws.
            this.cracks[i] = cracks[Math.min(i, cracks.length - 1)];
        }
        this.anchors = anchors;
    }

    /** The skin this mount wears right now: the fallen skin once the change is at least halfway through. */
    public ResourceLocation texture(LivingEntity e, ResourceLocation own) {
        // Looks without a fallen skin return before the progress check, so they never read the
        // client timer.
        if (skin == null) {
            return own;
        }
        // Reads the current frame's partial tick from the client timer and passes it to
        // HellMount.progress, so the swap is judged between ticks and not only at whole ticks.
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Exactly 0.5 already counts: progress 0.49 returns own, while 0.5 returns whatever
        // ZarathosTex.curBase gives for this skin and glow.
        return HellMount.progress(e, partial) >= 0.5F ? ZarathosTex.curBase(skin, glow) : own;
    }

    /** One emitter socket, authored in model space and chained through the part tree. */
    public record Anchor(String[] path, float x, float y, float z, float w, float h, int kind,
                         float dx, float dy, float dz) {
        /**
         * Kind tags stored in the kind field. They are plain ints, so the record accepts any
         * value, and muzzle recognises only 3 and 4.
         */
        public static final int FLAME = 0;
        public static final int CORE = 1;
        public static final int HOOF = 2;
        public static final int NOSTRIL = 3;
        public static final int MOUTH = 4;

        /**
         * Short form used by every flame, core and hoof entry in these tables, with dx, dy and dz
         * set to zero; every nostril and mouth entry uses the full form instead.
         */
        public Anchor(String[] path, float x, float y, float z, float w, float h, int kind) {
            this(path, x, y, z, w, h, kind, 0, 0, 0);
        }

        /** Whether this is a nostril or mouth anchor. */
        public boolean muzzle() {
            // In every table here, nostril and mouth are the only kinds with nonzero dx, dy and
            // dz. Within each mirrored pair, the side with the larger x gets the positive dx: on
            // the horse, x 0.9 pairs with dx 0.2 and x -0.9 with dx -0.2, and on the wolf, x 1.5
            // pairs with dx 0.2 and x 0.5 with dx -0.2.
            return kind == NOSTRIL || kind == MOUTH;
        }
    }
}
