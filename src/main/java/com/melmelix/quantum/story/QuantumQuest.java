package com.melmelix.quantum.story;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.construct.foundry.FoundrySite;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Quantum Realm chapter progress, kept as persistent chapter marks (`ChapterProgress`).
 * The quest is two runs of steps: the way into the realm, then the city. Entering the
 * realm starts the contact call, which hands out the signal locator.
 */
@EventBusSubscriber(modid = "melmelix")
public final class QuantumQuest {

    private QuantumQuest() {}

    // First run: reaching the realm and crossing it.
    public static final String RETURN   = "qm.return";
    public static final String TRACKER  = "qm.tracker";
    public static final String REALM    = "qr.realm";
    public static final String CONTACT  = "qm.contact";
    public static final String LANTERN  = "qm.lanternrest";
    public static final String GLOWMERE = "qm.glowmere";
    public static final String FACET    = "qm.facetspire";
    public static final String CINDER   = "qm.cinderhook";
    public static final String WRECK    = "qm.wreck";
    public static final String PYMLOG   = "qm.pymlog";
    public static final String[] STEPS = {
            RETURN, TRACKER, REALM, CONTACT, LANTERN, GLOWMERE, FACET, CINDER, WRECK, PYMLOG };

    // Second run: the city.
    public static final String CHRONO   = "qm.chrono";
    public static final String HELMET   = "qm.helmet";
    public static final String CELL     = "qm.cell";
    public static final String LAB      = "qm.lab";
    public static final String PASSAGE  = "qm.passage";
    public static final String DEVICE   = "qm.device";
    public static final String POD      = "qm.pod";
    public static final String LOGS     = "qm.logs";
    public static final String LOCKDOWN = "qm.lockdown";
    public static final String MAINT    = "qm.maint";
    public static final String CORE     = "qm.core";
    public static final String BREACH   = "qm.breach";
    public static final String GUARDIAN = "qm.guardian";
    public static final String[] CITY_STEPS = {
            CHRONO, HELMET, CELL, LAB, PASSAGE, DEVICE, POD, LOGS, LOCKDOWN, MAINT, CORE, BREACH, GUARDIAN };

    // Tracker state outside the step runs.
    public static final String STRANDED     = "qm.stranded";
    public static final String FREED        = "qm.freed";
    public static final String TRACKER_GONE = "qm.tracker_gone";

    // Save-upgrade marker for settleBreach.
    static final String BREACH_SETTLED = "qm.v230";
    public static final String LEFT = "qm.left"; // marker: the player left after the guardian

    // Marks read by the city journal rows, in row order.
    public static final String[] CITY_BOOK = { CHRONO, DEVICE, POD, LOGS, CORE, LEFT };

    /** Ticks in the Realm before the frequency finds you. */
    static final int CALL_DELAY = 110;

    private static final String COMMS_PREFIX = "comms.melmelix.quantum.";

    /** Entered-at tick, ephemeral (a relog gets the full wait). */
    private static final Map<UUID, Integer> IN_REALM = new HashMap<>();

    public static boolean mark(ServerPlayer p, String step) {
        // Returns false for a null player or when setMark reports no change, and only then skips
        // marking quest progress dirty.
        if (p == null || !com.melmelix.story.ChapterProgress.setMark(p, step)) return false;
        com.melmelix.quest.QuestProgress.dirty(p);
        return true;
    }

    public static boolean has(ServerPlayer p, String step) {
        return p != null && com.melmelix.story.ChapterProgress.hasMark(p, step);
    }

    /** Is this the tracker step you can act on right now? */
    public static boolean current(ServerPlayer p, String step) {
        if (p == null || p.server == null) return false;
        // Story mode off makes every step actionable regardless of marks.
        if (com.melmelix.quest.StoryMode.off(p.server)) return true;
        for (String[] list : new String[][] { STEPS, CITY_STEPS })
            for (String s : list) {
                // Steps are checked in order across both runs, so a step is current only when
                // every step before it, in STEPS then CITY_STEPS, is marked and it is not; an
                // unknown step name returns false.
                if (s.equals(step)) return !has(p, s);
                if (!has(p, s)) return false; // an earlier step missing blocks this one
            }
        return false;
    }

    /** The city run opens once the first run is done, or always with story mode off. */
    public static boolean cityOpen(ServerPlayer p) {
        return p != null && p.server != null
                && (com.melmelix.quest.StoryMode.off(p.server) || has(p, PYMLOG));
    }

    /** Whether the tracker has been taken from the player. */
    public static boolean trackerTaken(ServerPlayer p) {
        return has(p, TRACKER_GONE) || has(p, STRANDED);
    }

    /** Stranded by the guardian and not yet freed. */
    public static boolean stranded(ServerPlayer p) {
        // FREED cancels STRANDED without clearing it, so trackerTaken still reports true after
        // being freed.
        return has(p, STRANDED) && !has(p, FREED);
    }

    /** Journal row conditions for the first run. */
    public static boolean[] cond(ServerPlayer p, int n) {
        return com.melmelix.quest.StepGroups.cond(p, STEPS, BOOK_ENDS, n);
    }

    /** Step counts at which the first run's journal rows end. */
    static final int[] BOOK_ENDS = { 2, 3, 5, 6, 7, 8, 10 };

    public static boolean[] cityCond(ServerPlayer p, int n) {
        boolean[] out = new boolean[n];
        for (int i = 0; i < n && i < CITY_BOOK.length; i++) out[i] = has(p, CITY_BOOK[i]);
        return out;
    }

    /** Admin: set the first run's progress by journal rows. */
    public static void adminSet(ServerPlayer p, int done) {
        // Journal row count -> step marks.
        done = com.melmelix.quest.StepGroups.marks(BOOK_ENDS, done);
        set(p, STEPS, done);
        // Rewinding into the first run forgets the city side entirely.
        if (done < STEPS.length) {
            set(p, CITY_STEPS, 0);
            // These tracker and way-out marks belong to the city side and would otherwise survive
            // a rewind.
            com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), LEFT);
            com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), STRANDED);
            com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), TRACKER_GONE);
        }
        com.melmelix.quest.QuestProgress.dirty(p);
        StoryGate.sync(p, false);
    }

    /** Admin: set the city's progress by journal rows, completing the first run. */
    public static void cityAdminSet(ServerPlayer p, int done) {
        set(p, STEPS, STEPS.length);
        // Clamped to 0..CITY_BOOK.length so negative or oversized admin input cannot index outside
        // CITY_BOOK.
        done = Math.max(0, Math.min(done, CITY_BOOK.length));
        // Journal row count -> step marks.
        int marks = done <= 0 ? 0
                : done >= CITY_BOOK.length ? CITY_STEPS.length
                : java.util.Arrays.asList(CITY_STEPS).indexOf(CITY_BOOK[done - 1]) + 1;
        set(p, CITY_STEPS, marks);
        // The way-out marker follows the last row.
        if (done >= CITY_BOOK.length)
            com.melmelix.story.ChapterProgress.setMark(p, LEFT);
        else com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), LEFT);
        // A completed city run also takes the tracker; anything less forgets it.
        if (marks >= CITY_STEPS.length) {
            com.melmelix.story.ChapterProgress.setMark(p, STRANDED);
            com.melmelix.story.ChapterProgress.setMark(p, TRACKER_GONE);
        } else {
            com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), STRANDED);
            com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), FREED);
            com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), TRACKER_GONE);
        }
        com.melmelix.quest.QuestProgress.dirty(p);
        StoryGate.sync(p, false);
    }

    /**
     * Marks the first done steps and clears the rest, so the result is a clean prefix; done of 0
     * or less clears all, done past the length marks all.
     */
    private static void set(ServerPlayer p, String[] steps, int done) {
        for (int i = 0; i < steps.length; i++)
            if (i < done) com.melmelix.story.ChapterProgress.setMark(p, steps[i]);
            else com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), steps[i]);
        // Rewinding the first run also resets the trail.
        if (steps == STEPS && done < STEPS.length)
            com.melmelix.quantum.story.trail.TrailStory.adminReset(p, done);
    }

    /**
     * One-time save upgrade, recorded by the FIRST_RUN_SETTLED marker: a save with any city mark
     * gets the later first-run steps, and a guardian mark without being stranded is
     * cleared.
     */
    static final String FIRST_RUN_SETTLED = "qm.v161";

    public static void settle(ServerPlayer p) {
        // The marker is set before the changes, so the upgrade runs once per save even if later
        // steps change nothing.
        if (p == null || p.server == null || has(p, FIRST_RUN_SETTLED)) return;
        com.melmelix.story.ChapterProgress.setMark(p, FIRST_RUN_SETTLED);
        boolean inCity = false;
        // Any single city mark counts as being in the city.
        for (String s : CITY_STEPS) inCity |= has(p, s);
        if (inCity)
            for (String s : new String[] { LANTERN, GLOWMERE, FACET, CINDER, WRECK, PYMLOG })
                com.melmelix.story.ChapterProgress.setMark(p, s);
        // A guardian mark is kept only alongside STRANDED; without it the guardian step is
        // replayable.
        if (has(p, GUARDIAN) && !has(p, STRANDED))
            com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), GUARDIAN);
        com.melmelix.quest.QuestProgress.dirty(p);
    }

    /**
     * Marks the way out for a save past the guardian, unless the player is still
     * inside the foundry.
     */
    public static void settleWayOut(ServerPlayer p) {
        // No one-time marker here: the check repeats until the player is past the guardian and
        // outside the foundry, then LEFT stops it.
        if (p == null || !has(p, GUARDIAN) || has(p, LEFT)
                || (QuantumRealm.isLevel(p.level())
                    && com.melmelix.quantum.realm.construct.foundry.FoundrySite
                        .inFoundry(p.getX(), p.getY(), p.getZ()))) return;
        com.melmelix.story.ChapterProgress.setMark(p, LEFT);
        com.melmelix.quest.QuestProgress.dirty(p);
    }

    /**
     * One-time save upgrade, recorded by the BREACH_SETTLED marker: a save past the guardian (or
     * stranded) gets the city steps up to the breach; otherwise a device mark without
     * the passage is cleared.
     */
    public static void settleBreach(ServerPlayer p) {
        if (p == null || p.server == null || has(p, BREACH_SETTLED)) return;
        com.melmelix.story.ChapterProgress.setMark(p, BREACH_SETTLED);
        // Being stranded alone also counts as past the guardian, since STRANDED is set only with a
        // completed city run.
        if (has(p, GUARDIAN) || has(p, STRANDED)) {
            for (String s : new String[] { PASSAGE, DEVICE, POD, LOGS, LOCKDOWN, MAINT, CORE, BREACH })
                com.melmelix.story.ChapterProgress.setMark(p, s);
        } else if (has(p, DEVICE) && !has(p, PASSAGE))
            com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), DEVICE);
        com.melmelix.quest.QuestProgress.dirty(p);
    }

    // ---------------------------------------------------------------------------
    // Realm contact (qm.contact)
    // ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The handler runs on every tenth player tick (tickCount 3, 13, 23, ...); the way-out
        // check below runs only on those that are also 3 mod 20, so once a second.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 3) return;
        // Leaving the foundry after the guardian marks the way out.
        if (p.tickCount % 20 == 3 && has(p, GUARDIAN) && !has(p, LEFT)
                && (!QuantumRealm.isLevel(p.level()) || !FoundrySite.inFoundry(p.getX(), p.getY(), p.getZ())))
            mark(p, LEFT);
        // Leaving the realm, or being stranded, drops the entry time, so coming back starts the
        // full CALL_DELAY wait again.
        if (!QuantumRealm.isLevel(p.level()) || stranded(p)) {
            IN_REALM.remove(p.getUUID());
            return;
        }
        int now = p.server.getTickCount();
        // putIfAbsent returns null on the first tick in the realm, so that tick only records the
        // entry time; the wait is counted from the server tick, not the player's own tickCount.
        Integer since = IN_REALM.putIfAbsent(p.getUUID(), now);
        if (since == null || now - since < CALL_DELAY || has(p, CONTACT) || Comms.busy(p)
                || p.isSpectator()) return;
        boolean off = com.melmelix.quest.StoryMode.off(p.server);
        // With story mode on, the call waits for the TRACKER step; with it off, contact happens
        // without the comms call or opening sound.
        if (!off && !has(p, TRACKER)) return;
        // Push the entry tick far ahead so the call starts only once.
        IN_REALM.put(p.getUUID(), now + 100000);
        if (off) {
            contact(p);
            return;
        }
        p.playNotifySound(StoryRegistry.COMMS_OPEN.get(), SoundSource.MASTER, 0.8f, 0.8f);
        Comms.call(p, "banner", 2, () -> contact(p),
                new String[] { COMMS_PREFIX + "first.1", COMMS_PREFIX + "first.2",
                        COMMS_PREFIX + "first.3", COMMS_PREFIX + "first.4" });
    }

    /** Completes the contact step and hands out the locator when it is needed. */
    static void contact(ServerPlayer p) {
        // The call's callback can fire after the player has gone, so a disconnected player gets
        // nothing.
        if (p.hasDisconnected()) return;
        boolean first = !has(p, CONTACT);
        mark(p, CONTACT);
        // A locator on first contact, or again when the player has none; never while stranded.
        if (first || !carries(p))
            if (!stranded(p)) giveLocator(p);
        StoryGate.sync(p, false);
    }

    /** Whether the player carries a signal locator. */
    public static boolean carries(ServerPlayer p) {
        return p.getInventory().contains(
                s -> s.is(StoryRegistry.SIGNAL_LOCATOR.get()));
    }

    static void giveLocator(ServerPlayer p) {
        ItemStack st = new ItemStack(StoryRegistry.SIGNAL_LOCATOR.get());
        // A full inventory drops the locator at the player instead of losing it.
        if (!p.getInventory().add(st)) p.drop(st, false);
        p.inventoryMenu.broadcastChanges();
        p.playNotifySound(StoryRegistry.LOCATOR_PING.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
        p.displayClientMessage(Component.translatable(
                "message.melmelix.quantum.locator_given").withStyle(ChatFormatting.AQUA), false);
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out forgets the entry time, so a relog waits the full CALL_DELAY again.
        IN_REALM.remove(e.getEntity().getUUID());
    }

}
