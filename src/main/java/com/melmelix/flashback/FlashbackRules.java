package com.melmelix.flashback;

import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.world.TeleportLock;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Session rules, scoped to {@link Flashback#isLevel level}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class FlashbackRules {

    /**
     * Server start can fire more than once per JVM, such as reopening a single-player world; the
     * flag stops a second lock from being added.
     */
    private static boolean registered;

    private FlashbackRules() {}

    /** Registered once: players in the flashback level can't be teleported unless a session is moving them. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        if (registered) return;
        registered = true;
        // The lock yields while Sessions.moving is true so the session's own transfers go through.
        TeleportLock.add(p -> Flashback.isLevel(p.level()) && !Sessions.moving(p));
    }

    /** Operators in creative may drop items freely. */
    private static boolean exempt(Player p) { return p.isCreative() && p.hasPermissions(2); }

    /** Keeps players fed and catches those who fall below the set. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Flashback.isLevel(p.level()) || !p.isAlive()) return;
        // Topped up once a second, every 20 ticks, rather than every tick.
        if (p.tickCount % 20 == 0) {
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(5f);
        }
        // Called every tick, before the fall check.
        Sessions.footed(p);
        // Falling below y 2 counts as leaving the set. Players being moved are skipped so a
        // transfer in progress is not undone.
        if (p.getY() < 2 && !p.isSpectator() && !p.isCreative() && !Sessions.moving(p)) {
            StorySession s = Sessions.of(p);
            // Hellfire handles its own falls.
            if (!Hellfire.active(p)) {
                // Outside a session the player is sent home rather than respawned in the story.
                if (s != null) Sessions.voidFall(s, p);
                else Stash.sendHome(p, null);
            }
        }
    }

    /** Nothing can be tossed out of the inventory here. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onToss(ItemTossEvent event) {
        Player p = event.getPlayer();
        if (p.level().isClientSide || !Flashback.isLevel(p.level()) || exempt(p)) return;
        // Cancel the toss and put the stack back in the inventory.
        ItemStack tossed = event.getEntity().getItem().copy();
        event.setCanceled(true);
        if (!tossed.isEmpty() && !p.getInventory().add(tossed)) {
            // Full inventory: fall back to the selected slot if it is empty.
            if (p.getInventory().getSelected().isEmpty()) p.getInventory().setItem(p.getInventory().selected, tossed);
        }
        // Pushes the restored inventory to the client, which already showed the item gone.
        p.inventoryMenu.broadcastChanges();
    }

    /** Death keeps nothing: no drops, no experience. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        // High priority cancels drops before normal-priority listeners see them.
        if (!event.getEntity().level().isClientSide && Flashback.isLevel(event.getEntity().level()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onXp(LivingExperienceDropEvent event) {
        if (!event.getEntity().level().isClientSide && Flashback.isLevel(event.getEntity().level()))
            event.setCanceled(true);
    }

    /** No player-on-player damage. Damage from anything else still lands. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim) || !Flashback.isLevel(victim.level())) return;
        Entity by = event.getSource().getEntity(), direct = event.getSource().getDirectEntity();
        // Blocks both a player hitting directly and projectiles they own; self-inflicted damage
        // passes.
        if (by instanceof Player && by != victim
                || direct instanceof Player && direct != victim)
            event.setCanceled(true);
    }
}
