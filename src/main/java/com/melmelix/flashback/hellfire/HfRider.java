package com.melmelix.flashback.hellfire;

import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.melmelix.rider.Rider;
import com.melmelix.rider.armor.RiderArmor;
import com.melmelix.rider.chain.ChainLasso;
import com.melmelix.rider.chain.ChainManifest;
import com.melmelix.rider.chain.ChainNet;
import com.melmelix.rider.cycle.CycleSummon;
import com.melmelix.rider.cycle.HellCycleEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The show's bridge to the rider mod: holds players in the Rider form, sets
 * their look, and drives the chain and the bike through the rider mod's own
 * calls.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HfRider {
    private HfRider() {}

    // The looks the show can give the held form.
    public static final int LOOK_STUNT = 0;
    public static final int LOOK_STREET = 1;
    public static final int LOOK_LEATHER = 2;
    /** The only look that wears the rider armour pieces. */
    public static final int LOOK_RIDER = 3;

    /** Players the show is holding in the form. */
    private static final Set<UUID> ON = ConcurrentHashMap.newKeySet();
    /** Each player's current look. Re-sent to players who start tracking them. */
    private static final Map<UUID, Integer> LOOK = new ConcurrentHashMap<>();

    /** The rider mod treats a held player in an active show as forced into the form. */
    static {
        // Both the held flag and an active show are required, so a held UUID left over outside a
        // show does not force the form.
        Rider.forced = p -> ON.contains(p.getUUID()) && Hellfire.active(p);
    }

    /** Loading the class runs the hook above. */
    static void init() {}

    /** Hold the form on or drop it. */
    public static void set(ServerPlayer p, boolean on, boolean animate) {
        if (p == null) return;
        if (on) {
            ON.add(p.getUUID());
            // Put out any fire before the form goes on.
            p.clearFire();
            Rider.setFlameOn(p, true, animate);
        } else {
            ON.remove(p.getUUID());
            // The chain is dismissed before the flame goes off; chain() can only manifest while
            // the flame is on.
            chain(p, false);
            Rider.setFlameOn(p, false, animate);
        }
    }

    public static boolean on(ServerPlayer p) { return p != null && ON.contains(p.getUUID()); }

    // -- The form's look -- //

    /** Set the form's look, send it to clients and dress the armour slots to match. */
    public static void look(ServerPlayer p, int look) {
        if (p == null) return;
        LOOK.put(p.getUUID(), look);
        // The look is stored before it is sent, so viewers who start tracking later get it from
        // onStartTracking.
        Ch6Net.look(p, look);
        // Only the rider look wears the armour; every other look clears the slots.
        boolean armour = look == LOOK_RIDER;
        p.setItemSlot(EquipmentSlot.CHEST, armour ? new ItemStack(RiderArmor.JACKET.get()) : ItemStack.EMPTY);
        p.setItemSlot(EquipmentSlot.LEGS, armour ? new ItemStack(RiderArmor.TROUSERS.get()) : ItemStack.EMPTY);
        p.setItemSlot(EquipmentSlot.FEET, armour ? new ItemStack(RiderArmor.BOOTS.get()) : ItemStack.EMPTY);
    }

    /** The form's current look. */
    public static int look(ServerPlayer p) {
        // A player with no stored look reads as LOOK_STUNT; a null player reads as 0, the same
        // value.
        return p == null ? 0 : LOOK.getOrDefault(p.getUUID(), LOOK_STUNT);
    }

    /** Put one rider armour piece into its slot; other slots are left alone. */
    public static void piece(ServerPlayer p, EquipmentSlot slot) {
        ItemStack s = switch (slot) {
            case FEET -> new ItemStack(RiderArmor.BOOTS.get());
            case LEGS -> new ItemStack(RiderArmor.TROUSERS.get());
            case CHEST -> new ItemStack(RiderArmor.JACKET.get());
            // Any slot other than feet, legs or chest yields an empty stack, and the slot is left
            // untouched.
            default -> ItemStack.EMPTY;
        };
        if (!s.isEmpty()) p.setItemSlot(slot, s);
    }

    /** Manifest or dismiss the chain. It only manifests while the form is on. */
    public static void chain(ServerPlayer p, boolean on) {
        if (p == null) return;
        boolean has = ChainManifest.has(p);
        if (on && !has && Rider.isFlameOn(p)) {
            // Manifest it, then swap it into the selected hotbar slot.
            ChainManifest.toggle(p);
            Inventory inv = p.getInventory();
            // Only the first chain found outside the selected slot is swapped in, and the loop
            // stops after that swap.
            for (int i = 0; i < inv.items.size(); i++) {
                if (i != inv.selected && ChainManifest.isChain(inv.getItem(i))) {
                    ItemStack chain = inv.getItem(i);
                    inv.setItem(i, inv.getItem(inv.selected));
                    inv.setItem(inv.selected, chain);
                    break;
                }
            }
        } else if (!on && has) ChainManifest.dismiss(p);
    }

    /** The entity the player's chain lasso currently holds. */
    public static LivingEntity lassoTarget(ServerPlayer p) {
        return p == null ? null : ChainLasso.target(p);
    }

    public static void lassoEnd(ServerPlayer p) { if (p != null) ChainLasso.end(p); }

    /**
     * End any lasso and show the chain thrown at {@code target} for
     * {@code lockTicks}; with no target it is drawn to the player's hand.
     */
    public static void chainTo(ServerPlayer p, Entity target, int lockTicks) {
        if (p == null || p.connection == null) return;
        ChainLasso.end(p);
        // With no target the chain aims at the hand; with a target it aims at 55% of the target's
        // height, for example 1.8 × 0.55 = 0.99 above its feet.
        Vec3 at = target == null ? ChainLasso.hand(p)
                : target.position().add(0, target.getBbHeight() * 0.55, 0);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new ChainNet.LassoPayload(p.getId(),
                        target == null ? 5 : 3,
                        target == null ? -1 : target.getId(),
                        at.x, at.y, at.z,
                        Math.max(1, target == null ? 8 : lockTicks), 1.0f));
    }

    /** Send the chain back to rest at the player's hand. */
    public static void chainRest(ServerPlayer p) {
        if (p == null || p.connection == null) return;
        Vec3 at = ChainLasso.hand(p);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new ChainNet.LassoPayload(p.getId(), 0, -1, at.x, at.y, at.z, 1, 1.0f));
    }

    // -- The ride -- //

    /** The player's bike, summoned if needed, emptied and placed on the mark. */
    public static HellCycleEntity bike(Hellfire.Show s, ServerPlayer p, Vec3 at, float yaw) {
        if (p == null) return null;
        BikeArrive.cancel(p); // stop any pending arrival; the show places the bike itself
        HellCycleEntity c = CycleSummon.current(p);
        if (c == null) {
            // Summoning can still yield no bike, so c is checked again and the method may return
            // null.
            CycleSummon.summonFor(p);
            c = CycleSummon.current(p);
        }
        if (c != null) {
            c.ejectPassengers();
            // Gravity is turned back on and motion zeroed, so the bike settles on the mark instead
            // of keeping its earlier flight.
            c.setNoGravity(false);
            c.moveTo(at.x, at.y, at.z, yaw, 0);
            c.setYHeadRot(yaw);
            c.yBodyRot = yaw;
            c.setDeltaMovement(Vec3.ZERO);
            c.addTag("melmelix_hellfire");
        }
        return c;
    }

    /** The player's current bike, if any. */
    public static HellCycleEntity bike(ServerPlayer p) {
        return p == null ? null : CycleSummon.current(p);
    }

    /** Remove the player's bike. */
    public static void unbike(ServerPlayer p) {
        if (p == null) return;
        BikeArrive.cancel(p);
        HellCycleEntity c = CycleSummon.current(p);
        if (c != null) {
            c.ejectPassengers();
            c.discard();
        }
    }

    /** Drop the form, the chain, the bike and the rider armour, and reset the look. */
    public static void clear(ServerPlayer p) {
        if (p == null) return;
        // Both entries are removed before any cleanup call, so the player is no longer held even
        // if a step below throws.
        boolean was = ON.remove(p.getUUID());
        Integer look = LOOK.remove(p.getUUID());
        try {
            unbike(p);
            // The chain is dismissed if the form was held or if the player still has a chain.
            if (was || ChainManifest.has(p)) ChainManifest.dismiss(p);
            if (was && Rider.isFlameOn(p)) Rider.setFlameOn(p, false, false);
            // Only the rider look put armour on, so only then is it taken off.
            if (look != null && look == LOOK_RIDER) {
                p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                p.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
                p.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
            }
            // The client is reset to the stunt look and the burn is set to zero even when nothing
            // was held.
            Ch6Net.look(p, LOOK_STUNT);
            Ch6Net.burn(p, 0, 0);
        } catch (RuntimeException e) {
            // Cleanup must not fail the exit; log and carry on.
            Hellfire.LOG.warn("Infinity Bound: couldn't take the flashback's Rider form off a player", e);
        }
    }

    /** A player joining outside an active show loses any held form and look. */
    static void onLogin(ServerPlayer p) {
        // Clearing here keeps a held UUID from a show that has ended from carrying over into the
        // next one.
        if (!Hellfire.active(p)) { ON.remove(p.getUUID()); LOOK.remove(p.getUUID()); }
    }

    /** A player who starts tracking someone in the flashback is sent that player's look. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer viewer
                && Flashback.isLevel(target.level())) {
            Integer look = LOOK.get(target.getUUID());
            if (look != null) PacketDistributor.sendToPlayer(viewer, new Ch6Net.Look(target.getUUID(), look));
        }
    }
}
