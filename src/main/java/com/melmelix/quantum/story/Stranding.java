package com.melmelix.quantum.story;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.flashback.Flashback;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.RealmReset;
import com.melmelix.quantum.realm.survival.RealmSurvival;
import com.melmelix.quantum.resize.Resize;
import com.melmelix.quest.QuestProgress;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps a stranded player in the quantum realm: travel out is refused and respawns are pinned to
 * the realm. Creative and spectator players are exempt, as are players carried by a flashback or
 * being evacuated.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Stranding {
    private Stranding() {}

    /** Tick at which each player was last told there is no way out, to rate-limit the message. */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    /** Whether the player is held in the realm. */
    public static boolean holds(ServerPlayer p) {
        // Null, creative and spectator players are never held, and a stranded player is held only
        // while actually inside the realm level.
        return p != null && !p.isCreative() && !p.isSpectator()
                && QuantumRealm.isLevel(p.level())
                && QuantumQuest.stranded(p);
    }

    /** Refuses leaving the realm, telling the player why; false if leaving is allowed. */
    public static boolean refuse(ServerPlayer p) {
        // An evacuation in progress overrides stranding, so the reset can move the player out.
        if (!holds(p) || RealmReset.evacuating(p)) return false;
        tell(p);
        return true;
    }

    /** The actionbar line, shown at most once every 40 ticks. */
    static void tell(ServerPlayer p) {
        int now = p.server.getTickCount();
        Integer last = TOLD.get(p.getUUID());
        // Uses server ticks: with the last message at tick 100, the next one shows no sooner than
        // tick 141.
        if (last != null && now - last <= 40) return;
        TOLD.put(p.getUUID(), now);
        p.displayClientMessage(Component.translatable("message.melmelix.stranded.no_way")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /** Items taken from the player when stranded: the belt, all three discs and the locator. */
    private static boolean taken(Item i) {
        return i == BeltRegistry.QUANTUM_BELT.get()
                || i == BeltRegistry.SHRINK_DISC.get()
                || i == BeltRegistry.GROW_DISC.get()
                || i == BeltRegistry.SUBATOMIC_DISC.get()
                || i == StoryRegistry.SIGNAL_LOCATOR.get();
    }

    /** Takes the story gear from the player and returns one of each kind taken, for display. Gear
     *  is recorded with {@link GearReturn} so it can be given back later. */
    public static List<ItemStack> strip(ServerPlayer p) {
        List<ItemStack> shown = new ArrayList<>();
        List<Item> kinds = new ArrayList<>();
        List<ItemStack> kept = new ArrayList<>();
        ItemStack belt = QuantumBelt.find(p);
        // The worn belt is handled apart from inventory copies because its discs and suit state
        // live on the player, not in a loose stack.
        boolean wornBelt = !belt.isEmpty();
        if (wornBelt) {
            int red = QuantumBelt.discs(p, true);
            int blue = QuantumBelt.discs(p, false);
            // A resize is undone before the suit is removed so the player is not left scaled
            // without the belt.
            if (QuantumBelt.resizing(p)) Resize.reset(p);
            QuantumBelt.setSuited(p, false);

            shown.add(belt.copyWithCount(1));
            kinds.add(belt.getItem());
            if (red > 0) {
                shown.add(new ItemStack(BeltRegistry.SHRINK_DISC.get()));
                kinds.add(BeltRegistry.SHRINK_DISC.get());
            }
            if (blue > 0) {
                shown.add(new ItemStack(BeltRegistry.GROW_DISC.get()));
                kinds.add(BeltRegistry.GROW_DISC.get());
            }

            // The belt is looked up again after setSuited so the kept copy reflects the unsuited
            // state.
            kept.add(QuantumBelt.find(p).copy());
            CoreSlot.set(p, ItemStack.EMPTY);
        }
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !taken(s.getItem())) continue;
            // A kind already shown from the worn belt is not shown twice, but every matching stack
            // is still removed.
            if (!kinds.contains(s.getItem())) {
                kinds.add(s.getItem());
                shown.add(s.copyWithCount(1));
            }
            // Only items GearReturn accepts are recorded for return; other taken items are simply
            // removed.
            if (GearReturn.gear(s.getItem())) kept.add(s.copy());
            inv.setItem(i, ItemStack.EMPTY);
        }
        // Pushes the cleared slots to the client straight away.
        p.inventoryMenu.broadcastChanges();
        GearReturn.record(p, kept, wornBelt);
        ChapterProgress.setMark(p, "qm.stranded");
        ChapterProgress.setMark(p, "qm.tracker_gone");
        QuestProgress.dirty(p);
        // Tracker sync runs server-wide because this player's tracker is now gone for everyone who
        // saw it.
        StoryGate.sync(p, false);
        StoryGate.syncTrackers(p.server, false);
        return shown;
    }

    /** The realm's landing point as a block position. */
    static BlockPos landing() {
        Vec3 l = QuantumRealm.landing();
        return BlockPos.containing(l.x, l.y, l.z);
    }

    /** Pins the player's respawn to the realm's landing point. */
    static void pinRespawn(ServerPlayer p) {
        // Forced so the respawn holds without a bed or anchor; the final flag suppresses the
        // spawn-set message.
        p.setRespawnPosition(QuantumRealm.KEY, landing(), 0.0F, true, false);
    }

    /** Marks the player stranded, pins the respawn when in the realm and shows the stranded title. */
    public static void strand(ServerPlayer p) {
        ChapterProgress.setMark(p, "qm.stranded");
        QuantumQuest.mark(p, "qm.guardian");
        if (QuantumRealm.isLevel(p.level())) pinRespawn(p);
        // Timing is set before the texts are sent: 20 ticks fade in, 90 stay, 40 fade out.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 90, 40));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("title.melmelix.stranded.sub")
                        .withStyle(ChatFormatting.GRAY)));
        // The title is sent after the subtitle, since sending the title is what shows both.
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("title.melmelix.stranded")
                        .withStyle(ChatFormatting.DARK_PURPLE)));
        StoryGate.sync(p, false);
        QuestProgress.dirty(p);
    }

    /** Runs at the highest priority and also receives already-canceled events. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && holds(p) && !QuantumRealm.isLevel(event.getDimension())
                && !Flashback.carrying(p)
                && !RealmReset.evacuating(p)) {
            // Flashback carrying and evacuation are exempt, so those moves can still leave the
            // realm.
            event.setCanceled(true);
            tell(p);
        }
    }

    /** A held player without a realm home respawns at the landing point. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && holds(p) && !RealmSurvival.hasRealmHome(p)) {
            pinRespawn(p);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A stranded player has lost the tracker too.
        if (event.getEntity() instanceof ServerPlayer sp
                && QuantumQuest.has(sp, "qm.stranded")
                && !QuantumQuest.has(sp, "qm.tracker_gone")) {
            ChapterProgress.setMark(sp, "qm.tracker_gone");
            StoryGate.sync(sp, false);
        }
        if (!(event.getEntity() instanceof ServerPlayer p) || !QuantumQuest.stranded(p)) return;
        // Backfill the guardian mark for stranded players that lack it.
        if (!QuantumQuest.has(p, "qm.guardian")) QuantumQuest.mark(p, "qm.guardian");
        // Re-pins on login in case the respawn point was lost while offline, again deferring to a
        // realm home.
        if (QuantumRealm.isLevel(p.level()) && !RealmSurvival.hasRealmHome(p)) pinRespawn(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TOLD.remove(event.getEntity().getUUID());
    }
}
