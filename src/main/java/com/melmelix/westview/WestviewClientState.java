package com.melmelix.westview;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side mirror of the Vision and Wanda fight state, updated whenever the entities are seen,
 * so sky, fog and particle effects can react to it. Data older than a short window counts as stale.
 */
public final class WestviewClientState {

    private WestviewClientState() {}

    private static int stage;
    private static int pauseT;
    private static int fallT;
    /**
     * MIN_VALUE marks never seen; abs(gameTime - MIN_VALUE) overflows, so staleness checks rely on
     * the overflow giving a large value, and the stormFade sentinel test avoids it.
     */
    private static long seen = Long.MIN_VALUE;
    private static int variant = 0;
    /**
     * Changes only in seen(), when a new variant arrives; a repeat of the same variant keeps the
     * fade going.
     */
    private static int prevVariant = 0; // variant before the last change, so the sky can fade between them
    private static long variantAt = Long.MIN_VALUE;
    private static final float VARIANT_FADE = 40.0F;

    private static int wandaStage;
    private static int wandaT;
    private static long wandaSeen = Long.MIN_VALUE;

    // Tethers from the latest tag; the list is rebuilt only when the tag instance changes.
    private static CompoundTag tetherTag;

    public record Tether(int id, long start, int dur, boolean chaos, Vec3 anchor, Vec3 land) {}

    private static List<Tether> tethers = List.of();
    private static long tetherSeen = Long.MIN_VALUE;
    private static final float VEIL_TICKS = 70.0F;

    private static void tethers(CompoundTag tag, Level level) {
        tetherSeen = level.getGameTime();
        // Compared by identity, so the same tag object is parsed once; an equal but new tag is
        // parsed again.
        if (tag == tetherTag) return;
        tetherTag = tag;
        List<Tether> out = new ArrayList<>();
        // Missing keys read as zero or an empty list, so a bare tag yields no tethers.
        ListTag list = tag.getList("L", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            out.add(new Tether(t.getInt("Id"), t.getLong("Start"), t.getInt("Dur"),
                    t.getBoolean("Chaos"), new Vec3(t.getDouble("AX"), t.getDouble("AY"), t.getDouble("AZ")),
                    new Vec3(t.getDouble("LX"), t.getDouble("LY"), t.getDouble("LZ"))));
        }
        tethers = out;
    }

    /** Live tethers, or none if the data has gone stale. */
    public static List<Tether> tethers(Level level) {
        // Tethers go stale after more than 5 ticks without an update, much sooner than the 40-tick
        // window for the stage data.
        if (level == null || Math.abs(level.getGameTime() - tetherSeen) > 5) return List.of();
        return tethers;
    }

    /** True while the tether with this id is still running, plus a two-tick grace. */
    public static boolean tethered(int id, Level level) {
        for (Tether t : tethers(level))
            if (t.id() == id && level.getGameTime() < t.start() + t.dur() + 2) return true;
        return false;
    }

    static void seen(VisionEntity v) {
        tethers(v.tethers(), v.level());
        stage = v.stage();
        pauseT = v.pauseTicks();
        fallT = v.fallTicks();
        int n = v.variant();
        // On a change the old value is kept in prevVariant and the fade clock restarts.
        if (n != variant) { prevVariant = variant; variant = n; variantAt = v.level().getGameTime(); }
        seen = v.level().getGameTime();
    }

    static void seen(WandaEntity w) {
        tethers(w.tethers(), w.level());
        wandaStage = w.stage(); wandaT = w.phaseTicks(); wandaSeen = w.level().getGameTime();
    }

    /** Veil strength 0–1 for fog and full-screen effects, driven by Wanda's stage and phase ticks. */
    public static float veil(Level level, float partial) {
        // Partial tick smooths between server updates; stage 1 starts ramping at phase tick 40 and
        // is full by 110.
        if (level == null || Math.abs(level.getGameTime() - wandaSeen) >= 40) return 0.0F;
        float t = wandaT + partial;
        return switch (wandaStage) {
            // Phase tick 75 gives (75-40)/70 = 0.5.
            case 1 -> Math.max(0.0F, Math.min(1.0F, (t - 40.0F) / VEIL_TICKS)); // ramps in
            case 2, 4, 5 -> 1.0F;                                               // full
            case 3 -> Math.max(0.0F, 1.0F - t / VEIL_TICKS);                    // fades out
            default -> 0.0F;
        };
    }
    private static boolean fresh(Level level) {
        return level != null && Math.abs(level.getGameTime() - seen) < 40;
    }

    /** Pause ticks while the Vision is in stage 1, otherwise -1. */
    public static int pause(Level level) {
        return fresh(level) && stage == 1 ? pauseT : -1;
    }

    /** Heavy storm clouds: late in the pause, during stage 5, and early in the fall. */
    public static boolean storm(Level level) {
        if (!fresh(level)) return false;
        return (stage == 1 && pauseT >= 150) || stage == 5
                || (stage == 3 && fallT < 25);
    }

    /** Current weather variant, or 0 when the data is stale. */
    public static int stormVariant(Level level) {
        return fresh(level) ? variant : 0;
    }

    /** The weather variant before the current one, or 0 when the data is stale. */
    public static int stormPrevious(Level level) {
        return fresh(level) ? prevVariant : 0;
    }

    /** Progress through the current variant, 0 = still the old storm, 1 = fully the new one. */
    public static float stormFade(Level level, float partial) {
        // With no change recorded, or stale data, reports a fully finished fade so callers just
        // use the current variant.
        if (!fresh(level) || variantAt == Long.MIN_VALUE) return 1.0F;
        // Over 40 ticks: 10 ticks after the change gives 0.25.
        return Math.max(0.0F, Math.min(1.0F, (level.getGameTime() - variantAt + partial) / VARIANT_FADE));
    }

    /** The storm-flash colour. */
    public static int flashColor(Level level) {
        return 0xFF6A28;
    }

    /** 0-1 for the sky flash: ramps in, holds, then fades, during the fall or late in the pause. */
    public static float flash(Level level, float partial) {
        // Fall flash: up over ticks 0-15, held to 35, then down over 30 ticks to zero at 65.
        if (fresh(level) && stage == 3) {
            float f = fallT + partial;
            if (f < 15f) return f / 15f;
            if (f < 35f) return 1f;
            return Math.max(0f, 1f - (f - 25f - 10f) / 30f);
        }
        int t = pause(level);
        if (t < 0) return 0f;
        float f = t + partial;
        // Pause flash: up over ticks 125-145, held to 170, then down to zero at 200.
        if (f < 125f) return 0f;
        if (f < 145f) return (f - 125f) / 20f;
        if (f < 170f) return 1f;
        return Math.max(0f, 1f - (f - 150f - 20f) / 30f);
    }
}
