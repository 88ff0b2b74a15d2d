package com.melmelix.ironman.suit;

import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.SuitRuntime;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/** Mark balance: the weapon-potency scalar of the worn suit, and re-stamping of built-in suit pieces
 *  whose stats no longer match a fresh stamp. */
@EventBusSubscriber(modid = "melmelix")
public final class MarkBalance {

    private MarkBalance() {}

    /** Weapon-potency scalar for the wearer's suit mark; 1 without a suit. */
    public static float weapon(net.minecraft.world.entity.Entity wearer) {
        if (!(wearer instanceof Player p)) return 1f;
        return SuitRuntime.worn(p)
                .map(s -> MarkTuning.WEAPON[MarkTuning.idx(s.data().builtinMark())])
                .orElse(1f);
    }

    // Re-stamp an equipped built-in suit piece whose durability or attribute modifiers differ from a fresh stamp.
    @SubscribeEvent
    public static void onEquip(net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent event) {
        // Server players only, so client equipment changes never restamp.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer)) return;
        ItemStack to = event.getTo();
        CustomSuitData d = CustomSuitItem.data(to);
        // Only built-in suit pieces are checked; custom builds are left as equipped.
        if (d == null || !d.builtin() || !(to.getItem() instanceof CustomSuitItem item)) return;
        ItemStack fresh = com.melmelix.ironman.fab.CustomSuitItem.stamp(d, item.piece());
        // Compare what the fresh stamp WOULD make against what's equipped — cheap when unchanged.
        if (to.getMaxDamage() != fresh.getMaxDamage()
                || !java.util.Objects.equals(to.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS),
                fresh.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS))) {
            // The stack is restamped in place, and only on a mismatch, so re-equipping a current
            // piece writes nothing.
            com.melmelix.ironman.fab.CustomSuitItem.restamp(to, d);
        }
    }
}
