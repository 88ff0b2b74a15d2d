package com.melmelix.serum;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.moves.Disarm;
import com.melmelix.serum.moves.ShieldSlam;
import com.melmelix.serum.moves.SoldierMoves;
import com.melmelix.serum.moves.agility.Agility;
import com.melmelix.serum.rally.Rally;
import com.melmelix.vibranium.ShieldCharge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Super Soldier build: passive regeneration while the serum is worn, and a toggled combat
 * stance that ramps a movement-speed boost (scaled by mastery and the {@link CombatSpeed} dial)
 * and adds step height, safe fall distance and jump strength.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuperSoldier {
    private SuperSoldier() {}

    /** Walking speed target in blocks per tick. */
    public static final double WALK_BPT = SuitFlight.CRUISE[3];

    /** Combat-stance sprint speed target in blocks per tick. */
    public static final double SPRINT_BPT = 1.45;

    public static final double GROUND      = 2.1585903083700444;
    public static final double BASE_SPEED  = 0.1;
    public static final double VANILLA_SPRINT = 1.3;                  // vanilla sprint multiplier
    /** Speed boost that brings walking up to {@link #WALK_BPT}. */
    public static final double WALK_BOOST  = WALK_BPT / 0.21585903083700445 - 1.0;
    /** Speed boost while sprinting in combat stance. */
    public static final double SPRINT_BOOST = 4.167189952904238;
    public static final double RAMP_UP     = 0.16;  // max boost gain per tick
    public static final double RAMP_DOWN   = 0.60;  // max boost loss per tick

    public static final double WATER     = 0.25;        // fraction of the boost kept in water or lava
    public static final double STEP_BONUS  = 0.5;       // +step height in combat stance
    public static final double SAFE_FALL   = 2.0;       // +safe fall distance in combat stance
    public static final double FALL_CUT   = 0.35;
    /** Vanilla sprint speed in blocks per tick. */
    public static final double VANILLA_SPRINT_BPT = 0.2806167400881058;
    public static final float REGEN_HP    = 2.0F;       // health restored per regen interval
    public static final float SATURATION = 0.5F;       // saturation added per saturation interval

    /**
     * Regen and saturation are keyed to tickCount modulo these, so a heal lands every 90 ticks and
     * saturation every 200.
     */
    public static final int REGEN_TICKS = 90;
    public static final int SATURATION_TICKS = 200;

    // ─── Attribute modifier ids ───────────────────────────────────────────────
    public static final ResourceLocation SPEED_ID     =
            MelmeLixMod.id("serum_speed");
    public static final ResourceLocation STEP_ID      =
            MelmeLixMod.id("serum_step");
    public static final ResourceLocation SAFE_FALL_ID =
            MelmeLixMod.id("serum_safe_fall");
    public static final ResourceLocation FALL_ID      =
            MelmeLixMod.id("serum_fall");
    public static final ResourceLocation JUMP_ID      =
            MelmeLixMod.id("serum_jump");

    // ─── Runtime state — server-side, in memory only ─────────────────────────
    private static final Set<UUID> COMBAT    = new HashSet<>();
    private static final Map<UUID, Double> BOOST     = new HashMap<>();
    private static final Map<UUID, Vec3> LAST = new HashMap<>();

    /** Registers the serum moves and the combat-stance toggle ability. */
    public static void register() {
        ShieldSlam.register();
        Disarm.register();
        Rally.register();
        Agility.register();
        ShieldCharge.register();
        ServerAbilities.register(GemAbility.SERUM_COMBAT, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                return toggle(player);
            }

            @Override public int state(ServerPlayer player) {
                return COMBAT.contains(player.getUUID()) ? 1 : 0;
            }
        });
    }

    /** Whether the player is in combat stance. */
    public static boolean combat(Player player) {
        return player != null && COMBAT.contains(player.getUUID());
    }

    private static boolean toggle(ServerPlayer player) {
        // No toggle while the serum is off or moves are locked; returning false reports the press
        // as not handled.
        if (!CoreSlot.serumWorn(player) || SoldierMoves.locked(player)) return false;
        // Set.add returns false when already present; in that case the id is removed, so one call
        // flips the stance.
        boolean on = COMBAT.add(player.getUUID());
        if (!on) COMBAT.remove(player.getUUID());

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                on ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.PLAYERS, 0.7f, on ? 0.7f : 1.0f);
        player.displayClientMessage(Component.translatable(on
                        ? "message.melmelix.serum.combat_on"
                        : "message.melmelix.serum.combat_off")
                .withStyle(on ? ChatFormatting.AQUA : ChatFormatting.GRAY), true);
        return true;
    }

    // ─── Regen and the combat-stance modifiers ───────────────────────────────

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        boolean worn = CoreSlot.serumWorn(player);
        if (!worn) {
            // Taking the serum off ends the stance; the boost still ramps down below instead of
            // vanishing at once.
            COMBAT.remove(id);
        } else if (player.isAlive() && !player.isSpectator()) {
            regen(player);
        }

        boolean on = COMBAT.contains(id) && player.isAlive() && !player.isSpectator();
        // Nothing to ramp down and not in stance: drop the last position so a later return does
        // not measure a jump.
        if (!on && !BOOST.containsKey(id)) { LAST.remove(id); return; }

        Vec3 pos = player.position();
        Vec3 last = LAST.put(id, pos);
        // Horizontal distance only, so falling or jumping does not count as movement.
        double dist = last == null ? 0.0
                : Math.sqrt((pos.x - last.x) * (pos.x - last.x) + (pos.z - last.z) * (pos.z - last.z));
        // Over eight blocks in one tick is treated as no movement so the boost does not spike.
        if (dist > 8.0) dist = 0.0;      // teleports are not movement

        double target = 0.0;
        if (on && dist > 0.01 && !player.isCrouching() && !player.isPassenger()
                && !player.isFallFlying() && !player.getAbilities().flying) {
            target = player.isSprinting() ? SPRINT_BOOST : WALK_BOOST;
            // Mastery multiplies the total speed, not the boost: with boost 1.0 and mastery 1.2
            // the result is 1.4.
            target = (1.0 + target) * SerumMastery.speedMul(player) - 1.0;
            target *= CombatSpeed.scale(player);
            if (player.isInWater() || player.isInLava()) target *= WATER;
            // Using an item caps the boost at a quarter of the walking boost.
            if (player.isUsingItem()) target = Math.min(target, WALK_BOOST * 0.25);
        }

        double cur = BOOST.getOrDefault(id, 0.0);
        // Rises by at most 0.16 per tick but falls by up to 0.60, so stopping sheds speed faster
        // than starting gains it.
        cur = target > cur ? Math.min(target, cur + RAMP_UP) : Math.max(target, cur - RAMP_DOWN);
        // Quantised to 0.05 steps so the speed modifier is only re-applied when the value changes.
        double stepped = Math.round(cur * 20.0) / 20.0;

        // Applied as a multiplier on the total, so 0.5 means half again the final movement speed.
        modifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID, stepped,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // These three follow the stance directly without ramping; at zero the modifier is removed.
        modifier(player, Attributes.STEP_HEIGHT, STEP_ID, on ? STEP_BONUS : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID, on ? SAFE_FALL : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.JUMP_STRENGTH, JUMP_ID, on ? 0.2 : 0.0, AttributeModifier.Operation.ADD_VALUE);

        // Sprinting on the ground faster than vanilla refunds part of the extra exhaustion.
        if (cur > 0.0 && player.isSprinting() && player.onGround()
                && dist > VANILLA_SPRINT_BPT) {
            FoodData food = player.getFoodData();
            // Example: covering 0.38 blocks in a tick refunds 0.1 × (0.38 − 0.2806), about 0.01
            // exhaustion, never taking exhaustion below zero.
            float refund = (float) (0.1 * (dist - VANILLA_SPRINT_BPT));
            food.setExhaustion(Math.max(0f, food.getExhaustionLevel() - refund));
        }

        // State is kept while any boost is left so the ramp-down can finish after the stance ends.
        if (cur <= 0.0 && !on) { BOOST.remove(id); LAST.remove(id); }
        else BOOST.put(id, cur);
    }

    /** Passive regeneration while the serum is worn; healing needs a fed player. */
    private static void regen(ServerPlayer player) {
        FoodData food = player.getFoodData();

        // Heals only when hurt and with food above zero; saturation is never raised above the food
        // level.
        if (player.tickCount % REGEN_TICKS == 0
                && player.getHealth() < player.getMaxHealth() && food.getFoodLevel() > 0) {
            player.heal(REGEN_HP);
        }
        if (player.tickCount % SATURATION_TICKS == 0 && food.getSaturationLevel() < food.getFoodLevel()) {
            food.setSaturation(Math.min(food.getFoodLevel(), food.getSaturationLevel() + SATURATION));
        }
    }

    /** Sets the modifier {@code id} to {@code amount}: removed at zero, skipped when unchanged. */
    private static void modifier(Player player, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier current = inst.getModifier(id);
        // An amount of zero removes the modifier so no zero-valued entry is left on the attribute.
        if (amount == 0.0) {
            if (current != null) inst.removeModifier(id);
            return;
        }
        // Exact comparison is enough because the speed amount is quantised before it gets here.
        if (current == null || current.amount() != amount)
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
    }

    /** Leaves combat stance and removes the serum's state and attribute modifiers. */
    public static void clear(Player player) {
        UUID id = player.getUUID();
        COMBAT.remove(id);
        BOOST.remove(id);
        LAST.remove(id);

        // Also removes the fall-damage modifier, which the tick handler never sets, so it is gone
        // if present from elsewhere.
        for (Object[] m : new Object[][]{
                {Attributes.MOVEMENT_SPEED, SPEED_ID}, {Attributes.STEP_HEIGHT, STEP_ID},
                {Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID},
                {Attributes.FALL_DAMAGE_MULTIPLIER, FALL_ID}, {Attributes.JUMP_STRENGTH, JUMP_ID}}) {
            AttributeInstance inst = player.getAttribute((Holder<Attribute>) m[0]);
            if (inst != null) inst.removeModifier((ResourceLocation) m[1]);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Clears on death so a respawned player starts out of stance with no leftover modifiers.
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The in-memory maps are keyed by UUID and would otherwise keep a departed player's state.
        clear(e.getEntity());
    }

}
