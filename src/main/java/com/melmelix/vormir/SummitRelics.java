package com.melmelix.vormir;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.container.ContainerEntity;
import com.melmelix.world.Relics;
import com.melmelix.world.realm.VormirRealm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Relics kept at Vormir's summit. It does two things:
 *
 * <ol>
 *   <li><b>At the fall</b> — {@link #send} strips every relic off the player and lays it around the red
 *       skull, glowing and never despawning.</li>
 *   <li><b>Afterwards</b> — a watch over the skull plaza that keeps relic drops and container entities
 *       there glowing, keeps relic items from despawning, and marks them with particles.</li>
 * </ol>
 */
@EventBusSubscriber(modid = "melmelix")
public final class SummitRelics {
    private SummitRelics() {
    }

    /** Radius of the ring the relics lie in round the skull. */
    private static final double RING = 1.8D;

    /** The area the watch covers: the skull plaza around the red skull. */
    private static final AABB WATCH = new AABB(VormirRealm.RED_SKULL, VormirRealm.RED_SKULL).inflate(5, 3, 5);

    /**
     * THE FALL. Every relic on the player — inventory, the carried stack, the accessory slot, and one
     * level deep inside carried containers — is laid on the red skull, and the player is told how many.
     */
    static void send(ServerLevel level, ServerPlayer fallen) {
        // Copies are collected first; the originals are emptied in their slots so nothing is laid
        // out twice.
        List<ItemStack> relics = new ArrayList<>();
        Inventory inv = fallen.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (Relics.is(s)) {
                relics.add(s.copy());
                inv.setItem(i, ItemStack.EMPTY);
            } else {
                // A container that is not itself a relic is searched one level deep; relics found
                // there are copied and taken out of the container.
                nested(s, relics);
            }
        }
        ItemStack carried = fallen.containerMenu.getCarried();
        if (Relics.is(carried)) {
            relics.add(carried.copy());
            fallen.containerMenu.setCarried(ItemStack.EMPTY);
        } else {
            nested(carried, relics);
        }
        // The accessory slot is not part of the inventory above.
        ItemStack acc = AccessorySlot.get(fallen);
        if (Relics.is(acc)) {
            relics.add(acc.copy());
            AccessorySlot.set(fallen, ItemStack.EMPTY);
        }
        // Relics the server considers stale are not laid out.
        relics.removeIf(stack -> Relics.stale(level.getServer(), stack));
        // Nothing found, or everything stale: no ring, no sound, no message.
        if (relics.isEmpty()) {
            return;
        }
        Vec3 skull = VormirRealm.RED_SKULL;
        // Loads the chunk, so the entities below are added to a loaded chunk.
        level.getChunk(BlockPos.containing(skull)); // make sure the skull's chunk is loaded
        for (int i = 0; i < relics.size(); i++) {
            ItemStack s = relics.get(i);
            // Spread the relics on a ring around the skull.
            double angle = Mth.PI + i * Mth.TWO_PI / Math.max(6, relics.size());
            // RING is 1.8 blocks, so each relic lies 1.8 blocks out and a quarter block up from
            // the skull.
            Vec3 at = skull.add(Math.cos(angle) * RING, 0.25D, Math.sin(angle) * RING);
            // Zero motion, no despawn, a short pick-up delay, and a glow so it can be found.
            ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, s, 0D, 0D, 0D);
            item.setUnlimitedLifetime();
            item.setPickUpDelay(20);
            item.setGlowingTag(true);
            level.addFreshEntity(item);
            // Record where the relic lies right away.
            Relics.lying(level, s, BlockPos.containing(at));
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y + 0.3D, at.z, 12, 0.15D, 0.25D, 0.15D, 0.02D);
        }
        level.playSound(null, skull.x, skull.y, skull.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.AMBIENT, 2.0F, 0.6F);
        // The count is taken after stale relics were removed.
        fallen.sendSystemMessage(Component.translatable("message.melmelix.vormir.relics_kept", relics.size())
                .withStyle(ChatFormatting.DARK_RED));
    }

    /** Relics one level deep inside a carried container or bundle. */
    private static void nested(ItemStack s, List<ItemStack> out) {
        // Empty stacks carry no components worth reading.
        if (s.isEmpty()) {
            return;
        }
        // Block-item containers and bundles are checked independently; a stack carrying both is
        // searched in both.
        ItemContainerContents box = s.get(DataComponents.CONTAINER);
        if (box != null) {
            List<ItemStack> kept = new ArrayList<>();
            boolean took = false;
            for (ItemStack in : box.stream().toList()) {
                if (Relics.is(in)) {
                    out.add(in.copy());
                    kept.add(ItemStack.EMPTY);
                    took = true;
                } else {
                    kept.add(in);
                }
            }
            if (took) {
                s.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(kept));
            }
        }
        BundleContents bundle = s.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            List<ItemStack> left = new ArrayList<>();
            boolean took = false;
            for (ItemStack in : bundle.items()) {
                if (Relics.is(in)) {
                    out.add(in.copy());
                    took = true;
                } else {
                    left.add(in.copy());
                }
            }
            if (took) {
                s.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(left));
            }
        }
    }

    /**
     * THE WATCH. Every ten ticks, while the skull's chunk is loaded, relics and container entities on
     * the plaza are made to glow, relic items are kept from despawning, and every twenty ticks each one
     * gets a flame particle.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs at game times 4, 14, 24 and so on, and only while the skull's chunk is loaded, so
        // the scan never forces a load.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !SacrificeRitual.isVormir(level)
                || level.getGameTime() % 10L != 4L
                || !level.hasChunkAt(BlockPos.containing(VormirRealm.RED_SKULL))) {
            return;
        }
        for (Entity e : level.getEntities((Entity) null, WATCH, SummitRelics::relic)) {
            // Sets the glow only when it is off, so unchanged entities are not re-flagged every
            // pass.
            if (!e.hasGlowingTag()) {
                e.setGlowingTag(true);
            }
            if (e instanceof ItemEntity item) {
                item.setUnlimitedLifetime();
            }
            // This tick is already 4 mod 10; 4 mod 20 picks every other pass, so particles come
            // once a second.
            if (level.getGameTime() % 20L == 4L) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, e.getX(), e.getY() + 0.4D, e.getZ(), 1, 0.12D, 0.2D, 0.12D, 0.01D);
            }
        }
    }

    /**
     * Items count only when they hold a relic; any ContainerEntity counts as it is.
     */
    private static boolean relic(Entity e) {
        return e instanceof ItemEntity item ? Relics.is(item.getItem()) : e instanceof ContainerEntity;
    }

}
