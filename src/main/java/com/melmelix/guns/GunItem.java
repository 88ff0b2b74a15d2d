package com.melmelix.guns;

import com.melmelix.MelmeLixMod;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.suitfx.weapons.MiniTurrets;
import com.melmelix.ironman.suitfx.weapons.SuitWeapons;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A held gun that fires a {@link BulletEntity} on use.
 *
 * <p>There is no ammunition: every shot costs one point of durability and adds heat. Heat cools
 * off after a delay; reaching full heat locks the gun on a cooldown. The heat is shown on the
 * item bar on the client.
 */
public class GunItem extends Item {
    /** Damage type of hydra bolts. */
    public static final ResourceKey<DamageType> HYDRA_BOLT = ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("hydra_bolt"));

    /**
     * The tuning of one weapon.
     *
     * @param gap        minimum ticks between shots
     * @param heat       fraction of the heat bar one shot adds
     * @param cool       fraction of heat shed each tick once the cool delay has passed
     * @param coolDelay  ticks after the last shot before the gun starts cooling
     * @param durability maximum durability
     */
    public record Spec(String id, int kind, float damage, int gap, float heat,
                       float cool, int coolDelay,
                       double range, double speed, float spread, float kick, int durability) {
        /** Ticks the gun stays locked out once it has reached full heat. */
        public int lockTicks() {
            // With cool 0.025 and coolDelay 10 this is 10 + 40 = 50 ticks; a cool of zero would
            // divide by zero and give an infinite ceiling.
            return coolDelay + Mth.ceil(1.0F / cool);
        }
    }

    public static final Spec INSURGENT = new Spec("insurgent", 0, MiniTurrets.DAMAGE[1],
            4, 0.07F, 0.025F, 10, 48.0, 3.0, 1.0F, 0.8F, 400);
    public static final Spec HYDRA = new Spec("hydra", 1, 6.0F,
            16, 0.21F, 0.02F, 18, 48.0, 2.6, 0.6F, 1.6F, 500);

    /**
     * This client's game time, shared by every gun for the heat bar. Set from client code;
     * {@code Long.MIN_VALUE} means no clock is available and the bar reads as cold.
     */
    public static volatile LongSupplier clientClock = () -> Long.MIN_VALUE;

    /** Custom data key the heat is stored under. */
    private static final String HEAT = "melmelix_heat";
    /** The game time that heat was stored at. */
    private static final String HEAT_AT = "melmelix_heat_at";

    private final Spec spec;

    /**
     * Last shot time per player, kept apart for client and server so a client-side prediction
     * never blocks the server's own shot, and the reverse.
     */
    private final Map<UUID, Long> lastServer = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastClient = new ConcurrentHashMap<>();

    public GunItem(Spec spec, Properties properties) {
        super(properties);
        this.spec = spec;
    }

    public Spec spec() {
        return spec;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }

        long now = level.getGameTime();
        Map<UUID, Long> book = level.isClientSide ? lastClient : lastServer;
        Long last = book.get(player.getUUID());
        // The now >= last check lets a clock that ran backwards (a world or dimension with an
        // earlier game time) fire at once instead of waiting out a huge gap.
        if (last != null && now >= last && now - last < spec.gap()) {
            return InteractionResultHolder.fail(stack);
        }
        // Recorded before firing, so a shot that throws still counts against the gap.
        book.put(player.getUUID(), now);

        if (level.isClientSide) {
            kick(player);
        } else if (player instanceof ServerPlayer sp) {
            fire(sp, stack, hand);
        }
        return InteractionResultHolder.consume(stack);
    }

    /** Client-side recoil: pitches the view up and jitters the yaw a little. */
    private void kick(Player player) {
        RandomSource rng = player.getRandom();
        player.setXRot(Mth.clamp(player.getXRot() - spec.kick() * (0.8F + rng.nextFloat() * 0.4F), -90.0F, 90.0F));
        player.setYRot(player.getYRot() + (rng.nextFloat() - 0.5F) * spec.kick() * 0.5F);
    }

    private void fire(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The muzzle sits on the side of the hand holding the gun.
        boolean twin = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
        Vec3 muzzle = SuitWeapons.offset(player, 1.0F, 0.7D, twin ? 0.2D : -0.2D, 0.18D);

        // Aim point: the first block or targetable entity along the look ray, else full range.
        Vec3 aim = eye.add(look.scale(spec.range()));
        HitResult hit = level.clip(new ClipContext(eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS) {
            aim = hit.getLocation();
        }
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(player, eye, aim,
                player.getBoundingBox().expandTowards(aim.subtract(eye)).inflate(1.0), e -> SuitWeapons.target(player, e),
                eye.distanceToSqr(aim));
        if (eh != null) {
            aim = eh.getLocation();
        }

        Vec3 dir = aim.subtract(muzzle);
        // A target closer than 0.01 blocks to the muzzle gives no usable direction, so the plain
        // look vector is used.
        dir = spread(dir.lengthSqr() < 1.0e-4 ? look : dir.normalize(), spec.spread(), player.getRandom());

        // Two extra blocks of life let the bullet reach an aim point at full range even though it
        // starts off the eye line.
        BulletEntity.shoot(player, muzzle, dir, spec.kind(), spec.damage(), spec.speed(), spec.range() + 2.0);

        float pitch = 0.9F + player.getRandom().nextFloat() * 0.2F; // 0.9..1.1
        if (spec.kind() == 0) {
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                    SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS, 1.1F, 1.5F * pitch);
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                    SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 0.8F, 0.6F * pitch);
            level.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z, 2, 0.03, 0.03, 0.03, 0.01);
        } else {
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                    SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.0F, 1.8F * pitch);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.4F, 0.8F, 1.0F), 0.9F),
                    muzzle.x, muzzle.y, muzzle.z, 4, 0.05, 0.05, 0.05, 0.0);
        }

        // The gauge first, the lockout second: the shot that reddens it is still a shot.
        float value = heat(stack, now) + spec.heat();
        setHeat(stack, Math.min(1.0F, value), now);
        // The raw sum is compared, not the clamped value, so a shot that lands exactly on full
        // heat also locks the gun.
        if (value >= 1.0F) {
            player.getCooldowns().addCooldown(this, spec.lockTicks());
            level.playSound(null, player.getX(), player.getY() + 1.2D, player.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.7F, 1.3F);
            level.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z, 6, 0.05, 0.05, 0.05, 0.02);
            player.displayClientMessage(Component.translatable("message.melmelix.gun.overheated")
                    .withStyle(ChatFormatting.GOLD), true);
        }

        // No magazine: each shot costs one point of durability.
        stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
    }

    /**
     * Tilts {@code dir} by a random angle of up to {@code degrees}, spread evenly over the cone,
     * at a random roll around it.
     */
    private static Vec3 spread(Vec3 dir, float degrees, RandomSource rng) {
        // Taking the square root of the uniform draw spreads hits evenly over the cone's area
        // instead of bunching them at the centre; for 1 degree and a draw of 0.25 the tilt is 0.5
        // degrees.
        double t = Math.tan(Math.toRadians(degrees) * Math.sqrt(rng.nextDouble()));
        double a = rng.nextDouble() * Math.PI * 2.0D;
        // A helper axis nearly parallel to dir would make the cross product near zero, so a steep
        // aim switches to the x axis.
        Vec3 axis = Math.abs(dir.y) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = dir.cross(axis).normalize();
        Vec3 v = dir.cross(u).normalize();
        return dir.add(u.scale(Math.cos(a) * t)).add(v.scale(Math.sin(a) * t)).normalize();
    }

    // --- heat ---

    /** The heat as of {@code now}: the stored value minus what has cooled off since the last shot. */
    public float heat(ItemStack stack, long now) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return 0.0F;
        }
        // Read from a copy; setHeat is the only writer of these keys.
        CompoundTag tag = data.copyTag();
        if (!tag.contains(HEAT)) {
            return 0.0F;
        }
        long at = tag.getLong(HEAT_AT);
        // Time before the stored stamp counts as no time at all, so a stack moved to a level with
        // an earlier clock keeps its heat instead of heating up.
        long idle = (now < at ? 0 : now - at) - spec.coolDelay();
        // With heat 0.5, coolDelay 10 and cool 0.025, after 20 idle ticks the result is 0.5 - 10 *
        // 0.025 = 0.25.
        return Mth.clamp(tag.getFloat(HEAT) - Math.max(0L, idle) * spec.cool(), 0.0F, 1.0F);
    }

    private static void setHeat(ItemStack stack, float heat, long now) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putFloat(HEAT, heat);
            tag.putLong(HEAT_AT, now);
        });
    }

    /** 0 when this client has no clock set. */
    private float clientHeat(ItemStack stack) {
        long now = clientClock.getAsLong();
        return now == Long.MIN_VALUE ? 0.0F : heat(stack, now);
    }

    // --- heat bar ---

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return clientHeat(stack) > 0.0F || super.isBarVisible(stack);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        float heat = clientHeat(stack);
        // 13 is the full bar width in pixels; any heat above zero shows at least one pixel.
        return heat > 0.0F ? Math.max(1, Math.round(13.0F * heat)) : super.getBarWidth(stack);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        float heat = clientHeat(stack);
        if (heat <= 0.0F) {
            return super.getBarColor(stack);
        }
        // Green runs from 0xD0 when cold to 0x30 at full heat while red stays 0xFF, so the bar
        // goes from yellow toward red.
        int g = Math.round(Mth.lerp(heat, 0xD0, 0x30));
        return 0xFF << 16 | g << 8 | 0x20;
    }

    /**
     * Replays the equip animation only on a slot change or a different item, not when the
     * stack's heat or durability data changes.
     */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Heat and durability rewrite the stack's data on every shot, which would otherwise replay
        // the equip animation each time.
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) {
        return spec == HYDRA
                ? repairCandidate.is(LabComputerRegistry.TITANIUM_INGOT.get())
                : repairCandidate.is(Items.IRON_INGOT);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.melmelix." + spec.id() + "_rifle.desc")
                .withStyle(ChatFormatting.GRAY));
        // Shots per second: 20 ticks divided by the gap, e.g. 20 / 4 = 5 for INSURGENT.
        lines.add(Component.translatable("item.melmelix.gun.stats", num(spec.damage()),
                        num(20.0F / spec.gap()))
                .withStyle(ChatFormatting.DARK_GREEN));
        lines.add(Component.translatable("item.melmelix.gun.heat")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private static String num(float value) {
        // Whole values print without decimals; others print with at most two, trailing zeros
        // dropped, e.g. 2.50 becomes 2.5.
        return value == Math.round(value)
                ? Integer.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "");
    }
}
