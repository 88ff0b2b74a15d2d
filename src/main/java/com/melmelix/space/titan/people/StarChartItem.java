/*
 * Handles right-clicking the chart. On the server only, it prints a list to the user's chat and
 * plays a page-turn sound; the 40-tick cooldown and the success result apply on both sides. read()
 * branches on dimension. Outside SpaceSystem.SPACE it prints one line of the sun's direct
 * children, sorted by orbitRadius and joined with " - ". Inside, it sorts every body by distance
 * at the current game time and prints up to seven lines, each with distance to the surface, a
 * horizontal heading and a vertical band. Headings and bands become translation-key suffixes, so
 * each one needs a lang entry.
 */
package com.melmelix.space.titan.people;

import com.melmelix.space.SpaceSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Star Chart.
 *
 * <p>In the space dimension it lists the seven nearest bodies with their
 * distance and bearing relative to where the player looks. Anywhere else it
 * lists the sun's planets in order of their orbits.
 */
public class StarChartItem extends Item {

    public StarChartItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The server alone builds the messages, so each list is sent once; the null player in
        // playSound means the user hears the sound along with everyone nearby.
        if (!level.isClientSide) {
            read(level, player);
            level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.PLAYERS, 0.8f, 0.9f);
        }
        // This runs on both sides; 40 ticks is two seconds at the standard 20 ticks per second.
        player.getCooldowns().addCooldown(this, 40);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private static void read(Level level, Player player) {
        // Body positions are taken at this tick, so the order and bearings match where the bodies
        // are now.
        double t = level.getGameTime();
        if (level.dimension() != SpaceSystem.SPACE) {
            player.displayClientMessage(
                    Component.translatable("item.melmelix.titan_star_chart.away")
                            .withStyle(ChatFormatting.GOLD), false);
            // The sun's planets in order of orbit radius, on one line.
            List<SpaceSystem.Body> planets = new ArrayList<>();
            for (SpaceSystem.Body b : SpaceSystem.bodies())
                if (b.parent == SpaceSystem.Body.SUN) planets.add(b);
            planets.sort(Comparator.comparingDouble(b -> b.orbitRadius));
            Component line = Component.empty();
            // Each pass wraps the line built so far and adds a separator before every name but the
            // first. With planets A, B and C in orbit order, this gives "A - B - C".
            for (int i = 0; i < planets.size(); i++)
                line = Component.empty().append(line)
                        .append(i == 0 ? Component.empty() : Component.literal(" - "))
                        .append(Component.translatable(planets.get(i).langKey()));
            player.displayClientMessage(Component.empty().append(line).withStyle(ChatFormatting.AQUA), false);
            return;
        }
        // The seven bodies nearest to where the player stands.
        Vec3 at = player.position();
        List<SpaceSystem.Body> all = new ArrayList<>(List.of(SpaceSystem.bodies()));
        // Squared distance gives the same order as true distance without taking a square root.
        all.sort(Comparator.comparingDouble(b -> SpaceSystem.position(b, t).distanceToSqr(at)));
        player.displayClientMessage(Component.translatable("item.melmelix.titan_star_chart.header")
                .withStyle(ChatFormatting.GOLD), false);
        // Each bearing is reduced to one of eight horizontal headings (or
        // "here"), relative to where the player is looking.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves no horizontal part, so +Z stands in to avoid
        // normalising a zero vector.
        if (look.lengthSqr() < 1e-6) look = new Vec3(0, 0, 1);
        look = look.normalize();
        // This is the look vector turned a quarter turn about the vertical axis; facing +Z it
        // points to -X.
        Vec3 right = new Vec3(-look.z, 0, look.x); // right of the look direction
        for (int i = 0; i < Math.min(7, all.size()); i++) {
            SpaceSystem.Body b = all.get(i);
            Vec3 d = SpaceSystem.position(b, t).subtract(at);
            // Distance to the body's surface rather than its centre.
            double dist = Math.max(0, d.length() - SpaceSystem.size(b) / 2.0);
            Vec3 flat = d.multiply(1, 0, 1);
            String way;
            // Bodies less than one block away horizontally are reported as "here" instead of
            // getting a heading.
            if (flat.lengthSqr() < 1) {
                way = "here";
            } else {
                flat = flat.normalize();
                double ahead = flat.dot(look), side = flat.dot(right);
                // A single heading is used when one component is at least 1.7 times the other,
                // which is within about 30° of that axis; otherwise a diagonal such as
                // "ahead_left" is built. For example, ahead 0.9 and side 0.3 gives "ahead",
                // because 0.9 ≥ 0.51.
                way = Math.abs(ahead) >= Math.abs(side) * 1.7
                        ? (ahead > 0 ? "ahead" : "behind")
                        : Math.abs(side) >= Math.abs(ahead) * 1.7
                        ? (side > 0 ? "right" : "left")
                        : (ahead > 0 ? "ahead_" : "behind_") + (side > 0 ? "right" : "left");
            }
            // This is the sine of the elevation angle. Math.max(1, …) avoids dividing by zero at
            // the body's centre, and ±0.35 marks about 20° up or down.
            double h = d.y / Math.max(1, d.length());
            String up = h > 0.35 ? "above" : h < -0.35 ? "below" : "level";
            // The line key takes four arguments: the tinted name, the rounded distance, the
            // heading and the vertical band.
            player.displayClientMessage(Component.translatable("item.melmelix.titan_star_chart.line",
                    Component.translatable(b.langKey()).withStyle(ChatFormatting.AQUA),
                    Math.round(dist),
                    Component.translatable("item.melmelix.titan_star_chart.way." + way),
                    Component.translatable("item.melmelix.titan_star_chart.way." + up)), false);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is the same fixed line for every stack and flag.
        tooltip.add(Component.translatable("item.melmelix.titan_star_chart.tip")
                .withStyle(ChatFormatting.GRAY));
    }
}
