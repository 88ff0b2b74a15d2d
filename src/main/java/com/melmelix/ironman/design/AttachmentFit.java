package com.melmelix.ironman.design;

import java.util.ArrayList;
import java.util.List;

/**
 * One attachment as the suit has it: which fitting, at which tier, and, for sided or limbed
 * fittings, on which side and in which limbs.
 *
 * <p>Non-sided fittings are always {@link Side#BOTH}; non-limbed ones, or an empty limb mask,
 * become {@link Limb#ALL}.
 */
public record AttachmentFit(String id, int tier, Side side, int limbs) {

    public AttachmentFit {
        if (id == null) {
            throw new IllegalArgumentException("a fit needs an id");
        }
        // The tier is raised to at least 1 but not capped here; valid() checks the top.
        tier = Math.max(1, tier);
        Fitting fit = Fitting.byId(id);
        // An unknown id keeps the given side, but a null side still becomes BOTH.
        if (side == null || (fit != null && !fit.sided())) {
            side = Side.BOTH;
        }
        // Bits outside Limb.ALL are dropped before the empty check, so a mask of only stray bits
        // becomes ALL.
        limbs &= Limb.ALL;
        if (fit == null || !fit.limbed() || limbs == 0) {
            limbs = Limb.ALL;
        }
    }

    public AttachmentFit(String id, int tier) {
        this(id, tier, Side.BOTH, Limb.ALL);
    }

    public static AttachmentFit of(Fitting fitting, int tier) {
        return new AttachmentFit(fitting.id(), fitting.clamp(tier));
    }

    public static AttachmentFit of(Fitting fitting, int tier, Side side) {
        return new AttachmentFit(fitting.id(), fitting.clamp(tier), side, Limb.ALL);
    }

    public static AttachmentFit of(Fitting fitting, int tier, int limbs) {
        return new AttachmentFit(fitting.id(), fitting.clamp(tier), Side.BOTH, limbs);
    }

    public static AttachmentFit of(Fitting fitting) {
        return of(fitting, 1);
    }

    public AttachmentFit withSide(Side newSide) {
        return new AttachmentFit(id, tier, newSide, limbs);
    }

    public AttachmentFit withLimbs(int mask) {
        return new AttachmentFit(id, tier, side, mask);
    }

    public AttachmentFit withTier(int newTier) {
        return new AttachmentFit(id, newTier, side, limbs);
    }

    public Fitting fitting() {
        return Fitting.byId(id);
    }

    public boolean sided() {
        Fitting fit = fitting();
        return fit != null && fit.sided();
    }

    public boolean limbed() {
        Fitting fit = fitting();
        return fit != null && fit.limbed();
    }

    /** Whether this covers {@code s}: a non-sided fitting covers every side. */
    public boolean has(Side s) {
        return !sided() || side.has(s);
    }

    /** Whether this is in {@code limb}: a non-limbed fitting is in every limb. */
    public boolean hasLimb(Limb limb) {
        return !limbed() || limb.in(limbs);
    }

    /** Whether the id names a fitting, the tier is in range, and a limbed fitting has a limb. */
    public boolean valid() {
        Fitting fit = fitting();
        // Limb count is never zero after the constructor, so the last test only adds a guard.
        return fit != null && tier >= 1 && tier <= fit.maxTier()
                && (!fit.limbed() || Limb.count(limbs) > 0);
    }

    /** The item cost of this fit, multiplied per side or per limb. */
    public List<ItemCost> cost() {
        Fitting fit = fitting();
        if (fit == null) {
            return List.of();
        }
        // Side takes priority: a fitting both sided and limbed is multiplied by sides only.
        int times = fit.sided() ? side.count() : fit.limbed() ? Math.max(1, Limb.count(limbs)) : 1;
        List<ItemCost> base = fit.cost(tier);
        if (times == 1) {
            return base;
        }
        List<ItemCost> out = new ArrayList<>(base.size());
        for (ItemCost item : base) {
            out.add(item.times(times));
        }
        return out;
    }

    /** Whether this tier of the fitting is advanced. */
    public boolean advanced() {
        Fitting fit = fitting();
        return fit != null && fit.advanced(tier);
    }

    @Override
    public String toString() {
        return id + " T" + tier + (sided() && side != Side.BOTH ? " " + side.id() : "")
                + (limbed() && limbs != Limb.ALL ? " limbs=" + limbs : "");
    }
}
