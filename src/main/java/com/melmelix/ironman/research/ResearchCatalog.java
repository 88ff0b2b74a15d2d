package com.melmelix.ironman.research;

import com.melmelix.quantum.story.AntManStory;
import com.melmelix.quantum.story.QuantumQuest;

/**
 * The tree's content — every research node and its gate wiring. Costs are
 * levels, prerequisites are node ids.
 */
public final class ResearchCatalog {
    /** Workshop arms. */
    public static final String WORKSHOP_ARMS = "ironman.workshop_arms";
    /** Arm pit stop; requires the workshop arms. */
    public static final String ARM_PITSTOP = "ironman.arm_pitstop";
    /** The nanite microscope. */
    public static final String MICROSCOPE = "quantum.microscope";
    /** Stage 1 — the nanite "makeup" batch (grant-only). */
    public static final String NANITE_MAKEUP = "quantum.nanite_makeup";
    /** Stage 2 — nanite freezing. */
    public static final String NANITE_FREEZE = "quantum.nanite_freeze";
    /** The nano-reactor. */
    public static final String NANO_REACTOR = "quantum.nano_reactor";
    /** Story gate: the Ant-Man footage has been seen. */
    public static final String GATE_QUANTUM = "quantum";
    /** Story gate: Ant-Man chapter 4 is done. */
    public static final String GATE_CH4 = "ch4";
    /** Story gate: the quantum quest step "qr.realm" is reached. */
    public static final String GATE_REALM = "realm";

    /**
     * This flag is only read and written inside the synchronized ensure(), so it needs no
     * volatile.
     */
    private static boolean done;

    private ResearchCatalog() {
    }

    /** Registers the tree exactly once; later calls return immediately. */
    static synchronized void ensure() {
        // The flag is set before registering anything, so a call that re-enters ensure() from
        // inside the registration returns at once instead of registering twice.
        if (done) return;
        done = true;
        // Gates are registered first, but nodes only hold gate names, so this order is not
        // required for lookup.
        gates();
        ironMan();
        quantum();
    }

    /** Story gates, each backed by a story/quest predicate. */
    private static void gates() {
        // The gate names here carry no GATE_PREFIX; ResearchNodes adds it when it stores the
        // result as a tier.
        ResearchNodes.gate(GATE_QUANTUM, AntManStory::footageSeen);
        ResearchNodes.gate(GATE_CH4, AntManStory::ch4Done);
        ResearchNodes.gate(GATE_REALM, p -> QuantumQuest.has(p, "qr.realm"));
    }

    private static void ironMan() {
        // Mark 2 means this node stays blocked until PlayerResearch.built(2) is true.
        ResearchNodes.register(ResearchNodes.node(WORKSHOP_ARMS,
                        ResearchNodes.Section.IRON_MAN, "workshop",
                        "melmelix:workshop_arm")
                .xp(25)
                .mark(2));

        // Because requires() also sets after, this node is listed after WORKSHOP_ARMS.
        ResearchNodes.register(ResearchNodes.node(ARM_PITSTOP,
                        ResearchNodes.Section.IRON_MAN, "workshop",
                        "melmelix:workshop_arm")
                .xp(15)
                .requires(WORKSHOP_ARMS));
    }

    /**
     * Registration order is the panel's drawing order within the QUANTUM section.
     */
    private static void quantum() {
        // every quantum node sits behind the realm gate
        ResearchNodes.register(ResearchNodes.node(MICROSCOPE,
                        ResearchNodes.Section.QUANTUM, "nanotech",
                        "melmelix:nanite_microscope")
                .xp(15)
                .gate(GATE_REALM));

        // This node has no xp and no requires, so after() alone places it below the microscope. It
        // can only be obtained through ResearchNodes.grant.
        ResearchNodes.register(ResearchNodes.node(NANITE_MAKEUP,
                        ResearchNodes.Section.QUANTUM, "nanotech",
                        "melmelix:nanite_vial")
                .grantOnly()
                .after(MICROSCOPE)
                .gate(GATE_REALM));

        // This node needs the grant-only NANITE_MAKEUP, so it can only be bought once that has
        // been granted.
        ResearchNodes.register(ResearchNodes.node(NANITE_FREEZE,
                        ResearchNodes.Section.QUANTUM, "nanotech",
                        "melmelix:nano_liquid")
                .xp(10)
                .requires(NANITE_MAKEUP)
                .gate(GATE_REALM));

        ResearchNodes.register(ResearchNodes.node(NANO_REACTOR,
                        ResearchNodes.Section.QUANTUM, "nanotech",
                        "melmelix:nano_reactor")
                .xp(30)
                .requires(NANITE_FREEZE)
                .gate(GATE_REALM));
    }
}
