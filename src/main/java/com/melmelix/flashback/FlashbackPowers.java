/*
 * Decides which gem abilities a player may use in the flashback and equips serum and gear as the
 * player's story stage rises. On the client, stage and inSession read the synced mirror in
 * FlashbackState; on the server, they read the player's StorySession. forbids and forcedMax build
 * on both through applies, which exempts creative and spectator players. grantSerum and giveGear
 * raise the stored stage before equipping, while refresh re-equips from the stored stage without
 * changing it. Equipping clears a carried copy out of the inventory first, so the player doesn't
 * end up with the item twice.
 */
package com.melmelix.flashback;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.panther.PantherUnlock;
import com.melmelix.panther.TempLoadout;
import com.melmelix.serum.SerumRegistry;
import com.melmelix.serum.armor.SuperSoldierArmor;
import com.melmelix.vibranium.ThrownVibraniumShield;
import com.melmelix.vibranium.VibraniumShields;
import com.melmelix.watcher.WatcherPowers;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Which serum abilities a player may use inside a flashback, and the serum and gear handed out as the story advances.
 */
public final class FlashbackPowers {

    private FlashbackPowers() {}

    /**
     * Declaration order gives the ordinals mirrored in FlashbackState.stage, and stage() clamps
     * that ordinal to 0..2, so reordering or adding constants changes what the client sees.
     */
    public enum Stage { NONE, SERUM, FULL }

    /**
     * Every serum ability. At full stage all of these are allowed except Rally.
     */
    private static final Set<GemAbility> SERUM_ALL = EnumSet.of(
            GemAbility.SERUM_COMBAT, GemAbility.SERUM_SLAM, GemAbility.SERUM_DISARM, GemAbility.SERUM_DOUBLE_JUMP, GemAbility.SERUM_BACKFLIP, GemAbility.SERUM_ROLL, GemAbility.SERUM_SHIELD_LANDING, GemAbility.SERUM_RALLY, GemAbility.SERUM_TACTICAL_FOCUS, GemAbility.SERUM_VAULT_EXECUTE, GemAbility.SERUM_KINETIC_SLAM, GemAbility.SERUM_SHIELD_SLIDE, GemAbility.SERUM_WALL_RUN, GemAbility.SERUM_SHIELD_CHARGE);

    /**
     * What is allowed right after the serum: fighting and moving around.
     */
    private static final Set<GemAbility> SERUM_EARLY = EnumSet.of(
            GemAbility.SERUM_COMBAT, GemAbility.SERUM_DOUBLE_JUMP, GemAbility.SERUM_BACKFLIP, GemAbility.SERUM_ROLL, GemAbility.SERUM_WALL_RUN);

    public static Stage stage(Player p) {
        if (p == null) return Stage.NONE;
        // The client has no session object, so it uses the synced ordinal clamped into range: a
        // stored 5 reads as FULL and a stored -1 reads as NONE.
        if (p.level().isClientSide) return FlashbackState.inSession ? Stage.values()[Math.max(0, Math.min(2, FlashbackState.stage))] : Stage.NONE;
        // A server-side player that is not a ServerPlayer gets no session and so reads as NONE.
        StorySession s = p instanceof ServerPlayer sp ? Sessions.of(sp) : null;
        return s == null ? Stage.NONE : s.stageOf(p.getUUID());
    }

    public static boolean inSession(Player p) {
        if (p == null) return false;
        // On the client the player must also be in the flashback level, so a flag left set after
        // leaving the level reads false.
        if (p.level().isClientSide) return FlashbackState.inSession && Flashback.isLevel(p.level());
        return p instanceof ServerPlayer sp && Sessions.of(sp) != null;
    }

    private static boolean applies(Player p) {
        if (p == null || p.isCreative() || p.isSpectator()) return false;
        // On the client only the flashback level counts; on the server a player with a session is
        // covered even outside that level.
        return Flashback.isLevel(p.level()) || (!p.level().isClientSide && inSession(p));
    }

    /** Is this gem ability forbidden? In watcher places the watcher rules decide; otherwise the player's stage does. */
    public static boolean forbids(Player p, GemAbility ability) {
        // A null ability, or a player the rules don't cover, is never forbidden.
        if (ability == null || !applies(p)) return false;
        // The watcher check runs before the loadout and stage checks, so in watcher places it
        // overrides both.
        if (WatcherPowers.inWatcherPlaces(p)) return WatcherPowers.stoneAbility(ability);
        if (TempLoadout.active(p) && PantherUnlock.of(ability) != null) return false; // the loadout lends these while it runs
        // Example: at SERUM, SERUM_SLAM is missing from SERUM_EARLY and so is forbidden. At FULL,
        // SERUM_RALLY is forbidden, as is any ability outside SERUM_ALL.
        return switch (stage(p)) {
            case NONE -> true;
            case SERUM -> !SERUM_EARLY.contains(ability);
            case FULL -> !SERUM_ALL.contains(ability) || ability == GemAbility.SERUM_RALLY;
        };
    }

    public static boolean forcedMax(Player p) {
        // True once the rules apply and the player has reached SERUM or FULL.
        return applies(p) && stage(p) != Stage.NONE;
    }

    public static void grantSerum(ServerPlayer p) {
        StorySession s = Sessions.of(p);
        if (p == null || s == null) return;
        // The stage is stored before equipping, so a later refresh reproduces what is worn here;
        // without a session nothing changes.
        s.raiseStage(p, Stage.SERUM);
        wearSerum(p);
    }

    public static void giveGear(ServerPlayer p) {
        StorySession s = Sessions.of(p);
        if (p == null || s == null) return;
        // FULL includes the serum, so both the serum and the gear are put on.
        s.raiseStage(p, Stage.FULL);
        wearSerum(p);
        wearGear(p);
    }

    /** Puts back on whatever the player's stage entitles them to. */
    public static void refresh(ServerPlayer p) {
        StorySession s = Sessions.of(p);
        if (p == null || s == null) return;
        // Only the stored stage is read here: a player at SERUM gets the serum back but no armour
        // or shield.
        Stage st = s.stageOf(p.getUUID());
        if (st != Stage.NONE) wearSerum(p);
        if (st == Stage.FULL) wearGear(p);
    }

    /** Moves the serum into the core slot, taking one carried copy out of the inventory so it isn't doubled. */
    private static void wearSerum(ServerPlayer p) {
        // If the serum is already worn, the inventory is left untouched.
        if (CoreSlot.serumWorn(p)) return;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Clears the whole first slot that holds serum, then stops.
            if (CoreSlot.isSerum(inv.getItem(i))) { inv.setItem(i, ItemStack.EMPTY); break; }
        }
        // The core slot always gets a fresh single serum, whether or not a carried one was found.
        CoreSlot.set(p, new ItemStack(SerumRegistry.SUPER_SOLDIER_SERUM.get()));
    }

    /** Puts on the armour and repairs every carried shield; a new shield goes in the offhand only if none is carried or thrown. */
    private static void wearGear(ServerPlayer p) {
        wear(p, EquipmentSlot.HEAD, SuperSoldierArmor.HELMET.get());
        wear(p, EquipmentSlot.CHEST, SuperSoldierArmor.CHESTPLATE.get());
        wear(p, EquipmentSlot.LEGS, SuperSoldierArmor.LEGGINGS.get());
        wear(p, EquipmentSlot.FEET, SuperSoldierArmor.BOOTS.get());
        Item shield = VibraniumShields.VIBRANIUM_SHIELD.get();
        Inventory inv = p.getInventory();
        boolean found = false;
        // Scans the full container, offhand included, so every vibranium shield stack is repaired,
        // and a shield already in the offhand counts as found.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(shield)) { st.setDamageValue(0); found = true; }
        }
        // A shield still out after a throw counts as carried, so a throw followed by a refresh
        // does not hand out a second shield.
        if (!found && !shieldInFlight(p)) {
            ItemStack off = p.getOffhandItem();
            if (!off.isEmpty()) {
                p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                // If the inventory is full, the displaced offhand item is discarded and only
                // logged.
                if (!inv.add(off)) Sessions.LOGGER.debug("Infinity Bound: a flashback item had no room and was let go");
            }
            p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(shield));
        }
        // Syncs the changed slots to the client.
        p.inventoryMenu.broadcastChanges();
    }

    /** Whether a shield thrown by this player is still out nearby. */
    private static boolean shieldInFlight(ServerPlayer p) {
        // Only shields within 96 blocks of the player's bounding box are seen. Ownership is read
        // from the "Owner" UUID in the entity's saved data.
        for (ThrownVibraniumShield t : p.serverLevel().getEntitiesOfClass(ThrownVibraniumShield.class, p.getBoundingBox().inflate(96.0))) {
            if (t.isRemoved()) continue;
            CompoundTag tag = t.saveWithoutId(new CompoundTag());
            if (tag.hasUUID("Owner") && p.getUUID().equals(tag.getUUID("Owner"))) return true;
        }
        return false;
    }

    private static void wear(ServerPlayer p, EquipmentSlot slot, Item piece) {
        ItemStack worn = p.getItemBySlot(slot);
        // The right piece already worn is only repaired; the inventory is not touched.
        if (worn.is(piece)) { worn.setDamageValue(0); return; }
        Inventory inv = p.getInventory();
        ItemStack carried = ItemStack.EMPTY;
        // Searches only the main item list, not the armour or offhand slots, and takes the first
        // matching stack.
        for (int i = 0; i < inv.items.size(); i++) {
            if (inv.items.get(i).is(piece)) { carried = inv.items.get(i); inv.items.set(i, ItemStack.EMPTY); break; }
        }
        // The carried slot was already cleared, which frees room for the displaced piece. If the
        // inventory is still full, that piece is lost and only logged.
        if (!worn.isEmpty() && !inv.add(worn)) Sessions.LOGGER.debug("Infinity Bound: a flashback item had no room and was let go");
        // A carried piece is reused before a new one is made, so the player never holds a spare.
        ItemStack put = carried.isEmpty() ? new ItemStack(piece) : carried;
        put.setDamageValue(0);
        p.setItemSlot(slot, put);
    }
}
