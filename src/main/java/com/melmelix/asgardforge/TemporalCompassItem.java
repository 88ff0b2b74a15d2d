package com.melmelix.asgardforge;

import com.melmelix.quest.StoneQuests;
import com.melmelix.registry.ModComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * The Temporal Compass. In the overworld it points at the sanctum site; in
 * other dimensions it keeps its stored target. While the Eye artifact makes
 * the holder spasm, it has no target at all.
 *
 * <p>Held in a flat overworld it shows a message instead. While held it gives
 * off green dust motes, now and then a gold one.
 */
public class TemporalCompassItem extends Item {

    public static final Vector3f GREEN = new Vector3f(0.35f, 1.0f, 0.45f);
    public static final Vector3f GOLD  = new Vector3f(1.0f, 0.8f, 0.25f);

    public TemporalCompassItem(Properties props) {
        super(props);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!(level instanceof ServerLevel sl)) return;
        // The target, the crumble check and the spasm override run on every tenth tick of the
        // holder's tick count.
        if (entity.tickCount % 10 == 0) {
            if (entity instanceof ServerPlayer carrier
                    && com.melmelix.quest.StoryProgress.crumbleCarried(carrier, stack)) {
                // After crumbling the rest of this tick is skipped, the message and quest step
                // included.
                return; // the carried stack crumbled
            }
            GlobalPos target = null;
            if (entity instanceof ServerPlayer watcher
                    && com.melmelix.quest.StoryProgress.spasms(
                    watcher, com.melmelix.quest.Milestones.Artifact.EYE)) {
                // the Eye's spasms leave the needle without a target
                target = null;
            } else if (level.dimension() == Level.OVERWORLD) {
                // Outside a ten-tick pass the overworld target is not refreshed.
                BlockPos point = com.melmelix.world.structure.SanctumSite.location(
                        sl.getServer());
                // Without a sanctum location the compass has no target.
                target = point == null ? null : GlobalPos.of(Level.OVERWORLD, point);
            } else {
                target = stack.get(ModComponents.COMPASS_TARGET.get());
            }
            // Clears the target only if one is set, and writes only on change.
            if (target == null) {
                if (stack.has(ModComponents.COMPASS_TARGET.get()))
                    stack.remove(ModComponents.COMPASS_TARGET.get());
            } else if (!target.equals(stack.get(ModComponents.COMPASS_TARGET.get()))) {
                stack.set(ModComponents.COMPASS_TARGET.get(), target);
            }
        }
        // In a flat overworld the held compass explains itself every hundred ticks.
        if (entity instanceof ServerPlayer needleFor && selected
                && level.dimension() == Level.OVERWORLD
                && entity.tickCount % 100 == 0
                && com.melmelix.world.WorldCompat.flatOverworld(sl.getServer())) {
            needleFor.displayClientMessage(Component.translatable(
                    "message.melmelix.flat_world.compass")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        }
        // Every twenty ticks, advance the Eye quest from step 3 to step 4.
        if (entity instanceof ServerPlayer stallable
                && entity.tickCount % 20 == 0
                && StoneQuests.eye(stallable) == 3) {
            StoneQuests.setEye(stallable, 4);
        }
        boolean held = selected || (entity instanceof LivingEntity le && le.getOffhandItem() == stack);
        // Motes come every third tick while held in either hand.
        if (held && entity.tickCount % 3 == 0) motes(sl, entity);
    }

    // Motes appear beside the holder's hand.
    private static void motes(ServerLevel level, Entity holder) {
        double yaw = Math.toRadians(holder.getYRot());
        double ax = -Math.cos(yaw), az = -Math.sin(yaw);
        double hx = holder.getX() - Math.sin(yaw) * 0.45 + ax * 0.35;
        double hz = holder.getZ() + Math.cos(yaw) * 0.45 + az * 0.35;
        double hy = holder.getY() + holder.getBbHeight() * 0.55;
        RandomSource r = level.getRandom();
        // One mote in five is gold; the size runs from 0.6 to 1.0.
        level.sendParticles(new DustParticleOptions(r.nextInt(5) == 0 ? GOLD : GREEN, 0.6f + r.nextFloat() * 0.4f),
                hx + (r.nextDouble() - 0.5) * 0.4, hy + r.nextDouble() * 0.3, hz + (r.nextDouble() - 0.5) * 0.4,
                1, 0.02, 0.05, 0.02, 0.0);
        // On one call in four, two enchant particles also rise above the hand.
        if (r.nextInt(4) == 0) level.sendParticles(ParticleTypes.ENCHANT, hx, hy + 0.4, hz, 2, 0.2, 0.2, 0.2, 0.3);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        return com.melmelix.quest.StoryProgress.crumbleDropped(entity);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.melmelix.temporal_compass.desc").withStyle(ChatFormatting.GREEN));
    }

    // ── The random spasm spin ──────────────────────────────────────────
    // A stateless function of (gameTime, partial, seed): a pseudo-random
    // heading renewed every 3 ticks, plus a faint quiver.
    /** The needle angle in 0..1. */
    public static float spasm(long gameTime, float partial, int seed) {
        long step = gameTime / 3;  // heading renewed every 3-tick step
        // A sine hash gives a value in [0, 1) that depends only on the step and the seed, so the
        // same inputs give the same heading.
        double r = Math.abs(Math.sin(step * 12.9898 + seed * 78.233) * 43758.5453) % 1.0;
        double quiver = Math.sin((gameTime + partial) * 2.7 + seed) * 0.02;  // faint texture
        // The quiver can push the sum outside [0, 1), so it is wrapped twice to stay within it,
        // also when negative.
        return (float) (((r + quiver) % 1.0 + 1.0) % 1.0);
    }

}
