package com.melmelix.client;

import com.melmelix.gauntlet.GemType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;

import org.joml.Vector3f;

/**
 * Recolours dust particles that carry a known stone colour so they follow that stone's shown
 * colour. Colours are matched by channel ratio, so brightness does not matter; a colour that
 * matches no entry, or whose stone is not recoloured, is passed over untouched.
 */
public final class StoneDust {

    private record Entry(float r, float g, float b, GemType type) {}

    /**
     * Lookup order matters: the first entry within tolerance wins, so the default stone colours
     * are checked before the extra ones.
     */
    private static final Entry[] TABLE;

    static {
        // Each stone's default colour is always in the table, so its dust follows the stone
        // automatically.
        List<Entry> t = new ArrayList<>();
        for (GemType type : GemType.values()) {
            int c = type.color();
            t.add(new Entry(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, type));
        }
        // Further colours that belong to Power.
        out(t, 0.61f, 0.24f, 1.0f);
        out(t, 0.28f, 0.08f, 0.5f);
        out(t, 0.7f, 0.3f, 1.0f);
        out(t, 0.68f, 0.26f, 1.0f);
        out(t, 0.36f, 0.08f, 0.62f);
        out(t, 0.75f, 0.35f, 1.0f);
        out(t, 0.7f, 0.2f, 1.0f);
        out(t, 1.0f, 0.45f, 0.85f);
        out(t, 0.6f, 0.35f, 1.0f);
        out(t, 0.72f, 0.25f, 1.0f);
        out(t, 0.32f, 0.06f, 0.55f);

        // Further colours that belong to the other stones.
        t.add(new Entry(0.35f, 0.6f, 1.0f, GemType.SPACE));
        t.add(new Entry(0.35f, 0.65f, 1.0f, GemType.SPACE));
        t.add(new Entry(0.35f, 0.75f, 1.0f, GemType.SPACE));
        t.add(new Entry(0.95f, 0.15f, 0.2f, GemType.REALITY));
        t.add(new Entry(0.3f, 0.03f, 0.06f, GemType.REALITY));
        t.add(new Entry(0.3f, 1.0f, 0.45f, GemType.TIME));
        t.add(new Entry(1.0f, 0.84f, 0.18f, GemType.MIND));

        // Built once when the class loads, from default colours, so a stone's shown colour never
        // enters the table.
        TABLE = t.toArray(new Entry[0]);
    }

    private static void out(List<Entry> t, float r, float g, float b) {
        t.add(new Entry(r, g, b, GemType.POWER));
    }

    private StoneDust() {}

    /** The particle with its colour followed to the stone now worn; anything else comes back as
     * given, instance intact, so the call is free to make on every particle. */
    public static ParticleOptions recolour(ParticleOptions options) {
        if (options instanceof DustParticleOptions dust) {
            Vector3f c = dust.getColor();
            Vector3f to = follow(c);
            // An unmatched colour comes back as the same instance, and that identity check is what
            // lets the original options object be reused.
            return to == c ? options : new DustParticleOptions(to, dust.getScale());
        }
        if (options instanceof DustColorTransitionOptions transition) {
            Vector3f from = transition.getFromColor();
            Vector3f toColor = transition.getToColor();
            Vector3f a = follow(from);
            Vector3f b = follow(toColor);
            // A transition is rebuilt if either end was recoloured; an untouched end keeps its
            // colour.
            return a == from && b == toColor ? options
                    : new DustColorTransitionOptions(a, b, transition.getScale());
        }
        return options;
    }

    private static Vector3f follow(Vector3f c) {
        // Near-black has no reliable channel ratio, so it is never matched.
        float max = Math.max(c.x(), Math.max(c.y(), c.z()));
        if (max <= 0.001f) return c;
        for (Entry e : TABLE) {
            float em = Math.max(e.r, Math.max(e.g, e.b));
            // Both colours are normalised by their brightest channel, so (0.35, 0.12, 0.5) matches
            // (0.7, 0.24, 1.0); each ratio must lie within 0.004.
            if (Math.abs(c.x() / max - e.r / em) < 0.004f
                    && Math.abs(c.y() / max - e.g / em) < 0.004f
                    && Math.abs(c.z() / max - e.b / em) < 0.004f) {
                if (!StoneColours.custom(e.type)) return c;   // the matched stone is not recoloured
                // The recolour is applied to the original brightness, not to the normalised one.
                float[] f = StoneColours.shift(e.type, new float[] { c.x(), c.y(), c.z() });
                return new Vector3f(f[0], f[1], f[2]);
            }
        }
        return c;
    }
}
