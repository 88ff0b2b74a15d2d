package com.melmelix.quest;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.gauntlet.GemType;
import com.melmelix.registry.ModItems;
import com.melmelix.stones.StoneClaims;
import com.melmelix.stones.StoneRules;
import com.melmelix.svartalfheim.AetherLore;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.StoneTracker;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Story progress per artifact quest: whether a quest is done, whether a player
 * bears an artifact, and the retiring of quest items (temporal compass,
 * cognitive tracker) once their quest is done.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StoryProgress {
    private StoryProgress() {}

    /** Server-wide quest state; see {@link #done(ServerPlayer, Milestones.Artifact)}
     *  for the per-player read. */
    public static boolean done(MinecraftServer server, Milestones.Artifact q) {
        // Null server or quest reads as not done, so callers need no null checks of their own.
        if (server == null || q == null) return false;
        // Obtaining the artifact or downing its boss counts everywhere, before any claim rule is
        // consulted.
        if (Milestones.obtained(server, q) || Milestones.bossDown(server, q)) return true;
        // Claims never count for the Tesseract; for the others they count only
        // on single-stone servers.
        if (q == Milestones.Artifact.TESSERACT) return false;
        // Claims are looked up through the overworld, so before it exists the answer is false
        // rather than a lookup on a missing level.
        if (server.overworld() == null) return false;  // no claim store yet
        return !StoneRules.multiple(server) && StoneClaims.any(server, q);
    }

    /** Quest state for one player: under multiple stones only the player's own
     *  claim or passed quest counts; otherwise the server-wide state. */
    public static boolean done(ServerPlayer p, Milestones.Artifact q) {
        if (p == null || q == null) return false;
        // With multiple stones each player has their own progress, and server-wide obtain or boss
        // state is ignored.
        if (StoneRules.multiple(p.server)) {
            return StoneClaims.has(p, q)
                    || QuestProgress.passed(p, q);
        }
        return done(p.server, q);
    }

    /**
     * Whether this player bears the artifact: the recorded obtainer, the
     * registry holder of the artifact or its stone, or (for the Aether) the
     * recorded Aether bearer.
     */
    public static boolean bearer(ServerPlayer p, Milestones.Artifact q) {
        // Matching is by profile name, except the Aether bearer check below, which compares UUIDs.
        String name = p.getGameProfile().getName();
        if (name.equals(Milestones.obtainer(p.server, q))) return true;
        ArtifactRegistry reg = ArtifactRegistry.get(p.server.overworld());
        String key = artifactKey(q);
        GemType gt = gemFor(q);
        // Either the artifact item or its stone, held under this name, makes the player a bearer;
        // MIND and SOUL have no artifact key and match only on the stone.
        if (holds(reg, key, name) || holds(reg, StoneTracker.key(gt), name)) return true;
        if (q == Milestones.Artifact.AETHER)
            return p.getUUID().equals(AetherLore.get(p.server).bearer());
        return false;
    }

    private static boolean holds(ArtifactRegistry reg, String key, String name) {
        if (key == null) return false;
        var e = reg.all().get(key);
        // Only the HELD state counts, so an entry with another state and the same holder name does
        // not make a bearer.
        return e != null && e.state == ArtifactRegistry.State.HELD && name.equals(e.holder);
    }

    /** Registry key of the artifact item itself, if it has one. */
    private static String artifactKey(Milestones.Artifact q) {
        return switch (q) {
            case TESSERACT -> "tesseract";   case ORB -> "orb";
            case AETHER -> "aether";         case EYE -> "eye";
            default -> null;
        };
    }

    /** The stone belonging to each artifact. */
    private static GemType gemFor(Milestones.Artifact q) {
        // The switch names every constant and has no default, so a new Artifact constant stops
        // this compiling until it is mapped.
        return switch (q) {
            case TESSERACT -> GemType.SPACE;   case ORB -> GemType.POWER;
            case AETHER -> GemType.REALITY;    case EYE -> GemType.TIME;
            case MIND -> GemType.MIND;         case SOUL -> GemType.SOUL;
        };
    }

    // --- Retired quest items -------------------------------------------------
    // Once the EYE or MIND quest is done on a single-stone server with story
    // mode on, its quest item is retired and crumbles wherever it is found.

    /** Item → the quest it tracks, or null. */
    public static Milestones.Artifact questOf(ItemStack s) {
        if (s == null || s.isEmpty()) return null;
        if (s.is(ModItems.TEMPORAL_COMPASS.get())) return Milestones.Artifact.EYE;
        if (s.is(ModItems.COGNITIVE_TRACKER.get())) return Milestones.Artifact.MIND;
        return null;
    }

    /** Whether this item's quest is done and the item is retired. */
    public static boolean retired(MinecraftServer server, ItemStack s) {
        Milestones.Artifact q = questOf(s);
        // All three conditions must hold; with multiple stones or story mode off, quest items
        // never crumble.
        return q != null && !StoryMode.off(server) && !StoneRules.multiple(server)
                && done(server, q);
    }

    // --- Boss fights of other players -----------------------------------------

    private static String fightPrefix(Milestones.Artifact q) {
        return switch (q) {
            case EYE -> "sanctum:";
            case MIND -> "westview:";
            default -> null;
        };
    }

    /** True when a non-test fight for this quest is running with fighters
     *  other than this player. */
    public static boolean spasms(ServerPlayer p, Milestones.Artifact q) {
        // Only EYE and MIND have fight ids with a prefix; every other quest always yields false.
        String pre = q == null ? null : fightPrefix(q);
        if (pre == null) return false;
        for (String id : BossFights.ids()) {
            if (!id.startsWith(pre)) continue;
            BossFights.Fight f = BossFights.get(id);
            // A fight counts only with at least one fighter, this player not among them, and not a
            // test fight.
            if (f != null && f.hasFighters() && !f.isFighter(p)
                    && !BossTest.isTestFight(p.server, id)) return true;
        }
        return false;
    }

    /** Crumble a retired item held by the player. True → caller stops. */
    public static boolean crumbleCarried(ServerPlayer p, ItemStack s) {
        if (!retired(p.server, s)) return false;
        var name = s.getHoverName().copy();
        // Setting the count to zero empties the stack in place, so the caller's reference to it
        // becomes empty.
        s.setCount(0);
        told(p, name);
        return true;
    }

    /** A retired item lying on the ground turns to ash, checked once a second.
     *  True → entity discarded, caller stops. */
    public static boolean crumbleDropped(ItemEntity item) {
        if (!(item.level() instanceof ServerLevel sl)) return false;
        // Offset 7 of every 20 ticks spreads the check to once a second and keeps it off the
        // tick-zero boundary.
        if (item.tickCount % 20 != 7 || !retired(sl.getServer(), item.getItem()))
            return false;
        sl.sendParticles(ParticleTypes.ASH, item.getX(), item.getY() + 0.2,
                item.getZ(), 16, 0.2, 0.2, 0.2, 0.02);
        item.discard();
        return true;
    }

    /** Predicate matching currently retired items, or null when none can be. */
    private static Predicate<ItemStack> retiredNow(MinecraftServer server) {
        // Both flags are computed once per sweep, so every stack checked is judged against the
        // same state.
        boolean eye = !StoryMode.off(server) && !StoneRules.multiple(server)
                && done(server, Milestones.Artifact.EYE);
        boolean mind = !StoryMode.off(server) && !StoneRules.multiple(server)
                && done(server, Milestones.Artifact.MIND);
        if (!eye && !mind) return null;  // nothing retirable
        return s -> {
            Milestones.Artifact q = questOf(s);
            // EYE items follow the eye flag, MIND items the mind flag, and any other item never
            // matches.
            return q == Milestones.Artifact.EYE ? eye : q == Milestones.Artifact.MIND && mind;
        };
    }

    private static Component sweep(
            Predicate<ItemStack> retired, Container inv) {
        // Only the last matching name is kept; one message covers every item cleared.
        Component found = null;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (retired.test(s)) {
                found = s.getHoverName().copy();
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // The container is marked changed only when something was actually removed.
        if (found != null) inv.setChanged();
        return found;
    }

    /** Clear retired items from the player's inventory, optionally the ender
     *  chest, the cursor and the accessory slot; one message for all. */
    public static void sweep(ServerPlayer p, boolean endChest) {
        Predicate<ItemStack> retired = retiredNow(p.server);
        if (retired == null) return;
        var name = sweep(retired, p.getInventory());
        if (endChest) {
            var fromChest = sweep(retired, p.getEnderChestInventory());
            // A chest item's name replaces the inventory's; later sources override earlier ones
            // the same way.
            if (fromChest != null) name = fromChest;
        }
        // The item held on the cursor.
        ItemStack c = p.containerMenu.getCarried();
        // The cursor is checked after the inventories, so an item lifted out of a slot is still
        // caught.
        if (retired.test(c)) {
            name = c.getHoverName().copy();
            p.containerMenu.setCarried(ItemStack.EMPTY);
        }
        // The accessory slot is not part of the inventory.
        ItemStack a = AccessorySlot.get(p);
        if (retired.test(a)) {
            name = a.getHoverName().copy();
            AccessorySlot.set(p, ItemStack.EMPTY);
        }
        // The player gets at most one message per sweep however many items went.
        if (name != null) told(p, name);
    }

    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Full sweep on login, ender chest included.
        if (e.getEntity() instanceof ServerPlayer p) sweep(p, true);
    }

    @SubscribeEvent public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Every two seconds, without the ender chest.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Offset 21 of every 40 ticks keeps this sweep off the same tick as the dropped-item
        // check.
        if (p.tickCount % 40 != 21) return;
        sweep(p, false);
    }

    /** Container opened: retired items in any of its slots are cleared. */
    @SubscribeEvent public static void onContainerOpen(PlayerContainerEvent.Open e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Predicate<ItemStack> retired = retiredNow(p.server);
        if (retired == null) return;
        Component found = null;
        for (Slot sl : e.getContainer().slots) {
            ItemStack s = sl.getItem();
            if (retired.test(s)) {
                found = s.getHoverName().copy();
                // Clearing through the slot lets the menu see the change; broadcastChanges then
                // syncs it to the client.
                sl.set(ItemStack.EMPTY);
            }
        }
        if (found != null) {
            told(p, found);
            e.getContainer().broadcastChanges();
        }
    }

    /** Tells the player an item crumbled, with ash, smoke and sound. */
    private static void told(ServerPlayer p, Component name) {
        p.displayClientMessage(Component.translatable(
                "message.melmelix.retired.crumble", name)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
        // The effects play at the player's position, not where the item was.
        ServerLevel sl = p.serverLevel();
        sl.sendParticles(ParticleTypes.ASH, p.getX(), p.getY() + 1.0, p.getZ(),
                24, 0.3, 0.4, 0.3, 0.02);
        sl.sendParticles(ParticleTypes.SMOKE, p.getX(), p.getY() + 1.0, p.getZ(),
                6, 0.2, 0.3, 0.2, 0.01);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.8f, 0.7f);
    }
}
