package com.melmelix.ironman.design;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The rules a design has to follow. {@link #problems} reports what is wrong; {@link #sanitize} does
 * the fixing.
 */
public final class DesignRules {

    /** Prefix of the translation keys {@link #problems} returns. */
    public static final String PROBLEM = "suit.melmelix.problem.";

    /** What the caller has researched. */
    public interface Researched {
        /**
         * MAX_VALUE passes every tier check; NONE rejects every fitting whose tier is above 0.
         */
        Researched ALL = id -> Integer.MAX_VALUE;
        Researched NONE = id -> 0;

        /** The caller's research tier for the fitting {@code id} (0 = locked). */
        int tier(String id);
    }

    private DesignRules() {}

    /** A name safe to show everywhere: no control characters or format codes, no padding, 32
     *  characters max, never blank. */
    public static String cleanName(String name) {
        if (name == null) return "Suit";
        StringBuilder b = new StringBuilder();
        for (char c : name.toCharArray()) {
            // This drops C0 controls, DEL and the '§' formatting prefix; other Unicode characters
            // are kept.
            if (c >= 32 && c != 127 && c != '§') b.append(c);
        }
        String s = b.toString().trim();
        // The text is trimmed again after cutting, so a space at position 32 doesn't leave
        // trailing padding.
        if (s.length() > 32) s = s.substring(0, 32).trim();
        return s.isEmpty() ? "Suit" : s;
    }

    /** Whether the name is non-empty and {@link #cleanName} would leave it unchanged. */
    public static boolean validName(String name) {
        // A name is valid only if it is already clean. For example, " Mk" fails because cleaning
        // trims it to "Mk".
        return name != null && !name.isEmpty() && name.equals(cleanName(name));
    }

    /** Everything wrong with this design for this caller, as translation keys; empty means valid. */
    public static List<String> problems(SuitDesignData d, Researched research) {
        List<String> out = new ArrayList<>();
        if (!validName(d.name())) out.add(PROBLEM + "name");
        if (!Scale.valid(d.scale())) out.add(PROBLEM + "scale");
        // A built-in design is always reported as a problem, so an upload can never pass as a
        // shipped default.
        if (d.builtin()) out.add(PROBLEM + "builtin");

        if (d.actives().size() > d.activeLimit()) out.add(PROBLEM + "active_slots");
        if (d.passives().size() > d.passiveLimit()) out.add(PROBLEM + "passive_slots");

        // One set covers both lists, so the same fitting id appearing as both an active and a
        // passive also counts as a duplicate.
        Set<String> seen = new HashSet<>();
        for (var f : d.actives()) {
            var fit = f.fitting();
            if (fit == null || !fit.active() || !f.valid()) out.add(PROBLEM + "unknown_fit");
            else if (research.tier(f.id()) < f.tier()) out.add(PROBLEM + "unresearched");
            if (!seen.add(f.id())) out.add(PROBLEM + "duplicate_fit"); // the same fit in two slots
        }
        for (var f : d.passives()) {
            var fit = f.fitting();
            if (fit == null || fit.active() || !f.valid()) out.add(PROBLEM + "unknown_fit");
            else if (research.tier(f.id()) < f.tier()) out.add(PROBLEM + "unresearched");
            if (!seen.add(f.id())) out.add(PROBLEM + "duplicate_fit");
        }

        // The texture budget is 512 KiB (524288 bytes) in total.
        if (d.textures().bytes() > 524288) out.add(PROBLEM + "texture_size");
        return out;
    }

    /** Whether {@link #problems} has nothing to say. */
    public static boolean valid(SuitDesignData d, Researched research) {
        return problems(d, research).isEmpty();
    }

    /**
     * Clamp a design down to what is allowed: sets the given id and owner, clears the built-in mark
     * and air brakes, cleans the name, clamps the scale, and drops attachments that are unknown,
     * unresearched, duplicated or beyond the slot limits.
     */
    public static SuitDesignData sanitize(SuitDesignData d, UUID id, UUID owner, Researched research) {
        SuitDesignData.Builder b = d.toBuilder()
                .id(id).owner(owner).builtinMark(0).airBrakes(false)
                .name(cleanName(d.name())).scale(Scale.clamp(d.scale()));

        List<AttachmentFit> actives = new ArrayList<>(), passives = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (var f : d.actives()) {
            var fit = f.fitting();
            // seen.add comes last, so a rejected fitting does not reserve its id against a later
            // valid copy.
            if (fit != null && fit.active() && f.valid() && research.tier(f.id()) >= f.tier() && seen.add(f.id())) {
                actives.add(f);
            }
        }
        for (var f : d.passives()) {
            var fit = f.fitting();
            if (fit != null && !fit.active() && f.valid() && research.tier(f.id()) >= f.tier() && seen.add(f.id())) {
                passives.add(f);
            }
        }
        b.actives(actives).passives(passives);

        // The slot limits are read off the built design.
        SuitDesignData s = b.build();
        int al = s.activeLimit(), pl = s.passiveLimit();
        // The first fittings within each limit are kept, in their original order.
        if (actives.size() > al || passives.size() > pl) {
            s = s.toBuilder()
                    .actives(actives.subList(0, Math.min(al, actives.size())))
                    .passives(passives.subList(0, Math.min(pl, passives.size())))
                    .build();
        }
        return s;
    }

    /** A {@link #sanitize sanitized} design with its compositions cleared, marked as imported. */
    public static SuitDesignData importClean(SuitDesignData d, UUID id, UUID owner, Researched research) {
        // Compositions are cleared after sanitizing, so every section falls back to the builder's
        // default.
        return sanitize(d, id, owner, research).toBuilder().clearCompositions().imported(true).build();
    }
}
