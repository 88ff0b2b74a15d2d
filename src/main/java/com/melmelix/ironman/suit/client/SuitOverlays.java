package com.melmelix.ironman.suit.client;

import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.registry.ModItems;
import com.melmelix.rider.armor.RiderArmor;
import com.melmelix.storm.armor.ThunderArmor;
import com.melmelix.xgene.armor.XMen97Armor;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Hides parts of the player model under worn suit pieces while the player renders, and restores them after.
 * <ul>
 *   <li>Suit pieces (and the Latverian mask on the head) hide the skin's outer layers they cover; the closed
 *       mask also hides the head.</li>
 *   <li>Flush-fitting armor (X-Men '97, Thunder, Rider) hides the base body and arms, and the base legs when
 *       both leggings and boots are flush; {@link #skinHiddenUnder} reports these.</li>
 * </ul>
 * First-person arms of a suited chest are drawn by {@link SuitArmClient}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SuitOverlays {

    private SuitOverlays() {
    }

    /** true iff the Latverian mask is worn on the head. */
    public static boolean closeHelmet(Player player) {
        // Casts the registry object's value to Item for the stack check.
        return player.getItemBySlot(EquipmentSlot.HEAD).is((Item) ModItems.LATVERIAN_MASK.get());
    }

    /** the visibility of the parts we hid, so post can put the same model back exactly as it was. */
    private static final Map<PlayerModel<?>, boolean[]> SAVED = new IdentityHashMap<>();

    /** which base pieces of the player being rendered are hidden under flush armor. */
    private static final Map<LivingEntity, Integer> BARE = new IdentityHashMap<>();

    public static boolean skinHiddenUnder(LivingEntity entity, EquipmentSlot slot) {
        Integer bare = BARE.get(entity);
        if (bare == null) return false;
        // Chest maps to bit 1. Leggings and boots both map to bit 2, so they report hidden only
        // when both are flush. Other slots give bit 0 and always report false.
        int bit = slot == EquipmentSlot.CHEST ? 1 : (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) ? 2 : 0;
        return (bare & bit) != 0;
    }

    private static final int BARE_CHEST = 1, BARE_LEGS = 2;

    /** true iff the stack in this slot is a Mark I, Mark suit or custom suit piece. */
    public static boolean suitPiece(Player player, EquipmentSlot slot) {
        ItemStack stack = player.getItemBySlot(slot);
        if (stack.isEmpty()) return false;
        return Mark1Armor.is(stack) || MarkSuit.of(stack) != null || CustomSuitItem.is(stack);
    }

    /**
     * Runs at lowest priority so any listener that cancels the render acts first, and the hides
     * are applied last.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
        // Clears state left by a render whose post event never came, so stale saved values are not
        // restored later.
        SAVED.remove(model);
        BARE.remove(player);
        boolean xChest = flush(player, EquipmentSlot.CHEST);
        boolean xLegs = flush(player, EquipmentSlot.LEGS);
        boolean xFeet = flush(player, EquipmentSlot.FEET);
        // Here "exposed" means the skin layer under that slot gets hidden.
        boolean helmetExposed = suitPiece(player, EquipmentSlot.HEAD) || closeHelmet(player);
        boolean chestExposed = suitPiece(player, EquipmentSlot.CHEST) || xChest;
        // Flush boots alone are enough to hide the pants overlay.
        boolean legsExposed = suitPiece(player, EquipmentSlot.LEGS) || xLegs || xFeet;
        if (!helmetExposed && !chestExposed && !legsExposed) return;

        // The order here must match the read order in onRenderPost exactly, index for index.
        SAVED.put(model, new boolean[]{
                model.hat.visible, model.jacket.visible, model.leftSleeve.visible, model.rightSleeve.visible,
                model.leftPants.visible, model.rightPants.visible,
                model.head.visible, model.body.visible, model.leftArm.visible, model.rightArm.visible,
                model.leftLeg.visible, model.rightLeg.visible});
        if (helmetExposed) model.hat.visible = false;
        // The closed mask hides the whole head, not only the hat layer.
        if (closeHelmet(player)) model.head.visible = false;
        if (chestExposed) {
            model.jacket.visible = false;
            model.leftSleeve.visible = false;
            model.rightSleeve.visible = false;
        }
        if (legsExposed) {
            model.leftPants.visible = false;
            model.rightPants.visible = false;
        }
        int bare = 0;
        if (xChest) {
            model.body.visible = false;
            model.leftArm.visible = false;
            model.rightArm.visible = false;
            bare |= BARE_CHEST;
        }
        // the base legs are hidden only when both leggings and boots are flush
        if (xLegs && xFeet) {
            model.leftLeg.visible = false;
            model.rightLeg.visible = false;
            bare |= BARE_LEGS;
        }
        // Only non-zero masks are stored, so a missing entry means nothing was hidden.
        if (bare != 0) BARE.put(player, bare);
    }

    /** does the wearer have flush-fitting armor in this slot? */
    private static boolean flush(LivingEntity wearer, EquipmentSlot slot) {
        return XMen97Armor.wears(wearer, slot)
                || ThunderArmor.wears(wearer, slot)
                || RiderArmor.wears(wearer, slot);
    }

    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
        // Cleared even when nothing was saved, so the entry never outlives this render.
        BARE.remove(event.getEntity());
        boolean[] saved = SAVED.remove(model);
        // Null means the pre event hid nothing, or this model was already restored.
        if (saved == null) return;
        int i = 0;
        model.hat.visible = saved[i++];
        model.jacket.visible = saved[i++];
        model.leftSleeve.visible = saved[i++];
        model.rightSleeve.visible = saved[i++];
        model.leftPants.visible = saved[i++];
        model.rightPants.visible = saved[i++];
        model.head.visible = saved[i++];
        model.body.visible = saved[i++];
        model.leftArm.visible = saved[i++];
        model.rightArm.visible = saved[i++];
        model.leftLeg.visible = saved[i++];
        model.rightLeg.visible = saved[i];
    }

    /** draws the suited first-person arm in place of vanilla's when a suit chest piece is worn. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // Only suit chest pieces qualify; flush armor leaves the vanilla arm to draw.
        if (!suitPiece(player, EquipmentSlot.CHEST)) return;
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        if (SuitArmClient.drawSuited(event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), player, right)) {
            // The vanilla arm is cancelled only when SuitArmClient reports that it drew the suited
            // arm.
            event.setCanceled(true);
        }
    }

}
