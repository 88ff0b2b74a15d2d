/*
 * Holds the fixed layout of a quest book as immutable records: one line made of chapters, where
 * each chapter holds quests placed by fractional column and row, and each quest has an ordered
 * list of steps that may wait on a Gate. The private builders q, side, chapter, line and s
 * assemble INFINITY_SAGA during static initialization. ALL and CHAPTERS are then flattened from
 * LINES in line, chapter, quest order. Lookups such as get, index, chapterOf and lineOf scan those
 * flattened lists linearly, and the key methods derive translation keys from ids. Static sets, a
 * map and two boss lists add per-id flags, chapter joins and a boss bitmask.
 */
package com.melmelix.quest;

import com.melmelix.worthy.Gate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Static data for the quest book: lines, chapters and quests placed on a column/row grid. */
public final class QuestBook {
    /**
     * The private constructor keeps the class a static holder with no instances.
     */
    private QuestBook() {}

    /** What a step needs: null = no gate, otherwise the gate it waits on. */
    public record Step(Gate gate) {}

    /**
     * One box in the book.
     *
     * @param parent optional prerequisite quest id.
     */
    public record Quest(String id, String icon, String parent, boolean side, boolean secret, float col, float row,
                        String advancement, Milestones.Artifact artifact, List<Step> steps) {
        /**
         * Prefixes the quest id, so BOX_OF_SCRAPS gives "questbook.melmelix.quest.box_of_scraps";
         * stepKey and descKey extend the same prefix.
         */
        public String nameKey() { return "questbook.melmelix.quest." + id; }
        /**
         * Step indices are zero-based, but keys are one-based, so i = 0 gives
         * "questbook.melmelix.quest.<id>.step.1".
         */
        public String stepKey(int i) { return "questbook.melmelix.quest." + id + ".step." + (i + 1); }
        /**
         * Adds ".desc" after the id, so it never collides with step keys, which always add
         * ".step.".
         */
        public String descKey() { return "questbook.melmelix.quest." + id + ".desc"; }
    }

    /** A chapter page; parent and after name the chapter and quest it follows. */
    public record Chapter(String id, String icon, String opensNext, String parent, String after, List<Quest> quests) {
        /**
         * Coming.nameKey builds the identical string, so an upcoming chapter and a real chapter
         * with the same id share one key.
         */
        public String nameKey() { return "questbook.melmelix.chapter." + id; }
    }

    /** A quest line: its chapters and all of their quests in order. */
    public record Line(String id, String icon, List<Chapter> chapters, List<Quest> quests) {
        /**
         * Lines use their own "line" prefix, e.g. "questbook.melmelix.line.infinity_saga" for
         * INFINITY_SAGA.
         */
        public String nameKey() { return "questbook.melmelix.line." + id; }
    }

    /**
     * Concatenates each chapter's quests in the order the chapters are passed, so the Line's quest
     * order, and through it ALL and index, follows declaration order.
     */
    private static Line line(String id, String icon, Chapter... chapters) {
        // List.of copies the varargs into an unmodifiable list and rejects null chapters; toList
        // also yields an unmodifiable list.
        return new Line(id, icon, List.of(chapters),
                Arrays.stream(chapters).flatMap(c -> c.quests().stream()).toList());
    }

    /**
     * Overloads the one-argument lookup chapter(String) by arity; this builder is called only
     * inside the INFINITY_SAGA initializer.
     */
    private static Chapter chapter(String id, String icon, String opensNext, String parent, String after,
                                   Quest... quests) {
        // Quests keep the given order, and List.of throws on a null quest, so every argument must
        // be a built Quest.
        return new Chapter(id, icon, opensNext, parent, after, List.of(quests));
    }

    /**
     * A step with no gate; a quest's step count is simply how many s() calls it gets, e.g.
     * BOX_OF_SCRAPS has nine, so its stepKey runs from step.1 to step.9.
     */
    private static Step s() { return new Step(null); }
    /**
     * A step gated on the given Gate; in the book this is used only for the first step of ORB,
     * AETHER, EYE, SOUL and GAUNTLET.
     */
    private static Step s(Gate gate) { return new Step(gate); }

    /** Quest ids that are treated as unlinked. */
    public static final Set<String> UNLINKED = Set.of(
            "the_orb", "the_infinite", "come_to_bargain", "ship_of_theseus", "soul_for_a_soul");

    /** Whether the quest is listed in UNLINKED. */
    public static boolean unlinked(String id) {
        // Set.of throws NullPointerException from contains(null), so callers must pass a non-null
        // id, unlike soon, which checks null first.
        return UNLINKED.contains(id);
    }

    // ---- quest ids ----------------------------------------------------------------------------
    public static final String BOX_OF_SCRAPS = "box_of_scraps";
    /**
     * Quest ids are stored as Quest.id and mostly reused as the next quest's parent; keys and
     * lookups compare the string value, not the constant name.
     */
    public static final String TAKING_FLIGHT = "taking_flight";
    public static final String UNDER_FIRE = "village_under_fire";
    public static final String COURIER = "courier";
    public static final String ODINS_JEWEL = "odins_jewel";
    public static final String KNOWHERE = "knowhere";
    public static final String COLLECTOR = "the_collector";
    /**
     * ORB through SOUL have the same strings UNLINKED lists as literals, so changing one of these
     * values without editing UNLINKED drops that quest from the set.
     */
    public static final String ORB = "the_orb";
    public static final String AETHER = "the_infinite";
    public static final String EYE = "come_to_bargain";
    public static final String MIND = "ship_of_theseus";
    public static final String SOUL = "soul_for_a_soul";
    public static final String GAUNTLET = "do_it_myself";
    public static final String STORMBREAKER = "bring_me_thanos";
    /**
     * JACKPOT is the only quest built with the Quest constructor directly, because it is the only
     * one that is both side and secret.
     */
    public static final String JACKPOT = "one_in_14000605";
    /**
     * CH_ constants are chapter ids, matched by Chapter.id, Chapter.parent and JOINS keys; some
     * also serve as the advancement of a chapter's last quest, as UNDER_FIRE uses CH_MAN_OF_IRON
     * and FROZEN_LEGACY uses CH_SOLDIER.
     */
    public static final String CH_MAN_OF_IRON = "man_of_iron";
    public static final String CH_INFINITY_STONES = "infinity_stones";
    public static final String CH_INITIATIVE = "the_initiative";
    public static final String CH_SOLDIER = "soldier_lost_in_time";
    public static final String CH_OTHER_GUY = "the_other_guy";
    public static final String GAMMA_TRAIL = "the_gamma_trail";
    public static final String PREDATOR_AND_PREY = "predator_and_prey";
    public static final String GUERILLA_WARFARE = "guerilla_warfare";
    public static final String SUNS_GOING_DOWN = "the_suns_going_down";
    public static final String INITIATIVE = "the_initiative_call";
    public static final String FROZEN_ON_ICE = "frozen_on_ice";
    public static final String KID_FROM_BROOKLYN = "kid_from_brooklyn";
    public static final String ATTACK_ON_TONSBERG = "attack_on_tonsberg";
    public static final String INFILTRATION = "infiltration";
    public static final String SHOWDOWN = "high_altitude_showdown";
    public static final String FROZEN_LEGACY = "frozen_legacy";
    public static final String CH_POINTBREAK = "pointbreak";
    public static final String CH_MISCHIEF = "god_of_mischief";
    public static final String UNWORTHY = "unworthy";
    public static final String RAID_ON_JOTUNHEIM = "raid_on_jotunheim";
    public static final String GOD_OF_HAMMERS = "god_of_hammers";
    public static final String ARRIVAL = "arrival";
    public static final String BATTLE_OF_MANHATTAN = "battle_of_manhattan";
    public static final String GOD_OF_MISCHIEF = "the_god_of_mischief";
    public static final String CH_QUANTUM = "into_the_quantum";
    public static final String SYNTHESIS = "p_particle_synthesis";
    public static final String SUBATOMIC = "subatomic";
    public static final String CHRONOPOLIS = "chronopolis";
    public static final String CH_RIDER = "spirit_of_vengeance";
    public static final String THE_CONTRACT = "the_contract";
    public static final String HELLFIRE = "hellfire";
    public static final String HELL_TO_PAY = "hell_to_pay";
    public static final String TRIAL_BY_FIRE = "trial_by_fire";
    public static final String DEVILS_PRISONER = "devils_prisoner";
    public static final String SAN_VENGANZA = "san_venganza";
    public static final String CH_WAKANDA = "wakanda_under_siege";
    public static final String MISSING_SCIENTIST = "the_missing_scientist";
    public static final String FLIGHT_TO_WAKANDA = "flight_to_wakanda";
    public static final String FALLEN_KINGDOM = "the_fallen_kingdom";
    public static final String ANCESTRAL_PLANE = "the_ancestral_plane";
    public static final String KINGS_LAST_STAND = "the_kings_last_stand";
    public static final String PANTHERS_MANTLE = "the_panthers_mantle";
    public static final String CH_ASCENSION = "ascension_protocol";
    public static final String INTO_THE_DEPTHS = "into_the_vibranium_depths";
    public static final String LAST_EVOLUTION = "the_last_evolution";
    public static final String BEYOND_THE_GLASS = "beyond_the_glass";
    public static final String LAST_REALITY = "the_last_reality";

    /**
     * Builds a main quest with side and secret false; parent is null only for each chapter's first
     * quest, and col and row place the box, with every chapter at column 0 except the stone
     * chapter, which spreads from -2.5 to 2.5 in steps of one.
     */
    private static Quest q(String id, String icon, String parent, float col, float row, String adv,
                           Milestones.Artifact artifact, Step... steps) {
        // The artifact is passed through unchanged; only ODINS_JEWEL and the five stone quests ORB
        // to SOUL carry one, all others pass null.
        return new Quest(id, icon, parent, false, false, col, row, adv, artifact, List.of(steps));
    }

    /**
     * Builds a side quest, so side is true, secret false and artifact null; STORMBREAKER and
     * GAUNTLET use it at row 1.1, directly under their parents AETHER and MIND in the same column.
     */
    private static Quest side(String id, String icon, String parent, float col, float row,
                              String adv, Step... steps) {
        // List.of fixes step order, so stepKey(i) names the step listed i-th here.
        return new Quest(id, icon, parent, true, false, col, row, adv, null, List.of(steps));
    }

    /** The Infinity Saga quest line. */
    public static final Line INFINITY_SAGA = line("infinity_saga", "melmelix:infinity_gauntlet",
    chapter("man_of_iron", "melmelix:arc_reactor", TAKING_FLIGHT, null, null,
            q(BOX_OF_SCRAPS, "melmelix:mark1_helmet", null, 0, 0, BOX_OF_SCRAPS, null,
                    s(), s(), s(), s(), s(), s(), s(), s(), s()),
            q(TAKING_FLIGHT, "melmelix:assembly_blueprint", BOX_OF_SCRAPS, 0, 1,
                    TAKING_FLIGHT, null, s(), s(), s(), s(), s(), s(), s(), s(), s()),
            q(UNDER_FIRE, "melmelix:raid_newspaper", TAKING_FLIGHT, 0, 2, CH_MAN_OF_IRON,
                    null, s(), s(), s(), s(), s(), s())),
    chapter(CH_INITIATIVE, "melmelix:signal_remote", null, CH_MAN_OF_IRON,
            UNDER_FIRE,
            q(INITIATIVE, "melmelix:signal_remote", null, 0, 0, CH_INITIATIVE, null, s(),
                    s(), s(), s(), s())),
    chapter(CH_SOLDIER, "melmelix:super_soldier_serum", null, CH_INITIATIVE,
            INITIATIVE,
            q(FROZEN_ON_ICE, "melmelix:tesseract", null, 0, 0, null, null, s(), s(), s(),
                    s()),
            q(KID_FROM_BROOKLYN, "melmelix:super_soldier_serum", FROZEN_ON_ICE, 0, 1,
                    null, null, s(), s(), s(), s(), s(), s(), s()),
            q(ATTACK_ON_TONSBERG, "gui:icon/hydra_soldier", KID_FROM_BROOKLYN, 0, 2, null, null,
                    s(), s(), s(), s(), s(), s()),
            q(INFILTRATION, "melmelix:vibranium_shield", ATTACK_ON_TONSBERG, 0, 3, null,
                    null, s(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s()),
            q(SHOWDOWN, "gui:icon/tesseract_cannon", INFILTRATION, 0, 4, null, null, s(),
                    s(), s(), s()),
            q(FROZEN_LEGACY, "minecraft:blue_ice", SHOWDOWN, 0, 5, CH_SOLDIER, null, s(),
                    s(), s())),
    chapter(CH_OTHER_GUY, "melmelix:gamma_containment_unit", null,
            CH_INITIATIVE, INITIATIVE,
            q(GAMMA_TRAIL, "melmelix:gamma_dossier", null, 0, 0, null, null, s(), s(), s(),
                    s(), s(), s(), s()),
            q(PREDATOR_AND_PREY, "gui:quest/predator_and_prey@24", GAMMA_TRAIL, 0, 1, null,
                    null, s(), s(), s(), s(), s(), s()),
            q(GUERILLA_WARFARE, "gui:icon/gamma_beast", PREDATOR_AND_PREY, 0, 2, null, null,
                    s(), s(), s(), s()),
            q(SUNS_GOING_DOWN, "gui:icon/setting_sun", GUERILLA_WARFARE, 0, 3, null, null,
                    s(), s(), s(), s())),
    chapter(CH_INFINITY_STONES, "melmelix:space_stone", null, null,
            TAKING_FLIGHT,
            q(ODINS_JEWEL, "melmelix:tesseract", null, -2.5f, 0, "stone_space",
                    Milestones.Artifact.TESSERACT, s(), s()),
            q(KNOWHERE, "minecraft:skeleton_skull", ODINS_JEWEL, -2.5f, 1, "knowhere", null,
                    s()),
            q(COLLECTOR, "minecraft:item_frame", KNOWHERE, -2.5f, 2, "the_collector", null,
                    s()),
            q(ORB, "melmelix:orb", COLLECTOR, -1.5f, 0, "stone_power",
                    Milestones.Artifact.ORB, s(Gate.ORB), s(), s(), s(), s(), s()),
            q(AETHER, "melmelix:aether", ORB, -0.5f, 0, "stone_reality",
                    Milestones.Artifact.AETHER, s(Gate.AETHER), s(), s(), s(), s(), s(), s(),
                    s()),
            q(EYE, "melmelix:eye_of_agamotto", AETHER, 0.5f, 0, "stone_time",
                    Milestones.Artifact.EYE, s(Gate.EYE), s(), s(), s(), s(), s(), s()),
            q(MIND, "melmelix:mind_stone", EYE, 1.5f, 0, "stone_mind",
                    Milestones.Artifact.MIND, s()),
            q(SOUL, "melmelix:soul_stone", EYE, 2.5f, 0, "stone_soul",
                    Milestones.Artifact.SOUL, s(Gate.SOUL), s(), s(), s(), s(), s()),
            side(STORMBREAKER, "melmelix:stormbreaker", AETHER, -0.5f, 1.1f,
                    "bring_me_thanos", s(), s(), s(), s()),
            side(GAUNTLET, "melmelix:infinity_gauntlet", MIND, 1.5f, 1.1f,
                    "fine_ill_do_it_myself", s(Gate.TEMPLATE), s(), s(), s(), s()),
            new Quest(JACKPOT, "melmelix:creative_infinity_gauntlet", KNOWHERE,
                    true, true, -3.5f, 1.6f, JACKPOT, null, List.of(s()))),
    chapter(CH_POINTBREAK, "melmelix:mjolnir", null, CH_SOLDIER,
            FROZEN_LEGACY,
            q(UNWORTHY, "melmelix:mjolnir", null, 0, 0, null, null, s(), s(), s(), s(),
                    s()),
            q(RAID_ON_JOTUNHEIM, "minecraft:packed_ice", UNWORTHY, 0, 1, null, null, s(), s(),
                    s(), s(), s()),
            q(GOD_OF_HAMMERS, "gui:icon/worthy_hammer", RAID_ON_JOTUNHEIM, 0, 2, null, null,
                    s(), s(), s(), s(), s(),
                    s())),
    chapter(CH_MISCHIEF, "gui:icon/loki", null, CH_POINTBREAK,
            GOD_OF_HAMMERS,
            q(ARRIVAL, "gui:icon/midtown", null, 0, 0, null, null, s(), s(), s()),
            q(BATTLE_OF_MANHATTAN, "minecraft:crossbow", ARRIVAL, 0, 1, null, null, s(), s(),
                    s()),
            q(GOD_OF_MISCHIEF, "melmelix:tesseract", BATTLE_OF_MANHATTAN, 0, 2, null,
                    null, s(), s(), s(), s(), s())),
    chapter(CH_QUANTUM, "melmelix:p_particles_red", null, CH_MISCHIEF,
            GOD_OF_MISCHIEF,
            q(SYNTHESIS, "gui:icon/ant_helmet", null, 0, 0, null, null, s(), s(), s(), s(), s(),
                    s(), s()),
            q(SUBATOMIC, "gui:icon/p_particle_shrink", SYNTHESIS, 0, 1, null, null, s(), s(), s(),
                    s(), s(), s(), s()),
            q(CHRONOPOLIS, "gui:icon/construct", SUBATOMIC, 0, 2, "into_the_quantum", null, s(),
                    s(), s(), s(), s(), s())),
    chapter(CH_RIDER, "gui:icon/rider_contract", null, CH_QUANTUM, CHRONOPOLIS,
            q(THE_CONTRACT, "gui:icon/the_contract", null, 0, 0, null, null, s(), s(), s(), s(),
                    s(), s(), s()),
            q(HELLFIRE, "gui:icon/hellfire_bike", THE_CONTRACT, 0, 1, null, null, s(), s(),
                    s(), s(), s(), s(), s(),
                    s()),
            q(TRIAL_BY_FIRE, "gui:icon/trial_by_fire", HELLFIRE, 0, 2, null, null, s(), s(), s()),
            q(DEVILS_PRISONER, "gui:icon/devils_prisoner", TRIAL_BY_FIRE, 0, 3, null, null, s(),
                    s(), s(), s(), s(),
                    s()),
            q(SAN_VENGANZA, "gui:icon/san_venganza", DEVILS_PRISONER, 0, 4, null, null, s(), s(),
                    s(), s(), s(), s()),
            q(HELL_TO_PAY, "gui:icon/hell_leviathan", SAN_VENGANZA, 0, 5, null, null, s(), s(),
                    s())),
    chapter(CH_WAKANDA, "gui:icon/wakanda_siege", null, CH_RIDER,
            HELL_TO_PAY,
            q(MISSING_SCIENTIST, "gui:icon/missing_scientist", null, 0, 0, null, null, s(), s(),
                    s()),
            q(FLIGHT_TO_WAKANDA, "gui:icon/flight_to_wakanda", MISSING_SCIENTIST, 0, 1, null,
                    null, s(),
                    s()),
            q(FALLEN_KINGDOM, "gui:icon/fallen_kingdom", FLIGHT_TO_WAKANDA, 0, 2, null, null,
                    s(), s(), s(),
                    s()),
            q(ANCESTRAL_PLANE, "gui:icon/ancestral_plane", FALLEN_KINGDOM, 0, 3, null, null,
                    s(),
                    s()),
            q(KINGS_LAST_STAND, "gui:icon/kings_last_stand", ANCESTRAL_PLANE, 0, 4, null, null,
                    s(), s(), s(), s(),
                    s(), s()),
            q(PANTHERS_MANTLE, "gui:icon/panthers_mantle", KINGS_LAST_STAND, 0, 5, null, null,
                    s(), s(), s())),
    chapter(CH_ASCENSION, "gui:icon/vision_vessel", null, CH_WAKANDA,
            PANTHERS_MANTLE,
            q(INTO_THE_DEPTHS, "gui:icon/vibranium_depths", null, 0, 0, null, null, s(), s(),
                    s(), s(), s(), s(), s()),
            q(LAST_EVOLUTION, "gui:icon/ultron_evolution", INTO_THE_DEPTHS, 0, 1, null, null,
                    s(), s(), s(), s()),
            q(BEYOND_THE_GLASS, "gui:icon/watcher_glass", LAST_EVOLUTION, 0, 2, null, null, s(),
                    s(), s(), s()),
            q(LAST_REALITY, "gui:icon/last_reality", BEYOND_THE_GLASS, 0, 3, null, null, s(),
                    s(), s(), s())));

    /** A chapter that is announced but not yet in the book. */
    public record Coming(String id, String parent, String revealedBy, List<String> joins) {
        /**
         * Same prefix as Chapter.nameKey, e.g. id "pointbreak" gives
         * "questbook.melmelix.chapter.pointbreak".
         */
        public String nameKey() { return "questbook.melmelix.chapter." + id; }
    }

    /** Upcoming chapters of the Infinity Saga (none at present). */
    public static final List<Coming> SAGA_COMING = List.of();

    /** For a chapter id, the chapters it joins. */
    public static final Map<String, List<String>> JOINS = Map.of(
            CH_POINTBREAK, List.of(CH_SOLDIER, CH_OTHER_GUY));

    /**
     * Gives the chapters joined by the given chapter id: CH_SOLDIER then CH_OTHER_GUY for
     * CH_POINTBREAK, and an empty list for every other id and for null.
     */
    public static List<String> joins(String chapter) {
        // The null guard is needed because a Map.of map throws NullPointerException from
        // get(null).
        java.util.List<String> j = chapter == null ? null : JOINS.get(chapter);
        // Returns the stored unmodifiable list itself rather than a copy.
        return j == null ? List.of() : j;
    }

    /** A chapter by id, or null if unknown. */
    public static Chapter chapter(String id) {
        // Linear scan by id; a null id matches nothing and yields null. CHAPTERS is assigned near
        // the end of static initialization, so earlier field initializers cannot use this lookup,
        // as CHAPTERS is still null there.
        for (Chapter c : CHAPTERS) if (c.id().equals(id)) return c;
        return null;
    }

    /**
     * Quest ids flagged as coming soon; the set is empty, so soon returns false for every id as
     * the data stands.
     */
    public static final Set<String> SOON = Set.of();

    /** Whether the quest is listed in SOON. */
    public static boolean soon(String quest) {
        // Checking null first keeps Set.of's contains from throwing, so a null quest gives false.
        return quest != null && SOON.contains(quest);
    }

    /** Upcoming chapters for a line (empty for any other line). */
    public static List<Coming> coming(Line l) {
        // Compares by reference, so only the INFINITY_SAGA instance gets SAGA_COMING, and an equal
        // but separately built Line gets the empty list; with SAGA_COMING empty, both branches
        // return an empty list as the data stands.
        return l == INFINITY_SAGA ? SAGA_COMING : List.of();
    }

    /** The lines the book offers. */
    public static final List<Line> LINES = List.of(INFINITY_SAGA);

    /**
     * Every quest of every line in line, chapter, quest order; ALL and CHAPTERS both read LINES
     * during static initialization and so must stay declared after it.
     */
    public static final List<Quest> ALL = LINES.stream().flatMap(l -> l.quests().stream()).toList();
    /**
     * Every chapter in order, scanned by chapter(String), chapterIndex and chapterOf;
     * INFINITY_SAGA's chapters run from man_of_iron at 0 to ascension_protocol at 10.
     */
    public static final List<Chapter> CHAPTERS = LINES.stream().flatMap(l -> l.chapters().stream()).toList();

    /** A chapter's position in CHAPTERS, or -1. */
    public static int chapterIndex(Chapter c) {
        // indexOf uses record equality, which compares all components, so a Chapter equal in every
        // field to a listed one finds that position, and one not in the book gives -1.
        return CHAPTERS.indexOf(c);
    }

    /** The chapter containing the quest, or null. */
    public static Chapter chapterOf(String quest) {
        // Walks chapters, then their quests, and returns the first chapter holding a quest with
        // that id; an unknown or null id gives null.
        for (Chapter c : CHAPTERS) for (Quest q : c.quests()) if (q.id().equals(quest)) return c;
        return null;
    }

    public static Line lineOf(Chapter c) {
        // contains uses record equality, so a chapter not listed in any line gives null.
        for (Line l : LINES) if (l.chapters().contains(c)) return l;
        return null;
    }

    public static int index(String id) {
        // Linear search over ALL where the first match wins and a null id matches nothing, giving
        // -1; e.g. BOX_OF_SCRAPS is 0, TAKING_FLIGHT 1, UNDER_FIRE 2 and INITIATIVE 3.
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id().equals(id)) return i;
        return -1;
    }

    public static Quest get(String id) {
        int i = index(id);
        // Maps index's -1 to null, so an unknown id never throws here.
        return i < 0 ? null : ALL.get(i);
    }

    /** Bosses that count toward bossBit. */
    public static final List<String> BOSSES = List.of(
            "red_skull", "gamma_beast", "laufey", "loki", "blackheart", "ultron", "ronan",
            "celestial", "skull_dragon", "malekith", "ancient_one", "scarlet_witch",
            "soul_stone");

    /** Bit positions for boss ids: a boss's bit is 1 shifted by its index here. */
    private static final List<String> BITS = List.of(
            "red_skull", "ronan", "celestial", "skull_dragon", "malekith", "ancient_one",
            "vision", "white_vision", "ultron", "scarlet_witch", "zombie_wanda",
            "zombie_thanos", "soul_stone", "gamma_beast", "laufey", "loki", "blackheart");

    /**
     * Gives the bitmask bit for a boss id, or 0: the bit comes from the position in BITS, but only
     * ids also in BOSSES get one, so "loki" at index 15 gives 1 << 15 = 32768, while "vision" at
     * index 6 is absent from BOSSES and gives 0.
     */
    public static int bossBit(String id) {
        // BITS has seventeen entries, so the largest shift is 16 and the bit fits in an int below
        // the sign bit.
        int i = BITS.indexOf(id);
        // BITS order alone fixes each bit, so inserting or reordering entries there moves every
        // later boss's bit; positions 6, 7, 10 and 11 are never returned, because those ids are
        // not in BOSSES.
        return i >= 0 && BOSSES.contains(id) ? 1 << i : 0;
    }
}
