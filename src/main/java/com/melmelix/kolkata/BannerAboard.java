/*
 * Runs Banner's part of the story on the Helicarrier hub: the director's debrief, Banner's
 * dialogue branches, handing out the empty gamma unit, the payoffs after a fill, and keeping one
 * Banner entity at a fixed post. Progress lives in two places: per-player bits read and set
 * through ChapterProgress, and one SavedData per hub holding the spawned Banner's UUID, the wanted
 * switch and the set of gifted players. Dialogue reaches open and chose through HANDLER,
 * registered on each server start, and BannerChamber passes chamberDone or redoDone to
 * GammaReaction.start. A check every 40 ticks turns the wanted switch on and respawns Banner after
 * repeated misses, while the join listener cancels any other tagged Banner.
 */
package com.melmelix.kolkata;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.gamma.materials.GammaMaterials;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.ironman.workshop.GammaUnitBlueprint;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.quantum.story.AntManStory;
import com.melmelix.quest.NpcBook;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Banner aboard the Helicarrier: the director's debrief that recruits the
 * player, Banner's dialogue, the hand-over of the empty gamma containment
 * unit, and keeping one Banner spawned at his post while he is wanted.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BannerAboard {

    private static final String BANNER_PREFIX = "cast.melmelix.kolkata_banner.";
    private static final String DIRECTOR_PREFIX = "cast.melmelix.director.sgd.";
    private static final String MESSAGE_PREFIX = "message.melmelix.kolkata.sgd.";

    /** Tag and scene name of the spawned Banner. */
    static final String TAG = "melmelix_banner_lab";
    private static final String NAME = "melmelix_banner_lab";
    /** Banner's post in the hub. */
    private static final double LX = 17.5, LY = 125.0, LZ = 3.5;
    /**
     * Line count shared by the "after.", "sorry." and "gift_empty." key families, so each family
     * must have keys 1 to 4; open picks one "after." line at random from this range.
     */
    static final int AFTER = 4;
    /** Checks in a row without a live Banner before he is respawned. */
    private static final int MISSES = 3;
    /**
     * Counts consecutive failing checks in onServerTick; it is not saved, and is reset on server
     * start, on any found Banner and whenever the post is not entity-ticking.
     */
    private static int misses;

    private BannerAboard() {}

    /** Saved state: the spawned Banner, whether he is wanted, and who got a unit. */
    public static final class Data extends SavedData {
        /**
         * UUID of the last Banner this class spawned; null until the first spawn, and while null,
         * onJoin lets every tagged Banner in.
         */
        UUID banner;
        boolean wanted;
        /**
         * A set, so a second add for the same player returns false, which is what stops give from
         * handing out a second unit.
         */
        final Set<UUID> gifted = new HashSet<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            if (banner != null) tag.putUUID("banner", banner);
            tag.putBoolean("wanted", wanted);
            ListTag gifts = new ListTag();
            for (UUID id : gifted) gifts.add(NbtUtils.createUUID(id));
            tag.put("gifted", gifts);
            return tag;
        }

        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            Data loaded = new Data();
            loaded.banner = tag.hasUUID("banner") ? tag.getUUID("banner") : null;
            loaded.wanted = tag.getBoolean("wanted");
            // NbtUtils.createUUID writes int-array tags, so the list is read with that element
            // type; a missing key gives an empty list and an empty set.
            ListTag gifts = tag.getList("gifted", Tag.TAG_INT_ARRAY);
            for (int i = 0; i < gifts.size(); i++) loaded.gifted.add(NbtUtils.loadUUID(gifts.get(i)));
            return loaded;
        }
    }

    /**
     * One Data per hub level, stored under NAME; every caller shares the same instance, so changes
     * only persist after setDirty.
     */
    static Data data(ServerLevel hub) {
        return hub.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::read, null), NAME);
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Registered again on every server start so the dialogue system routes the KOLKATA_BANNER
        // role to open and chose; misses is cleared so no count carries over from a previous
        // server.
        CastDialogues.register(CastRole.KOLKATA_BANNER, HANDLER);
        misses = 0;
    }

    // ── The director: wanted, then recruited ────────────────────────────────

    /**
     * The director's lines for this beat: the debrief while Banner is wanted,
     * a reminder once recruited. Returns true when the director spoke.
     */
    public static boolean director(ServerPlayer p, CastEntity who) {
        long flags = ChapterProgress.flags(p);
        // Debrief only in the window where the 0x2000000000000000L bit is set and
        // 0x4000000000000000L is not; debrief then marks 0x7000000000000000L.
        if ((flags & 0x2000000000000000L) != 0 && (flags & 0x4000000000000000L) == 0) {
            debrief(p, who);
            return true;
        }
        // Between the 0x4000000000000000L bit and the top bit the director only repeats one
        // reminder line; outside both windows the method returns false and the caller handles the
        // talk.
        if ((flags & 0x4000000000000000L) != 0 && (flags & 0x8000000000000000L) == 0) {
            CastTalk.play(p, who, List.of(
                    CastTalk.Line.key(DIRECTOR_PREFIX + "remind")), null);
            return true;
        }
        return false;
    }

    /** The director's debrief; finishing it recruits the player and wants Banner aboard. */
    private static void debrief(ServerPlayer p, CastEntity who) {
        // Picks the "debrief.3_cube" variant of the third line when ChapterProgress.ch3Done holds.
        boolean cube = ChapterProgress.ch3Done(p);
        List<CastTalk.Line> lines = new ArrayList<>();
        lines.add(CastTalk.Line.key(DIRECTOR_PREFIX + "debrief.1"));
        lines.add(CastTalk.Line.key(DIRECTOR_PREFIX + "debrief.2"));
        lines.add(CastTalk.Line.key(DIRECTOR_PREFIX + (cube ? "debrief.3_cube" : "debrief.3")));
        lines.add(CastTalk.Line.key(DIRECTOR_PREFIX + "debrief.4"));
        // The action passed to CastTalk.play does the recruiting, so the flags, the chat hint and
        // the wanted switch are only touched by this callback, not when the talk starts.
        CastTalk.play(p, who, lines, () -> {
            ChapterProgress.mark(p, 0x7000000000000000L);
            p.sendSystemMessage(Component.translatable(MESSAGE_PREFIX + "lab_where")
                    .withStyle(ChatFormatting.AQUA));
            // Mark Banner wanted right away rather than waiting for the next
            // server tick check.
            ServerLevel hub = p.server.getLevel(Helicarrier.KEY);
            if (hub != null) {
                Data store = data(hub);
                store.wanted = true;
                store.setDirty();
            }
        });
    }

    static final CastDialogues.Handler HANDLER = new CastDialogues.Handler() {
        @Override public void open(ServerPlayer p, CastEntity who) { BannerAboard.open(p, who); }
        @Override public void choose(ServerPlayer p, CastEntity who, int option) {
            BannerAboard.chose(p, who, option);
        }
    };
    /**
     * Also used by BannerChamber for its nag, so both places show the same line when the player
     * has no unit.
     */
    static final String REDO_BRING = "cast.melmelix.kolkata_banner.redo.bring";

    private static void open(ServerPlayer p, CastEntity who) {
        // Outside the hub Banner does not answer at all.
        if (!Helicarrier.isLevel(p.level())) return;
        long flags = ChapterProgress.flags(p);
        if ((flags & 0x8000000000000000L) != 0) {
            // Past the chamber: other stories get their turn with Banner first.
            NpcBook.met(p, NpcBook.Npc.BANNER);
            // Each story hook returns true when it took this turn, so the order here sets
            // priority: Pointbreak, then the blueprint beat, then Ant-Man, then the redo lines.
            if (PointbreakStory.banner(p, who)) return;
            String[] beat = GammaUnitBlueprint.bannerBeat(p);
            if (beat != null) {
                List<CastTalk.Line> beatLines = new ArrayList<>();
                for (String key : beat) beatLines.add(CastTalk.Line.key(key));
                // The blueprint beat is recorded as sent only in the finish action of its lines.
                CastTalk.play(p, who, beatLines, () -> GammaUnitBlueprint.sent(p));
                return;
            }
            if (AntManStory.banner(p, who)) return;
            // Without a filled unit Banner asks for one: REDO_BRING when nothing is held,
            // "redo.ready" when only an empty unit is found.
            Redo mode = redoState(p);
            if (mode != Redo.HAS_FULL) {
                CastTalk.play(p, who, List.of(CastTalk.Line.key(
                        mode == Redo.NONE ? REDO_BRING : BANNER_PREFIX + "redo.ready")), null);
                return;
            }
            // nextInt(4) gives 0 to 3, so n is 1 to 4; for example n = 1 with chapter three done
            // plays "after.1_cube" instead of "after.1".
            int n = 1 + p.getRandom().nextInt(AFTER);
            String suffix = (n == 1 && ChapterProgress.ch3Done(p)) ? "after.1_cube" : "after." + n;
            CastTalk.play(p, who, List.of(CastTalk.Line.key(BANNER_PREFIX + suffix)), null);
            return;
        }
        // Before the 0x4000000000000000L bit Banner only says he is busy.
        if ((flags & 0x4000000000000000L) == 0) {
            CastTalk.play(p, who, List.of(CastTalk.Line.key(BANNER_PREFIX + "busy")), null);
            return;
        }
        if (gifted(p)) {
            // Already gifted: remind the player, or replace a lost unit.
            boolean has = CoreSlot.emptyGammaWorn(p) || carries(p);
            CastTalk.play(p, who, List.of(CastTalk.Line.key(
                    BANNER_PREFIX + (has ? "chamber.remind" : "chamber.lost"))),
                    has ? null : () -> giveEmpty(p));
            return;
        }
        // First meeting: the four "sorry." lines, then a two-option question whose answer comes
        // back through HANDLER to chose.
        CastTalk.ask(p, who, lines(BANNER_PREFIX + "sorry.", AFTER),
                Component.translatable(BANNER_PREFIX + "ask"),
                List.of(Component.translatable(BANNER_PREFIX + "ask.0"),
                        Component.translatable(BANNER_PREFIX + "ask.1")));
    }

    private static void chose(ServerPlayer p, CastEntity who, int option) {
        long flags = ChapterProgress.flags(p);
        // Same window as open's recruited branch, so an answer arriving after the top bit is set,
        // or outside the hub, is ignored.
        if ((flags & 0x4000000000000000L) == 0 || (flags & 0x8000000000000000L) != 0
                || !Helicarrier.isLevel(p.level())) return;
        List<CastTalk.Line> lines = new ArrayList<>();
        // Option 0 gets two answer lines, any other index gets one; both go on into the four
        // "gift_empty." lines before give runs.
        if (option == 0) {
            lines.add(CastTalk.Line.key(BANNER_PREFIX + "answer.0.1"));
            lines.add(CastTalk.Line.key(BANNER_PREFIX + "answer.0.2"));
        } else {
            lines.add(CastTalk.Line.key(BANNER_PREFIX + "answer.1.1"));
        }
        lines.addAll(lines(BANNER_PREFIX + "gift_empty.", AFTER));
        CastTalk.play(p, who, lines, () -> give(p, who));
    }

    // ── The gift ─────────────────────────────────────────────────────────────

    /** Hands over the empty unit, once per player, and marks the recruit flags. */
    static void give(ServerPlayer p, CastEntity who) {
        // Long.MIN_VALUE is the same bit as 0x8000000000000000L tested in open, so players past
        // the chamber get nothing here.
        if (p.hasDisconnected() || ChapterProgress.has(p, Long.MIN_VALUE)) return;
        ServerLevel hub = p.server.getLevel(Helicarrier.KEY);
        if (hub == null) return;
        Data store = data(hub);
        // The player is recorded and the data dirtied before the item is made, so a repeat call
        // after this point returns here instead of giving a second unit.
        if (!store.gifted.add(p.getUUID())) return;
        store.setDirty();
        ChapterProgress.mark(p, 0x7000000000000000L);
        giveEmpty(p);
    }

    /** Has this player ever had the unit handed to them? */
    public static boolean gifted(ServerPlayer p) {
        ServerLevel hub = p.server.getLevel(Helicarrier.KEY);
        return hub != null && data(hub).gifted.contains(p.getUUID());
    }

    /** Whether the player's inventory holds an empty gamma unit. */
    static boolean carries(ServerPlayer p) {
        // Scans every slot the inventory reports, so armour and offhand slots are included; the
        // first empty unit ends the scan.
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (CoreSlot.isEmptyGamma(inv.getItem(i))) return true;
        }
        return false;
    }

    private static void giveEmpty(ServerPlayer p) {
        if (p.hasDisconnected()) return;
        ItemStack unit = new ItemStack(GammaMaterials.GAMMA_CONTAINMENT_UNIT_EMPTY.get());
        // A full inventory does not lose the unit: it is dropped at the player instead.
        if (!p.getInventory().add(unit)) p.drop(unit, false);
        // Pushes the changed inventory to the client right away.
        p.inventoryMenu.broadcastChanges();
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.8f, 0.8f);
        p.sendSystemMessage(Component.translatable(MESSAGE_PREFIX + "unit_given_empty")
                .withStyle(ChatFormatting.GREEN));
    }

    // ── The filled unit ─────────────────────────────────────────────────────

    /** Rewards the first filled unit: marks the chapter flags and shows the title reveal. */
    public static void chamberDone(ServerPlayer p) {
        // The guard tests the top bit of the 0xF000000000000000L mask marked below, so once
        // ChapterProgress.has reports it, later calls stop here.
        if (p.hasDisconnected() || ChapterProgress.has(p, Long.MIN_VALUE)) return;
        ChapterProgress.mark(p, 0xF000000000000000L);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6f, 1.4f);
        p.sendSystemMessage(Component.translatable(MESSAGE_PREFIX + "unit_filled")
                .withStyle(ChatFormatting.GREEN));
        ServerLevel hub = p.server.getLevel(Helicarrier.KEY);
        // Banner speaks only if he is loaded and alive; the message and title are sent either way.
        CastEntity who = hub == null ? null : banner(hub);
        if (who != null) CastTalk.play(p, who, lines(BANNER_PREFIX + "chamber.done.", 2), null);
        // Title reveal.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 25));
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("title.melmelix.the_other_guy")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("title.melmelix.the_other_guy.sub")
                        .withStyle(ChatFormatting.YELLOW)));
    }

    // ── Redo: refilling a unit the player brings back ───────────────────────

    /** What the player holds: no unit, an empty one, or a filled one. */
    public enum Redo { NONE, HAS_EMPTY, HAS_FULL }

    /**
     * Searches the worn core slot, then the cursor stack, then every inventory slot.
     */
    public static Redo redoState(ServerPlayer p) {
        boolean empty = false;
        List<ItemStack> all = new ArrayList<>();
        all.add(CoreSlot.get(p));
        all.add(p.containerMenu.getCarried());
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) all.add(inv.getItem(i));
        for (ItemStack stack : all) {
            // A filled unit anywhere wins at once, even if an empty one was seen earlier in the
            // search.
            if (CoreSlot.isGamma(stack)) return Redo.HAS_FULL;
            empty |= CoreSlot.isEmptyGamma(stack);
        }
        return empty ? Redo.HAS_EMPTY : Redo.NONE;
    }

    /** Payoff for refilling a unit the player brought back: a message and Banner's line only. */
    public static void redoDone(ServerPlayer p) {
        // Unlike chamberDone this sets no flags and shows no title, so it can run on every redo.
        if (p.hasDisconnected()) return;
        p.sendSystemMessage(Component.translatable(MESSAGE_PREFIX + "unit_filled")
                .withStyle(ChatFormatting.GREEN));
        ServerLevel hub = p.server.getLevel(Helicarrier.KEY);
        CastEntity who = hub == null ? null : banner(hub);
        if (who != null) CastTalk.play(p, who, List.of(
                CastTalk.Line.key(BANNER_PREFIX + "redo.done")), null);
    }

    // ── Banner aboard ───────────────────────────────────────────────────────

    private static List<CastTalk.Line> lines(String prefix, int n) {
        // Builds keys numbered from 1; for example prefix "sorry." and n = 4 give "sorry.1" to
        // "sorry.4".
        List<CastTalk.Line> out = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) out.add(CastTalk.Line.key(prefix + i));
        return out;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on ticks 23, 63, 103 and so on: once every 40 ticks.
        if (server.getTickCount() % 40 != 23) return;
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        // With nobody in the hub nothing is checked, so misses keeps its count until players
        // return.
        if (hub == null || hub.players().isEmpty()) return;
        Data store = data(hub);

        // Catch-up: players past the earlier beat who never got the wanted
        // flag get it now, with a note.
        for (ServerPlayer p : hub.players()) {
            long flags = ChapterProgress.flags(p);
            // Players with the 0x2000000000000L bit but not 0x2000000000000000L get
            // 0x3000000000000000L marked and a chat note.
            if ((flags & 0x2000000000000L) != 0
                    && (flags & 0x2000000000000000L) == 0) {
                ChapterProgress.mark(p, 0x3000000000000000L);
                p.sendSystemMessage(Component.translatable(MESSAGE_PREFIX + "caught_up")
                        .withStyle(ChatFormatting.AQUA));
            }
            // Any player holding the 0x4000000000000000L bit turns the wanted switch on, which
            // also covers saves where debrief's callback never reached the hub data.
            if (!store.wanted && (flags & 0x4000000000000000L) != 0) {
                store.wanted = true;
                store.setDirty();
            }
        }
        if (!store.wanted) return;

        // Nothing is spawned into a post that is not entity-ticking, and the miss count starts
        // over.
        if (!hub.isPositionEntityTicking(BlockPos.containing(LX, LY, LZ))) {
            misses = 0;
            return;
        }
        Entity entity = store.banner == null ? null : hub.getEntity(store.banner);
        if (entity != null && entity.isAlive()) {
            misses = 0;
            return;
        }
        // Respawn needs three failing checks in a row: the first makes misses 1, the second 2, the
        // third reaches 3 and spawns, about 80 ticks after the first miss.
        if (++misses < MISSES) return;
        misses = 0;
        CastEntity spawned = CastEntity.spawn(hub, CastRole.KOLKATA_BANNER, 0, LX, LY, LZ, -90f);
        // The tag is what onJoin filters on; the scene uses the same string.
        spawned.addTag(TAG);
        spawned.setScene(TAG);
        spawned.setWander(2.5f);
        // The UUID is stored before addFreshEntity, so onJoin sees the new Banner as the recorded
        // one and lets it in.
        store.banner = spawned.getUUID();
        store.setDirty();
        hub.addFreshEntity(spawned);
    }

    /** Exactly one Banner walks the Helicarrier, whatever duplicated the tag. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof CastEntity cast)
                || !cast.getTags().contains(TAG)
                || !(event.getLevel() instanceof ServerLevel level)
                || !Helicarrier.isLevel(level)) return;
        Data store = data(level);
        // Any tagged Banner whose UUID differs from the stored one is kept out of the hub; with no
        // stored UUID all are allowed.
        if (store.banner != null && !store.banner.equals(cast.getUUID())) event.setCanceled(true);
    }

    static CastEntity banner(ServerLevel hub) {
        Data store = data(hub);
        // Null when no UUID is stored, when that entity is not loaded in the hub, when it is not a
        // CastEntity, or when it is dead.
        return store.banner != null && hub.getEntity(store.banner) instanceof CastEntity cast
                && cast.isAlive() ? cast : null;
    }

    /** The live Banner in the hub, or null. */
    public static CastEntity doctor(ServerLevel hub) {
        return hub == null ? null : banner(hub);
    }

    /** Clears a player's gift so the unit can be handed out again. */
    static void forget(MinecraftServer server, UUID player) {
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        // Marks dirty only when the player was actually in the set.
        if (hub != null && data(hub).gifted.remove(player)) data(hub).setDirty();
    }

    /** Marks Banner as wanted aboard. */
    static void want(MinecraftServer server) {
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        if (hub != null) {
            Data store = data(hub);
            store.wanted = true;
            store.setDirty();
        }
    }
}
