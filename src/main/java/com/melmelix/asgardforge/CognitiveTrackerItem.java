package com.melmelix.asgardforge;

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
 * The cognitive energy tracker. Every ten ticks it updates its compass target:
 * none while the Ultron chain is not free for the holder (with a "busy" message
 * when held), the mines gate on the surface once the mines link is ready, and
 * otherwise the stored target is kept.
 *
 * <p>{@link #onEntityItemUpdate} lets a dropped tracker crumble. While held it
 * gives off yellow dust motes, now and then a pale one.
 */
public class CognitiveTrackerItem extends Item {
    public static final Vector3f YELLOW = new Vector3f(1.00f, 0.88f, 0.15f);
    public static final Vector3f PALE   = new Vector3f(1.00f, 0.97f, 0.62f);

    public CognitiveTrackerItem(Properties props) { super(props); }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only the server computes the target and spawns motes; on the client the method does
        // nothing.
        if (!(level instanceof ServerLevel sl)) return;
        // The target, the crumble check and the busy message run on every tenth tick of the
        // holder's own tick count, not the world clock.
        if (entity.tickCount % 10 == 0) {
            if (entity instanceof ServerPlayer player
                    && com.melmelix.quest.StoryProgress.crumbleCarried(player, stack)) {
                return; // the carried stack crumbled
            }
            GlobalPos target;
            if (entity instanceof ServerPlayer mp
                    && !com.melmelix.ultron.chain.UltronChain.free(mp)) {
                // No target while the chain is not free; a held tracker says so
                // every sixty ticks.
                target = null;
                // Reference equality: only this very stack in the off hand counts as carried, not
                // an equal copy.
                boolean carried = selected || mp.getOffhandItem() == stack;
                // Sixty is a multiple of ten, so inside this ten-tick block the message shows
                // every sixty ticks.
                if (carried && entity.tickCount % 60 == 0) {
                    mp.displayClientMessage(Component.translatable(
                            "message.melmelix.cognitive_tracker.busy")
                            .withStyle(net.minecraft.ChatFormatting.GOLD), true);
                }
            } else if (com.melmelix.ultron.chain.MinesLink.ready()
                    && com.melmelix.ultron.chain.MinesLink.isSurface(level)) {
                // On the surface with the mines link ready, point at the mines gate.
                BlockPos gate = com.melmelix.ultron.chain.MinesLink.gate();
                // A ready link without a gate position leaves the tracker with no target.
                target = gate == null ? null : GlobalPos.of(level.dimension(), gate);
            } else {
                target = stack.get(ModComponents.COMPASS_TARGET.get());
            }
            // Writes happen only on change, so an unchanged target leaves the stack's components
            // untouched each pass.
            if (target == null) {
                if (stack.has(ModComponents.COMPASS_TARGET.get()))
                    stack.remove(ModComponents.COMPASS_TARGET.get());
            } else if (!target.equals(stack.get(ModComponents.COMPASS_TARGET.get()))) {
                stack.set(ModComponents.COMPASS_TARGET.get(), target);
            }
        }
        // Every twenty ticks, advance the mind quest from step 3 to step 4.
        if (entity instanceof ServerPlayer sp
                && (sp.tickCount % 20 == 0
                        && sp.getData(com.melmelix.registry.ModAttachments.MIND_QUEST.get()) == 3)) {
            sp.setData(com.melmelix.registry.ModAttachments.MIND_QUEST.get(), 4);
        }
        boolean held = selected || (entity instanceof LivingEntity living && living.getOffhandItem() == stack);
        // Motes come every third tick while held in either hand.
        if (held && entity.tickCount % 3 == 0) motes(sl, entity);
    }

    // Motes appear beside the holder's hand.
    private static void motes(ServerLevel level, Entity holder) {
        double yaw = Math.toRadians(holder.getYRot());
        // The offsets put the point about 0.45 blocks to the holder's side and 0.35 blocks along
        // the second axis, at 55% of body height.
        double ax = -Math.cos(yaw), az = -Math.sin(yaw);
        double hx = holder.getX() - Math.sin(yaw) * 0.45 + ax * 0.35;
        double hz = holder.getZ() + Math.cos(yaw) * 0.45 + az * 0.35;
        double hy = holder.getY() + holder.getBbHeight() * 0.55;
        RandomSource r = level.getRandom();
        // One mote in five is pale; the size runs from 0.6 to 1.0.
        level.sendParticles(new DustParticleOptions(r.nextInt(5) == 0 ? PALE : YELLOW, 0.6f + r.nextFloat() * 0.4f),
                hx + (r.nextDouble() - 0.5) * 0.4, hy + r.nextDouble() * 0.3, hz + (r.nextDouble() - 0.5) * 0.4,
                1, 0.02, 0.05, 0.02, 0.0);
        // On one call in four, two enchant particles also rise above the hand.
        if (r.nextInt(4) == 0) level.sendParticles(ParticleTypes.ENCHANT, hx, hy + 0.4, hz, 2, 0.2, 0.2, 0.2, 0.3);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // The return value is passed straight back to the item entity's update.
        return com.melmelix.quest.StoryProgress.crumbleDropped(entity);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.melmelix.cognitive_energy_tracker.desc").withStyle(ChatFormatting.YELLOW));
    }
}
