/*
 * Turns a ship item stack into a placed ship entity, and describes the stack in its tooltip. The
 * stack's custom data may hold "Energy", "Loadout" and "Owner" tags. The static readers energy and
 * loadout fall back to a quarter tank and the tier's stock fit when tags are missing, and both use
 * and the tooltip rely on them. On use, a spot is picked from the player's view ray and checked
 * for room. Then, server side only, the fit, owner, energy and custom name are copied onto a new
 * entity, which is spawned, and one item is consumed.
 */
package com.melmelix.space.ship;

import com.melmelix.space.fuel.ShipFuel;
import com.melmelix.space.shipyard.ModuleInfo;
import com.melmelix.space.shipyard.ShipFit;
import com.melmelix.space.shipyard.ShipFrames;
import com.melmelix.space.shipyard.ShipLoadout;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A ship of one tier in item form; using it places the ship entity. */
public class SpaceshipItem extends Item {

    /**
     * Fixed per item instance; it picks the entity type, the hull size used for placement
     * distance, and the tank and stock fit for this item's stacks.
     */
    private final ShipTier tier;

    public SpaceshipItem(ShipTier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public ShipTier tier() {
        return tier;
    }

    /** Current fuel energy of this stack (a quarter tank when none is stored). */
    public static float energy(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // A stored value is returned as is, even above the tank size. Without one, a tank of 400
        // gives 100.
        if (data.contains("Energy")) return data.copyTag().getFloat("Energy");
        // A stack of any other item counts as tier T1, so this reader is usable on arbitrary
        // stacks.
        ShipTier t = stack.getItem() instanceof SpaceshipItem si ? si.tier : ShipTier.T1;
        return t.tank() * 0.25f;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Fluid.ANY lets fluid surfaces count as hits, so a ship can be set down on water.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.ANY);

        Vec3 at;
        // Any non-block result, such as a miss, falls to the fixed-distance branch below.
        if (hit.getType() == HitResult.Type.BLOCK) {
            at = hit.getLocation();
        } else {
            // No block in reach: place the ship ahead of the player's view, scaled by hull size.
            double out = 4.5 + tier.size().length() * 0.5;
            // For a hull length of 10, out is 9.5, so the point is 9.5 blocks along the view from
            // the eyes, then lowered by 1.
            at = player.getEyePosition().add(player.getViewVector(1f).scale(out))
                    .subtract(0, 1.0, 0);
        }

        // A null entity fails the use and leaves the stack untouched.
        SpaceshipEntity ship = Ships.type(tier).create(level);
        if (ship == null) return InteractionResultHolder.fail(stack);
        // The bounding box follows the position, so the ship must be moved before the room check
        // below. It faces the player's yaw with zero pitch.
        ship.moveTo(at.x, at.y, at.z, player.getYRot(), 0f);

        // Placement fails if the box at that spot collides in the level or overlaps the player who
        // is placing it.
        if (!level.noCollision(ship, ship.getBoundingBox())
                || ship.getBoundingBox().intersects(player.getBoundingBox())) {
            // Both sides run this check, so the message is only sent from the server side.
            if (!level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable("message.melmelix.starfighter.no_room"), true);
            }
            return InteractionResultHolder.fail(stack);
        }

        // The client only returns success, for the hand swing. All entity setup, spawning and item
        // use happen on the server.
        if (!level.isClientSide) {
            ship.setLoadout(loadout(stack));
            CustomData cd = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            // A stack carrying an Owner UUID keeps that owner; otherwise the placing player
            // becomes the owner.
            ship.setOwner(cd.copyTag().hasUUID("Owner")
                    ? cd.copyTag().getUUID("Owner") : player.getUUID());
            ship.setEnergy(energy(stack));
            if (stack.has(DataComponents.CUSTOM_NAME)) {
                ship.setCustomName(stack.get(DataComponents.CUSTOM_NAME));
            }
            level.addFreshEntity(ship);
            level.gameEvent(player, GameEvent.ENTITY_PLACE, at);
            // Removes one item from the stack; Minecraft skips this for players with infinite
            // materials, such as in creative mode.
            stack.consume(1, player);
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /** The fit a stack carries (stock when it has none). */
    public static ShipLoadout loadout(ItemStack stack) {
        ShipTier t = stack.getItem() instanceof SpaceshipItem si ? si.tier : ShipTier.T1;
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // A missing tag, or a load that returns null, falls back to the stock fit built for the
        // tier and its intergalactic flag.
        ShipLoadout l = data.contains("Loadout")
                ? ShipLoadout.load(t, data.copyTag().getCompound("Loadout")) : null;
        return l != null ? l : ShipFrames.stock(t, t.intergalactic());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
                                TooltipFlag flag) {
        // The fit is rebuilt from the stack each time the tooltip is drawn, so it always reflects
        // the stored loadout.
        ShipFit fit = ShipFit.of(loadout(stack));
        lines.add(Component.translatable("item.melmelix.ship.rated",
                        fit.rating(), Component.translatable(tier.langKey()))
                .withStyle(ChatFormatting.AQUA));

        // Oil shows litres, with the energy capped at the fit's tank. Other fuels show a percent:
        // energy 50 in a tank of 200 gives 25. Max(1, tank) avoids division by zero, and min(1, …)
        // caps the value at 100.
        if (fit.fuel() == ShipTier.Fuel.OIL) {
            lines.add(Component.translatable("item.melmelix.starfighter.fuel",
                            ShipFuel.litres(Math.min(energy(stack), fit.tank())),
                            ShipFuel.litres(fit.tank()))
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // Battery and uru show their charge as a percentage of the tank.
            lines.add(Component.translatable(
                            fit.fuel() == ShipTier.Fuel.BATTERY ? "item.melmelix.ship.battery"
                                    : "item.melmelix.ship.uru",
                            Math.round(Math.min(1f, energy(stack) / Math.max(1f, fit.tank())) * 100))
                    .withStyle(ChatFormatting.GOLD));
        }

        // Hull and shield are rounded to whole numbers for display.
        lines.add(Component.translatable("item.melmelix.ship.stats",
                Math.round(fit.defence().hull()), Math.round(fit.defence().shield()),
                fit.cargoSlots()).withStyle(ChatFormatting.GRAY));

        // Light weapons list only the gun count; otherwise guns and missiles are both shown.
        if (fit.weapons().armed()) {
            lines.add((fit.weapons().light()
                    ? Component.translatable("item.melmelix.ship.weapons_light",
                            fit.weapons().guns())
                    : Component.translatable("item.melmelix.ship.weapons",
                            fit.weapons().guns(), fit.weapons().missiles()))
                    .withStyle(ChatFormatting.RED));
        }

        if (fit.jumpCapable()) {
            lines.add(Component.translatable("item.melmelix.ship.intergalactic")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        // An infinite pressure rating is shown as the translated "any" text instead of a number.
        lines.add(Component.translatable("item.melmelix.ship.void_rating",
                        Float.isInfinite(fit.pressureRating())
                                ? Component.translatable("gui.melmelix.shipyard.void_any")
                                : Component.literal(ModuleInfo.num(fit.pressureRating())))
                .withStyle(ChatFormatting.DARK_PURPLE));

        // Usage hint depends on the fuel kind.
        String hint = switch (fit.fuel()) {
            case BATTERY -> "item.melmelix.ship.hint_battery";
            case URU -> "item.melmelix.ship.hint_uru";
            // Oil, and any fuel kind without its own case, gets the general hint.
            default -> "item.melmelix.starfighter.hint";
        };
        lines.add(Component.translatable(hint).withStyle(ChatFormatting.GRAY));
        // The hold hint only appears when the fit has at least one cargo slot.
        if (fit.cargoSlots() > 0) {
            lines.add(Component.translatable("item.melmelix.ship.hint_hold")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
