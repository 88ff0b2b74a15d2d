package com.melmelix.rider;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.rider.moves.kit1.SpiritUnleashed;
import com.melmelix.serum.SuperSoldier;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Flame Stride — while the aura is on the Rider moves faster on foot.
 *
 * Server side: a transient ADD_MULTIPLIED_TOTAL movement-speed modifier that eases toward a walk or sprint
 * target (scaled by RiderMovesConfig shares), with a smoothstep ramp between the two, and a hunger
 * exhaustion refund for sprint distance beyond a vanilla sprint step.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RiderSpeed {

    public static final ResourceLocation SPEED_ID = MelmeLixMod.id("rider_speed");

    /** Top walk boost. */
    public static final double TOP_WALK = (1.0 + SuperSoldier.WALK_BOOST) * 1.1 - 1.0;

    /** Top sprint boost. */
    public static final double TOP_SPRINT = 4.683908948194662;

    private static final Set<UUID> STRIDE = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Double> BOOST = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> LAST = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> SPRINT = new ConcurrentHashMap<>();

    private RiderSpeed() {}

    /** True while Flame Stride is on for this player. */
    public static boolean stride(ServerPlayer p) { return STRIDE.contains(p.getUUID()); }

    /** Flips Flame Stride, with a sound and an action-bar message. */
    public static void toggleStride(ServerPlayer p) {
        // Set.add reports whether the UUID was absent, so one call both tests and turns stride on.
        // Otherwise it is removed.
        boolean on = STRIDE.add(p.getUUID());
        if (!on) STRIDE.remove(p.getUUID());
        // A zip / whoosh cue either way.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                on ? SoundEvents.BLAZE_SHOOT : SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS,
                0.6F, on ? 0.7F : 1.2F);
        p.displayClientMessage(Component.translatable(on ? "message.melmelix.rider.stride_on"
                : "message.melmelix.rider.stride_off").withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        UUID id = p.getUUID();

        // Losing the aura, dying or going spectator also clears the stride toggle, so stride never
        // outlives the aura.
        boolean flame = Rider.isFlameOn(p) && p.isAlive() && !p.isSpectator();
        if (!flame) STRIDE.remove(id); // aura off → stride off

        if (!flame && !BOOST.containsKey(id)) { LAST.remove(id); return; }

        // How far did the Rider actually go this tick (XZ)?
        Vec3 pos = p.position();
        Vec3 last = LAST.put(id, pos);
        double dist = last == null ? 0 : Math.sqrt((pos.x - last.x) * (pos.x - last.x) + (pos.z - last.z) * (pos.z - last.z));
        // Horizontal steps over 8 blocks a tick count as 0, so they give neither boost nor an
        // exhaustion refund.
        if (dist > 8) dist = 0; // ignore an elytra/teleport spike

        // The boost only applies while moving on foot: not crouching, riding, gliding or flying.
        double walk = 0, sprint = 0;
        boolean eligible = flame && dist > 0.01 && !p.isCrouching() && !p.isPassenger()
                && !p.isFallFlying() && !p.getAbilities().flying;
        if (eligible) {
            double share = RiderMovesConfig.get(STRIDE.contains(id) ? RiderMovesConfig.BOOST_SPEED_SHARE : RiderMovesConfig.FLAME_SPEED_SHARE);
            walk = TOP_WALK * share * RiderMovesConfig.get(RiderMovesConfig.WALK_SPEED_SHARE);
            // Sprint ceiling scales with the share; Spirit Unleashed multiplies it further.
            double sprintTop = TOP_SPRINT * share;
            if (SpiritUnleashed.active(p)) sprintTop *= RiderUnlocks.scaleMultiplier(p,
                    GemAbility.SPIRIT_UNLEASHED, RiderMovesConfig.get(RiderMovesConfig.UNLEASHED_SPRINT_FACTOR));
            // Sprint is floored at the walk boost, so the ramp below never lowers speed as k
            // rises.
            sprint = Math.max(walk, sprintTop); // never slower sprinting
            // Water or lava cuts the boost to a quarter.
            if (p.isInWater() || p.isInLava()) { walk *= 0.25; sprint *= 0.25; }
            // Using an item caps the boost at a quarter of the top walk.
            if (p.isUsingItem()) { walk = Math.min(walk, TOP_WALK * share * 0.25); sprint = walk; }
        }

        // Sprint ramp: k climbs while sprinting and eligible, and falls otherwise.
        double rampStep = 1.0 / Math.max(1, RiderMovesConfig.get(RiderMovesConfig.SPRINT_RAMP_TICKS));
        double k = SPRINT.getOrDefault(id, 0.0);
        // One ramp step per tick. With SPRINT_RAMP_TICKS at 10, k goes 0 to 1 in 10 ticks of
        // sprinting and falls back in 10. Math.max(1, …) keeps a zero setting from dividing by
        // zero.
        k = eligible && p.isSprinting() ? Math.min(1.0, k + rampStep) : Math.max(0.0, k - rampStep);
        if (k > 0) SPRINT.put(id, k); else SPRINT.remove(id);
        // Smoothstep gives 0 at k=0 and 1 at k=1 with a flat slope at both ends. For example,
        // k=0.5 gives 0.5, and k=0.25 gives 0.15625.
        double eased = k * k * (3 - 2 * k); // smoothstep — gentle build, soft handoff at the walk/sprint seam
        double target = walk + (sprint - walk) * eased;

        // Move the applied boost toward the target: limited rise per tick, up to 0.6 drop per tick.
        double cur = BOOST.getOrDefault(id, 0.0);
        // The rise per tick is at least 0.16, or a fifth of the sprint ceiling if that is larger.
        // With sprint at 2.0 the boost climbs 0.4 a tick.
        double rise = Math.max(0.16, sprint * 0.20);
        cur = target > cur ? Math.min(target, cur + rise) : Math.max(target, cur - 0.60);
        // Rounding to twentieths means small drifts don't rewrite the modifier every tick. For
        // example, 0.437 becomes 0.45.
        double stepped = Math.round(cur * 20.0) / 20.0; // ~0.05 steps, one attribute update per shift
        AttributeInstance inst = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst != null) {
            AttributeModifier m = inst.getModifier(SPEED_ID);
            // At a rounded boost of 0 the modifier is removed rather than kept at zero amount.
            if (stepped == 0) {
                if (m != null) inst.removeModifier(SPEED_ID);
            } else if (m == null || m.amount() != stepped) {
                inst.addOrUpdateTransientModifier(new AttributeModifier(SPEED_ID, stepped, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        // Refund exhaustion for sprint distance beyond a vanilla sprint step per tick.
        if (cur > 0 && p.isSprinting() && p.onGround() && dist > 0.2806167400881058) {
            FoodData food = p.getFoodData();
            float refund = (float) (0.1 * (dist - 0.2806167400881058));
            food.setExhaustion(Math.max(0.0F, food.getExhaustionLevel() - refund));
        }

        // Let the boost bleed off if he steps out of the aura mid-ramp.
        if (cur <= 0 && !flame) { SPRINT.remove(id); BOOST.remove(id); LAST.remove(id); }
        else BOOST.put(id, cur);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // The maps are keyed by UUID and outlive the player, so they are cleared here. The
        // transient modifier is also removed so it does not linger on the entity.
        STRIDE.remove(id); BOOST.remove(id); SPRINT.remove(id); LAST.remove(id);
        AttributeInstance inst = event.getEntity().getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst != null) inst.removeModifier(SPEED_ID);
    }
}
