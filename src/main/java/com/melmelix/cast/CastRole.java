/*
 * Lists each cast role as an enum constant carrying a skin id, an arm-model flag, a wardrobe
 * variant count and a roaming flag, and turns those into a translatable display name and a texture
 * location. Callers look a role up by its id string with byId and pick a skin by passing any int
 * variant to texture, which wraps it into that role's range.
 */
package com.melmelix.cast;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The cast lineup. Each role has its own skin id, arm model, number of
 * wardrobe variants and whether it roams or stays anchored in place.
 */
public enum CastRole {

    /**
     * Arguments run id, slim arms, variant count, roams; the id feeds both the translation key and
     * the texture file names, so changing it changes every resource the role points at.
     */
    AGENT("agent", false, 6, true),
    AGENT_F("agent_f", true, 4, true),
    DIRECTOR("director", false, 1, false),
    DEPUTY_DIRECTOR("deputy_director", true, 1, false),
    RECRUITER("recruiter", false, 1, false),
    PILOT("pilot", false, 2, false),
    HUB_SCIENTIST("hub_scientist", false, 3, true),
    MEDIC("medic", true, 2, true),
    SHOPKEEPER("shopkeeper", true, 1, false),
    ESCORT("escort", true, 1, false),
    ENGINEER("engineer", false, 1, false),
    OFFICIAL("official", false, 4, false),
    SCIENTIST_1943("scientist_1943", false, 4, false),
    NURSE("nurse", true, 1, false),
    SOLDIER_1943("soldier_1943", false, 6, true),
    GENERAL("general", false, 1, false),
    DRIVER("driver", false, 1, false),
    CIVILIAN_1943("civilian_1943", false, 6, true),
    PRISONER("prisoner", false, 4, false),
    RED_SKULL("red_skull", false, 1, false),              // uses the NPC Schmidt skin
    SUPER_SOLDIER("super_soldier", false, 1, false),
    COOK("cook", false, 3, false),
    DETAINEE("detainee", false, 4, false),
    CARD_DEALER("card_dealer", false, 2, false),
    PATRON("casino_patron", false, 8, false),
    DRILL_INSTRUCTOR("drill_instructor", false, 1, false),
    JEMIAH_COOK("jemiah_cook", false, 3, false),
    JEMIAH_WAITER("jemiah_waiter", false, 3, false),
    JEMIAH_DINER("jemiah_diner", false, 6, false),
    KOLKATA_MAN("kolkata_man", false, 10, true),
    KOLKATA_WOMAN("kolkata_woman", true, 8, true),
    KOLKATA_VENDOR("kolkata_vendor", false, 4, false),
    KOLKATA_SHOPKEEPER("kolkata_shopkeeper", false, 1, false),
    KOLKATA_SCIENTIST("kolkata_scientist", false, 4, false),
    KOLKATA_BANNER("kolkata_banner", false, 1, false),
    NYC_CIVILIAN("nyc_civilian", false, 8, false),
    SQUAD_SERGEANT("squad_sergeant", false, 1, false),
    COMMANDO("commando", false, 3, false),
    HYDRA_OFFICER("hydra_officer", false, 1, false),
    HQ_ANALYST("hq_analyst", false, 6, false),
    HQ_ANALYST_F("hq_analyst_f", true, 4, false),
    HQ_CLERK("hq_clerk", false, 4, false),
    HQ_SUPERVISOR("hq_supervisor", false, 3, false),
    HQ_WARDEN("hq_warden", false, 4, false),
    HQ_RECEPTIONIST("hq_receptionist", false, 1, false),
    HQ_TINKERER("hq_tinkerer", false, 2, false),
    HQ_ADJUDICATOR("hq_adjudicator", false, 1, false),
    HQ_ATTENDANT("hq_attendant", true, 2, false),
    HQ_ARCHIVIST("hq_archivist", true, 2, false),
    HQ_STRAY("hq_stray", false, 6, false),
    PYM_SCIENTIST("pym_scientist", false, 1, false);

    private final String id;
    private final boolean slim;
    private final int variants;
    private final boolean roams;

    CastRole(String id, boolean slim, int variants, boolean roams) {
        this.id = id;
        this.slim = slim;
        this.variants = variants;
        this.roams = roams;
    }

    /**
     * Lookup key matched by byId; the ids are distinct across constants, so each maps back to
     * exactly one role.
     */
    public String id() { return id; }

    /** Slim-arm (Alex) model vs classic (Steve). */
    public boolean slim() { return slim; }

    /** Distinct wardrobe variants shipped. */
    public int variants() { return variants; }

    /** Roaming crowd role vs. anchored scene character. */
    public boolean roams() { return roams; }

    /**
     * Builds the key entity.melmelix.cast.<id>, e.g. entity.melmelix.cast.hub_scientist for
     * HUB_SCIENTIST.
     */
    public Component displayName() {
        return Component.translatable("entity.melmelix.cast." + id);
    }

    /**
     * Returns a skin for a variant index of any sign; RED_SKULL ignores both its variant argument
     * and its count.
     */
    public ResourceLocation texture(int variant) {
        /* Red Skull wears the existing NPC Schmidt skin instead of a cast texture. */
        if (this == RED_SKULL) {
            return MelmeLixMod.id("textures/entity/npc/schmidt.png");
        }
        // floorMod keeps the index in 0..variants-1 even for negatives, and max(1, …) keeps a zero
        // count from dividing by zero; e.g. AGENT with 6 variants maps 7 to 1 and -1 to 5, giving
        // agent_1.png and agent_5.png.
        int v = Math.floorMod(variant, Math.max(1, variants));
        /* variant 0 is the bare id; later variants take _1, _2, … */
        return MelmeLixMod.id("textures/entity/cast/" + id + (v == 0 ? "" : "_" + v) + ".png");
    }

    /**
     * Linear scan comparing ids exactly; a null or unknown id matches nothing and falls back to
     * AGENT rather than throwing.
     */
    public static CastRole byId(String id) {
        for (CastRole r : values()) {
            if (r.id.equals(id)) return r;
        }
        return AGENT;
    }
}
