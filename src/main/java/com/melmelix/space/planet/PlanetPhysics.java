package com.melmelix.space.planet;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSurvival;
import com.melmelix.space.SpaceSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Per-body gravity and gas giant atmosphere. The body is looked up from the
 * level's dimension.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PlanetPhysics {

    private PlanetPhysics() {}

    /** The body a level belongs to, or null off-planet. */
    public static SpaceSystem.Body body(Level level) {
        return level == null ? null : Planets.body(level.dimension());
    }

    private static final ResourceLocation GRAVITY =
            MelmeLixMod.id("planet_gravity");
    private static final ResourceLocation SAFE_FALL =
            MelmeLixMod.id("planet_safe_fall");
    private static final ResourceLocation FALL_DAMAGE =
            MelmeLixMod.id("planet_fall_damage");

    /** Mirror a body's gravity onto an entity's attributes (g = 1.0 removes the modifiers). */
    static void gravity(LivingEntity e, double g) {
        // gravity scaled to g
        set(e.getAttribute(Attributes.GRAVITY), GRAVITY, g - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // landing equivalent to a 3-block fall on 1 g, whatever the body's g
        set(e.getAttribute(Attributes.SAFE_FALL_DISTANCE), SAFE_FALL,
                g >= 1.0 ? 0.0 : 3.0 / g - 3.0,
                AttributeModifier.Operation.ADD_VALUE);
        // fall damage scaled down by g on low-gravity bodies, never raised
        set(e.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER), FALL_DAMAGE,
                Math.min(0.0, g - 1.0),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void set(AttributeInstance a,
                            ResourceLocation id, double amount,
                            AttributeModifier.Operation op) {
        if (a == null) return;
        AttributeModifier m = a.getModifier(id);
        // A near-zero amount means no modifier is needed, so it is removed rather than stored as
        // zero.
        if (Math.abs(amount) < 1.0e-6) {
            if (m != null) a.removeModifier(id);
            return;
        }
        // Only rewritten when the amount changes, avoiding attribute churn each tick.
        if (m == null || Math.abs(m.amount() - amount) > 1.0e-6) {
            a.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        if (level.isClientSide()
                || !(event.getEntity() instanceof LivingEntity e)) return;
        SpaceSystem.Body b = body(level);
        // Off-planet uses g = 1, which clears any modifiers left from a planet.
        gravity(e, b == null ? 1.0 : Planets.gravity(b));
    }

    /** Gas giant height thresholds: lift, crush damage, floor. */
    public static final double LIFT_Y = 320.0;
    public static final double CRUSH_Y = 130.0;
    public static final double FLOOR_Y = 48.0;
    /** Width of the alternating wind bands along z. */
    public static final double BAND = 180.0;
    /** Centre and radius of Jupiter's storm. */
    public static final double SPOT_X = 2200.0;
    public static final double SPOT_Z = 1500.0;
    public static final double SPOT_R = 800.0;

    /**
     * Atmospheric wind as a velocity field: bands along z alternate east/west,
     * strongest near the cloud deck at y = 520; on Jupiter a rotating storm
     * around SPOT_X/SPOT_Z bends the flow, calm at its centre.
     */
    public static Vec3 wind(SpaceSystem.Body b, double x, double y, double z) {
        double strength = switch (b) {
            case JUPITER -> 0.030;
            case SATURN -> 0.036;
            default -> 0.014;
        };
        // Falls linearly to 0 at 420 blocks from y = 520, with 0.2 as the floor.
        double deck = Math.max(0.2, 1.0 - Math.abs(y - 520.0) / 420.0);
        // floor keeps negative z in the right band; a plain cast would merge bands −1 and 0.
        int band = (int) Math.floor(z / BAND);
        double dir = (band & 1) == 0 ? 1.0 : -1.0;
        // 0 at band edges and 1 mid-band, so the flow reverses smoothly rather than abruptly.
        double edge = Math.sin((z / BAND - band) * Math.PI);
        Vec3 w = new Vec3(dir * strength * deck * (0.35 + 0.65 * edge), 0.0, 0.0);
        if (b == SpaceSystem.Body.JUPITER) {
            double dx = x - SPOT_X;
            double dz = z - SPOT_Z;
            double r = Math.sqrt(dx * dx + dz * dz) / SPOT_R;
            // The centre is excluded to avoid dividing by r near zero.
            if (r < 1.0 && r > 0.001) {
                // Tangential speed peaks at half the radius and vanishes at the centre and rim.
                double spin = 0.070 * Math.sin(r * Math.PI) * deck;
                // Band wind fades toward the eye by r, so the centre is calm.
                w = w.scale(r)
                        .add(-dz / (r * SPOT_R) * spin, 0.0, dx / (r * SPOT_R) * spin);
            }
        }
        return w;
    }

    /** Storm strength 0..1, highest at the centre of Jupiter's storm. */
    public static double storm(SpaceSystem.Body b, double x, double z) {
        if (b != SpaceSystem.Body.JUPITER) return 0.0;
        double r = Math.sqrt((x - SPOT_X) * (x - SPOT_X) + (z - SPOT_Z) * (z - SPOT_Z)) / SPOT_R;
        // Linear from 1 at the centre to 0 at SPOT_R and beyond.
        return Math.max(0.0, 1.0 - r);
    }

    /**
     * Velocity in a gas giant: the wind pushes sideways, below LIFT_Y the
     * atmosphere slows and lifts, and below FLOOR_Y the lift is forced upward.
     */
    static Vec3 gas(SpaceSystem.Body b, double x, double y, double z, Vec3 v) {
        Vec3 w = wind(b, x, y, z);
        double vx = v.x + w.x * 0.12;
        double vz = v.z + w.z * 0.12;
        double vy = v.y;
        if (y < LIFT_Y) {
            // k ramps from 0 at LIFT_Y to 1 at 60 and below.
            double k = Math.min(1.0, (LIFT_Y - y) / 260.0);
            // At k = 1, vy becomes 0.88·vy + 0.122, a drag plus steady lift.
            vy = vy * (0.94 - 0.06 * k) + 0.012 + 0.11 * k;
            vx *= 0.97;
            vz *= 0.97;
        }
        // Below the floor, at least 1.25 blocks per tick upward, so a player cannot sink further.
        if (y < FLOOR_Y) vy = Math.max(vy, 1.25);
        return new Vec3(vx, vy, vz);
    }

    private static final Map<UUID, Integer> TOLD =
            new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player p = event.getEntity();
        Level level = p.level();
        SpaceSystem.Body b = body(level);
        // Only the server authors the modifiers.
        if (!level.isClientSide() && (b != null || p.getAttribute(Attributes.GRAVITY) != null
                && p.getAttribute(Attributes.GRAVITY).hasModifier(GRAVITY))) {
            gravity(p, b == null ? 1.0 : Planets.gravity(b));
        }
        if (b == null || Planets.kind(b) != Planets.Kind.GAS
                || !p.isAlive() || p.isSpectator()) return;

        // The root vehicle is what the atmosphere moves; a flying player is left alone.
        Entity root = p.getRootVehicle();
        if (root == p && p.getAbilities().flying) return;

        double y = root.getY();
        // Motion is applied wherever the vehicle is simulated, client for the local player, so
        // changes are not overwritten.
        if (root.isControlledByLocalInstance()) {
            root.setDeltaMovement(gas(b, root.getX(), y, root.getZ(), root.getDeltaMovement()));
            // Reset every tick so a descent through gas never accumulates fall damage.
            root.resetFallDistance();
        }

        if (!(p instanceof ServerPlayer sp)) return;
        int now = sp.server.getTickCount();
        // Crush damage below CRUSH_Y, once a second, unless the player is protected.
        boolean proof = SpaceSurvival.immune(p);
        if (y < CRUSH_Y && now % 20 == 0 && !proof)
            p.hurt(p.damageSources().cramming(), y < 68.0 ? 4.0f : 2.0f);
        if (y < 260.0) {
            Integer at = TOLD.get(p.getUUID());
            // Re-notify after 100 ticks, or when the tick counter went backwards.
            if (at == null || now - at > 100 || now < at) {
                TOLD.put(p.getUUID(), now);
                p.displayClientMessage(Component.translatable(y < CRUSH_Y && !proof
                        ? "message.melmelix.planet.crush"
                        : "message.melmelix.planet.dense_gas",
                        Component.translatable(b.langKey())).withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed on logout so the map does not grow with past players.
        TOLD.remove(event.getEntity().getUUID());
    }
}
