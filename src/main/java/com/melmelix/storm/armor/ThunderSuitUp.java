/*
 * Moves a player into the storm armour and cape once, from a server-side player tick handler that
 * runs every ten ticks. A per-player integer attachment holds the progress: UNSEEN is settled once
 * into WAITING or DONE, and WAITING becomes DONE after suitUp has run. suitUp equips chest, legs,
 * feet and cape, moves any displaced pieces through stow, then plays sound, sparks and chat
 * messages. recharge is a separate entry point that repairs worn storm pieces by a share of their
 * durability.
 */
package com.melmelix.storm.armor;

import com.melmelix.accessory.CapeSlot;
import com.melmelix.storm.MjolnirItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * One-time suit-up: the first time a player carries Mjolnir, the storm armour and cape are
 * put on them, and whatever they wore goes to the inventory or the floor.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ThunderSuitUp {

    public static final float PER_STRIKE = 0.03f;
    public static final float PER_HARNESS_BOLT = 0.05f;

    private ThunderSuitUp() {}

    /**
     * STATE.get() only resolves once this register has been attached to the mod event bus and the
     * attachment registry has been filled.
     */
    public static final net.neoforged.neoforge.registries.DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>> ATTACHMENTS =
            net.neoforged.neoforge.registries.DeferredRegister.create(
                    net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES,
                    "melmelix");
    /**
     * The value is serialized as an INT, so it persists with the player, and copyOnDeath carries
     * it across respawn so a finished suit-up is not offered again after dying.
     */
    public static final java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<Integer>> STATE =
            ATTACHMENTS.register("thunder_suited_up", () -> net.neoforged.neoforge.attachment.AttachmentType
                    .builder(() -> ThunderSuitUp.UNSEEN).serialize(com.mojang.serialization.Codec.INT).copyOnDeath().build());

    /** Not yet checked. */
    public static final int UNSEEN = 0;
    /** Waiting for the player to carry Mjolnir. */
    public static final int WAITING = 1;
    /** Suit-up happened or was skipped -- never again. */
    public static final int DONE = 2;

    /**
     * The order must match the items array in suitUp, which pairs entries by index; the head slot
     * is left out, so helmets are never touched.
     */
    private static final net.minecraft.world.entity.EquipmentSlot[] SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.CHEST,
            net.minecraft.world.entity.EquipmentSlot.LEGS,
            net.minecraft.world.entity.EquipmentSlot.FEET};

    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        // With 20 ticks a second this runs twice a second, on tick counts such as 3, 13 and 23.
        if (player.tickCount % 10 != 3) return;

        int state = player.getData(STATE.get());
        // The chapter lookup happens only on the first check, because the result is stored at once
        // and later ticks read the stored state instead.
        if (state == UNSEEN) {
            // Players who already have this chapter flag are marked done without the scene.
            boolean predates = com.melmelix.story.ChapterProgress.has2(player, 8388608L);
            state = predates ? DONE : WAITING;
            player.setData(STATE.get(), state);
        }
        // DONE ends the handler for good; a WAITING player who fails any check below stays WAITING
        // and is retried ten ticks later.
        if (state != WAITING) return;
        if (!player.isAlive() || player.isSpectator()) return;
        if (!hasMjolnir(player)) return;

        // Not during the Jotunheim trip as Thor, and not while wearing loaned storm armour.
        if (com.melmelix.pointbreak.jotun.JotunheimTrip.thor(player)) return;
        if (wearsLoan(player)) return;

        suitUp(player);
        // DONE is written after suitUp returns, so the scene plays once per player.
        player.setData(STATE.get(), DONE);
    }

    /**
     * Scans every slot the inventory reports, which for the player inventory covers the main grid,
     * the armour slots and the offhand.
     */
    static boolean hasMjolnir(ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // story copies and shrine hammers don't count
            if (stack.getItem() instanceof MjolnirItem
                    && !com.melmelix.pointbreak.jotun.JotunKit.isStory(stack)
                    && !com.melmelix.pointbreak.CraterHammer.isShrine(stack)) return true;
        }
        return false;
    }

    /** True if any worn armour piece is marked as a storm loan. */
    private static boolean wearsLoan(ServerPlayer player) {
        for (var slot : SLOTS) {
            ItemStack s = player.getItemBySlot(slot);
            if (s.isEmpty()) continue;
            net.minecraft.world.item.component.CustomData cd =
                    s.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                            net.minecraft.world.item.component.CustomData.EMPTY);
            // A stack without the key reads as false, so only pieces explicitly tagged true count
            // as a loan.
            if (cd.copyTag().getBoolean("melmelix_storm_loan")) return true;
        }
        return false;
    }

    /**
     * Works slot by slot in SLOTS order, so chest is handled before legs and legs before feet.
     */
    static void suitUp(ServerPlayer player) {
        net.minecraft.world.item.Item[] items = {
                ThunderArmor.CHESTPLATE.get(), ThunderArmor.LEGGINGS.get(), ThunderArmor.BOOTS.get()};
        boolean swapped = false;
        boolean dropped = false;
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack worn = player.getItemBySlot(SLOTS[i]);
            // A slot that already holds the matching storm piece is skipped, so nothing is created
            // or stowed for it.
            if (worn.is(items[i])) continue;
            ItemStack incoming = new ItemStack(items[i]);
            // Pieces with a prevent-armour-change enchantment effect, such as Curse of Binding,
            // stay on outside creative mode; the storm piece is stowed instead, and swapped is not
            // set for it.
            if (!worn.isEmpty()
                    && net.minecraft.world.item.enchantment.EnchantmentHelper.has(
                            worn, net.minecraft.world.item.enchantment.EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)
                    && !player.isCreative()) {
                // the worn piece can't be taken off -- the new piece goes to the inventory instead
                dropped |= stow(player, incoming);
                continue;
            }
            // The new piece is equipped before the old one is stowed, so the inventory cannot
            // place the old piece back into the slot being filled.
            player.setItemSlot(SLOTS[i], incoming);
            if (!worn.isEmpty()) {
                swapped = true;
                // One drop from any slot is enough to select the dropped message at the end.
                dropped |= stow(player, worn);
            }
        }
        // An empty cape slot gets the storm cape, and a slot that already holds the storm cape is
        // left alone.
        if (CapeSlot.get(player).isEmpty()) {
            CapeSlot.set(player, new ItemStack(ThunderArmor.CAPE.get()));
        } else if (!CapeSlot.get(player).is(ThunderArmor.CAPE.get())) {
            // another cape is worn -- the storm cape goes to the inventory
            dropped |= stow(player, new ItemStack(ThunderArmor.CAPE.get()));
        }
        // Pushes the changed slots to the client so the new armour shows without waiting for the
        // next sync.
        player.inventoryMenu.broadcastChanges();

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 1.2f, 1.1f);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                com.melmelix.registry.ModSounds.LIGHTNING_CRACKLE.get(),
                SoundSource.PLAYERS, 1.0f, 1.0f);
        // Sixty sparks spread 0.4 sideways and 0.9 vertically around chest height, followed by a
        // single flash at the same point.
        player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                player.getX(), player.getY() + 1.0, player.getZ(), 60, 0.4, 0.9, 0.4, 0.4);
        player.serverLevel().sendParticles(ParticleTypes.FLASH,
                player.getX(), player.getY() + 1.0, player.getZ(), 1, 0, 0, 0, 0);

        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                "message.melmelix.thunder.suited_up").withStyle(ChatFormatting.AQUA));
        // Only one follow-up line is sent, and the dropped message wins over the moved message;
        // nothing follows when no piece was displaced.
        if (dropped) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "message.melmelix.thunder.suited_up.dropped").withStyle(ChatFormatting.GRAY));
        } else if (swapped) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "message.melmelix.thunder.suited_up.moved").withStyle(ChatFormatting.GRAY));
        }
    }

    /** Inventory first, then the floor; returns true if anything was dropped. */
    private static boolean stow(ServerPlayer player, ItemStack worn) {
        // add shrinks the given stack by what it stores, so an empty stack afterwards means all of
        // it fit; with no empty slot the add is skipped and the whole stack goes to the floor.
        if (player.getInventory().getFreeSlot() >= 0 && player.getInventory().add(worn) && worn.isEmpty()) {
            return false;
        }
        // Whatever add left in the stack, either the full stack or a remainder, is dropped at the
        // player.
        if (!worn.isEmpty()) {
            player.drop(worn, false);
            return true;
        }
        return false;
    }

    /**
     * Repairs each worn storm armour piece by the given share of its max durability (at least 1),
     * with a sound and message when a spent piece comes back.
     */
    public static void recharge(net.minecraft.server.level.ServerPlayer player, float fraction) {
        // A null player is ignored, so callers need no check of their own.
        if (player == null) return;
        boolean revived = false;
        for (var slot : SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!com.melmelix.storm.armor.ThunderArmor.is(stack)) continue;
            // Undamaged pieces are skipped, so they can never count as revived.
            if (stack.getDamageValue() <= 0) continue;
            boolean wasSpent = com.melmelix.herosuit.HeroSuits.spent(stack);
            // The repair is rounded up and is never below 1: max 500 at 0.03 gives 15, max 100 at
            // 0.004 gives ceil(0.4) = 1, and a fraction of 0 still repairs 1.
            int fix = Math.max(1, net.minecraft.util.Mth.ceil(stack.getMaxDamage() * fraction));
            stack.setDamageValue(Math.max(0, stack.getDamageValue() - fix));
            // The restore cue fires only for a piece that was spent before this repair and is no
            // longer spent after it.
            revived |= wasSpent && !com.melmelix.herosuit.HeroSuits.spent(stack);
        }
        if (revived) {
            player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8f, 1.4f);
            // Passing true shows the message on the action bar rather than in chat.
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.melmelix.thunder.restored").withStyle(ChatFormatting.AQUA), true);
        }
    }
}
