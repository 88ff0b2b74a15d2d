package com.melmelix.ironman.lab.computer.client.research;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.Fitting;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.Research;
import com.melmelix.ironman.design.SuitDesignData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * One subject of the research tab: either a {@link Fitting} (active or passive) or a suit mark.
 *
 * <p>{@link #fitting} is null for a mark entry, so fitting-specific calls ({@link #tierKey}, {@link #research})
 * are only valid when {@link #isMark()} is false.
 */
public final class ResearchEntry {
    /** How a subject stands for the player. */
    public enum State {
        LOCKED, AVAILABLE, RESEARCHED
    }

    public final Fitting fitting;
    /**
     * A value of 0 means a fitting entry; any non-zero value is a mark number, so isMark depends
     * on mark 0 never being used.
     */
    public final int mark;

    private ResearchEntry(Fitting fitting, int mark) {
        this.fitting = fitting;
        this.mark = mark;
    }

    /** The translated display name. */
    public String label() {
        // The mark number is passed as an argument for the mark key; fitting keys get it too.
        return Component.translatable(nameKey(), mark).getString();
    }

    public static ResearchEntry of(Fitting fitting) {
        return new ResearchEntry(fitting, 0);
    }

    public static ResearchEntry ofMark(int mark) {
        return new ResearchEntry(null, mark);
    }

    /** Every active fitting in Attachment declaration order. */
    public static List<ResearchEntry> actives() {
        List<ResearchEntry> out = new ArrayList<>();
        for (Attachment a : Attachment.values()) {
            out.add(of(a));
        }
        return out;
    }

    /** Every passive fitting in declaration order. */
    public static List<ResearchEntry> passives() {
        List<ResearchEntry> out = new ArrayList<>();
        for (Passive p : Passive.values()) {
            out.add(of(p));
        }
        return out;
    }

    /** Marks 2 to 7 as research entries. */
    public static List<ResearchEntry> marks() {
        List<ResearchEntry> out = new ArrayList<>();
        for (int m = 2; m <= 7; m++) {
            out.add(ofMark(m));
        }
        return out;
    }

    public boolean isMark() {
        return mark != 0;
    }

    /** The subject's id: the fitting id, or "mark" plus the mark number. */
    public String key() {
        return isMark() ? "mark" + mark : fitting.id();
    }

    public int tiers() {
        // A mark counts as a single tier.
        return isMark() ? 1 : fitting.maxTier();
    }

    public String nameKey() {
        return isMark() ? "gui.melmelix.lab.research.mark" : fitting.nameKey();
    }

    /** The translation key of the description. */
    public String descriptionKey() {
        return isMark() ? "gui.melmelix.lab.research.desc.mark" + mark
                : "gui.melmelix.lab.research.desc." + fitting.id();
    }

    /** The translation key of one tier's line. */
    public String tierKey(int tier) {
        // For a mark this throws a NullPointerException, because fitting is null.
        return "gui.melmelix.lab.research.tier." + fitting.id() + "." + tier;
    }

    /** The icon texture, or null for a mark. */
    public ResourceLocation icon() {
        return isMark() ? null : MelmeLixMod.id("textures/gui/research/" + fitting.id() + ".png");
    }

    /** The default design of a mark, or null for a fitting. */
    public SuitDesignData design() {
        return isMark() ? DefaultDesigns.of(mark) : null;
    }

    /** The fitting's research for one tier (fitting entries only). */
    public Research research(int tier) {
        return fitting.research(tier);
    }

    /**
     * The state of one tier of this subject. A mark is researched once built, available once unlocked and
     * locked otherwise; a fitting's next tier is available when its prerequisite mark is built.
     */
    public State state(PlayerResearch r, int tier) {
        if (isMark()) {
            return r.built(mark) ? State.RESEARCHED : r.unlocked(mark) ? State.AVAILABLE : State.LOCKED;
        }
        int have = r.tier(fitting);
        // Every tier at or below the researched tier is done. Only the very next tier can be open;
        // later ones stay locked.
        if (tier <= have) {
            return State.RESEARCHED;
        }
        if (tier == have + 1) {
            Research research = fitting.research(tier);
            // A prerequisite mark of 0 means the tier has no mark requirement.
            boolean open = research.prerequisiteMark() == 0 || r.built(research.prerequisiteMark());
            return open ? State.AVAILABLE : State.LOCKED;
        }
        return State.LOCKED;
    }

    /** Tiers researched for a fitting; 1 or 0 for a mark depending on whether it is built. */
    public int researched(PlayerResearch r) {
        return isMark() ? (r.built(mark) ? 1 : 0) : r.tier(fitting);
    }

    /** Whether a fitting has research on offer now; always false for a mark. */
    public boolean anyAvailable(PlayerResearch r) {
        if (isMark()) {
            return false;
        }
        // A null from blocked means nothing stands in the way. This looks only at the fitting as a
        // whole, not at a tier.
        return r.blocked(fitting) == null;
    }

    /** The lowest mark from 2 to 7 that is unlocked but not built, or 0. */
    public static int nextMark(PlayerResearch r) {
        for (int m = 2; m <= 7; m++) {
            if (r.unlocked(m) && !r.built(m)) {
                return m;
            }
        }
        return 0;
    }
}
