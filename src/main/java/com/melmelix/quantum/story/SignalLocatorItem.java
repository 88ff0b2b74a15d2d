/*
 * Handles a right-click of the locator on the server and answers on the action bar. Outside the
 * Quantum Realm it reports no signal. When StoryGate reports a weak signal or finds no target, it
 * plays a faint ping. Otherwise it gives the target's name and its rounded horizontal distance,
 * with a sound that rises in pitch as the target gets closer. The cooldown is applied on every
 * server use, whatever the outcome.
 */
package com.melmelix.quantum.story;

import com.melmelix.quantum.realm.QuantumRealm;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The signal locator: works only in the Quantum Realm. Right-click for the
 * read: a faint ping when the signal is weak or there is no target, or a
 * chime with the target's name and distance.
 */
public class SignalLocatorItem extends Item {
    public SignalLocatorItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack st = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // 20 ticks is one second. It is set before the realm check, so failed reads also wait.
            player.getCooldowns().addCooldown(this, 20);
            if (!QuantumRealm.isLevel(level)) {
                sp.displayClientMessage(Component.translatable(
                        "message.melmelix.quantum.locator.no_signal").withStyle(ChatFormatting.GRAY),
                    true);
                return InteractionResultHolder.success(st);
            }
            // A weak signal skips the target lookup entirely and is treated the same as having no
            // target.
            StoryGate.Target t = StoryGate.weak(sp) ? null : StoryGate.target(sp);
            if (t == null) {
                sp.playNotifySound(StoryRegistry.LOCATOR_PING.get(), SoundSource.PLAYERS, 0.5f, 0.7f);
                sp.displayClientMessage(Component.translatable(
                        "message.melmelix.quantum.locator.weak").withStyle(ChatFormatting.GRAY), true);
                return InteractionResultHolder.success(st);
            }
            // Measures from the target block's centre on the horizontal plane only; height is
            // ignored.
            double dx = t.x() + 0.5 - sp.getX(), dz = t.z() + 0.5 - sp.getZ();
            // For example, dx 30 and dz 40 give 50, which is below 64, so the pitch is 1.6 and the
            // message is ping_to, since 50 is not below 24.
            int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            Component name = Component.translatable("hud.melmelix.locator.target." + t.id());
            sp.playNotifySound(StoryRegistry.LOCATOR_PING.get(), SoundSource.PLAYERS, 0.9f,
                d < 64 ? 1.6f : (d < 400 ? 1.25f : 1.0f));
            // Under 24 blocks the here_to message replaces ping_to. The distance is formatted with
            // grouping under the root locale, so 1234 reads "1,234".
            sp.displayClientMessage(Component.translatable(d < 24
                    ? "message.melmelix.quantum.locator.here_to"
                    : "message.melmelix.quantum.locator.ping_to", name,
                String.format(Locale.ROOT, "%,d", d)).withStyle(ChatFormatting.AQUA), true);
        }
        // The client gets success and the server consume; the early server returns above report
        // success directly.
        return InteractionResultHolder.sidedSuccess(st, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("item.melmelix.signal_locator.desc")
            .withStyle(ChatFormatting.GRAY));
    }
}
