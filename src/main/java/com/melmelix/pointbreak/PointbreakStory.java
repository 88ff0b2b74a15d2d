package com.melmelix.pointbreak;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.TitleCard;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.npc.Dialogue;
import com.melmelix.pointbreak.destroyer.DestroyerFight;
import com.melmelix.pointbreak.jotun.JotunheimTrip;
import com.melmelix.quest.QuestAdmin;
import com.melmelix.quest.StoryMode;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.ReservedSlotItem;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.Weapon;
import com.melmelix.story.ChapterProgress;
import com.melmelix.story.StoryLock;
import com.melmelix.waypoint.Waypoints;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.structure.QuestSites;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Pointbreak quest: briefings, the hammer beats, delayed beats and the admin command.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PointbreakStory {

    private PointbreakStory() {}

    static final String K = "cast.melmelix.kolkata_banner.pb.";
    static final String D = "cast.melmelix.director.pb.";
    static final String M = "message.melmelix.pointbreak.";

    /** Ticks of damage immunity granted on becoming worthy. */
    private static final int SAFE = 80;
    /** Ticks the return title card stays up. */
    private static final int BEAT = 90;
    /** Waypoint id of the crater site. */
    static final String SITE_WP = "pb_site";

    public static boolean open(ServerPlayer p) {
        return p != null && p.server != null && StoryMode.on(p.server)
                && ChapterProgress.ch3Done(p) && ChapterProgress.has(p, Long.MIN_VALUE);
    }
    public static boolean active(ServerPlayer p) {
        long f = ChapterProgress.flags2(p);
        // Some progress bit set (0x200000 and 0x400000 are not counted) and not yet finished
        // (0x1000).
        return open(p) && (f & 0xff9fffL) != 0 && (f & 0x1000L) == 0;
    }
    /** Any scene leg of this quest is under way. */
    public static boolean inStoryScene(ServerPlayer p) {
        // True while any scene leg holds the player, including the two persistent-data marks.
        return p != null && (PbScene.of(p) != null || BifrostGate.carrying(p) || JotunheimTrip.member(p)
                || p.getPersistentData().getBoolean("melmelix_pb_vision")
                || p.getPersistentData().getBoolean("melmelix_pb_gate"));
    }
    public static String coords(MinecraftServer server) {
        net.minecraft.core.BlockPos c = CraterHammer.centre(server);
        // The crater centre comes first; the generated site is only a fallback, never on a flat
        // overworld.
        if (c == null && server != null && !WorldCompat.flatOverworld(server)) {
            c = QuestSites.centre(server, "mjolnir");
        }
        // An empty string means the site is unknown; callers test isEmpty() to pick their wording.
        return c == null ? "" : c.getX() + ", " + c.getY() + ", " + c.getZ();
    }

    // --- Server lifecycle and crater admin ----------------------------------------------------

    /** Reveals the Mjolnir site from the start, unless the overworld is flat. */
    @SubscribeEvent
    public static void onStarted(net.neoforged.neoforge.event.server.ServerStartedEvent event) {
        net.minecraft.server.MinecraftServer server = event.getServer();
        if (!WorldCompat.flatOverworld(server) && !QuestSites.revealed(server, "mjolnir")) {
            QuestSites.reveal(server, "mjolnir");
        }
    }

    /** A fresh server clears the delayed-beat board too. */
    @SubscribeEvent
    public static void onAboutToStart(net.neoforged.neoforge.event.server.ServerAboutToStartEvent event) {
        TASKS.clear();
        SAFE_UNTIL.clear();
    }

    /**
     * Admin lever: resets the crater and reports where its centre was, or that it was never generated.
     */
    public static net.minecraft.network.chat.Component resetCrater(net.minecraft.server.MinecraftServer server) {
        net.minecraft.core.BlockPos c = CraterHammer.centre(server);
        if (c == null) return net.minecraft.network.chat.Component
                .translatable("commands.melmelix.reset.not_generated", "Crater");
        // Clear the guard ring and any running fight before the crater itself resets.
        CraterGuard.clear(server, null);
        DestroyerFight.callOff(server);
        CraterHammer.reset(server);
        return net.minecraft.network.chat.Component
                .translatable("commands.melmelix.reset.done", "Crater",
                        c.getX(), c.getY(), c.getZ());
    }

    public static boolean director(ServerPlayer p, CastEntity who) {
        if (!open(p)) return false;
        long f = ChapterProgress.flags2(p);
        if ((f & 0x1000L) != 0) return false;
        // Neither told (1) nor found (2): the player has not yet heard of the site.
        if ((f & 1L) == 0 && (f & 2L) == 0) {
            // Not told yet: send the player to the Banner.
            CastTalk.play(p, who, List.of(CastTalk.Line.key(D + "banner.1"),
                    CastTalk.Line.key(D + "banner.2")), null);
            return true;
        }
        if ((f & 8L) == 0) {
            // Told, but the hammer not yet touched: point at the site.
            String at = coords(p.server);
            CastTalk.play(p, who, List.of(at.isEmpty() ? CastTalk.Line.key(D + "site_unknown")
                            : CastTalk.Line.key(D + "site", at)),
                    null);
            return true;
        }
        CastTalk.play(p, who, List.of(CastTalk.Line.key(D + "after_vision")), null);
        return true;
    }

    public static boolean banner(ServerPlayer p, CastEntity who) {
        if (!open(p)) return false;
        long f = ChapterProgress.flags2(p);
        if ((f & 0x1000L) != 0) return false;
        String at = coords(p.server);
        if ((f & 1L) == 0 && (f & 2L) == 0) {
            // If the Banner is busy or the player is held by a cutscene, the briefing is given as
            // plain talk, not a full scene.
            if (PbScene.busyWith(who) || Cutscenes.isHeld(p)) {
                List<CastTalk.Line> lines = new ArrayList<>();
                for (int i = 1; i <= 4; i++) lines.add(CastTalk.Line.key(K + "told." + i));
                lines.add(at.isEmpty() ? CastTalk.Line.key(K + "told.where_unknown")
                        : CastTalk.Line.key(K + "told.where", at));
                lines.add(CastTalk.Line.key(K + "told.6"));
                CastTalk.play(p, who, lines, () -> {
                    // Marked told only once the talk has run to its end.
                    ChapterProgress.mark2(p, 1L);
                    if (!at.isEmpty()) p.sendSystemMessage(Component
                            .translatable(M + "coords", at).withStyle(ChatFormatting.AQUA));
                });
                return true;
            }
            PbScene.start(new BannerBriefing(p, who, at));
            return true;
        }
        // Told but the hammer not yet touched: a short reminder of the site.
        if ((f & 8L) == 0) {
            CastTalk.play(p, who, List.of(at.isEmpty() ? CastTalk.Line.key(K + "remind_unknown")
                    : CastTalk.Line.key(K + "remind", at)), null);
            return true;
        }
        if ((f & 0x200L) == 0) {
            CastTalk.play(p, who, List.of(CastTalk.Line.key(K + "dazed")), null);
            return true;
        }
        CastTalk.play(p, who, List.of(CastTalk.Line.key(K + "fight")), null);
        return true;
    }

    // --- The hammer and first contact ---------------------------------------------------------

    /** A touch of the crater hammer leads to the next beat the player has not yet had. */
    static void hammerTouched(ServerPlayer p, HeavyItemEntity hammer) {
        // Ignored while a vision, struggle or scene already holds the player, so one touch never
        // starts two beats.
        if (!open(p) || HammerVision.watching(p) || HammerStruggle.struggling(p)
                || PbScene.of(p) != null) return;
        long f = ChapterProgress.flags2(p);
        // First touch: the struggle.
        if ((f & 8L) == 0) {
            HammerStruggle.start(p);
            return;
        }
        // Neither 0x100 nor 0x200 set: the trip to Jotunheim is still ahead.
        if ((f & 0x300L) == 0) {       // not yet back from Jotunheim → into Jotunheim
            p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.resume_raid").withStyle(ChatFormatting.AQUA), true);
            intoJotunheim(p);
            return;
        }
        if ((f & 0x1000L) != 0) return;   // quest already done
        // 0x400 or 0x200000 set means the Destroyer stage has begun; otherwise the return to the
        // hammer comes first.
        if ((f & 0x200400L) == 0) backAtHammer(p);
        else destroyer(p);
    }

    /** Starts the Bifrost banishment scene. */
    public static boolean banishment(ServerPlayer p, Runnable strip, Runnable done) {
        return BifrostGate.start(p, strip, done);
    }

    /**
     * Makes the player worthy. Unstaged, the hammer streaks in as in {@link #becomeWorthy(ServerPlayer)};
     * staged, it goes straight into the hand without the effects.
     */
    public static void becomeWorthy(ServerPlayer player, boolean staged) {
        if (!staged) { becomeWorthy(player); return; }
        // Ignored once worthy (2048), so worthiness is granted only once.
        if (player == null || player.hasDisconnected() || StoryMode.off(player.server)
                || ChapterProgress.has2(player, 2048L)) return;
        worthyBooks(player);
        giveToHand(player);
        player.setHealth(player.getMaxHealth());
    }

    /** Marks and starts the Destroyer fight at the crater. */
    static void destroyer(ServerPlayer p) {
        if (p.hasDisconnected() || StoryMode.off(p.server)
                || ChapterProgress.has2(p, 4096L)) return;
        // Marks the Destroyer stage before the fight starts, so hammerTouched and login send the
        // player back to it.
        ChapterProgress.mark2(p, 1024L);
        net.minecraft.core.BlockPos c = CraterHammer.centre(p.server);
        // Falls back to the player's own spot when the crater was never generated.
        DestroyerFight.begin(p, c != null ? c : p.blockPosition());
    }

    /** A safe footprint to step out on — air over solid within a few blocks of home; else overhead. */
    private static net.minecraft.core.BlockPos standBeside(net.minecraft.server.level.ServerLevel level,
                                                           net.minecraft.core.BlockPos rest) {
        // Four points 3 blocks out on each axis, then two diagonals, tried in that order.
        int[][] offs = {{0, 3}, {3, 0}, {0, -3}, {-3, 0}, {2, 2}, {-2, -2}};
        for (int[] o : offs) {
            net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos(
                    rest.getX() + o[0], rest.getY() + 4, rest.getZ() + o[1]);
            // Scans down from 4 above to 4 below rest for solid ground with two air blocks over
            // it, room for a player.
            for (int i = 0; i < 9; i++, m.move(0, -1, 0))
                if (level.getBlockState(m.below()).isSolid() && level.getBlockState(m).isAir()
                        && level.getBlockState(m.above()).isAir()) return m.immutable();
        }
        // Nothing found: one block above the rest itself.
        return rest.above();
    }

    /**
     * Worthiness: the books are raised, and the hammer streaks to the player from its rest (or from
     * above when away from it) and lands in the hand.
     */
    public static void becomeWorthy(ServerPlayer player) {
        if (player == null || player.hasDisconnected() || StoryMode.off(player.server)
                || ChapterProgress.has2(player, 2048L)) return;
        ServerPlayer p = player;
        worthyBooks(p);
        net.minecraft.core.BlockPos rest = CraterHammer.rest(p.server);
        net.minecraft.world.phys.Vec3 from = rest != null
                && p.level().dimension() == net.minecraft.world.level.Level.OVERWORLD
                ? net.minecraft.world.phys.Vec3.atCenterOf(rest)
                : p.position().add(0, 12, 0);
        streak(p, from, 0);
        // The hammer lands once the streak has run.
        later(p, 10, () -> hammerArrives(p));
        TitleCard.show(p, Component.translatable("message.melmelix.pointbreak.worthy.title"),
                Component.translatable("message.melmelix.pointbreak.worthy.sub"), SAFE);
    }

    /** Raises worthiness to the binding gate, sets the worthy flags and grants a short safe window. */
    private static void worthyBooks(ServerPlayer p) {
        // Immunity runs until the server tick count passes now + SAFE, 80 ticks or four seconds.
        SAFE_UNTIL.put(p.getUUID(), p.server.getTickCount() + SAFE);
        p.setHealth(p.getMaxHealth());
        p.clearFire();
        // Lift is the worthiness gate for binding; raiseTo brings the player up to it.
        int lift = Worthiness.gate(Gate.BINDING, p);
        Worthiness.raiseTo(p, lift);
        ChapterProgress.mark2(p, 0x2f08L);
        // Health is set again after the worthiness change, which could alter the maximum.
        p.setHealth(p.getMaxHealth());
    }

    /** The streak, drawn frame by frame: a few sparks a tick from the start point to his chest. */
    private static void streak(ServerPlayer p, net.minecraft.world.phys.Vec3 from, int step) {
        // Ten frames in all, one per tick through later(), which matches the 10-tick delay before
        // hammerArrives lands the hammer.
        if (p.hasDisconnected() || step > 9) return;
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        net.minecraft.world.phys.Vec3 to = p.position().add(0, 1.2, 0);
        for (int i = 0; i < 12; i++) {
            // Step runs 0..9 with 12 points each, so t runs from 0 to 119/120; e.g. step 5, i 6
            // gives t = 66/120 = 0.55 of the way from the start point to the chest.
            double t = (step * 12 + i) / 120.0;
            net.minecraft.world.phys.Vec3 at = from.lerp(to, t);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y, at.z, 2, 0.08, 0.08, 0.08, 0.02);
            if (i % 4 == 0)
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        at.x, at.y, at.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        if (step == 0) level.playSound(null, from.x, from.y, from.z,
                com.melmelix.registry.ModSounds.FLIGHT_SPIN.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.7f);
        // Each frame schedules the next; the chain stops by itself after step 9 or once the player
        // has gone.
        later(p, 1, () -> streak(p, from, step + 1));
    }

    private static void hammerArrives(ServerPlayer p) {
        if (p.hasDisconnected()) return;
        giveToHand(p);
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        // Visual only, so the bolt does no damage and starts no fire.
        net.minecraft.world.entity.LightningBolt bolt = net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(p.getX(), p.getY(), p.getZ());
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                net.minecraft.sounds.SoundEvents.TRIDENT_THUNDER.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.4f, 0.9f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                p.getX(), p.getY() + 1, p.getZ(), 60, 0.8, 1.2, 0.8, 0.3);
        com.melmelix.cinema.ScreenFx.flash(p, 0xCFEFFF, 14);
        com.melmelix.cinema.ScreenFx.shake(p, 18, 0.8f);
        p.setHealth(p.getMaxHealth());
        p.sendSystemMessage(Component.translatable(M + "worthy").withStyle(ChatFormatting.GOLD));
    }

    // --- Hammer handling ----------------------------------------------------------------------

    /** Is this stack a crater hammer, never the shrine one? */
    private static boolean own(ItemStack s) {
        return MjolnirItem.fromCrater(s) && !CraterHammer.isShrine(s);
    }

    /** Puts the crater hammer in the selected hotbar slot; whatever was there goes to {@link PbKeep}. */
    private static void giveToHand(ServerPlayer p) { giveToHand(p, ItemStack.EMPTY); }

    /**
     * As {@link #giveToHand(ServerPlayer)}, but uses {@code found} first, e.g. a stack just taken off the
     * ground. Otherwise the hammer is drawn from the inventory, the accessory slot or the cursor, else a
     * fresh one is made.
     */
    private static void giveToHand(ServerPlayer p, ItemStack found) {
        Inventory inv = p.getInventory();
        ItemStack hammer = found;
        // Searches the whole inventory, hotbar included, and takes the first crater hammer out.
        for (int i = 0; hammer.isEmpty() && i < inv.getContainerSize(); i++)
            if (own(inv.getItem(i))) hammer = inv.removeItemNoUpdate(i);
        if (hammer.isEmpty() && own(AccessorySlot.get(p))) {
            hammer = AccessorySlot.get(p);
            AccessorySlot.set(p, ItemStack.EMPTY);
        }
        if (hammer.isEmpty() && own(p.containerMenu.getCarried())) { // left holding the cursor
            hammer = p.containerMenu.getCarried();
            p.containerMenu.setCarried(ItemStack.EMPTY);
        }
        // Only when no hammer was found anywhere is a fresh one made, so a player never holds two.
        if (hammer.isEmpty()) hammer = CraterHammer.ownHammer();
        // A reserved item is never evicted from its slot: if the selected slot holds one, use a free
        // hotbar slot, else the first one that holds no reserved item.
        int slot = inv.selected;
        if (inv.getItem(slot).getItem() instanceof ReservedSlotItem) {
            int free = -1, any = -1;
            for (int i = 0; i < Inventory.getSelectionSize(); i++) {
                ItemStack in = inv.getItem(i);
                if (in.getItem() instanceof ReservedSlotItem) continue;
                if (in.isEmpty() && free < 0) free = i;
                if (any < 0) any = i;
            }
            slot = free >= 0 ? free : any >= 0 ? any : slot;
        }
        ItemStack was = inv.getItem(slot);
        // The reserved item stays where it is and is overwritten only in the inventory record, not
        // passed to PbKeep.
        if (was.getItem() instanceof ReservedSlotItem) was = ItemStack.EMPTY;   // no room found; keep the reserved item
        inv.setItem(slot, hammer);
        if (slot != inv.selected) {       // select the slot the hammer went into
            inv.selected = slot;
            // Changing inv.selected on the server alone does not move the client's selection, so
            // the packet tells it.
            p.connection.send(new ClientboundSetCarriedItemPacket(slot));
        }
        // Whatever was displaced goes to PbKeep, so nothing in the hand is lost to the hammer.
        PbKeep.give(p, was);
        inv.setChanged();
        p.inventoryMenu.broadcastChanges();
    }

    /**
     * Does the player hold a crater hammer anywhere — inventory, accessory slot, cursor, or one in
     * flight? A reserved item in the inventory counts as well.
     */
    private static boolean hasHammer(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = inv.getItem(i);
            // A reserved item counts as holding the hammer, so ensureHammer gives no second hammer
            // while one is there.
            if (own(s) || s.getItem() instanceof ReservedSlotItem) return true;
        }
        return own(AccessorySlot.get(p)) || own(p.containerMenu.getCarried())
                || com.melmelix.storm.ThrownStormbreaker.inFlightFor(p, Weapon.MJOLNIR);
    }

    /**
     * Returns a missing crater hammer to a worthy player: one lying nearby that is bonded to him (or
     * unbonded, if he has no bond), else a fresh one if he has no bond yet. Hammers bonded to someone
     * else are left alone.
     */
    public static void ensureHammer(ServerPlayer p) {
        if (p == null || p.hasDisconnected() || !p.isAlive() || p.isSpectator()
                || StoryMode.off(p.server)) return;
        long f = ChapterProgress.flags2(p);
        // Only while worthy (0x800) and before completion (0x1000), and never while away in
        // Jotunheim, a flashback or a temporary loadout.
        if ((f & 0x800L) == 0 || (f & 0x1000L) != 0 || hasHammer(p)
                || StoryLock.inJotunheim(p)
                || com.melmelix.flashback.FlashbackPowers.inSession(p)
                || com.melmelix.panther.TempLoadout.active(p)) return;
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        boolean bound = StormLoyalty.bondId(p, Weapon.MJOLNIR) != null;
        net.minecraft.world.entity.item.ItemEntity lying = null;
        for (net.minecraft.world.entity.item.ItemEntity e : level.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class,
                p.getBoundingBox().inflate(64), x -> x.isAlive() && own(x.getItem()))) {
            com.melmelix.storm.StormBond b = e.getItem().get(com.melmelix.registry.ModComponents.BOND.get());
            // An unbonded hammer only counts when the player has no bond of his own; a bonded one
            // only for its owner.
            boolean ours = b == null ? !bound : b.owner().equals(p.getUUID());
            if (!ours) continue;            // bonded to someone else; move on
            lying = e; break;
        }
        // A bonded player gets no fresh hammer; he has to recover the one he lost.
        if (lying == null && bound) return;
        net.minecraft.world.item.ItemStack found = net.minecraft.world.item.ItemStack.EMPTY;
        if (lying != null) {
            // A copy is kept before the entity is discarded, so the stack reaches the hand with
            // its bond intact.
            found = lying.getItem().copy();
            lying.discard();
        }
        giveToHand(p, found);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                p.getX(), p.getY() + 1, p.getZ(), 30, 0.5, 0.8, 0.5, 0.2);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                net.minecraft.sounds.SoundEvents.TRIDENT_THUNDER.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.2f);
        p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.hammer_returns")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /** Finishes the quest: the remaining flags, the title and the closing message. */
    public static void complete(ServerPlayer player) {
        if (player == null || player.hasDisconnected() || StoryMode.off(player.server)
                || ChapterProgress.has2(player, 4096L)) return;
        // Completing without having been made worthy still gives the worthiness, its flags and the
        // safe window.
        if (!ChapterProgress.has2(player, 2048L)) worthyBooks(player);
        ChapterProgress.mark2(player, 0x7ebfffL);
        ServerPlayer p = player;
        // Fade in 10, stay 80, fade out 25 ticks; the closing message follows after the same 80.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 25));
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("title.melmelix.pointbreak")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("title.melmelix.pointbreak.sub")
                        .withStyle(ChatFormatting.YELLOW)));
        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.0f);
        later(p, 80, () -> p.sendSystemMessage(Component.translatable(M + "done")
                .withStyle(ChatFormatting.AQUA)));
    }

    // --- Damage immunity after becoming worthy --------------------------------------------------

    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Integer until = SAFE_UNTIL.get(p.getUUID());
        if (until == null) return;
        // Once the window is over the entry is removed on the next hit, not before.
        if (p.server.getTickCount() < until) event.setCanceled(true);
        else SAFE_UNTIL.remove(p.getUUID());
    }

    // --- The beat board (delayed beats, server-ticked) ------------------------------------------

    private record Task(UUID who, int at, Runnable run) {}
    private static final List<Task> TASKS = new ArrayList<>();
    private static final java.util.Map<UUID, Integer> SAFE_UNTIL = new java.util.HashMap<>();

    /**
     * Player-bound delayed beat; dropped on logout and on server start or stop.
     */
    private static void later(ServerPlayer p, int ticks, Runnable run) {
        // At least one tick ahead, so a beat added while the board runs is never due in the same
        // pass.
        TASKS.add(new Task(p.getUUID(), p.server.getTickCount() + Math.max(1, ticks), run));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        net.minecraft.server.MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        if (!TASKS.isEmpty()) {
            // Collect due beats first: running a beat may schedule another.
            List<Task> due = new ArrayList<>();
            java.util.Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (now >= t.at) {
                    it.remove();
                    // Beats of a player who is no longer online are dropped, not kept for later.
                    if (server.getPlayerList().getPlayer(t.who) != null) due.add(t);
                }
            }
            for (Task t : due) {
                // One failing beat is logged and the rest of this tick's beats still run.
                try { t.run.run(); } catch (RuntimeException e) {
                    LogUtils.getLogger().error(
                            "Infinity Bound: a Pointbreak beat failed", e);
                }
            }
        }
        // Once a second, offset to tick 11 of each 20; the beat board above still runs every tick.
        if (now % 20 != 11 || StoryMode.off(server)) return;
        net.minecraft.core.BlockPos c = CraterHammer.centre(server);
        if (c == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            long f2 = ChapterProgress.flags2(p);
            boolean map = open(p) && (f2 & 1L) != 0
                    && (f2 & 0x8008L) == 0;
            if (map) Waypoints.set(p, "pb_site", net.minecraft.world.level.Level.OVERWORLD,
                    net.minecraft.world.phys.Vec3.atCenterOf(c).add(0, 3, 0),
                    "waypoint.melmelix.pointbreak.site");
            else if (Waypoints.has(p, "pb_site")) Waypoints.clear(p, "pb_site");
            resume(p, c, f2, now);
            // Mark the site found once the player comes within a few blocks of the crater's edge.
            if (p.level().dimension() != net.minecraft.world.level.Level.OVERWORLD || p.isSpectator()
                    || !open(p)) continue;
            if (ChapterProgress.has2(p, 2L)) continue;
            // Chebyshev distance from the crater centre minus 34, so out is how far past the ring
            // at 34 blocks the player stands; e.g. 37 blocks east and 10 north gives out = 3,
            // close enough to count.
            int out = Math.max(Math.abs(p.getBlockX() - c.getX()), Math.abs(p.getBlockZ() - c.getZ()))
                    - 34;
            // Up to 4 blocks outside that ring and within 40 blocks vertically; anyone already
            // inside gives a negative out and counts too.
            if (out <= 4 && Math.abs(p.getBlockY() - c.getY()) < 40) {
                ChapterProgress.mark2(p, 2L);
                p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.site")
                        .withStyle(ChatFormatting.AQUA), true);
            }
        }
    }

    /** Per player: the tick from which a dropped Destroyer fight may be resumed. */
    private static final java.util.Map<UUID, Integer> RESUME_AT = new java.util.HashMap<>();
    private static final double RESUME_REACH = 24;   // blocks from the crater centre

    /**
     * A worthy player whose Destroyer fight dropped gets it restarted after a grace period, but only
     * while standing at the crater and not in a scene.
     */
    private static void resume(ServerPlayer p, net.minecraft.core.BlockPos c, long f2, int now) {
        // Only for a worthy player whose quest is not yet done.
        if ((f2 & 0x800L) == 0 || (f2 & 0x1000L) != 0) return;
        UUID id = p.getUUID();
        // While the fight is live the grace keeps moving forward, so the countdown starts only
        // once it drops.
        if (DestroyerFight.active(p)) {   // the fight is live — re-arm the grace
            RESUME_AT.put(id, now + 100);
            return;
        }
        Integer at = RESUME_AT.get(id);
        // First sight of a dropped fight only arms the clock; nothing restarts on this pass.
        if (at == null) { RESUME_AT.put(id, now + 100); return; }   // 5s grace
        if (now < at || !open(p) || !p.isAlive() || p.isCreative() || p.isSpectator()
                || p.level().dimension() != net.minecraft.world.level.Level.OVERWORLD
                || PbScene.of(p) != null || Cutscenes.isHeld(p)
                || p.position().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(c)) > RESUME_REACH * RESUME_REACH) return;
        // Set before destroyer() runs, so a fight that fails to start is tried again no sooner
        // than ten seconds later.
        RESUME_AT.put(id, now + 200);                      // check again in ten seconds
        destroyer(p);
    }

    // --- Login ----------------------------------------------------------------------------------

    /**
     * On login: record a crater hammer already carried, bring old saves up to date, and resume the
     * Destroyer fight near the crater or the interlude elsewhere.
     */
    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || StoryMode.off(p.server)) return;
        // Records a carried crater hammer for saves that lack the taken mark; shrine hammers never
        // count.
        if (!CraterHammer.taken(p)) {
            net.minecraft.world.entity.player.Inventory inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (MjolnirItem.fromCrater(inv.getItem(i)) && !CraterHammer.isShrine(inv.getItem(i))) {
                    ChapterProgress.mark2(p, 0x2000L);
                    break;
                }
            }
        }
        migrate(p);
        long f = ChapterProgress.flags2(p);
        net.minecraft.core.BlockPos c = CraterHammer.centre(p.server);
        boolean near = c != null && p.level().dimension() == net.minecraft.world.level.Level.OVERWORLD
                && p.blockPosition().distSqr(c) < 160 * 160;
        if (open(p) && (f & 0x200400L) != 0 && (f & 0x1000L) == 0 && near) {
            // Back near the crater mid-quest: the fight resumes after a short beat.
            later(p, 60, () -> destroyer(p));
        } else if (com.melmelix.pointbreak.Interlude.active(p)) {
            later(p, 40, () -> com.melmelix.pointbreak.Interlude.nextMark(p));
        }
    }

    /** Sets flags that older saves are missing, derived from the flags they do have. */
    static void migrate(ServerPlayer p) {
        long f = ChapterProgress.flags2(p);
        long add = 0;
        // Any of 0x4, 0x8 or 0x10 implies the earlier told and found flags (0x8003).
        if ((f & 0x1cL) != 0)
            add |= 0x8003L;
        // Any of 0x400, 0x800 or 0x1000 implies the later scene flags as well.
        if ((f & 0x1c00L) != 0)
            add |= 0x7e0200L;
        // 0x200 without any of 0x201400 means the interlude stage; its marks are set and its state
        // is dropped.
        if ((f & 0x200L) != 0 && (f & 0x201400L) == 0) {
            add |= 0x7e0000L;
            Interlude.forget(p.getUUID());
        }
        // Written only when something new is added, so an up-to-date save is left untouched.
        if ((f | add) != f) ChapterProgress.mark2(p, add);
    }

    // --- Account hygiene ------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        TASKS.removeIf(t -> t.who.equals(id));
        SAFE_UNTIL.remove(id);
        RESUME_AT.remove(id);
    }

    @SubscribeEvent
    public static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        TASKS.clear();
        SAFE_UNTIL.clear();
        RESUME_AT.clear();
    }

    // --- Admin ------------------------------------------------------------------------------------

    /** Jump the player to beat {@code step} of quest {@code quest}. */
    public static void adminGoto(ServerPlayer p, int quest, int step) {
        // Quests 1 and 2, and early steps of quest 3, drop any running fight first.
        if (quest < 3 || step < 3) callOff(p);
        Perimeter.forget(p.getUUID());
        Interlude.forget(p.getUUID());
        if (quest == 1 && step == 2) command(p.createCommandSourceStack(), p, "perimeter");
        else if (quest == 1 && step == 3) command(p.createCommandSourceStack(), p, "site");
        else if (quest == 1 && step >= 4) HammerVision.start(p);
        else if (quest == 2 && step <= 5) intoJotunheim(p);
        else if (quest == 3 && step <= 1) backAtHammer(p);
        else if (quest == 3 && step == 2) backAtHammer(p);
        else if (quest == 3 && step == 3) {
            ChapterProgress.mark2(p, 0x400000L);
            destroyer(p);
        } else if (quest == 3 && step == 4) {
            // Clears worthy and done so becomeWorthy can run again.
            ChapterProgress.clear2(p.server, p.getUUID(), 0x1800L);
            becomeWorthy(p);
        }
        else if (quest == 3) { ChapterProgress.clear2(p.server, p.getUUID(), 4096L); complete(p); }
    }

    /** Calls off the Destroyer fight and forgets the player's part in it. */
    public static void callOff(ServerPlayer p) {
        DestroyerFight.forget(p.server, p.getUUID());
        DestroyerFight.callOff(p.server);
    }

    // --- /pointbreak <action> [player] — the admin lever -------------------------------------------

    public static int command(CommandSourceStack src, ServerPlayer p, String action) {
        switch (action) {
            case "site" -> {
                BlockPos rest = CraterHammer.rest(p.server);
                if (rest == null) { src.sendFailure(Component.translatable("commands.melmelix.pointbreak.no_site")); return 0; }
                net.minecraft.server.level.ServerLevel ow = p.server.overworld();
                // Loads the rest's chunk; the block checks in standBeside need it present.
                ow.getChunk(rest.getX() >> 4, rest.getZ() >> 4);        // TP needs the ground to exist
                // Looks up rest again; for a null result it would throw, but rest was checked
                // above.
                BlockPos at = standBeside(ow, CraterHammer.rest(p.server));
                p.teleportTo(ow, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, p.getYRot(), 0);
            }
            case "told" -> ChapterProgress.mark2(p, 1L);
            case "brief" -> {
                ChapterProgress.clear2(p.server, p.getUUID(), 1L);
                CastEntity b = bannerAboard(p);
                if (b == null || !p.level().equals(b.level())) {
                    src.sendFailure(Component.translatable("commands.melmelix.pointbreak.no_banner"));
                    return 0;
                }
                PbScene.start(new BannerBriefing(p, b, coords(p.server)));
            }
            case "perimeter" -> {
                net.minecraft.core.BlockPos c = CraterHammer.centre(p.server);
                if (c == null) { src.sendFailure(Component.translatable("commands.melmelix.pointbreak.no_site")); return 0; }
                ChapterProgress.mark2(p, 3L);
                net.minecraft.server.level.ServerLevel ow = p.server.overworld();
                // 34 is the crater ring; 24 more blocks to the south puts the player outside it.
                int x = c.getX(), z = c.getZ() + 34 + 24;
                ow.getChunk(x >> 4, z >> 4);        // ground must exist before the heightmap is asked
                int y = ow.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                p.teleportTo(ow, x + 0.5, y, z + 0.5, 180f, 0);   // south of the crater, facing it
                Perimeter.forget(p.getUUID());
            }
            case "struggle" -> HammerStruggle.start(p);
            case "vision" -> HammerVision.start(p);
            case "gate" -> {
                if (!BifrostGate.start(p, () -> {}, () -> {})) {
                    src.sendFailure(Component.translatable("commands.melmelix.pointbreak.no_site"));
                    return 0;
                }
            }
            case "fall" -> {
                ChapterProgress.clear2(p.server, p.getUUID(), 0x400000L);
                BifrostGate.fallOnly(p);
            }
            case "interlude" -> {
                // Sets the stages up to the return from Jotunheim and clears everything after.
                ChapterProgress.mark2(p, 0x400308L);
                ChapterProgress.clear2(p.server, p.getUUID(), 0x3e1c00L);
                Interlude.forget(p.getUUID());
                callOff(p);
                BifrostGate.putDown(p);
            }
            case "omen" -> Interlude.startOmen(p);
            case "jotunheim" -> intoJotunheim(p);
            case "return" -> { JotunheimTrip.endNow(p); returnFromJotunheim(p); }
            case "destroyer" -> destroyer(p);
            case "worthy" -> becomeWorthy(p);
            case "complete" -> complete(p);
            case "reset" -> {
                JotunheimTrip.endNow(p);   // pull the player out of Jotunheim first
                // Clears every quest flag except 0x4000.
                ChapterProgress.clear2(p.server, p.getUUID(), 0xffbfffL);
                CraterGuard.clear(p.server, p.getUUID());
                Perimeter.forget(p.getUUID());
                Interlude.forget(p.getUUID());
                callOff(p);
            }
            default -> { src.sendFailure(Component.translatable("commands.melmelix.quest.no_stage", action)); return 0; }
        }
        src.sendSuccess(() -> Component.translatable("commands.melmelix.pointbreak.done",
                action, p.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Starts the Jotunheim trip. */
    static void intoJotunheim(ServerPlayer p) {
        if (p.hasDisconnected() || StoryMode.off(p.server)) return;
        JotunheimTrip.start(p);
    }

    /**
     * Back from Jotunheim: to the hammer, unless the Bifrost scene owns the player or a later beat has
     * already run.
     */
    public static void returnFromJotunheim(ServerPlayer player) {
        if (player == null || player.hasDisconnected() || StoryMode.off(player.server)
                || BifrostGate.playing(player)
                || ChapterProgress.has2(player, 0x400200L)
                || ChapterProgress.has2(player, 4096L)) return;
        backAtHammer(player);
    }

    /**
     * Puts the player beside the hammer's rest with a flash and a title, then the loudspeaker warns of
     * what is coming and the Destroyer fight starts.
     */
    public static void backAtHammer(ServerPlayer player) {
        if (player == null || player.hasDisconnected() || StoryMode.off(player.server)) return;
        Interlude.forget(player.getUUID());
        ChapterProgress.mark2(player, 0x308L);
        net.minecraft.core.BlockPos rest = CraterHammer.rest(player.server);
        net.minecraft.server.level.ServerLevel ow = player.server.overworld();
        if (rest != null) {
            // The chunk is loaded before standBeside reads its blocks.
            ow.getChunk(rest.getX() >> 4, rest.getZ() >> 4);
            net.minecraft.core.BlockPos stand = standBeside(ow, CraterHammer.rest(player.server));
            // Face the hammer.
            float yaw = (float) Math.toDegrees(Math.atan2(-(rest.getX() + 0.5 - (stand.getX() + 0.5)),
                    rest.getZ() + 0.5 - (stand.getZ() + 0.5)));
            BifrostGate.move(player, ow, stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, yaw, 20f);
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            // The move should not count as a fall.
            player.fallDistance = 0;
        }
        com.melmelix.cinema.ScreenFx.flash(player, 0xFFFFFF, 30);
        com.melmelix.cinema.ScreenFx.shake(player, 15, 0.4f);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, net.minecraft.sounds.SoundSource.PLAYERS,
                0.6f, 0.6f);
        TitleCard.show(player, Component.translatable("message.melmelix.pointbreak.back.title"),
                Component.translatable("message.melmelix.pointbreak.back.sub"), BEAT);
        player.sendSystemMessage(Component.translatable("message.melmelix.pointbreak.back")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        CraterGuard.clear(player.server, player.getUUID());
        // The warning comes halfway to the fight, at 45 of 90 ticks.
        later(player, 45, () -> Dialogue.line(player,
                Component.translatable("message.melmelix.shield.loudspeaker"),
                Component.translatable("message.melmelix.pointbreak.incoming")));
        later(player, 90, () -> destroyer(player));
        // Marked after the two beats are scheduled; a logout before they run drops them.
        ChapterProgress.mark2(player, 0x620000L);
    }

    private static CastEntity bannerAboard(ServerPlayer p) {
        if (!com.melmelix.helicarrier.Helicarrier.isLevel(p.level())) return null;
        // Fixed box inside the Helicarrier level where the Banner is looked for.
        net.minecraft.world.phys.AABB lab = new net.minecraft.world.phys.AABB(11, 124, -13, 22, 132, 13);
        for (CastEntity c : p.serverLevel().getEntitiesOfClass(CastEntity.class, lab,
                e -> e.isAlive() && e.role() == CastRole.KOLKATA_BANNER)) return c;
        return null;
    }

    /**
     * Suggestions only; command() decides what is valid, and unknown words fail.
     */
    public static final List<String> ACTIONS = List.of("site", "told", "brief", "perimeter", "struggle",
            "vision", "jotunheim", "gate", "return", "fall", "interlude", "omen", "destroyer",
            "worthy", "complete", "reset");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var action = Commands.argument("action", StringArgumentType.word())
                .suggests((ctx, b) -> {
                    for (String a : ACTIONS) b.suggest(a);
                    return b.buildFuture();
                });
        event.getDispatcher().register(QuestAdmin.under(Commands.literal("pointbreak")
            .then(action
                .executes(ctx -> command(ctx.getSource(), ctx.getSource().getPlayerOrException(),
                        StringArgumentType.getString(ctx, "action")))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> command(ctx.getSource(),
                            EntityArgument.getPlayer(ctx, "player"),
                            StringArgumentType.getString(ctx, "action")))))));
    }
}
