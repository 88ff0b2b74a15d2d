/*
 * Routes a player's talks with the Director by chapter progress. open picks one branch from the
 * chapter-2 step count, the prisoner-report flags, other stories' hooks and finally the mission
 * menu. offer stores the listed option codes per player in OFFERED, and chose consumes that entry
 * and checks the player's state again before acting. Progress is recorded by marking flags inside
 * the callbacks passed to CastTalk.play. findCave looks up the cave coordinates once, stores them,
 * and serves both the chapter 3 reminder and the briefing.
 */
package com.melmelix.initiative;

import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastTalk;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.hydra.SkullDragonFight;
import com.melmelix.kolkata.BannerAboard;
import com.melmelix.kolkata.GammaTrail;
import com.melmelix.mischief.MischiefStory;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.quest.NpcBook;
import com.melmelix.siege.SiegeQuest;
import com.melmelix.story.ChapterProgress;
import com.melmelix.tonsberg.TonsbergVillage;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.structure.QuestSites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;

/**
 * Talking to the Director: the chapter 2 start, the prisoner report, and the choice
 * of the next mission.
 */
final class DirectorTalks {
    private static final String K = "cast.melmelix.director.";

    private DirectorTalks() {}

    /**
     * Adapter that hands the dialogue system's open and choose calls to this class's static
     * methods; it keeps no state of its own.
     */
    static final CastDialogues.Handler HANDLER = new CastDialogues.Handler() {
        @Override public void open(ServerPlayer p, CastEntity who) {
            DirectorTalks.open(p, who);
        }
        @Override public void choose(ServerPlayer p, CastEntity who, int option) {
            DirectorTalks.chose(p, who, option);
        }
    };

    /**
     * These codes are stored in OFFERED, not used as option indexes: with chapter 3 done and the
     * gamma trail not done, the stored codes are [1, 2], so option 0 means OTHER_GUY.
     */
    static final int SOLDIER = 0;
    static final int OTHER_GUY = 1;
    static final int POINTBREAK = 2;
    /** Per-player menu of the open choice session, so a stale click can't pick a vanished option. */
    private static final Map<UUID, int[]> OFFERED
            = new ConcurrentHashMap<>();

    /**
     * True from the first frozen_on_ice step until chapter 3 is done.
     */
    static boolean soldierActive(ServerPlayer p) {
        // Becomes false again once chapter 3 is done, which lets open reach the mission menu
        // instead of the cave reminder.
        return ChapterProgress.stepsSet(p, "frozen_on_ice") >= 1
                && !ChapterProgress.ch3Done(p);
    }

    /** The open choice, listing only the missions still left to do. */
    private static void offer(ServerPlayer p, CastEntity who) {
        // codes and options are filled in step so index i of each refers to the same choice.
        List<Integer> codes = new ArrayList<>();
        List<Component> options = new ArrayList<>();
        if (!ChapterProgress.ch3Done(p)) {
            codes.add(SOLDIER);
            options.add(Component.translatable(K + "choose.soldier"));
        }
        if (!GammaTrail.done(p)) {
            codes.add(OTHER_GUY);
            options.add(Component.translatable(K + "choose.other_guy"));
        }
        // No OFFERED entry is stored on this path, so POINTBREAK is never offered on its own.
        if (codes.isEmpty()) {
            // Nothing left to hand out: one of three random lines
            int n = 1 + p.getRandom().nextInt(3);
            CastTalk.play(p, who, List.of(
                    CastTalk.Line.key(K + "after." + n)), null);
            return;
        }
        // Pointbreak is always listed, greyed out; picking it only answers "not yet"
        codes.add(POINTBREAK);
        options.add(Component.translatable(K + "choose.pointbreak")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        // Replaces any menu still stored for this player, so only the latest offer can be
        // answered.
        OFFERED.put(p.getUUID(), codes.stream().mapToInt(Integer::intValue).toArray());
        // The two-line intro is used until one of the two flags is marked; debrief marks the first
        // one, so after the soldier briefing the one-line "choose.again" is used.
        boolean first = !ChapterProgress.has(p, 256L)
                && !ChapterProgress.has(p, 1125899906842624L);
        CastTalk.ask(p, who, lines(first ? "choose.intro" : "choose.again", first ? 2 : 1),
                Component.translatable(K + "choose.ask"), options);
    }

    /** A chosen option from the open session, checked against what was offered. */
    static void chose(ServerPlayer p, CastEntity who, int option) {
        // remove makes each menu answerable once: a repeated click, or a click with no menu
        // stored, finds null and does nothing.
        int[] codes = OFFERED.remove(p.getUUID());
        if (codes == null || option < 0 || option >= codes.length) return;
        // State is checked again at click time; if a mission has started since the offer, the
        // click is dropped and the menu, already removed, must be reopened by talking again.
        if (!ChapterProgress.ch2Done(p) || soldierActive(p) || GammaTrail.active(p)) return;
        switch (codes[option]) {
            case SOLDIER -> debrief(p, who);
            case OTHER_GUY -> GammaTrail.brief(p, who);
            // Reached for POINTBREAK; after the "not yet" line, offer stores a fresh menu.
            default -> CastTalk.play(p, who,
                    List.of(CastTalk.Line.key(K + "choose.not_yet")), () -> offer(p, who));
        }
    }

    /**
     * Keys are numbered from 1, so lines("greeting", 4) gives greeting.1 to greeting.4; the list
     * is mutable, and debrief appends to it.
     */
    private static List<CastTalk.Line> lines(String part, int n) {
        List<CastTalk.Line> out = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) out.add(CastTalk.Line.key(K + part + "." + i));
        return out;
    }

    static void open(ServerPlayer p, CastEntity who) {
        NpcBook.met(p, NpcBook.Npc.DIRECTOR);
        // The first three branches depend on this count: below 3 the greeting, at 3 the rundown,
        // at 4 the starter task; each branch only marks its flag in the dialogue callback.
        int ch2 = ChapterProgress.stepsSet(p, "the_initiative_call");
        if (ch2 < 3) {
            CastTalk.play(p, who, lines("greeting", 4), () -> {
                ChapterProgress.mark(p, 4L);
                giveRemote(p);
            });
            return;
        }

        if (ch2 < 4) {
            CastTalk.play(p, who, lines("rundown", 6), () -> ChapterProgress.mark(p, 8L));
            return;
        }

        // The starter task: hand over a wither skeleton skull
        if (ch2 < 5) { starterTask(p, who); return; }

        // The prisoner report; the first one finishes chapter 3
        if (ChapterProgress.has(p, 137438953472L)
                && !ChapterProgress.ch3Done(p)) {
            CastTalk.play(p, who, lines("report", 5), () -> {
                // ch3Done is read again inside the callback, so the fanfare and hint only fire if
                // this mark is what finishes chapter 3.
                boolean was = ChapterProgress.ch3Done(p);
                ChapterProgress.mark(p, 274877906944L);
                if (!was) {
                    Initiative.fanfare(p, "title.melmelix.soldier_lost_in_time");
                    SkullDragonFight.ch31Hint(p);
                }
            });
            return;
        }

        // Other stories get the first word, in this order
        if (SiegeQuest.director(p, who)) return;

        if (BannerAboard.director(p, who)) return;

        if (GammaTrail.active(p)) { GammaTrail.reminder(p, who); return; }

        if (PointbreakStory.director(p, who)) return;
        if (MischiefStory.director(p, who)) return;

        // Runs both before the first frozen_on_ice step and after chapter 3 is done; only while
        // the soldier mission is running does control fall through to the reminder.
        if (!soldierActive(p)) {
            offer(p, who);
            return;
        }

        // Chapter 3 running: point the way to the cave
        String at = findCave(p.server);
        // The flat-world check comes first, so an empty location gives the "unknown" line only in
        // other worlds.
        CastTalk.play(p, who, List.of(
                WorldCompat.flatOverworld(p.server)
                        ? CastTalk.Line.key(K + "cold.2")  // no cave in a flat world
                        : at.isEmpty() ? CastTalk.Line.key(K + "unknown")
                        : CastTalk.Line.key(K + "reminder", at)), null);
    }

    /**
     * Gives the Initiative remote, once per player.
     */
    static void giveRemote(ServerPlayer p) {
        // The flag is marked before the remote is handed over, so repeated calls give it only
        // once.
        if (ChapterProgress.has(p, 16L)) return;
        ChapterProgress.mark(p, 16L);
        HubArrival.giveRemote(p);
        p.sendSystemMessage(Component.translatable("message.melmelix.initiative.remote_given")
                .withStyle(ChatFormatting.AQUA));
    }

    private static void starterTask(ServerPlayer p, CastEntity who) {
        // This check only picks the waiting lines; the callback searches again because the skull
        // may be gone by the time the dialogue ends.
        if (findSkull(p) < 0) {
            CastTalk.play(p, who, lines("skull_wait", 2), null);
            return;
        }
        CastTalk.play(p, who, lines("skull", 4), () -> {
            int slot = findSkull(p);
            if (slot < 0) {
                p.displayClientMessage(Component.translatable("message.melmelix.initiative.skull_gone")
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
            // One skull is taken from the first matching slot; setChanged marks the inventory as
            // modified.
            p.getInventory().getItem(slot).shrink(1);
            p.getInventory().setChanged();
            boolean was = ChapterProgress.ch2Done(p);
            ChapterProgress.mark(p, 32L);
            if (!was) {
                Initiative.fanfare(p, "title.melmelix.the_initiative");
            }
        });
    }

    /**
     * Returns the first slot holding a wither skeleton skull, or -1 when none is found.
     */
    private static int findSkull(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(Items.WITHER_SKELETON_SKULL)) return i;
        }
        return -1;
    }

    /** The soldier mission briefing, which gives out the cave's location. */
    private static void debrief(ServerPlayer p, CastEntity who) {
        // A flat world has no cave to send the player to
        MinecraftServer server = p.server;
        // In a flat world no flag is marked, so the briefing can be chosen again later.
        if (WorldCompat.flatOverworld(server)) {
            List<CastTalk.Line> l = lines("debrief", 2);
            l.add(CastTalk.Line.key(K + "cold.1"));
            l.add(CastTalk.Line.key(K + "cold.2"));
            CastTalk.play(p, who, l, () -> {
                p.sendSystemMessage(Component.translatable("message.melmelix.initiative.no_cave")
                        .withStyle(ChatFormatting.GRAY));
            });
            return;
        }
        // told is computed before the dialogue, and the message is skipped when no location is
        // known.
        QuestSites.reveal(server, "tesseract");
        String told = findCave(server);
        CastTalk.play(p, who, lines("debrief", 4), () -> {
            ChapterProgress.mark(p, 256L);
            if (!told.isEmpty()) p.sendSystemMessage(Component.translatable("message.melmelix.initiative.cave_at", told)
                    .withStyle(ChatFormatting.AQUA));
        });
    }

    /** The cave's location as text, looked up and stored on first use; empty when unknown. */
    static String findCave(MinecraftServer server) {
        // An empty string means nothing is stored yet; when the search finds no entrance, nothing
        // is stored and the search runs again on the next call.
        String at = InitiativeData.cave(server);
        // Nothing stored yet: search from the world spawn
        if (at.isEmpty() && !WorldCompat.flatOverworld(server)) {
            BlockPos mouth = TonsbergVillage.entrance(server.overworld(),
                    server.overworld().getSharedSpawnPos());
            if (mouth == null) return "";
            // Stored as plain text such as "120, 64, -35" and returned unchanged on later calls.
            at = mouth.getX() + ", " + mouth.getY() + ", " + mouth.getZ();
            InitiativeData.setCave(server, at);
            return at;
        }
        return at;
    }
}
