package com.melmelix.ironman.suit;

import com.melmelix.MelmeLixMod;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The suit as a <i>body</i> — what the Mark I does to its wearer.
 *
 * <h2>The weight penalty</h2>
 * Each worn Mark I piece walks you {@value #WEIGHT_PER_PIECE_PERCENT}%
 * slower. A full set also makes you larger and trims your jump.
 *
 * <p>With no arc power, a full set locks up: {@link #LOCKED_SPEED} and
 * {@link #LOCKED_JUMP} take away all movement and jumping.</p>
 *
 * <h2>The strength bonus</h2>
 * With a full set on <i>and arc-reactor power</i>, every swing deals
 * {@link #STRENGTH_BONUS} extra flat damage.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Mark1Body {
    /** Movement-speed penalty per worn piece. */
    public static final int WEIGHT_PER_PIECE_PERCENT = 3;

    /** Size bonus when the set is full. */
    public static final int SCALE_PERCENT = 8;

    /** Jump trim when the set is full. */
    public static final int JUMP_PERCENT = 6;

    private static final ResourceLocation WEIGHT = MelmeLixMod.id("mark1_weight");
    private static final ResourceLocation SCALE = MelmeLixMod.id("mark1_scale");
    private static final ResourceLocation JUMP = MelmeLixMod.id("mark1_jump");
    /** The unpowered lock: no walking and no jumping. */
    private static final ResourceLocation LOCKED_SPEED = MelmeLixMod.id("mark1_locked_speed");
    private static final ResourceLocation LOCKED_JUMP = MelmeLixMod.id("mark1_locked_jump");

    /**
     * Flat damage per swing, full powered set only.
     */
    static final ResourceLocation STRENGTH = MelmeLixMod.id("mark1_strength");
    public static final double STRENGTH_BONUS = 2.0;

    private Mark1Body() {
    }

    /** The unpowered deadweight: full set on, no arc power. */
    public static boolean locked(LivingEntity entity) {
        return Mark1Armor.fullSet(entity) && !Mark1Armor.powered(entity) && !entity.isSpectator();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A dead player counts zero pieces, so every modifier is removed on death.
        int pieces = player.isAlive() ? Mark1Armor.pieces(player) : 0; // a dead player sheds it all
        // 4 matches the length of Mark1Armor.SLOTS.
        boolean full = pieces == 4;

        set(player, Attributes.MOVEMENT_SPEED, WEIGHT,
                -WEIGHT_PER_PIECE_PERCENT * pieces / 100.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // The suit earns its extra inches; the strength needs arc power.
        set(player, Attributes.SCALE, SCALE, full ? SCALE_PERCENT / 100.0 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The weight on the legs.
        set(player, Attributes.JUMP_STRENGTH, JUMP,
                full ? -JUMP_PERCENT / 100.0 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Flat swing damage on top of whatever the hand holds.
        set(player, Attributes.ATTACK_DAMAGE, STRENGTH,
                full && Mark1Armor.powered(player) ? STRENGTH_BONUS : 0.0,
                AttributeModifier.Operation.ADD_VALUE);

        // A full set without power locks the wearer in place.
        boolean locked = player.isAlive() && locked(player);
        // Read before the update so the sound and message fire only when the lock state changes,
        // not every tick.
        boolean was = has(player, Attributes.MOVEMENT_SPEED, LOCKED_SPEED);
        set(player, Attributes.MOVEMENT_SPEED, LOCKED_SPEED,
                locked ? -1.0 : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.JUMP_STRENGTH, LOCKED_JUMP,
                locked ? -1.0 : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (locked != was) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    locked ? SoundEvents.IRON_GOLEM_DAMAGE : SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 0.6f, locked ? 0.6f : 1.6f);
            if (locked) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.mark1.no_power")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    private static boolean has(ServerPlayer player, Holder<Attribute> attribute,
                               ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attribute);
        return instance != null && instance.hasModifier(id);
    }

    /**
     * Idempotent per tick: a zero amount removes the modifier, an unchanged amount is left alone,
     * and any other amount replaces it.
     */
    private static void set(ServerPlayer player,
                            Holder<Attribute> attribute,
                            ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier now = instance.getModifier(id);
        // Zero means "off" so no zero-valued modifier lingers on the attribute.
        if (amount == 0.0) {
            if (now != null) {
                instance.removeModifier(id);
            }
            return;
        }
        // Exact comparison works because the amounts come from the same constant expressions every
        // tick.
        if (now != null && now.amount() == amount) {
            return;
        }
        if (now != null) {
            instance.removeModifier(id);
        }
        // Transient modifiers are not saved, so they are rebuilt by this tick handler after a
        // rejoin.
        instance.addTransientModifier(new AttributeModifier(id, amount, op));
    }
}
