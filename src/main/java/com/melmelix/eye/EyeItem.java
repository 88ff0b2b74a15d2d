package com.melmelix.eye;

import com.melmelix.container.ContainerItem;
import com.melmelix.container.ContainerKind;
import com.melmelix.registry.ModComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

/**
 * The Eye of Agamotto: a {@link ContainerKind#EYE} container item that is worn in
 * the chest slot. Its look is kept as a state in {@link ModComponents#EYE_STATE}.
 */
public class EyeItem extends ContainerItem implements Equipable {

    /** The four looks, stored in {@link ModComponents#EYE_STATE}. */
    public static final int SHUT = 0, OPEN = 1, EMPTY = 2, AWAKE = 3;

    public EyeItem(Properties properties) {
        super(ContainerKind.EYE, properties);
    }

    /** The eye's current look — {@link #SHUT}, {@link #OPEN}, {@link #EMPTY} or {@link #AWAKE}. */
    public static int state(ItemStack stack) {
        // A stack with no EYE_STATE component reads as SHUT, so a freshly made eye starts shut
        // without any setup.
        return stack.getOrDefault(ModComponents.EYE_STATE.get(), SHUT);
    }

    /** Sets the look. */
    public static void setState(ItemStack stack, int state) {
        stack.set(ModComponents.EYE_STATE.get(), state);
    }

    /** Whether the eye is open ({@link #OPEN} or {@link #AWAKE}). */
    public static boolean isOpened(ItemStack stack) {
        int s = state(stack);
        return s == AWAKE || s == OPEN;
    }

    /** It slots in the chest. */
    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.CHEST;
    }

    /** The equip sound when it's put on. */
    @Override
    public Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_GOLD;
    }

    /** Glints only while {@link #OPEN}. */
    @Override
    public boolean isFoil(ItemStack stack) {
        // AWAKE is also opened but does not glint; only OPEN does.
        return state(stack) == OPEN;
    }

    /** Right click swaps it with whatever is worn in the chest slot, unless that
     *  piece is bound by an enchantment (creative ignores this). */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
        // A chest piece carrying an armor-change-preventing enchantment blocks the swap for
        // non-creative players and leaves both stacks untouched.
        if (EnchantmentHelper.has(worn, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)
                && !player.isCreative()) {
            return InteractionResultHolder.fail(held);
        }
        // The held stack is copied into the chest slot before the hand is overwritten, so the eye
        // survives the swap; the chest must be set first because the hand is replaced by the old
        // chest piece next.
        player.setItemSlot(EquipmentSlot.CHEST, held.copy());
        // The sound is played on the server only, with a null player, so every nearby client hears
        // it once, including the wearer.
        if (!level.isClientSide()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    getEquipSound(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        // An empty chest slot leaves the hand empty; otherwise the old chest piece moves into the
        // hand as a copy.
        ItemStack swapped = worn.isEmpty() ? ItemStack.EMPTY : worn.copy();
        player.setItemInHand(hand, swapped);
        // Success is reported as the swapped stack, which is what now sits in the hand; on the
        // client this counts as a success with a swing.
        return InteractionResultHolder.sidedSuccess(swapped, level.isClientSide());
    }

    /** The tooltip also tells the player how to wear it; an empty eye is noted. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        int state = state(stack);
        // Only EMPTY gets the dim note; SHUT, OPEN and AWAKE all share the green line.
        tooltip.add(Component.translatable(state == EMPTY
                        ? "tooltip.melmelix.eye.empty" : "tooltip.melmelix.eye")
                .withStyle(state == EMPTY ? ChatFormatting.DARK_GRAY : ChatFormatting.GREEN));
        tooltip.add(Component.translatable("tooltip.melmelix.eye.wear")
                .withStyle(ChatFormatting.GRAY));
    }
}
