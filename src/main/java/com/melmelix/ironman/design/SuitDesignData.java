package com.melmelix.ironman.design;

import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suit.MarkTuning;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One player design: a hull whose body the player paints, whose plating the player picks per section, and whose
 * fittings the player chooses. See {@link SuitDesigns} for where designs are kept.
 */
public record SuitDesignData(
        UUID id,
        String name,
        UUID owner,
        int builtinMark,
        float scale,
        CoreShape core,
        MaskStyle maskStyle,
        Map<Section, Composition> compositions,
        SuitTextures textures,
        SuitParams params,
        List<AttachmentFit> actives,
        List<AttachmentFit> passives,
        boolean airBrakes,                      // a hull's air brakes read from {@code passives}; this flag is legacy
        boolean imported,
        int plateGrade                          // clamped by {@link PlateGrade}
) {

    /** Longest name we keep. */
    public static final int MAX_NAME = 32;

    /** Most designs one player may file. */
    public static final int MAX_PER_PLAYER = 20;

    /** The null owner, for designs that belong to no one. */
    public static final UUID NOBODY = new UUID(0L, 0L);

    /** The id under which a hull's air brakes are fitted as a passive. */
    public static final String AIR_BRAKES = "air_brakes";


    public SuitDesignData {
        if (id == null) throw new IllegalArgumentException("a design needs an id");
        name = name == null ? "" : name;
        owner = owner == null ? NOBODY : owner;
        core = core == null ? CoreShape.CIRCLE : core;
        maskStyle = maskStyle == null ? MaskStyle.DEFAULT : maskStyle;

        // The sections are copied into a fresh enum map, dropping null keys and values, so the
        // record never shares the caller's map and iterates sections in declaration order.
        Map<Section, Composition> comps = new EnumMap<>(Section.class);
        if (compositions != null) compositions.forEach((s, c) -> { if (s != null && c != null) comps.put(s, c); });
        compositions = Collections.unmodifiableMap(comps);

        if (textures == null) throw new IllegalArgumentException("a design needs textures");
        params = params == null ? MarkParams.MARK2 : params;

        // Move every fit to the list its fitting names, whichever list it arrived in. The legacy air-brakes flag
        // becomes a passive fit and is then cleared.
        List<AttachmentFit>[] sorted = sortFits(actives, passives, airBrakes);
        // Both lists come back unmodifiable, so the record's fit lists cannot be edited after
        // construction.
        actives = sorted[0];
        passives = sorted[1];
        // Cleared because the flag has already become a passive fit; a design rebuilt through
        // toBuilder then carries air brakes only in its passives.
        airBrakes = false;

        // Stored grade is always the clamped one, so stats and costs never see an out-of-range
        // grade.
        plateGrade = PlateGrade.clamp(plateGrade);
    }

    /** Partition a pair of fit lists by what each fit is, appending the hull's air brakes where its flag is on. */
    @SuppressWarnings("unchecked")
    public static List<AttachmentFit>[] sortFits(List<AttachmentFit> actives, List<AttachmentFit> passives,
                                                 boolean airBrakesFlag) {
        List<AttachmentFit> keptActives = new ArrayList<>();
        List<AttachmentFit> keptPassives = new ArrayList<>();
        List<AttachmentFit> toP = new ArrayList<>();
        List<AttachmentFit> toA = new ArrayList<>();
        if (actives != null) for (AttachmentFit f : actives)
            (f.fitting() == null || f.fitting().active() ? keptActives : toP).add(f);
        if (passives != null) for (AttachmentFit f : passives)
            (f.fitting() == null || !f.fitting().active() ? keptPassives : toA).add(f);
        // A moved fit is dropped when the target list already holds a fit with the same id, so the
        // list it was meant for wins over the one it strayed from.
        for (AttachmentFit f : toP) if (keptPassives.stream().noneMatch(o -> o.id().equals(f.id()))) keptPassives.add(f);
        for (AttachmentFit f : toA) if (keptActives.stream().noneMatch(o -> o.id().equals(f.id()))) keptActives.add(f);
        // Air brakes are appended at tier 1 only when no air-brakes fit is already present, so an
        // explicit fit keeps its own tier.
        if (airBrakesFlag && keptPassives.stream().noneMatch(f -> AIR_BRAKES.equals(f.id())))
            keptPassives.add(new AttachmentFit(AIR_BRAKES, 1));
        // Index 0 holds the actives and index 1 the passives.
        return new List[] {List.copyOf(keptActives), List.copyOf(keptPassives)};
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Copy this design into a builder, so the copy can be edited and rebuilt. */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.id = id;
        b.name = name;
        b.owner = owner;
        b.builtinMark = builtinMark;
        b.scale = scale;
        b.core = core;
        b.maskStyle = maskStyle;
        b.compositions.putAll(compositions);
        b.textures = textures;
        b.params = params;
        b.actives.addAll(actives);
        b.passives.addAll(passives);
        b.airBrakes = airBrakes;
        b.imported = imported;
        b.plateGrade = plateGrade;
        return b;
    }

    /**
     * The default new design: a {@link #preset(UUID, UUID, String, int, DesignRules.Researched) preset} of Mark 2,
     * without attachments.
     */
    public static SuitDesignData base(UUID id, UUID owner, String name) {
        return preset(id, owner, name, 2, null);
    }

    /**
     * A design styled after {@code mark}: its scale, core, mask, plating, textures, params and plate grade. The
     * mark's attachments come along only when {@code research} covers all of them.
     */
    public static SuitDesignData preset(UUID id, UUID owner, String name, int mark,
                                        DesignRules.Researched research) {
        SuitDesignData look = DefaultDesigns.presetLook(mark);
        // Any mark without a look, including unknown ones, gets Mark 2's default design as its
        // look.
        if (look == null) look = DefaultDesigns.of(2); // marks with no look fall back to Mark 2
        Builder b = builder().id(id).owner(owner).name(name).scale(look.scale()).core(look.core())
                .maskStyle(look.maskStyle()).compositions(look.compositions()).textures(look.textures())
                .params(look.params()).plateGrade(look.plateGrade());
        // Attachments are all or nothing: one fit above the researched tier leaves the preset
        // without any of them, and a null research never copies them.
        if (research != null && presetAttachments(look, research)) b.actives(look.actives()).passives(look.passives());
        return b.build();
    }

    /**
     * Whether the preset has any attachments and every one of them is at or below the researched tier.
     */
    public static boolean presetAttachments(SuitDesignData look, DesignRules.Researched research) {
        // A preset with no fits returns false here, so the lists are left as the builder's empty
        // ones.
        if (look == null || look.fits().isEmpty()) return false;
        for (AttachmentFit f : look.fits()) if (research.tier(f.id()) < f.tier()) return false;
        return true;
    }

    /** An entirely undesigned hull: nothing painted, nothing plated, nothing fitted. */
    public static SuitDesignData blank(UUID id, UUID owner, String name) {
        return builder().id(id).owner(owner).name(name).textures(SuitTextures.blank()).params(MarkParams.MARK2).build();
    }

    /** Is this a builtin mark's hull. */
    public boolean builtin() {
        return builtinMark > 0;
    }

    /** The plating installed on {@code section}, or {@code null} while it has none. */
    public Composition composition(Section section) {
        return compositions.get(section);
    }

    /** The sections that still have no plating. */
    public List<Section> unset() {
        List<Section> out = new ArrayList<>();
        for (Section s : Section.values()) if (!compositions.containsKey(s)) out.add(s);
        return out;
    }

    /** Does the design still need work: it was imported, or some section has no plating. */
    public boolean needsUpdate() {
        // Sections are counted by key, so this holds exactly while some section is missing from
        // the plating map.
        return imported || compositions.size() < Section.values().length;
    }

    /** True when nothing is left to update. */
    public boolean complete() {
        return !needsUpdate();
    }

    /**
     * A new list each call, actives before passives; editing it never changes the design.
     */
    public List<AttachmentFit> fits() {
        List<AttachmentFit> all = new ArrayList<>(actives);
        all.addAll(passives);
        return all;
    }

    /** The tier an active module is fitted at, or 0 when it is not on this design. */
    public int active(String id) {
        for (AttachmentFit f : actives) if (f.id().equals(id)) return f.tier();
        return 0;
    }

    /** The tier an active module is fitted at, or 0 when the design is without it. */
    public int active(Attachment a) {
        return active(a.id());
    }

    /** The tier a passive module is fitted at, or 0 when it is not on this design. */
    public int passive(String id) {
        for (AttachmentFit f : passives) if (f.id().equals(id)) return f.tier();
        return 0;
    }

    /** The tier a passive module is fitted at, or 0 when the design is without it. */
    public int passive(Passive p) {
        return passive(p.id());
    }

    /** The tier {@code id} is fitted at, looking at the actives first and then the passives. */
    public int fitted(String id) {
        int t = active(id);
        // A tier of 0 counts as absent, so a fit stored at tier 0 on the actives falls through to
        // the passives.
        return t > 0 ? t : passive(id);
    }

    /** The fit for {@code id} on whichever list it sits, or {@code null}. */
    public AttachmentFit fit(String id) {
        for (AttachmentFit f : actives) if (f.id().equals(id)) return f;
        for (AttachmentFit f : passives) if (f.id().equals(id)) return f;
        return null;
    }

    /** Flaps tier, 0 when no flaps are fitted. */
    public int flapsTier() {
        return passive(Passive.FLAPS);
    }

    /** True when air brakes are fitted. */
    public boolean hasAirBrakes() {
        return passive(Passive.AIR_BRAKES) > 0;
    }

    /** Where {@code id} is fitted, or {@code null} when the suit is without it. */
    public Side side(String id) {
        AttachmentFit f = fit(id);
        return f == null ? null : f.side();
    }

    /** Which limbs {@code id} fires from, or 0 when it is not fitted. */
    public int limbs(String id) {
        AttachmentFit f = fit(id);
        return f == null ? 0 : f.limbs();
    }

    /** True when {@code id} is fitted on {@code side}. */
    public boolean has(String id, Side s) {
        AttachmentFit f = fit(id);
        return f != null && f.has(s);
    }

    /** True when {@code id} is fitted on {@code limb}. */
    public boolean hasLimb(String id, Limb l) {
        AttachmentFit f = fit(id);
        return f != null && f.hasLimb(l);
    }

    /** Which limbs carry arc thrusters, as a {@link Limb} mask. */
    public int thrusterLimbs() {
        return limbs(Attachment.ARC_THRUSTERS.id());
    }

    /** Can this suit fly: thrusters on both legs. */
    public boolean canFly() {
        // Extra thrusters elsewhere do not matter; both leg bits must be set.
        return (thrusterLimbs() & Limb.LEGS) == Limb.LEGS;
    }

    /** Thrusters on every limb. */
    public boolean fullFlight() {
        return (thrusterLimbs() & Limb.ALL) == Limb.ALL;
    }

    /** The Suit-Case tier, 0 when none is fitted. */
    public int suitcaseTier() {
        return passive(Passive.SUITCASE);
    }

    /** Suit-Case slots a build gets at this tier. */
    public int slotLimit() {
        return Passive.suitcaseSlots(suitcaseTier());
    }

    /** Suit-Case active slots a build gets at this tier. */
    public int activeLimit() {
        return Passive.activeSlots(suitcaseTier());
    }

    /** Suit-Case passive slots a build gets at this tier. */
    public int passiveLimit() {
        return Passive.passiveSlots(suitcaseTier());
    }

    /** The design's tier, averaged over the plated sections weighted by their base units. */
    public double tier() {
        double units = 0, sum = 0;
        for (Map.Entry<Section, Composition> e : compositions.entrySet()) {
            // Weighted by base units: plating of tier 2 on 3 units and tier 4 on 1 unit averages
            // (6 + 4) / 4 = 2.5.
            int u = e.getKey().baseUnits;
            units += u;
            sum += u * e.getValue().tier();
        }
        // A design with no plating has tier 0 rather than dividing by zero.
        return units == 0 ? 0 : sum / units;
    }

    /** Does this suit ice: fewer than half of the total base units are plated icing-proof. */
    public boolean ices() {
        int proof = 0;
        for (Map.Entry<Section, Composition> e : compositions.entrySet()) {
            if (e.getValue().icingProof()) proof += e.getKey().baseUnits;
        }
        // Compared as doubled units to avoid integer division; unplated sections count against
        // icing proof, so exactly half proof does not ice.
        return proof * 2 < Section.TOTAL_BASE_UNITS;
    }

    /** The share of this suit's plating that is Uru. */
    public double uruShare() { return UruPlating.share(compositions); }

    /** The Uru strength bonus for {@link #uruShare()}. */
    public float uruStrength() { return UruPlating.strength(uruShare()); }

    /** The body fraction plated icing-proof, 0..1, as base units over {@link Section#TOTAL_BASE_UNITS}. */
    public float icingProofShare() {
        int proof = 0;
        for (Map.Entry<Section, Composition> e : compositions.entrySet()) {
            if (e.getValue().icingProof()) proof += e.getKey().baseUnits;
        }
        return (float) proof / Section.TOTAL_BASE_UNITS;
    }

    /** Does this build need an advanced reactor: any advanced module, or any Mark 6+ hull. */
    public boolean needsAdvancedReactor() {
        // Any builtin mark from 6 up needs the advanced reactor whatever is fitted.
        if (builtinMark >= 6) return true;
        for (AttachmentFit f : fits()) if (f.advanced()) return true;
        return false;
    }

    /** The stats this design gets from its tier, scale, Suit-Case and plate grade, tuned for its mark. */
    public SuitStats stats() {
        return MarkTuning.tune(SuitStats.of(tier(), scale, suitcaseTier(), plateGrade), builtinMark);
    }

    /**
     * What this design costs: the exoskeleton, the plating per section and per armour piece, the dyes for its
     * painted pixels and its fitted modules, all discounted for the builtin mark. When the mark has cost targets,
     * the parts are rebalanced against them.
     */
    public SuitCosts costs() {
        double off = SuitCosts.discount(builtinMark);
        // The scale multiplier applies only to the exoskeleton; plating scales through the units
        // below, and dyes and fits get only the mark discount.
        double k = Scale.costMultiplier(scale) * off;

        Map<Section, Map<Material, Integer>> bySection = new EnumMap<>(Section.class);
        Map<Section, int[]> ramps = new EnumMap<>(Section.class);
        for (Map.Entry<Section, Composition> e : compositions.entrySet()) {
            int units = SuitCosts.units(e.getKey(), scale, plateGrade);
            bySection.put(e.getKey(), e.getValue().unitsFor(units));
            ramps.put(e.getKey(), e.getValue().shades());
        }

        // Count the painted pixels of both layers per nearest dye; one dye pays for 64 pixels.
        Map<Dye, Integer> pixels = new EnumMap<>(Dye.class);
        // Layer 0 is read as the outer layer and 1 as the inner; each is a 128 by 64 texture
        // stored row by row.
        for (int layer = 0; layer < 2; layer++) {
            int[] px = textures.pixelsShared(layer);
            SuitBaseModel.Layer l = layer == 0 ? SuitBaseModel.Layer.OUTER : SuitBaseModel.Layer.INNER;
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 128; x++) {
                    Section s = Section.at(l, x, y);
                    if (s == null) continue;
                    int[] ramp = ramps.get(s);
                    if (ramp == null) continue;     // no plating installed: painted pixels simply cost nothing
                    int c = px[y * 128 + x];
                    // A pixel counts only when it is on a plated section and differs from that
                    // section's plating shades, so unpainted plating costs no dye.
                    if (Textures.painted(c, ramp)) pixels.merge(Dye.nearest(c), 1, Integer::sum);
                }
            }
        }
        Map<Dye, Integer> dyes = new EnumMap<>(Dye.class);
        // Pixels round up to whole dyes before the discount, using integer division: 65 pixels
        // make 2 dyes, and with a 0.5 discount that is ceil(1 - 1e-6) = 1. The small offset stops
        // a product just above a whole number from rounding up.
        pixels.forEach((d, n) -> dyes.put(d, (int) Math.ceil(
                (n + 64 - 1) / 64 * off - 1e-6)));

        List<List<ItemCost>> fitCosts = new ArrayList<>();
        for (AttachmentFit f : fits()) fitCosts.add(ItemCost.scaled(f.cost(), off));

        List<ItemCost> exo = ItemCost.scaled(SuitCosts.EXOSKELETON, k);
        Map<ArmourPiece, List<ItemCost>> byPiece = SuitCosts.byPiece(bySection, off);

        // The targets are checked against the summed costs of all parts.
        List<ItemCost>[] fitArr = fitCosts.toArray(new List[0]);
        List<ItemCost> plain = new ArrayList<>(exo);
        for (ArmourPiece p : ArmourPiece.values()) plain.addAll(byPiece.getOrDefault(p, List.of()));
        plain.addAll(ItemCost.merge(fitArr));
        // Targets are looked up from the merged total of all parts, so the exoskeleton, every
        // piece and every fit are weighed together.
        Map<String, Integer> targets = SuitCosts.targets(builtinMark, ItemCost.merge(plain));
        if (!targets.isEmpty()) {
            // Parts in order: exoskeleton, each armour piece, then each fit.
            List<List<ItemCost>> parts = new ArrayList<>();
            parts.add(exo);
            for (ArmourPiece p : ArmourPiece.values()) parts.add(byPiece.getOrDefault(p, List.of()));
            parts.addAll(fitCosts);
            // The rebalanced list is read back by position, so the order built above must match
            // the indices used below: 0 for the exoskeleton, then one per armour piece, then the
            // fits.
            List<List<ItemCost>> re = SuitCosts.rebalance(parts, targets);
            exo = re.get(0);
            Map<ArmourPiece, List<ItemCost>> bp = new EnumMap<>(ArmourPiece.class);
            ArmourPiece[] ps = ArmourPiece.values();
            for (int i = 0; i < ps.length; i++) bp.put(ps[i], re.get(1 + i));
            byPiece = bp;
            fitCosts = new ArrayList<>(re.subList(1 + ps.length, re.size()));
        }

        List<ItemCost>[] arr = fitCosts.toArray(new List[0]);
        // The by-section plating amounts are never rebalanced; only the exoskeleton, pieces and
        // fits are.
        return new SuitCosts(exo, Collections.unmodifiableMap(bySection), Collections.unmodifiableMap(byPiece),
                Collections.unmodifiableMap(dyes), ItemCost.merge(arr), List.copyOf(fitCosts));
    }

    /** What actually gets rendered: the params inflated for this design's scale. */
    public SuitParams renderParams() {
        return Scale.inflate(params, scale);
    }

    @Override
    public String toString() {
        return "SuitDesignData[" + name + (builtin() ? " (Mark " + builtinMark + ")" : "") + " " + id + "]";
    }

    public static final class Builder {
        /**
         * Each builder starts with a fresh random id, so builds that never set one still pass the
         * record's id check.
         */
        private UUID id = UUID.randomUUID();
        private String name = "";
        private UUID owner = NOBODY;
        private int builtinMark;
        private float scale = 1f;
        private CoreShape core = CoreShape.CIRCLE;
        private MaskStyle maskStyle = MaskStyle.DEFAULT;
        private final Map<Section, Composition> compositions = new EnumMap<>(Section.class);
        private SuitTextures textures;
        private SuitParams params = MarkParams.MARK2;
        private final List<AttachmentFit> actives = new ArrayList<>();
        private final List<AttachmentFit> passives = new ArrayList<>();
        private boolean airBrakes;
        private boolean imported;
        /**
         * Unlike the record, the builder keeps the grade unclamped; clamping happens on build.
         */
        private int plateGrade = 1;

        private Builder() {
        }

        /** The plate grade for all of the plating. */
        public Builder plateGrade(int grade) { this.plateGrade = grade; return this; }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder owner(UUID owner) {
            this.owner = owner;
            return this;
        }

        public Builder builtinMark(int mark) {
            this.builtinMark = mark;
            return this;
        }

        public Builder scale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder core(CoreShape core) {
            this.core = core;
            return this;
        }

        public Builder maskStyle(MaskStyle maskStyle) {
            this.maskStyle = maskStyle;
            return this;
        }

        /** Install {@code c} on {@code section}; {@code null} removes the section's plating. */
        public Builder composition(Section s, Composition c) {
            if (c == null) compositions.remove(s);
            else compositions.put(s, c);
            return this;
        }

        /** Install {@code c} on every listed section. */
        public Builder compositions(Composition c, Section... sections) {
            for (Section s : sections) composition(s, c);
            return this;
        }

        public Builder allSections(Composition c) {
            return compositions(c, Section.values());
        }

        /** Fit an active module on {@code side}. */
        public Builder active(Attachment a, int tier, Side side) {
            return active(AttachmentFit.of(a, tier, side));
        }

        /** Fit the thrusters at {@code tier} on {@code limbs} (a {@link Limb} mask). */
        public Builder thrusters(int tier, int limbs) {
            return active(AttachmentFit.of(Attachment.ARC_THRUSTERS, tier, limbs));
        }

        /** Replace the whole plating set at once. */
        public Builder compositions(Map<Section, Composition> all) {
            compositions.clear();
            // Routed through composition so null plating entries are skipped rather than stored.
            if (all != null) all.forEach(this::composition);
            return this;
        }

        /** Remove all plating. */
        public Builder clearCompositions() {
            compositions.clear();
            return this;
        }

        public Builder textures(SuitTextures textures) {
            this.textures = textures;
            return this;
        }

        public Builder params(SuitParams params) {
            this.params = params;
            return this;
        }

        public Builder active(AttachmentFit fit) {
            actives.add(fit);
            return this;
        }

        public Builder active(Attachment a, int tier) {
            return active(AttachmentFit.of(a, tier));
        }

        public Builder actives(List<AttachmentFit> fits) {
            actives.clear();
            if (fits != null) actives.addAll(fits);
            return this;
        }

        public Builder passive(AttachmentFit fit) {
            passives.add(fit);
            return this;
        }

        public Builder passive(Passive p, int tier) {
            return passive(AttachmentFit.of(p, tier));
        }

        public Builder passives(List<AttachmentFit> fits) {
            passives.clear();
            if (fits != null) passives.addAll(fits);
            return this;
        }

        /** The legacy air-brakes flag; the built design carries air brakes as a passive fit. */
        public Builder airBrakes(boolean on) {
            this.airBrakes = on;
            return this;
        }

        public Builder imported(boolean imported) {
            this.imported = imported;
            return this;
        }

        public SuitDesignData build() {
            return new SuitDesignData(id, name, owner, builtinMark, scale, core, maskStyle, compositions,
                    textures == null ? SuitTextures.blank() : textures, params, actives, passives,
                    airBrakes, imported, plateGrade);
        }
    }
}
