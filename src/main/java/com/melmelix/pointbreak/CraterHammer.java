/*
 * Keeps one Mjolnir shrine entity at the crater's rest spot and gives a hammer to players who
 * interact with it. Every 100 server ticks, ensure removes duplicate shrines and moves a drifted
 * one back to the spot. If no shrine exists, it tags an untagged crater hammer or spawns a new
 * one. The rest spot is cached in two static fields that rest, ensure and reset all share. With
 * story mode off, the shrine stack itself goes into the player's inventory. With it on, a worthy
 * player who has not taken it gets a fresh hammer and the shrine stays.
 */
package com.melmelix.pointbreak;

import com.melmelix.item.HeavyItemEntity;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.shield.ShieldOutpost;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.WorldCompat;
import com.melmelix.worthy.WeaponLock;
import com.melmelix.worthy.Worthiness;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The crater hammer: a Mjolnir kept as a {@link HeavyItemEntity} shrine at the crater
 * centre, re-created when missing and handed out to a worthy player who interacts with it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CraterHammer {

    /** Custom-data key that marks the shrine hammer stack. */
    public static final String SHRINE = "melmelix_shrine_mjolnir";

    /**
     * The one-block box at the rest spot is grown by this much on every side, so shrine searches
     * cover 29 blocks per side.
     */
    private static final double LOOK = 14.0;

    private CraterHammer() {}

    /** The crater clearing's centre, or {@code null} when there is no crater here. */
    public static BlockPos centre(MinecraftServer server) {
        // Null means no crater, and every caller then does nothing.
        if (server == null || WorldCompat.flatOverworld(server)) return null;
        return ShieldOutpost.centre(server);
    }

    /** Where the hammer rests: just above the first solid block at or below the centre, cached per centre. */
    public static BlockPos rest(MinecraftServer server) {
        BlockPos c = centre(server);
        if (c == null) return null;

        // The cache is used only while the centre is unchanged; reset clears restFor to force a
        // rescan.
        if (c.equals(restFor) && restCache != null) return restCache;

        ServerLevel level = server.overworld();
        BlockPos fallback = c.below(5);
        // An unloaded centre returns five blocks below without caching, so a later call can scan
        // once the chunk is loaded.
        if (!level.isLoaded(c)) return fallback;

        // The scan starts one block above the centre and covers 14 blocks downward: a centre at
        // y=70 checks 71 down to 58, and a first solid block at 64 gives a rest spot at 65.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(c.getX(), c.getY() + 1, c.getZ());
        for (int i = 0; i < 14; i++, m.move(0, -1, 0)) {
            if (!level.getBlockState(m).isAir() && level.getBlockState(m).isSolid()) {
                restFor = c;
                restCache = m.above().immutable();
                return restCache;
            }
        }
        // The fallback is cached as well, so a column with no solid block is not rescanned until
        // the centre changes or reset runs.
        restFor = c;
        restCache = fallback;
        return fallback;
    }

    /**
     * restFor is the centre that restCache was computed for.
     */
    private static BlockPos restFor;
    private static BlockPos restCache;

    // ---------------------------------------------------------------------
    //  The item
    // ---------------------------------------------------------------------

    public static boolean isShrine(ItemStack stack) {
        // The stack needs both the Mjolnir item and a true SHRINE flag; a missing key reads as
        // false, so plain Mjolnir stacks do not match.
        return stack != null && stack.getItem() instanceof MjolnirItem
                && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag().getBoolean(SHRINE);
    }

    private static void setShrine(ItemStack stack, boolean on) {
        // The edit is made on a copied tag and written back as a new component value.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (on) tag.putBoolean(SHRINE, true); else tag.remove(SHRINE);
        // The component is dropped entirely when nothing else is left, so clearing the mark leaves
        // no empty custom data.
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** A fresh Mjolnir stack marked as the crater hammer. */
    public static ItemStack ownHammer() {
        ItemStack stack = new ItemStack(ModItems.MJOLNIR.get());
        MjolnirItem.markCrater(stack);
        return stack;
    }

    /** On the client the shrine hammer is hidden once the story flags say it has been taken. */
    public static boolean hiddenForClient(ItemStack stack) {
        // Client-side counterpart of taken, using synced flags; it always returns false while
        // story mode is off on the client.
        return !StoryMode.clientOff && isShrine(stack)
                && (ChapterProgress.clientFlags2 & 0x2800L) != 0L;
    }

    // ---------------------------------------------------------------------
    //  Worthiness
    // ---------------------------------------------------------------------

    /** Whether the player's story flags already mark the hammer as taken. */
    public static boolean taken(ServerPlayer p) {
        return (ChapterProgress.flags2(p) & 0x2800L) != 0L;
    }

    /**
     * Used only on the story-mode path; the player must pass both the worthiness unlock and the
     * weapon lock.
     */
    static boolean mayTake(ServerPlayer p) {
        return Worthiness.unlocked(p) && WeaponLock.mayLiftMjolnir(p);
    }

    // ---------------------------------------------------------------------
    //  The entity
    // ---------------------------------------------------------------------

    public static HeavyItemEntity shrine(MinecraftServer server) {
        BlockPos rest = rest(server);
        if (rest == null) return null;
        ServerLevel level = server.overworld();
        List<HeavyItemEntity> all = level.getEntitiesOfClass(HeavyItemEntity.class,
                new AABB(rest).inflate(LOOK), e -> e.isAlive() && isShrine(e.getItem()));
        // Returns the first match; ensure discards the others, so normally there is only one.
        return all.isEmpty() ? null : all.get(0);
    }

    static void ensure(MinecraftServer server) {
        BlockPos rest = rest(server);
        // Does nothing without a crater or with story mode off.
        if (rest == null || StoryMode.off(server)) return;
        ServerLevel level = server.overworld();
        // only act while the rest spot is entity-ticking
        if (!level.isPositionEntityTicking(rest)) return;
        rest = rest(server);

        AABB box = new AABB(rest).inflate(LOOK);
        List<HeavyItemEntity> shrines = level.getEntitiesOfClass(HeavyItemEntity.class, box,
                e -> e.isAlive() && isShrine(e.getItem()));
        // Keeps the first shrine and discards every other one in range.
        for (int i = 1; i < shrines.size(); i++) shrines.get(i).discard();
        if (!shrines.isEmpty()) {
            HeavyItemEntity h = shrines.get(0);
            // The tolerance is 1.5 blocks, compared squared: an entity 2 blocks away (4 > 2.25) is
            // pulled back, and one 1 block away stays. Its motion is zeroed first.
            if (h.position().distanceToSqr(Vec3.atBottomCenterOf(rest)) > 1.5 * 1.5) {
                h.setDeltaMovement(Vec3.ZERO);
                h.teleportTo(rest.getX() + 0.5, rest.getY(), rest.getZ() + 0.5);
            }
            return;
        }

        // a crater hammer without the shrine tag: mend it, don't copy it
        for (HeavyItemEntity h : level.getEntitiesOfClass(HeavyItemEntity.class, box,
                e -> e.isAlive() && MjolnirItem.fromCrater(e.getItem()))) {
            // Tags a copy and sets it back on the same entity, so only the first untagged crater
            // hammer becomes the shrine and nothing is duplicated.
            ItemStack st = h.getItem().copy();
            setShrine(st, true);
            h.setItem(st);
            return;
        }

        HeavyItemEntity h = new HeavyItemEntity(ModEntities.HEAVY_ITEM.get(), level);
        ItemStack st = ownHammer();
        setShrine(st, true);
        h.setItem(st);
        // The yaw comes from the rest X coordinate: x=10 gives 370 degrees, which wraps to 10.
        h.moveTo(rest.getX() + 0.5, rest.getY(), rest.getZ() + 0.5,
                Mth.wrapDegrees(rest.getX() * 37.0F), 0.0F);
        // The shrine never despawns by age.
        h.setUnlimitedLifetime();
        h.setNoPickUpDelay();
        level.addFreshEntity(h);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on ticks 37, 137, 237 and so on, once every 100 ticks.
        if (server.getTickCount() % 100 == 37) ensure(server);
    }

    /** Drops the cached rest spot and every shrine hammer near it, then rebuilds one. */
    static void reset(MinecraftServer server) {
        BlockPos rest = rest(server);
        if (rest == null) return;
        // Reads rest first, then clears the cache so the call to ensure below rescans the ground.
        restFor = null;
        ServerLevel level = server.overworld();
        // Loads the chunk holding the rest spot so the entity query can find its entities;
        // shifting right by 4 turns block coordinates into chunk coordinates.
        level.getChunk(rest.getX() >> 4, rest.getZ() >> 4);
        for (HeavyItemEntity h : level.getEntitiesOfClass(HeavyItemEntity.class,
                new AABB(rest).inflate(LOOK), e -> isShrine(e.getItem()))) {
            h.discard();
        }
        ensure(server);
    }

    // ---------------------------------------------------------------------
    //  Taking it
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only shrine entities are handled here.
        if (!(event.getTarget() instanceof HeavyItemEntity h) || !isShrine(h.getItem())) return;

        // On the client the interaction is cancelled and reported as a success while story mode is
        // on.
        if (event.getLevel().isClientSide()) {
            if (!StoryMode.clientOff) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer p) || h.isRemoved()) return;

        // With story mode off, anyone allowed by WeaponLock gets the shrine stack itself,
        // untagged. The entity is removed only if the inventory accepted the stack, so with a full
        // inventory it stays.
        if (StoryMode.off(p.server)) {
            if (!WeaponLock.mayLiftMjolnir(p)) return;
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            ItemStack st = h.getItem().copy();
            setShrine(st, false);
            if (p.getInventory().add(st)) {
                ShieldOutpost.mjolnirTaken(p.server);
                h.discard();
            }
            return;
        }

        // In story mode every shrine interaction is consumed, even for players who have already
        // taken the hammer.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
        if (taken(p)) return;

        if (mayTake(p)) {
            take(p, h);
        } else {
            p.displayClientMessage(Component.translatable("message.melmelix.mjolnir.cannot_lift")
                    .withStyle(ChatFormatting.RED), true);
            h.level().playSound(null, h.getX(), h.getY(), h.getZ(),
                    SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.4F, 0.5F);
            // An unworthy player gets a red message, a low anvil sound and the story hook.
            PointbreakStory.hammerTouched(p, h);
        }
    }

    /** Gives the player a crater hammer and marks it as taken. */
    static void take(ServerPlayer p, HeavyItemEntity h) {
        ItemStack st = ownHammer();
        // With a full inventory nothing is marked, so the player can try again.
        if (!p.getInventory().add(st)) {
            p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.hammer_full")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Pushes the inventory change to the client at once.
        p.inventoryMenu.broadcastChanges();

        // 8192 is 0x2000, one of the bits in the 0x2800 mask that taken tests.
        ChapterProgress.mark2(p, 8192L);
        h.level().playSound(null, h.getX(), h.getY(), h.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.6F, 1.2F);
        p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.hammer_lifted")
                .withStyle(ChatFormatting.GOLD), true);
    }
}
