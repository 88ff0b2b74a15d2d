package com.melmelix.space.site;

import com.melmelix.space.SpaceSurvival;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.JumpDrive;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Void pressure beyond the galaxies, measured against a ship's pressure rating.
 *
 * Players are told when they near the border, cross into the void, go past their
 * hull's rating, or enter a galaxy. A ship flown past its rating takes damage that
 * grows with how far past it is, and every player aboard hears and reads how much
 * hull is left.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Pressure {
    private Pressure() {}

    /** How far inside the border a ship rated below 1 is warned. */
    public static final double WARN = 8000.0;
    /** Seconds a hull lasts when one step past its rating. */
    public static final double RIM_SECONDS = 150.0;
    /** Cap on how many steps past the rating speed up the damage. */
    public static final double DEEP_FACTOR = 4.0;
    /** Blocks beyond the border per step of pressure. */
    public static final double DEPTH_PER_STEP = 30000.0;

    private static final int EVERY = 10;
    /** Per player: {0=inside, 1=near the border, 2=void, 3=past the rating; galaxy ordinal}. */
    private static final Map<UUID, int[]> STATE = new HashMap<>();

    /**
     * Pressure at a point: 0 inside a galaxy, 1 at its border, rising by one every
     * DEPTH_PER_STEP blocks beyond.
     */
    public static double at(double x, double z) {
        // Galaxy.beyond is treated as the signed distance past the border: zero or less is inside.
        double out = Galaxy.beyond(x, z);
        // For example 45000 blocks past the border gives 1 + 45000 / 30000 = 2.5.
        return out <= 0 ? 0 : 1 + out / DEPTH_PER_STEP;
    }

    /** Does the hull's rating cover where the ship is? */
    public static boolean rated(SpaceshipEntity ship) {
        return at(ship.getX(), ship.getZ()) <= ship.fit().pressureRating();
    }

    /** Rating left over at the ship's spot; negative when past it. */
    public static double margin(SpaceshipEntity ship) {
        return ship.fit().pressureRating() - at(ship.getX(), ship.getZ());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every EVERY ticks per player, on the tick where tickCount % 10 is 3.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % EVERY != 3) {
            return;
        }
        // Leaving Space's rules forgets the player's state, so coming back starts from a fresh
        // reading.
        if (!SpaceSites.open(p) || p.isSpectator()) {
            STATE.remove(p.getUUID());
            return;
        }
        // A jump in progress is not flown through the void.
        Entity root = p.getRootVehicle();
        if (JumpDrive.jumping(root)) {
            return;
        }

        Galaxy g = Galaxy.at(p.getX(), p.getZ());
        double out = Galaxy.beyond(p.getX(), p.getZ());
        double here = at(p.getX(), p.getZ());

        SpaceshipEntity ship = root instanceof SpaceshipEntity s ? s : null;
        // No ship means an infinite rating, so on foot a player is never over it and never damaged
        // here.
        float rating = ship == null ? Float.POSITIVE_INFINITY : ship.fit().pressureRating();
        boolean over = ship != null && here > rating;

        // A new entry starts from the current void or inside state and galaxy, so a first reading
        // does not announce anything already true.
        int[] st = STATE.computeIfAbsent(p.getUUID(),
                k -> new int[]{out > 0 ? 2 : 0, g.ordinal()});
        // State 1, the border warning, is only for a ship rated below 1 and within WARN blocks
        // inside the border.
        int now = out > 0 ? (over ? 3 : 2) : (ship != null && rating < 1 && out > -WARN ? 1 : 0);
        // Messages go out only on a change of state, or on moving between galaxies while inside.
        if (now != st[0] || (now == 0 && g.ordinal() != st[1])) {
            if (now == 3) {
                p.displayClientMessage(Component.translatable("message.melmelix.space.void_over",
                        String.format(Locale.ROOT, "%.1f", here),
                        String.format(Locale.ROOT, "%.1f", rating))
                        .withStyle(ChatFormatting.RED), true);
            } else if (now == 2 && st[0] < 2) {
                // Entering the void from inside or near the border picks one of three messages;
                // going from 3 back to 2 says nothing.
                say(p, ship == null && SpaceSurvival.immune(p)
                                ? "message.melmelix.space.void_free"
                                : ship != null && !Float.isInfinite(rating)
                                ? "message.melmelix.space.void_rated"
                                : "message.melmelix.space.void",
                        ChatFormatting.LIGHT_PURPLE);
            } else if (now == 1 && st[0] == 0) {
                say(p, "message.melmelix.space.void_near", ChatFormatting.GOLD);
            } else if (now == 0 && (st[0] >= 2 || g.ordinal() != st[1])) {
                p.displayClientMessage(Component.translatable("message.melmelix.space.galaxy_enter",
                                Component.translatable(g.langKey()))
                        .withStyle(ChatFormatting.AQUA), true);
            }
            // The state is stored even when no message was shown, so the next change is measured
            // from here.
            st[0] = now;
            st[1] = g.ordinal();
        }

        // Only the pilot's tick wears the hull down.
        if (!over || ship.getControllingPassenger() != p) {
            return;
        }
        // Creative pilots don't wear the hull.
        if (p.getAbilities().instabuild) {
            return;
        }

        // Damage grows with how far past the rating, capped at DEEP_FACTOR; one step
        // past it a hull lasts RIM_SECONDS.
        float max = ship.maxDamage();
        // Steps past the rating run from 0.25 up to DEEP_FACTOR; for example 0.1 past still counts
        // as 0.25.
        double steps = Math.min(DEEP_FACTOR, Math.max(0.25, here - rating));
        // Each check deals max / 3000 per tick over EVERY ticks; at one step that is max / 15 per
        // half second, so the hull lasts 7.5 seconds of checks.
        float points = (float) (max / 3000.0 * EVERY * steps);

        // Share of the hull left after this hit.
        float left = Mth.clamp(1 - (ship.damage() + points) / max, 0, 1);
        // Every player aboard is told, every two seconds.
        if (p.tickCount % 40 == 3) {
            for (Entity e : ship.getIndirectPassengers()) {
                if (e instanceof ServerPlayer rider) {
                    rider.displayClientMessage(Component.translatable("message.melmelix.space.pressure",
                                    Math.round(left * 100))
                            .withStyle(left < 0.3F ? ChatFormatting.RED : ChatFormatting.GOLD), true);
                }
            }
            // And it is heard: a groan and a chime, pitched higher once the hull runs low.
            ship.level().playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                    left < 0.3F ? SoundEvents.IRON_GOLEM_DAMAGE : SoundEvents.IRON_GOLEM_REPAIR,
                    SoundSource.NEUTRAL, 0.9F, left < 0.3F ? 0.55F : 0.45F);
            ship.level().playSound(null, ship.getX(), ship.getY(), ship.getZ(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.NEUTRAL, 0.7F, left < 0.3F ? 1.6F : 1.1F);
        }
        // The hull is worn after the messages, once per pilot check.
        ship.pressure(points);
    }

    private static void say(ServerPlayer p, String key, ChatFormatting colour) {
        p.displayClientMessage(Component.translatable(key).withStyle(colour), true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // State of a player who logs out is dropped so it does not build up.
        STATE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATE.clear();
    }
}
