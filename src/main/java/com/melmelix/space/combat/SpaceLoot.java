package com.melmelix.space.combat;

import com.melmelix.mischief.wreck.WreckRegistry;
import com.melmelix.space.fuel.Oil;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipCargo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Threat-tiered salvage.
 *
 * <p>Each faction has a weighted loot table; entries can require a minimum threat. Destroyed
 * hostiles spill floating, glowing salvage pods, which a crewed ship's tractor pulls in and puts
 * into its cargo, or into the crew's inventory when the cargo is full.</p>
 */
public final class SpaceLoot {
    /**
     * A static holder of loot tables, never instantiated.
     */
    private SpaceLoot() {
    }

    /** Tag that marks an item as raider salvage rather than anything the player dropped. */
    public static final String TAG = "IbSalvagePod";

    /** How far the tractor reaches. */
    public static final double TRACTOR = 28.0D;

    private record Entry(Supplier<ItemStack> stack, int weight, int minThreat) {}

    // One loot table per faction, indexed by ordinal.
    private static final List<List<Entry>> TABLES = new ArrayList<>();

    static {
        // The tables are indexed by ordinal, so each faction must have its list before register is
        // called.
        for (int i = 0; i < Faction.values().length; i++) TABLES.add(new ArrayList<>());
    }

    private static boolean defaulted;

    public static synchronized void register(Faction f, Supplier<ItemStack> stack, int weight, int minThreat) {
        // A weight below 1 is raised to 1, so every entry keeps some chance and total stays
        // positive whenever an entry is eligible.
        TABLES.get(f.ordinal()).add(new Entry(stack, Math.max(1, weight), minThreat));
    }

    static synchronized void defaults() {
        // The flag makes a repeat call do nothing, so the defaults are never registered twice.
        if (defaulted) return;
        defaulted = true;
        // The floor everybody leaves.
        for (Faction f : Faction.values()) {
            register(f, () -> new ItemStack(Items.IRON_INGOT, 3), 10, 0);
            register(f, () -> new ItemStack(Items.COPPER_INGOT, 4), 8, 0);
            register(f, () -> new ItemStack(Items.REDSTONE, 6), 8, 0);
            register(f, () -> new ItemStack(Items.GOLD_INGOT, 2), 5, 0);
        }
        register(Faction.PIRATE, () -> new ItemStack(Oil.OIL_CANISTER.get(), 2), 12, 0);
        register(Faction.PIRATE, () -> new ItemStack(Items.EMERALD, 5), 9, 0);
        register(Faction.PIRATE, () -> new ItemStack(Items.DIAMOND, 1), 4, 1);
        register(Faction.PIRATE, () -> new ItemStack(Items.GUNPOWDER, 6), 6, 0);
        register(Faction.KREE, () -> new ItemStack(Items.QUARTZ, 6), 10, 0);
        register(Faction.KREE, () -> new ItemStack(Items.AMETHYST_SHARD, 4), 8, 0);
        register(Faction.KREE, () -> new ItemStack(Items.DIAMOND, 2), 5, 1);
        register(Faction.KREE, () -> new ItemStack(Items.ECHO_SHARD, 1), 2, 2);
        register(Faction.CHITAURI, () -> new ItemStack(WreckRegistry.CHITAURI_ALLOY.get(), 2), 16, 0);
        register(Faction.CHITAURI, () -> new ItemStack(WreckRegistry.CHITAURI_ALLOY.get(), 5), 6, 2);
        register(Faction.CHITAURI, () -> new ItemStack(Items.GLOWSTONE_DUST, 6), 6, 0);
        register(Faction.CHITAURI, () -> new ItemStack(Items.NETHERITE_SCRAP, 1), 2, 2);
    }

    /**
     * One weighted roll against a faction's table, counting only entries whose minimum threat is
     * met. Empty means nothing.
     */
    public static ItemStack roll(Faction f, float threat, RandomSource random) {
        List<Entry> table = TABLES.get(f.ordinal());
        int total = 0;
        // The 0.01 margin lets a threat such as 1.999 still reach entries that need 2.
        for (Entry e : table) if (e.minThreat <= threat + 0.01F) total += e.weight;
        if (total <= 0) return ItemStack.EMPTY;
        // r is in [0,total). With weights 10,8,8,5 and r = 20, the first entry leaves 10, the
        // second 2, and the third goes below zero, so redstone drops.
        int r = random.nextInt(total);
        for (Entry e : table) {
            if (e.minThreat > threat + 0.01F) continue;
            if ((r -= e.weight) < 0) return e.stack.get();
        }
        // Reached only if the table changes between the two loops.
        return ItemStack.EMPTY;
    }

    /**
     * Spill a kill as salvage pods. The killer does not affect what drops.
     */
    static void drop(ServerLevel level, HostileShipEntity wreck, @Nullable ServerPlayer killer) {
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) return;
        HostileKind k = wreck.kind();
        Vec3 c = wreck.centre();
        // Loot is rolled against the sector's mapped threat, at least 1.
        float threat = Math.max(1.0F, Sectors.mapThreat(c.x, c.z));
        RandomSource r = level.random;

        // One roll per loot slot of the hull kind.
        for (int i = 0; i < k.loot; i++) {
            // A hull with a single loot slot drops nothing about a third of the time.
            if (k.loot == 1 && r.nextFloat() < 0.35F) continue;
            ItemStack stack = roll(k.faction, threat, r);
            if (stack.isEmpty()) continue;
            // The pod is scattered across the hull and inherits part of the wreck's motion.
            pod(level, c.add((r.nextDouble() - 0.5D) * k.width, (r.nextDouble() - 0.5D) * k.height,
                            (r.nextDouble() - 0.5D) * k.width),
                    stack, wreck.getDeltaMovement().scale(0.15D)
                            .add((r.nextDouble() - 0.5D) * 0.3D, (r.nextDouble() - 0.5D) * 0.3D,
                                    (r.nextDouble() - 0.5D) * 0.3D));
        }
    }

    public static ItemEntity pod(ServerLevel level, Vec3 at, ItemStack stack, Vec3 drift) {
        ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, stack,
                drift.x, drift.y, drift.z);
        item.setNoGravity(true);
        // Glowing so the pod is easy to spot.
        item.setGlowingTag(true);
        // The one-second pickup delay keeps a pod from being collected the instant it spawns.
        item.setPickUpDelay(20);
        // Only items carrying this tag are pulled in by the tractor, so things players drop are
        // ignored.
        item.getPersistentData().putBoolean(TAG, true);
        level.addFreshEntity(item);
        return item;
    }

    /**
     * Pulls salvage pods in range toward the ship; pods that reach the hull go into the ship's
     * cargo, and what does not fit into the crew's inventory.
     */
    static void tractor(ServerLevel level, SpaceshipEntity ship, @Nullable ServerPlayer crew) {
        Vec3 c = ship.position().add(0, ship.getBbHeight() * 0.5D, 0);
        List<ItemEntity> pods = level.getEntitiesOfClass(ItemEntity.class,
                new AABB(c, c).inflate(TRACTOR), i -> i.isAlive()
                        && i.getPersistentData().getBoolean(TAG));
        if (pods.isEmpty()) return;
        // Pods are collected within a few blocks of the hull.
        double reach = ship.getBbWidth() * 0.5D + 3.0D;

        for (ItemEntity pod : pods) {
            Vec3 to = c.subtract(pod.position());
            double d = to.length();
            if (d > reach) {
                // Pull toward the ship and carry the ship's own velocity so the pod keeps up.
                pod.setDeltaMovement(to.scale(Math.min(1.6D, 0.25D + 6.0D / d) / d)
                        .add(ship.getDeltaMovement()));
                // Marking the pod sends its new velocity to clients.
                pod.hurtMarked = true;
                if (level.random.nextInt(3) == 0)
                    level.sendParticles(ParticleTypes.END_ROD, pod.getX(), pod.getY() + 0.2D, pod.getZ(),
                            1, 0.05D, 0.05D, 0.05D, 0.0D);
                continue;
            }
            // The pod's stack is copied so the pod is untouched until the placement result is
            // known.
            ItemStack stack = pod.getItem().copy();
            int had = stack.getCount();
            Component name = stack.getHoverName();
            ItemStack left = ShipCargo.insert(ship, stack);
            // What the cargo cannot hold goes to the crew's inventory if it fits there.
            if (!left.isEmpty() && crew != null && crew.getInventory().add(left)) left = ItemStack.EMPTY;
            int took = had - left.getCount();
            if (took <= 0) continue; // nowhere to put it: the pod stays
            // A pod only partly taken stays in the world holding the remainder.
            if (left.isEmpty()) pod.discard();
            else pod.setItem(left);
            level.playSound(null, c.x, c.y, c.z, CombatSounds.SALVAGE.get(), SoundSource.NEUTRAL,
                    1.0F, 0.95F + level.random.nextFloat() * 0.1F);
            if (crew != null)
                crew.displayClientMessage(Component.translatable("message.melmelix.combat.salvaged",
                        took, name).withStyle(ChatFormatting.AQUA), true);
        }
    }
}
