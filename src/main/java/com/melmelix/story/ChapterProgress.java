/*
 * Keeps each player's story progress on the server as saved world data, keyed by player UUID. Each
 * record holds two 64-bit words of quest-step bits, a set of free-form string marks and a clock
 * value. Every static accessor fetches the single instance from overworld storage through get, so
 * callers never hold a reference. Setters mark the data dirty only when something actually
 * changes, tell QuestProgress, and on some paths push flags to the client through sync. STEPS and
 * STEPS2 map quest ids to ordered step bits, which stepsSet, cond and adminSet use to count, test
 * or force steps.
 */
package com.melmelix.story;

import com.melmelix.helicarrier.interior.VaultTesseract;
import com.melmelix.initiative.InitiativeNetwork;
import com.melmelix.pointbreak.PointbreakPower;
import com.melmelix.quest.QuestProgress;
import com.melmelix.worthy.Worthiness;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public class ChapterProgress extends SavedData {
    /**
     * Storage key passed to computeIfAbsent in get; under a different name, get would find no
     * entry and progress saved under this one would not load.
     */
    private static final String NAME = "melmelix_chapters";

    /**
     * Each constant is one bit of the first flag word. Saves store the raw word, so moving a
     * constant to another bit changes what existing saves mean.
     */
    public static final long CH2_DAY_WAITED   = 1L << 0;
    public static final long CH2_ACCEPTED     = 1L << 1;
    public static final long CH2_MET_DIRECTOR = 1L << 2;
    public static final long CH2_MISSION      = 1L << 3;
    public static final long CH2_REMOTE_GIVEN = 1L << 4;
    public static final long CH2_SKULL        = 1L << 5;
    public static final long Q1_DEBRIEFED   = 1L << 8;
    public static final long Q1_CAVE_FOUND  = 1L << 9;
    public static final long Q1_CAVE_EXPLORED = 1L << 10;
    public static final long Q1_ARTIFACT    = 1L << 11;
    public static final long Q2_AT_SHOP     = 1L << 12;
    public static final long Q2_ESCORT_MET  = 1L << 13;
    public static final long Q2_LAB_REACHED = 1L << 14;
    public static final long Q2_ENGINEER     = 1L << 15;
    public static final long Q2_IN_CHAMBER  = 1L << 16;
    public static final long Q2_REBIRTH      = 1L << 17;
    public static final long Q2_TO_BASE      = 1L << 18;
    public static final long Q3_GENERAL     = 1L << 19;
    public static final long Q3_TO_TONSBERG = 1L << 20;
    public static final long Q3_CELLAR      = 1L << 21;
    public static final long Q3_SOLDIERS    = 1L << 22;
    public static final long Q3_BACK_TO_BASE = 1L << 23;
    public static final long Q4_REPORT     = 1L << 24;
    public static final long Q4_GEAR       = 1L << 25;
    public static final long Q4_TO_FORTRESS = 1L << 26;
    public static final long Q4_INFILTRATED = 1L << 27;
    public static final long Q4_PRISONERS  = 1L << 28;
    public static final long Q4_HANGAR     = 1L << 29;
    public static final long Q4_ROOF       = 1L << 30;
    public static final long Q4_JET        = 1L << 31;
    public static final long Q5_CHASE        = 1L << 32;
    public static final long Q5_BOARDED      = 1L << 33;
    public static final long Q5_SKULL_BEATEN = 1L << 34;
    public static final long Q5_CRASHED      = 1L << 35;
    public static final long Q6_RETURNED = 1L << 36;
    public static final long Q6_TOUCHED  = 1L << 37;
    public static final long Q6_REPORTED = 1L << 38;
    public static final long CRYO_MANUAL = 1L << 40;
    /**
     * These two sit in bits 6 and 7, between the chapter-two and Q1 bits, so both fall inside
     * CH3_ALL and CH3_AFTER_CAVE.
     */
    public static final long Q3_TRAINED        = 1L << 6;
    public static final long Q4_SHIELD_TRAINED = 1L << 7;
    public static final long GT_BRIEFED  = 1L << 50;
    public static final long GT_HELI     = 1L << 51;
    public static final long GT_ARRIVED  = 1L << 52;
    public static final long GT_CLUES    = 1L << 53;
    public static final long GT_DOOR     = 1L << 54;
    public static final long GT_OPENED   = 1L << 55;
    public static final long GT_DEEP     = 1L << 56;
    public static final long GT_RUMOUR_1 = 1L << 57;
    public static final long GT_RUMOUR_2 = 1L << 58;
    public static final long GT_RUMOUR_3 = 1L << 59;
    /**
     * Passed to has, this is true only when all three rumour bits are set, because has requires
     * every bit of its argument.
     */
    public static final long GT_RUMOURS = GT_RUMOUR_1 | GT_RUMOUR_2 | GT_RUMOUR_3;

    public static final long PP_OFFICE  = 1L << 41;
    public static final long PP_LOGS    = 1L << 42;
    public static final long PP_FOOTAGE = 1L << 43;
    public static final long PP_ESCAPE  = 1L << 44;
    public static final long PP_FELL    = 1L << 45;
    /**
     * Uses bit 39 rather than the next free bit, yet STEPS still lists it as the last
     * predator_and_prey step.
     */
    public static final long PP_VAULT   = 1L << 39;

    public static final long GW_HIDDEN = 1L << 46;
    public static final long GW_FOUGHT = 1L << 47;
    public static final long GW_SHOCKED = 1L << 48;
    public static final long GW_GASSED  = 1L << 49;

    public static final long SGD_WOKE    = 1L << 60;
    public static final long SGD_BASE    = 1L << 61;
    public static final long SGD_DEBRIEF = 1L << 62;
    /**
     * Bit 63 is the sign bit, so a word with this set is negative as a long. Every test here uses
     * masks and compares against zero, so the sign has no effect.
     */
    public static final long SGD_UNIT    = 1L << 63;

    // Bit 39 and bits 41 to 63.
    public static final long CH32_ALL = -1649267441664L;

    // Second flag word (flags2).
    public static final long UW_TOLD   = 1L << 0;
    public static final long UW_SITE   = 1L << 1;
    public static final long UW_HAMMER = 1L << 2;
    public static final long UW_VISION = 1L << 3;
    public static final long RJ_ARRIVED  = 1L << 4;
    public static final long RJ_HALLS    = 1L << 5;
    public static final long RJ_CASKET   = 1L << 6;
    public static final long RJ_ODIN     = 1L << 7;
    public static final long RJ_BANISHED = 1L << 8;
    public static final long GH_RETURNED  = 1L << 9;
    public static final long GH_DESTROYER = 1L << 10;
    public static final long GH_WORTHY    = 1L << 11;
    public static final long GH_DONE      = 1L << 12;
    public static final long PB_HAMMER_TAKEN  = 1L << 13;
    /**
     * read sets this for saves without the "ch33" marker. adminSet checks it before clearing
     * PB_HAMMER_TAKEN.
     */
    public static final long PB_LEGACY_WORTHY = 1L << 14;
    public static final long UW_INFILTRATED   = 1L << 15;
    public static final long PB_GHOST   = 1L << 16;
    public static final long GH_HELPED  = 1L << 17;
    public static final long GH_JOB_1   = 1L << 18;
    public static final long GH_JOB_2   = 1L << 19;
    public static final long GH_JOB_3   = 1L << 20;
    public static final long GH_OMEN    = 1L << 21;
    public static final long PB_FELL     = 1L << 22;
    public static final long PB_EPILOGUE = 1L << 23;
    // Bits 0 to 23 except PB_LEGACY_WORTHY.
    public static final long CH33_ALL = 16760831L;
    public static final long AR_CALLED  = 1L << 32;
    public static final long AR_LANDED  = 1L << 33;
    public static final long AR_STREETS = 1L << 34;
    public static final long BM_ENGAGED = 1L << 35;
    public static final long BM_BEASTS  = 1L << 36;
    public static final long BM_TOWER   = 1L << 37;
    public static final long GM_LOKI  = 1L << 38;
    public static final long GM_ACCEL = 1L << 39;
    public static final long GM_LOBBY = 1L << 40;
    public static final long GM_HOME  = 1L << 41;
    public static final long GM_DONE  = 1L << 42;
    // Bits 32 to 42.
    public static final long CH4_ALL = 8791798054912L;

    /**
     * Quests whose step bits live in flags2. The array order is the step order, not the bit order:
     * "unworthy" lists UW_INFILTRATED (bit 15) third, before UW_HAMMER (bit 2).
     */
    public static final Map<String, long[]> STEPS2 = Map.ofEntries(
        Map.entry("unworthy", new long[]{UW_TOLD, UW_SITE, UW_INFILTRATED, UW_HAMMER, UW_VISION}),
        Map.entry("raid_on_jotunheim", new long[]{RJ_ARRIVED, RJ_HALLS, RJ_CASKET, RJ_ODIN, RJ_BANISHED}),
        Map.entry("god_of_hammers", new long[]{GH_RETURNED, GH_HELPED, GH_OMEN, GH_DESTROYER, GH_WORTHY, GH_DONE}),
        Map.entry("arrival", new long[]{AR_CALLED, AR_LANDED, AR_STREETS}),
        Map.entry("battle_of_manhattan", new long[]{BM_ENGAGED, BM_BEASTS, BM_TOWER}),
        Map.entry("the_god_of_mischief", new long[]{GM_LOKI, GM_ACCEL, GM_LOBBY, GM_HOME, GM_DONE})
    );

    /**
     * Quests whose step bits live in the first flag word. A zero entry, as in infiltration's
     * indexes 3 to 5, is a step with no bit that cond resolves through MARK_STEPS. Lookups try
     * STEPS before STEPS2, so an id listed in both would always resolve here.
     */
    public static final Map<String, long[]> STEPS = Map.ofEntries(
        Map.entry("the_initiative_call", new long[]{CH2_DAY_WAITED, CH2_ACCEPTED, CH2_MET_DIRECTOR, CH2_MISSION, CH2_SKULL}),
        Map.entry("frozen_on_ice",     new long[]{Q1_DEBRIEFED, Q1_CAVE_FOUND, Q1_CAVE_EXPLORED, Q1_ARTIFACT}),
        Map.entry("kid_from_brooklyn", new long[]{Q2_AT_SHOP, Q2_ESCORT_MET, Q2_LAB_REACHED, Q2_ENGINEER, Q2_IN_CHAMBER, Q2_REBIRTH, Q2_TO_BASE}),
        Map.entry("attack_on_tonsberg", new long[]{Q3_TRAINED, Q3_GENERAL, Q3_TO_TONSBERG, Q3_CELLAR, Q3_SOLDIERS, Q3_BACK_TO_BASE}),
        Map.entry("infiltration", new long[]{Q4_REPORT, Q4_GEAR, Q4_SHIELD_TRAINED, 0, 0, 0, Q4_TO_FORTRESS, Q4_INFILTRATED, Q4_PRISONERS, Q4_HANGAR, Q4_ROOF, Q4_JET}),
        Map.entry("high_altitude_showdown", new long[]{Q5_CHASE, Q5_BOARDED, Q5_SKULL_BEATEN, Q5_CRASHED}),
        Map.entry("frozen_legacy",         new long[]{Q6_RETURNED, Q6_TOUCHED, Q6_REPORTED}),
        Map.entry("the_gamma_trail", new long[]{GT_BRIEFED, GT_HELI, GT_ARRIVED, GT_CLUES, GT_DOOR, GT_OPENED, GT_DEEP}),
        Map.entry("predator_and_prey", new long[]{PP_OFFICE, PP_LOGS, PP_FOOTAGE, PP_ESCAPE, PP_FELL, PP_VAULT}),
        Map.entry("guerilla_warfare", new long[]{GW_HIDDEN, GW_FOUGHT, GW_SHOCKED, GW_GASSED}),
        Map.entry("the_suns_going_down", new long[]{SGD_WOKE, SGD_BASE, SGD_DEBRIEF, SGD_UNIT})
    );

    // Bits 6 to 38.
    public static final long CH3_ALL = 549755813824L;

    // Bits 6, 7 and 11 to 35.
    public static final long CH3_AFTER_CAVE = 68719474880L;

    /**
     * Per-player state. A clock of -1 means it has never been set.
     */
    private static final class Rec {
        long flags;
        long flags2;
        double clock = -1;
        final Set<String> marks = new HashSet<>();
    }
    /**
     * Entries are created only by rec, on writes. Readers use players.get and treat a missing
     * player as all-zero flags, no marks and clock -1.
     */
    private final Map<UUID, Rec> players = new HashMap<>();

    /**
     * Loads the instance through read, or builds an empty one, the first time it is asked for,
     * then returns that same instance. The null third argument means no data fixer type.
     */
    public static ChapterProgress get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ChapterProgress::new, ChapterProgress::read, null), NAME);
    }

    /**
     * Used only on write paths. Readers call players.get instead, so a lookup never adds an empty
     * record that save would then write out.
     */
    private Rec rec(UUID id) {
        return players.computeIfAbsent(id, k -> new Rec());
    }

    public static boolean hasMark(ServerPlayer p, String key) {
        if (p == null || p.server == null || key == null) return false;
        Rec r = get(p.server).players.get(p.getUUID());
        return r != null && r.marks.contains(key);
    }

    /**
     * Checks every stored player, whether or not they are online.
     */
    public static boolean anyHasMark(net.minecraft.server.MinecraftServer server, String key) {
        if (server == null || key == null) return false;
        for (Rec r : get(server).players.values()) {
            if (r.marks.contains(key)) return true;
        }
        return false;
    }

    /**
     * Returns true only when the key was new, and only then marks the data dirty. Unlike mark, it
     * neither notifies QuestProgress nor syncs the client.
     */
    public static boolean setMark(ServerPlayer p, String key) {
        if (p == null || p.server == null || key == null) return false;
        ChapterProgress data = get(p.server);
        boolean added = data.rec(p.getUUID()).marks.add(key);
        if (added) data.setDirty();
        return added;
    }

    public static boolean hasMark(MinecraftServer server, UUID player, String key) {
        if (server == null || player == null || key == null) return false;
        Rec r = get(server).players.get(player);
        return r != null && r.marks.contains(key);
    }

    public static boolean setMark(MinecraftServer server, UUID player, String key) {
        if (server == null || player == null || key == null) return false;
        ChapterProgress data = get(server);
        boolean added = data.rec(player).marks.add(key);
        if (added) data.setDirty();
        return added;
    }

    /**
     * Counts the marks that begin with prefix. With marks "lit.fb.alps" and "lit.fb.ambush", the
     * prefix "lit.fb." gives 2.
     */
    public static int countMarks(ServerPlayer p, String prefix) {
        if (p == null || p.server == null || prefix == null) return 0;
        Rec r = get(p.server).players.get(p.getUUID());
        if (r == null) return 0;
        int n = 0;
        for (String m : r.marks) if (m.startsWith(prefix)) n++;
        return n;
    }

    /**
     * removeIf reports whether anything matched. The result is false both when the player has no
     * record and when no mark starts with prefix.
     */
    public static boolean clearMarks(MinecraftServer server, UUID player, String prefix) {
        if (server == null || player == null || prefix == null) return false;
        ChapterProgress data = get(server);
        Rec r = data.players.get(player);
        if (r == null || !r.marks.removeIf(m -> m.startsWith(prefix))) return false;
        data.setDirty();
        return true;
    }

    public static long flags(ServerPlayer p) {
        return p == null || p.server == null ? 0L : flags(p.server, p.getUUID());
    }

    public static long flags(MinecraftServer server, UUID player) {
        if (server == null || player == null) return 0L;
        Rec r = get(server).players.get(player);
        return r == null ? 0L : r.flags;
    }

    /**
     * Requires every bit of flag to be set. The zero check matters because (f & 0) == 0 holds for
     * any f, which would make has(p, 0) always true.
     */
    public static boolean has(ServerPlayer p, long flag) {
        return flag != 0 && (flags(p) & flag) == flag;
    }

    /**
     * Delegates to the server overload and adds a client sync only when a bit actually changed.
     */
    public static void mark(ServerPlayer p, long flag) {
        if (p == null || p.server == null) return;
        if (mark(p.server, p.getUUID(), flag)) {
            QuestProgress.dirty(p);
            sync(p);
        }
    }

    /**
     * flag may hold several bits. Any missing ones are set, and the result is false only when all
     * of them were already present. This overload does not sync the client.
     */
    public static boolean mark(MinecraftServer server, UUID player, long flag) {
        if (server == null || player == null || flag == 0) return false;
        ChapterProgress data = get(server);
        Rec r = data.rec(player);
        // OR-ing adds nothing when every bit is already set. With flags = 0b110 and flag = 0b010,
        // 0b110 | 0b010 == 0b110, so this returns false.
        if ((r.flags | flag) == r.flags) return false;
        long was = r.flags;
        r.flags |= flag;
        data.setDirty();
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) QuestProgress.dirty(online);
        // Comparing against the previous word makes VaultTesseract.chapterDone fire only on the
        // first transition of Q6_REPORTED, not on later marks that include it.
        if ((flag & Q6_REPORTED) != 0 && (was & Q6_REPORTED) == 0) {
            VaultTesseract.chapterDone(server, player);
        }
        return true;
    }

    /**
     * Does nothing, and creates no record, when none of the mask bits are set. Online players are
     * notified and synced.
     */
    public static void clear(MinecraftServer server, UUID player, long mask) {
        if (server == null || player == null || mask == 0) return;
        ChapterProgress data = get(server);
        Rec r = data.players.get(player);
        if (r == null || (r.flags & mask) == 0) return;
        r.flags &= ~mask;
        data.setDirty();
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            QuestProgress.dirty(online);
            sync(online);
        }
    }

    public static long flags2(ServerPlayer p) {
        return p == null || p.server == null ? 0L : flags2(p.server, p.getUUID());
    }

    public static long flags2(MinecraftServer server, UUID player) {
        if (server == null || player == null) return 0L;
        Rec r = get(server).players.get(player);
        return r == null ? 0L : r.flags2;
    }

    public static boolean has2(ServerPlayer p, long flag) {
        return flag != 0 && (flags2(p) & flag) == flag;
    }

    public static void mark2(ServerPlayer p, long flag) {
        if (p == null || p.server == null) return;
        if (mark2(p.server, p.getUUID(), flag)) {
            QuestProgress.dirty(p);
            sync(p);
        }
    }

    /**
     * Unlike mark, this overload also syncs an online player. Worthiness.justUnlocked runs only
     * when unlocks2 goes from false to true across this change.
     */
    public static boolean mark2(MinecraftServer server, UUID player, long flag) {
        if (server == null || player == null || flag == 0) return false;
        ChapterProgress data = get(server);
        Rec r = data.rec(player);
        if ((r.flags2 | flag) == r.flags2) return false;
        long was = r.flags2;
        r.flags2 |= flag;
        data.setDirty();
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            QuestProgress.dirty(online);
            sync(online);
        }
        if (Worthiness.unlocks2(r.flags2) && !Worthiness.unlocks2(was)) {
            Worthiness.justUnlocked(server, player);
        }
        return true;
    }

    /**
     * Unlock state is captured before clearing so a lost unlock can be detected.
     * Worthiness.recheck runs only for an online player, so an offline player whose unlock is
     * cleared gets no recheck here.
     */
    public static void clear2(MinecraftServer server, UUID player, long mask) {
        if (server == null || player == null || mask == 0) return;
        ChapterProgress data = get(server);
        Rec r = data.players.get(player);
        if (r == null || (r.flags2 & mask) == 0) return;
        boolean wasUnlocked = Worthiness.unlocks2(r.flags2);
        r.flags2 &= ~mask;
        data.setDirty();
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            QuestProgress.dirty(online);
            sync(online);
            if (wasUnlocked && !Worthiness.unlocks2(r.flags2)) Worthiness.recheck(online);
        }
    }

    public static boolean ch4Done(ServerPlayer p) {
        return has2(p, GM_DONE);
    }

    public static boolean ch33Done(ServerPlayer p) {
        return has2(p, GH_DONE);
    }

    /**
     * Per CH3_AFTER_CAVE, bits 8 to 10 (Q1_DEBRIEFED, Q1_CAVE_FOUND, Q1_CAVE_EXPLORED) and the
     * chapter-two bits 0 to 5 survive. Q1_ARTIFACT and every later chapter-three bit are cleared,
     * together with all "lit.fb." marks.
     */
    public static void rewindToCave(MinecraftServer server, UUID player) {
        clear(server, player, CH3_AFTER_CAVE);
        clearMarks(server, player, "lit.fb.");
    }

    public static boolean ch2Done(ServerPlayer p) {
        return has(p, CH2_SKULL);
    }

    public static boolean ch3Done(ServerPlayer p) {
        return has(p, Q6_REPORTED);
    }

    /**
     * True if any stored player, online or not, has reported in chapter three.
     */
    public static boolean ch3DoneByAnyone(MinecraftServer server) {
        if (server == null) return false;
        for (Rec r : get(server).players.values()) {
            if ((r.flags & Q6_REPORTED) != 0) return true;
        }
        return false;
    }

    /**
     * Returns the 1-based position of the highest step whose bit is set, not the number of set
     * steps. For frozen_on_ice with only Q1_DEBRIEFED and Q1_ARTIFACT set, the result is 4. Zero
     * entries never match, so mark-only steps are not counted. An unknown quest or a null player
     * gives 0.
     */
    public static int stepsSet(ServerPlayer p, String questId) {
        long[] steps = STEPS.get(questId);
        long f;
        if (steps != null) f = flags(p);
        else {
            steps = STEPS2.get(questId);
            if (steps == null) return 0;
            f = flags2(p);
        }
        int n = 0;
        // Scanning from the end stops at the furthest step reached.
        for (int i = steps.length - 1; i >= 0; i--) {
            if ((f & steps[i]) != 0) { n = i + 1; break; }
        }
        return n;
    }

    /**
     * Entries beyond the quest's step count stay false. For infiltration, index 3 has a zero bit,
     * so it reads marks[3], which is "lit.fb.alps".
     */
    public static boolean[] cond(ServerPlayer p, String questId, int count) {
        boolean[] out = new boolean[count];
        long[] steps = STEPS.get(questId);
        long f;
        if (steps != null) f = flags(p);
        else {
            steps = STEPS2.get(questId);
            if (steps == null) return out;
            f = flags2(p);
        }
        String[] marks = MARK_STEPS.get(questId);
        // Steps without a flag bit are tracked through marks instead.
        for (int i = 0; i < count && i < steps.length; i++)
            out[i] = steps[i] != 0 ? (f & steps[i]) != 0
                    : (marks != null && i < marks.length && hasMark(p, marks[i]));
        return out;
    }

    /**
     * For each quest, an array aligned by index with its step array. Only entries at zero-bit
     * steps are consulted.
     */
    private static final Map<String, String[]> MARK_STEPS = new ConcurrentHashMap<>();
    /**
     * Volatile so a value written on one thread is visible to readers on another.
     */
    public static volatile long clientFlags;
    public static volatile long clientFlags2;
    static {
        // The three leading nulls align the mark keys with infiltration's zero entries at indexes
        // 3 to 5.
        markSteps("infiltration", null, null, null, "lit.fb.alps", "lit.fb.ambush", "lit.fb.officer");
    }
    /**
     * Clones the varargs array so later changes by the caller do not affect the registry. A second
     * call for the same quest replaces the first.
     */
    public static void markSteps(String questId, String... keys) { MARK_STEPS.put(questId, keys.clone()); }

    /**
     * Forces the first count steps on and the rest off. For frozen_on_ice with count 2, on is
     * Q1_DEBRIEFED | Q1_CAVE_FOUND and off is Q1_CAVE_EXPLORED | Q1_ARTIFACT. Zero entries add
     * nothing to either mask.
     */
    public static void adminSet(ServerPlayer p, String questId, int count) {
        long[] steps = STEPS.get(questId);
        boolean second = false;
        if (steps == null) { steps = STEPS2.get(questId); second = true; }
        if (steps == null || p == null) return;
        long on = 0, off = 0;
        for (int i = 0; i < steps.length; i++) {
            if (i < count) on |= steps[i]; else off |= steps[i];
        }
        if (second) {
            // Keep dependent flags consistent with the steps being set or cleared.
            if ((off & GH_WORTHY) != 0 && (flags2(p) & PB_LEGACY_WORTHY) == 0) off |= PB_HAMMER_TAKEN;
            if ((off & GH_RETURNED) != 0) off |= PB_FELL;
            if ((off & GH_HELPED) != 0) off |= GH_JOB_1 | GH_JOB_2 | GH_JOB_3;
            if ((on & GH_RETURNED) != 0) on |= PB_FELL;
            if ((on & GH_HELPED) != 0) on |= GH_JOB_1 | GH_JOB_2 | GH_JOB_3;
            // The flags2 branch returns before the mark handling below, so MARK_STEPS is applied
            // only to STEPS quests.
            clear2(p.server, p.getUUID(), off);
            mark2(p, on);
            return;
        }
        clear(p.server, p.getUUID(), off);
        mark(p, on);
        String[] marks = MARK_STEPS.get(questId);
        if (marks != null) {
            ChapterProgress data = get(p.server);
            for (int i = 0; i < marks.length; i++) {
                // Adds marks for indexes below count and removes the rest, marking dirty only when
                // the set actually changed. Null keys are skipped.
                if (marks[i] != null && (i < count ? data.rec(p.getUUID()).marks.add(marks[i]) : data.rec(p.getUUID()).marks.remove(marks[i])))
                    data.setDirty();
            }
        }
    }

    /**
     * Requires a non-null server. Returns -1 both for an unknown player and for a clock never set.
     */
    public static double clock(MinecraftServer server, UUID player) {
        Rec r = get(server).players.get(player);
        return r == null ? -1 : r.clock;
    }

    /**
     * Creates the record if needed and marks the data dirty even when the value is unchanged.
     */
    public static void setClock(MinecraftServer server, UUID player, double t) {
        ChapterProgress data = get(server);
        data.rec(player).clock = t;
        data.setDirty();
    }

    /**
     * Sends only the first flag word to InitiativeNetwork.syncChapters, then calls
     * PointbreakPower.sync.
     */
    public static void sync(ServerPlayer p) {
        InitiativeNetwork.syncChapters(p, flags(p));
        PointbreakPower.sync(p);
    }

    /**
     * The "ch33" boolean is absent from saves made before it was written; getBoolean then returns
     * false, so legacy is true. A key that is not a valid UUID makes UUID.fromString throw
     * IllegalArgumentException, and that player is skipped.
     */
    private static ChapterProgress read(CompoundTag tag, HolderLookup.Provider regs) {
        ChapterProgress data = new ChapterProgress();
        // Saves without the "ch33" marker get PB_LEGACY_WORTHY derived from the first flag word.
        boolean legacy = !tag.getBoolean("ch33");
        CompoundTag all = tag.getCompound("players");
        for (String key : all.getAllKeys()) {
            try {
                CompoundTag rt = all.getCompound(key);
                Rec r = new Rec();
                r.flags = rt.getLong("flags");
                r.flags2 = rt.getLong("flags2");
                if (legacy && Worthiness.unlocks(r.flags)) r.flags2 |= PB_LEGACY_WORTHY;
                r.clock = rt.contains("clock") ? rt.getDouble("clock") : -1;
                // 8 is the NBT string tag type. A missing list reads as empty.
                ListTag marks = rt.getList("marks", 8);
                for (int i = 0; i < marks.size(); i++) r.marks.add(marks.getString(i));
                data.players.put(UUID.fromString(key), r);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Marking the data dirty makes the next save write the "ch33" marker, so the legacy
        // migration is not repeated on the following load.
        if (legacy) data.setDirty();
        return data;
    }

    /**
     * Marks are written only when non-empty, and read treats a missing list as empty. The "ch33"
     * marker is always written.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider regs) {
        CompoundTag all = new CompoundTag();
        for (var e : players.entrySet()) {
            CompoundTag rt = new CompoundTag();
            rt.putLong("flags", e.getValue().flags);
            rt.putLong("flags2", e.getValue().flags2);
            rt.putDouble("clock", e.getValue().clock);
            if (!e.getValue().marks.isEmpty()) {
                ListTag marks = new ListTag();
                for (String m : e.getValue().marks) marks.add(StringTag.valueOf(m));
                rt.put("marks", marks);
            }
            all.put(e.getKey().toString(), rt);
        }
        tag.put("players", all);
        tag.putBoolean("ch33", true);
        return tag;
    }
}
