package com.melmelix.vibranium;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.serum.armor.SuperSoldierArmor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The shield from the wearer's point of view.
 *
 * These events run on the server: they remember the hand the shield was last
 * held in, sync the holstered shield's look to everybody else, and pull a
 * dropped shield back to its owner.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShieldHolster {

    /** Pull radius for a dropped shield. */
    public static final double MAGNET_RANGE = 4.0;
    /** How far it must get from the owner before the magnet may pull it back. */
    public static final double LEAVE_RANGE = 5.5;

    /**
     * Persistent-data keys. HAND survives death through onClone; OWNER and LEFT live on dropped
     * item entities.
     */
    private static final String HAND = "melmelix_shield_hand";
    private static final String OWNER = "melmelix_shield_owner";
    private static final String LEFT = "melmelix_shield_left";
    /**
     * The last holster look sent for each player, so that packets go out only when the look
     * changes. It is cleared on respawn and dimension change to force a resend.
     */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    private ShieldHolster() {}

    public static int lastHand(Player p) {
        // Any stored value other than 1, including a missing key, reads as main hand (0).
        return p.getPersistentData().getByte(HAND) == 1 ? 1 : 0;
    }

    public static void setLastHand(Player p, InteractionHand hand) {
        p.getPersistentData().putByte(HAND, (byte) (hand == InteractionHand.OFF_HAND ? 1 : 0));
    }

    /** Flag a dropped shield with its owner. */
    public static void markOwner(ItemEntity item, UUID owner, boolean left) {
        if (item == null || owner == null) return;
        var tag = item.getPersistentData();
        tag.putUUID(OWNER, owner);
        tag.putBoolean(LEFT, left);
    }

    /** The shield's owner: the flagged one, else the thrower if a player. */
    public static UUID ownerOf(ItemEntity item) {
        var tag = item.getPersistentData();
        if (tag.hasUUID(OWNER)) return tag.getUUID(OWNER);
        Entity thrower = item.getOwner();
        // Without a flag, ownership falls back to the thrower; a non-player thrower or none means
        // there is no owner and no magnet pull.
        return thrower instanceof Player p ? p.getUUID() : null;
    }

    /**
     * The look of a stowed shield for a serum wearer holding none in hand:
     * 1 intact or 2 broken, plus 4 for foil; -1 when there is nothing to show.
     */
    public static int holsterLook(Player p) {
        if (!CoreSlot.serumWorn(p)) return -1;
        if (VibraniumShieldItem.is(p.getMainHandItem()) || VibraniumShieldItem.is(p.getOffhandItem())) return -1;
        for (ItemStack s : p.getInventory().items) {
            if (VibraniumShieldItem.is(s)) {
                int style = VibraniumShieldItem.broken(s) ? 2 : 1;
                // Bit flags for the client: bits 0–1 hold the style and bit 2 holds foil, for
                // example broken and foil gives 6. Only the first shield in the main inventory is
                // shown.
                return style | (s.hasFoil() ? 4 : 0);
            }
        }
        return -1;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;

        ThrownVibraniumShield.releaseTick(p);

        // Remember the hand the shield was last held in; the main hand wins.
        if (VibraniumShieldItem.is(p.getMainHandItem())) {
            // Writes only when the value changes, so persistent data is not rewritten every tick.
            if (lastHand(p) != 0) setLastHand(p, InteractionHand.MAIN_HAND);
        } else if (VibraniumShieldItem.is(p.getOffhandItem())) {
            if (lastHand(p) != 1) setLastHand(p, InteractionHand.OFF_HAND);
        }

        // Checked every 4 ticks, so a holster change may reach clients up to 3 ticks late.
        if (p.tickCount % 4 == 0) {
            int look = p.isSpectator() ? -1 : holsterLook(p);
            Integer sent = SENT.get(p.getUUID());
            // Comparing with != unboxes the Integer, so the null check has to come first.
            if (sent == null || sent != look) {
                SENT.put(p.getUUID(), look);
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                        new ShieldNetwork.Holster(p.getId(), look));
            }
        }

        // Pull a dropped shield back to its owner.
        if (p.tickCount % 2 == 0 && p.isAlive() && !p.isSpectator()) magnet(p);
    }

    private static void magnet(ServerPlayer p) {
        boolean magnets = SuperSoldierArmor.hasMagnets(p) && CoreSlot.serumWorn(p);
        // Searches a little wider than the pull radius so that LEAVE_RANGE can still be detected;
        // magnet armor widens it to 16.
        double look = magnets ? 16.0 : MAGNET_RANGE + 2.5;
        for (ItemEntity e : p.level().getEntitiesOfClass(ItemEntity.class,
                p.getBoundingBox().inflate(look),
                e -> e.isAlive() && VibraniumShieldItem.is(e.getItem()))) {
            if (!p.getUUID().equals(ownerOf(e))) continue;

            var tag = e.getPersistentData();
            // Measured from the middle of the player's body, not the feet.
            double dist = e.position().distanceTo(p.position().add(0, p.getBbHeight() * 0.5, 0));
            if (!tag.getBoolean(LEFT)) {
                // Mark it as having left once it is far enough away; until
                // then it is not pulled.
                if (dist > LEAVE_RANGE) {
                    tag.putBoolean(LEFT, true);
                    // A shield with no flag is claimed by the thrower here, so later ownership
                    // checks no longer depend on the thrower reference.
                    if (!tag.hasUUID(OWNER)) tag.putUUID(OWNER, p.getUUID());
                }
                continue;
            }
            // Sneaking is how you drop it for real.
            if (!magnets || dist > MAGNET_RANGE || p.isShiftKeyDown()) continue;
            // Leaves an airborne shield alone for its first 40 ticks, so a fresh toss arcs before
            // being pulled.
            if (!e.onGround() && e.tickCount <= 40) continue;

            ThrownVibraniumShield.magnetPull(p, e);
            return; // One at a time.
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target)
                || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        int look = holsterLook(target);
        // A newly tracking viewer has nothing to clear, so only a visible look is sent.
        if (look >= 0) {
            PacketDistributor.sendToPlayer(viewer, new ShieldNetwork.Holster(target.getId(), look));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().getUUID());
        ThrownVibraniumShield.forget(event.getEntity().getUUID());
        ShieldParry.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        var old = event.getOriginal().getPersistentData();
        if (old.contains(HAND)) {
            // Carries the remembered hand over to the new player entity after death or a return
            // from the End.
            event.getEntity().getPersistentData().putByte(HAND, old.getByte(HAND));
        }
    }
}
