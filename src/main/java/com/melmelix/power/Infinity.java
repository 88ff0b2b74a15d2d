package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.npc.NpcEntity;
import com.melmelix.registry.ModComponents;
import com.melmelix.reset.OldUniverse;
import com.melmelix.world.ModAdvancements;
import com.melmelix.world.StoneTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The Infinity powers that need all six stones:
 * <ul>
 *   <li><b>Snap</b> — turns a random half of all living beings to dust,
 *       then burns the gauntlet.</li>
 *   <li><b>Reverse Snap</b> — returns everyone held in the Soul Realm.</li>
 *   <li><b>Destroy the Stones</b> — destroys the socketed stones, empties
 *       the gauntlet's sockets, burns it and binds it to its wielder.</li>
 * </ul>
 * Each charges for five seconds before taking effect. A bound gauntlet is
 * kept in its wielder's main hand.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Infinity {

    /** Ticks to charge an Infinity power. */
    public static final int CHARGE_TICKS = 100;

    private Infinity() {}

    /** A charge in progress: which ability, and when the charge began. */
    private record Charge(GemAbility ability, int startTick) {}

    /** In-progress charges. */
    private static final Map<UUID, Charge> CHARGING = new HashMap<>();

    /** Registers the three Infinity handlers. */
    public static void register() {
        for (final GemAbility ability : List.of(
                GemAbility.SNAP,
                GemAbility.DESTROY_STONES,
                GemAbility.REVERSE_SNAP)) {
            ServerAbilities.register(ability, new AbilityHandler() {
                @Override public boolean press(ServerPlayer player) {
                    // One charge per player at a time; a second press while charging, of any
                    // Infinity power, is ignored.
                    if (CHARGING.containsKey(player.getUUID())) {
                        return false;
                    }
                    CHARGING.put(player.getUUID(),
                            new Charge(ability, player.server.getTickCount()));
                    ServerLevel level = player.serverLevel();
                    level.playSound(null, player.getX(), player.getY(),
                            player.getZ(), SoundEvents.BEACON_POWER_SELECT,
                            SoundSource.PLAYERS, 2.0F, 0.5F);
                    level.playSound(null, player.getX(), player.getY(),
                            player.getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                            SoundSource.PLAYERS, 1.5F, 0.6F);
                    // Returns false both when a charge starts and when it is refused; the effect
                    // comes later from onServerTick.
                    return false;
                }
                @Override public int state(ServerPlayer player) {
                    Charge c = CHARGING.get(player.getUUID());
                    // 1 only while this handler's own ability is charging, so a charging SNAP does
                    // not light up DESTROY_STONES or REVERSE_SNAP.
                    return c != null && c.ability() == ability ? 1 : 0;
                }
            });
        }
        // Any charging player, whatever the ability, contributes 33 to PlayerFx; others contribute
        // 0.
        PlayerFx.addSource(p -> CHARGING.containsKey(p.getUUID())
                ? 33 : 0);
    }

    // -------------------------------------------------------------------
    // Charging — particles and eventual effect
    // -------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (CHARGING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        // Iterates a copy of the entries because charges are removed inside the loop; removing
        // from the live map while iterating it would throw ConcurrentModificationException.
        for (var e : new ArrayList<>(CHARGING.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            Charge charge = e.getValue();
            // A charge is dropped without effect and without cooldown if the wielder is gone,
            // dead, or no longer holds all six stones at any tick of the charge.
            if (player == null || !player.isAlive() || !Stones.allSix(player)) {
                CHARGING.remove(e.getKey());
                continue;
            }
            // Age counts server ticks since the press, so with CHARGE_TICKS of 100 the power fires
            // on the tick where age reaches 100, five seconds at 20 ticks per second.
            int age = now - charge.startTick();
            chargeEffects(player, age);
            if (age >= CHARGE_TICKS) {
                // Removed before the effect runs so the player can press again once the cooldown
                // allows it, and so the effect never fires twice for one charge.
                CHARGING.remove(e.getKey());
                if (charge.ability() == GemAbility.SNAP) {
                    snap(player);
                } else if (charge.ability() == GemAbility.REVERSE_SNAP) {
                    reverseSnap(player);
                } else {
                    destroyStones(player);
                }
                // The cooldown starts only once the effect has happened, not at the press.
                ServerAbilities.startCooldown(player, charge.ability());
            }
        }
    }

    private static void chargeEffects(ServerPlayer player, int age) {
        ServerLevel level = player.serverLevel();
        if (age % 4 == 0) {
            // Hue advances 0.02 per tick and wraps at 1.0, so the colour cycles once every 50
            // ticks, twice over a full charge.
            int rgb = Mth.hsvToRgb((age * 0.02F) % 1.0F, 0.6F, 1.0F);
            // Unpacks the 0xRRGGBB int into 0..1 floats for the dust colour.
            Vector3f c = new Vector3f(
                    ((rgb >> 16) & 0xFF) / 255.0F,
                    ((rgb >> 8) & 0xFF) / 255.0F,
                    (rgb & 0xFF) / 255.0F);
            // About 0.9 blocks ahead of the eyes and 0.35 below, roughly where the held gauntlet
            // sits.
            Vec3 hand = player.getEyePosition()
                    .add(player.getLookAngle().scale(0.9))
                    .subtract(0, 0.35, 0);
            level.sendParticles(new DustParticleOptions(c, 1.0F), hand.x,
                    hand.y, hand.z, 6, 0.25, 0.25, 0.25, 0.0D);
        }
        if (age % 20 == 0) {
            // Pitch climbs with age: 0.6 at age 0 up to 1.6 at age 100, one pulse every 20 ticks.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 2.0F,
                    0.6F + age / (float) CHARGE_TICKS);
        }
    }

    // -------------------------------------------------------------------
    // Snap
    // -------------------------------------------------------------------

    /**
     * Randomly selects half of all living beings in every level and turns
     * each to dust. Armor stands, NPCs, creative and spectator players, and
     * those {@link GammaForm#apexTanks} spares are exempt.
     */
    private static void snap(ServerPlayer player) {
        // Read before the gauntlet is burned below, so it reflects the gauntlet as charged.
        boolean creative = CreativeGauntletItem.is(Stones.gauntlet(player));
        // Creative gauntlets earn no advancement.
        if (!creative) {
            ModAdvancements.award(player, "perfectly_balanced");
        }
        MinecraftServer server = player.server;
        List<LivingEntity> living = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // The wielder, armor stands, NPCs, creative or spectator players and whatever
                // apexTanks spares are never candidates.
                if (entity instanceof LivingEntity l
                        && l.isAlive()
                        && l != player
                        && !(l instanceof ArmorStand)
                        && !(l instanceof NpcEntity)
                        && !(l instanceof Player p
                                && (p.isCreative() || p.isSpectator()))
                        && !GammaForm.apexTanks(l, player)) {
                    living.add(l);
                }
            }
        }
        // Seeded from the player's random so the shuffle draws from the game's own generator.
        Collections.shuffle(living, new Random(player.getRandom().nextLong()));
        // Integer division rounds down: 7 candidates give 3 victims, 1 gives none, and an empty
        // list gives none.
        int victims = living.size() / 2;
        for (int i = 0; i < victims; i++) {
            // Dust is only started here with the current tick; the entities are not removed in
            // this call.
            Dust.start(living.get(i), player.server.getTickCount());
        }

        // Every player on the server hears the snap.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.MASTER,
                    0.6F, 1.8F);
        }
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.melmelix.snap",
                player.getDisplayName())
                .withStyle(ChatFormatting.GOLD), false);

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F,
                1.6F);

        // The gauntlet burns, unless it is a creative one.
        ItemStack gauntlet = Stones.gauntlet(player);
        // An empty stack is skipped because setting a component on it would do nothing useful.
        if (!gauntlet.isEmpty() && !creative) {
            gauntlet.set(ModComponents.BURNED.get(), true);
        }
    }

    /**
     * Reverses a snap: everyone held in the Soul Realm comes back, and the
     * server is told how many returned.
     */
    private static void reverseSnap(ServerPlayer player) {
        if (!CreativeGauntletItem.is(Stones.gauntlet(player))) {
            ModAdvancements.award(player, "i_think_it_worked");
        }
        // n is the number that came back, reported in the broadcast even when it is 0.
        int n = SoulRealm.returnAll(player.server);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 1.4F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 2.0F,
                0.6F);
        player.server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.melmelix.reverse_snap",
                player.getDisplayName(), n)
                .withStyle(ChatFormatting.GOLD), false);
    }

    // -------------------------------------------------------------------
    // Destroy the Stones
    // -------------------------------------------------------------------

    /**
     * Destroys every stone socketed in the gauntlet: each is reported to the
     * stone tracker, the sockets empty, and the gauntlet burns and binds to
     * its wielder. A creative gauntlet destroys nothing and keeps its state.
     */
    private static void destroyStones(ServerPlayer player) {
        ItemStack gauntlet = Stones.gauntlet(player);
        boolean creative = CreativeGauntletItem.is(gauntlet);
        if (!creative) {
            ModAdvancements.award(player, "reduced_to_atoms");
        }
        // The advancement is still awarded when no gauntlet is found; only the destruction itself
        // is skipped.
        if (gauntlet.isEmpty()) {
            return;
        }
        // A creative gauntlet reports no stones as destroyed.
        for (GemType type : creative ? new GemType[0] : GemType.values()) {
            // Only stones actually socketed are reported; GEM_SLOTS is cleared after this so the
            // check must come first.
            if (OldUniverse.socketed(gauntlet, type)) {
                StoneTracker.destroyed(player.serverLevel(), type);
            }
        }
        if (!creative) {
            gauntlet.set(ModComponents.GEM_SLOTS.get(),
                    ItemContainerContents.EMPTY);
            gauntlet.set(ModComponents.BURNED.get(), true);
            gauntlet.set(ModComponents.BOUND.get(), true);
        }
        // A bound gauntlet belongs in the main hand; move it there from the
        // offhand.
        if (!creative && player.getOffhandItem() == gauntlet) {
            ItemStack main = player.getMainHandItem().copy();
            // Copies are placed so neither hand shares a stack instance with the other after the
            // swap.
            player.setItemInHand(InteractionHand.MAIN_HAND, gauntlet.copy());
            player.setItemInHand(InteractionHand.OFF_HAND, main);
        }

        ServerLevel level = player.serverLevel();
        Vec3 hand = player.getEyePosition()
                .add(player.getLookAngle().scale(0.9))
                .subtract(0, 0.35, 0);
        // Uses the first six GemType values in declaration order, one burst of 40 particles per
        // colour.
        for (int i = 0; i < 6; i++) {
            int rgb = GemType.values()[i].color();
            Vector3f c = new Vector3f(
                    ((rgb >> 16) & 0xFF) / 255.0F,
                    ((rgb >> 8) & 0xFF) / 255.0F,
                    (rgb & 0xFF) / 255.0F);
            level.sendParticles(new DustParticleOptions(c, 2.0F), hand.x,
                    hand.y, hand.z, 40, 0.8, 0.8, 0.8, 0.0D);
        }
        level.sendParticles(ParticleTypes.FLASH, hand.x, hand.y, hand.z, 1,
                0, 0, 0, 0D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 2.0F, 0.5F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5F,
                0.8F);

        player.displayClientMessage(
                Component.translatable("message.melmelix.destroy_stones"),
                true);
    }

    // -------------------------------------------------------------------
    // A bound gauntlet stays in its wielder's main hand: it is brought back
    // from the inventory, the cursor or an open container, cannot be
    // tossed, and loses its bind on death.
    // -------------------------------------------------------------------

    private static boolean isBound(ItemStack stack) {
        return stack.getItem() instanceof GauntletItem
                && GauntletData.isBound(stack);
    }

    /** Keeps a bound gauntlet in the selected slot. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Creative and spectator players are left alone, so a bound gauntlet is never moved for
        // them.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.isCreative() || player.isSpectator()) {
            return;
        }
        Inventory inv = player.getInventory();
        // Nothing to do while the selected slot already holds a bound gauntlet; this runs every
        // tick.
        if (isBound(inv.getSelected())) {
            return;
        }
        // Look in the inventory, then the cursor, then an open container.
        int found = -1;
        // Picks the first bound gauntlet in slot order if several exist.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isBound(inv.getItem(i))) {
                found = i;
                break;
            }
        }
        if (found < 0) {
            ItemStack carried = player.containerMenu.getCarried();
            if (isBound(carried)) {
                // The cursor is cleared before giveBack so the gauntlet is never in two places at
                // once.
                player.containerMenu.setCarried(ItemStack.EMPTY);
                giveBack(player, carried);
                return;
            }
            for (Slot slot : player.containerMenu.slots) {
                // Slots backed by the player's own inventory are skipped; those were already
                // searched above.
                if (slot.container != inv && isBound(slot.getItem())) {
                    // Copied before the slot is emptied, since setting the slot to EMPTY may leave
                    // the old reference unreliable.
                    ItemStack stack = slot.getItem().copy();
                    slot.set(ItemStack.EMPTY);
                    giveBack(player, stack);
                    return;
                }
            }
            return; // no bound gauntlet anywhere
        }
        // Bind-back is a swap: whatever the hand held takes the gauntlet's
        // slot.
        ItemStack held = inv.getSelected().copy();
        // Slot copy is taken before the found slot is overwritten, so the held item is not lost.
        inv.setItem(inv.selected, inv.getItem(found).copy());
        inv.setItem(found, held);
    }

    /**
     * Puts a bound gauntlet into the selected slot; what was held goes into
     * the inventory, or is dropped if there is no room.
     */
    private static void giveBack(ServerPlayer player, ItemStack gauntlet) {
        Inventory inv = player.getInventory();
        ItemStack held = inv.getSelected().copy();
        inv.setItem(inv.selected, gauntlet);
        // inv.add may take only part of held; whatever it reports as not added is dropped at the
        // player's feet.
        if (!held.isEmpty() && !inv.add(held)) {
            player.drop(held, false);
        }
    }

    /** Tossing a bound gauntlet is cancelled and it goes back to the hand. */
    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        Player player = event.getPlayer();
        ItemStack stack = event.getEntity().getItem();
        // Creative players may toss a bound gauntlet normally.
        if (isBound(stack) && !player.isCreative()) {
            event.setCanceled(true);
            if (player instanceof ServerPlayer sp) {
                // A copy is given back because the cancelled toss still owns the original stack.
                giveBack(sp, stack.copy());
            }
        }
    }

    /** Death: a dropped bound gauntlet comes free of its bind. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        for (ItemEntity drop : event.getDrops()) {
            if (isBound(drop.getItem())) {
                // Replaced with a copy via setItem so the item entity picks up the changed stack.
                ItemStack stack = drop.getItem().copy();
                stack.remove(ModComponents.BOUND.get());
                drop.setItem(stack);
            }
        }
    }

    /** Respawn: any bound gauntlet still in the inventory loses its bind. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End is not a death, so the bind is kept.
        if (event.isEndConquered()) {
            return; // an End return is a journey, not a death
        }
        Inventory inv = event.getEntity().getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isBound(inv.getItem(i))) {
                inv.getItem(i).remove(ModComponents.BOUND.get());
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this a logged-out player's charge would linger until the next server tick
        // cleared it as a missing player.
        CHARGING.remove(event.getEntity().getUUID());
    }
}
