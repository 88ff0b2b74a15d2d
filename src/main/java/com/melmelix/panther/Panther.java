package com.melmelix.panther;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.herosuit.HeroSuits;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.moves.SoldierMoves;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Heart-Shaped Herb, worn in the core slot.
 *
 * <p>While worn, attribute modifiers are kept up to date every server tick:
 * a movement-speed boost that ramps toward a walk or sprint target, extra step
 * height, safe-fall distance and jump strength, a mastery-based fall-damage cut,
 * armour and toughness, and the vibranium suit's plating while it is deployed.
 * The wearer also regenerates health, tops up saturation and burns less
 * exhaustion. Further abilities are gated by {@link PantherMastery}.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class Panther {

    private Panther() {}

    // -- the metal's voice --------------------------------------------------

    /** Signature colour used for panther action messages. */
    public static final int COLOR = 0x9B5CFF;

    /** Whether {@code stack} is the Heart Herb. */
    public static boolean isHerb(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof HeartHerbItem;
    }

    /** The Heart Herb in the player's core slot, or {@code ItemStack.EMPTY} if
     *  there is none. Every reader/writer goes through here. */
    public static ItemStack find(Player player) {
        if (player == null) return ItemStack.EMPTY;
        ItemStack core = CoreSlot.get(player);
        return isHerb(core) ? core : ItemStack.EMPTY;
    }

    /** Whether the player wears the Heart Herb in the core slot. */
    public static boolean worn(Player player) {
        return !find(player).isEmpty();
    }

    // -- talent state (read/write on the herb stack) ------------------------

    /** The data stored on the Heart Herb's {@link PantherRegistry#STATE}
     *  component.  Absent data (a freshly-crafted herb) reads as the default
     *  {@link PantherState#EMPTY}. */
    public static PantherState state(ItemStack herb) {
        if (!isHerb(herb)) return PantherState.EMPTY;
        PantherState s = herb.get(PantherRegistry.STATE.get());
        return s == null ? PantherState.EMPTY : s;
    }

    /** The {@link #state} the wearer's herb currently reports. */
    public static PantherState state(Player player) {
        return state(find(player));
    }

    /** Whether the wearer has the vibranium suit deployed right now. */
    public static boolean suited(Player player) {
        return worn(player) && state(player).suited();}

    /** Whether the worn herb's state carries variant 1. */
    public static boolean tchaka(Player player) {
        return worn(player) && state(player).variant() == 1;
    }

    /**
     * Write {@code state} back to the player's Heart Herb, replacing whatever
     * stack is currently in the herb slot.  No-op if the slot is empty.
     */
    public static void setState(Player player, PantherState state) {
        ItemStack herb = find(player);
        if (herb.isEmpty()) return;
        // Equality short-circuit so we don't churn the data component on
        // every periodic tick when nothing actually changed.
        if (state.equals(state(herb))) return;
        // The state is written to a copy that is put back through CoreSlot, not to the stack in
        // place. The slot owns the update.
        ItemStack copy = herb.copy();
        copy.set(PantherRegistry.STATE.get(), state);
        CoreSlot.set(player, copy);
    }

    /** Convenience -- set the player's herb's suited flag. */
    public static void setSuited(Player player, boolean on) {
        if (!worn(player)) return;
        setState(player, state(player).withSuited(on));
    }

    /**
     * Grant a fresh Heart Herb to the player's core slot if one isn't already
     * worn.
     *
     * <p>If the player is already wearing a herb nothing changes (their
     * existing progress is preserved).  Otherwise the herb is placed in the
     * core slot, or put into the inventory (or dropped) if that fails.</p>
     *
     * @return {@code true} if a herb is now worn (newly granted OR already
     *         present), {@code false} otherwise.
     */
    public static boolean grant(ServerPlayer player) {
        if (player == null) return false;
        if (worn(player)) return true;
        ItemStack herb = PantherRegistry.herb();
        // Returns false when the herb ends up in the inventory or dropped, even though the player
        // now owns one.
        if (CoreSlot.wear(player, herb)) return true;
        // The core slot didn't take it -- fall back to inventory or drop so the
        // herb doesn't vanish.
        if (!player.getInventory().add(herb)) player.drop(herb, false);
        // The herb is given to the inventory or dropped, not worn, so the result is false.
        return false;
    }

    /** Able to manifest the panther mantle / wield a mastered ability. */
    public static boolean able(Player p) {
        return p != null && p.isAlive() && !p.isSpectator()
                && worn(p) && !p.isSleeping()
                && !SoldierMoves.locked(p);
    }

    /** Whether the player may use wall-run parkour right now. */
    public static boolean parkour(Player p) {
        return able(p)
                && PantherMastery.unlocked(p, PantherUnlock.WALL_RUN)
                && !p.isPassenger() && !p.getAbilities().flying && !p.isFallFlying();
    }

    /** Wires the panther into the generic ability system -- the vibranium suit's
     *  deploy toggle -- and registers the combat, senses and kinetic parts. */
    public static void register() {
        ServerAbilities.register(GemAbility.PANTHER_SUIT, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) { return Panther.toggleSuit(player); }

            @Override
            public int state(ServerPlayer player) { return Panther.suited(player) ? 1 : 0; }
        });
        PantherCombat.register();
        PantherSenses.register();
        Kinetic.register();
    }

    /** Toggle the vibranium suit, playing the deploy or retract sound and the
     *  suit-up animation. */
    private static boolean toggleSuit(ServerPlayer player) {
        if (!able(player)) return false;
        PantherState s = state(player);
        // A locked suit cannot be retracted.
        if (s.locked() && s.suited()) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.panther.suit_locked").withColor(COLOR), true);
            return false;
        }
        boolean on = !s.suited();
        // The suit cannot be deployed while it regrows; report the time left.
        if (on && s.regrowing()) {
            // Ticks are converted to seconds at 20 per tick-second. For example, 1250 ticks gives
            // 62 seconds, shown as "1:02". The minimum of 1 keeps the message from showing "0:00"
            // while regrowth is still running.
            int secs = Math.max(1, PantherSuitWear.ticksLeft(player, s) / 20);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.panther.suit_regrowing", String.format("%d:%02d", secs / 60, secs % 60))
                    .withColor(0x9AA0A8), true);
            return false;
        }
        setState(player, s.withSuited(on));
        // Deploy or retract sound.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                on ? PantherRegistry.SUIT_DEPLOY.get() : PantherRegistry.SUIT_RETRACT.get(),
                SoundSource.PLAYERS, 0.9f, 1.0f);
        SoldierAnims.play(player, SoldierMove.PANTHER_SUIT_UP, 0);
        player.displayClientMessage(Component.translatable(on
                ? "message.melmelix.panther.suit_on" : "message.melmelix.panther.suit_off")
                .withColor(on ? COLOR : 0x9AA0A8), true);
        // Mastery award for deploying the suit.
        if (on) PantherMastery.award(player, 1.0f, "suit");
        return true;
    }

    // -- the mantle's body ---------------------------------------------------

    /** Target walking speed, blocks per tick. */
    public static final double WALK_BPT  = 0.30;

    /** Target sprinting speed, blocks per tick. */
    public static final double SPRINT_BPT = 0.62;

    /** Factor converting the movement-speed attribute to ground blocks per tick. */
    private static final double GROUND = 2.1585903083700444;
    /** Vanilla base movement-speed attribute. */
    private static final double BASE_SPEED      = 0.10;
    /** Vanilla sprint multiplier. */
    private static final double VANILLA_SPRINT  = 1.30;
    /** Boost fractions that bring walking and sprinting to {@link #WALK_BPT}
     *  and {@link #SPRINT_BPT}. */
    public static final double WALK_BOOST       = 0.3897959183673467;
    /**
     * Each boost is the fraction added on top of vanilla speed. Walking is 0.10 × GROUND ≈ 0.2159
     * blocks per tick, and 0.30 / 0.2159 ≈ 1.390, so the walk boost is 0.390. Sprinting is ≈
     * 0.2806, and 0.62 / 0.2806 ≈ 2.209, so the sprint boost is 1.209.
     */
    public static final double SPRINT_BOOST     = 1.2094191522762947;
    /**
     * The boost rises by at most RAMP_UP per tick and falls by at most RAMP_DOWN. A full sprint
     * boost takes 9 ticks to build and 3 ticks to drain.
     */
    public static final double RAMP_UP = 0.14;
    public static final double RAMP_DOWN        = 0.50;
    /** Fraction of target kept in water or lava. */
    public static final double WATER            = 0.25;
    public static final double JUMP_BONUS = 0.30;
    public static final double STEP_BONUS = 0.50;
    public static final double SAFE_FALL = 7.0;

    // -- recovery -------------------------------------------------------------

    /** Vanilla's sprint speed, blocks per tick. */
    private static final double VANILLA_SPRINT_BPT = 0.2806167400881058;
    /** Health restored every {@link #REGEN_TICKS} ticks while food is above zero. */
    public static final float REGEN_HP = 2.0F;
    /** Saturation restored every {@link #SATURATION_TICKS} ticks. */
    public static final float SATURATION = 0.75F;
    /** Fraction of newly gained exhaustion that is taken back each tick. */
    public static final float METABOLISM = 0.30F;

    /**
     * At 20 ticks per second this is 2 HP every 3 seconds.
     */
    public static final int REGEN_TICKS = 60;
    /** Ticks between saturation top-ups. */
    public static final int SATURATION_TICKS = 160;

    public static final int FOLD_TICKS  = 26;

    // Attribute modifier ids for the herb's bonuses.
    public static final ResourceLocation SPEED_ID      = MelmeLixMod.id("panther_speed");

    public static final ResourceLocation STEP_ID       = MelmeLixMod.id("panther_step");
    public static final ResourceLocation SAFE_FALL_ID  = MelmeLixMod.id("panther_safe_fall");
    public static final ResourceLocation FALL_ID       = MelmeLixMod.id("panther_fall");
    public static final ResourceLocation JUMP_ID       = MelmeLixMod.id("panther_jump");
    public static final ResourceLocation ARMOR_ID      = MelmeLixMod.id("panther_armor");
    public static final ResourceLocation TOUGHNESS_ID   = MelmeLixMod.id("panther_toughness");
    /** The vibranium suit's modifiers ({@link HeroSuits#BLACK_PANTHER}), applied
     *  only while {@link PantherState#suited} is set. */

    public static final ResourceLocation SUIT_ARMOR_ID      = MelmeLixMod.id("panther_suit_armor");
    public static final ResourceLocation SUIT_TOUGHNESS_ID  = MelmeLixMod.id("panther_suit_toughness");
    public static final ResourceLocation SUIT_KNOCKBACK_ID  = MelmeLixMod.id("panther_suit_knockback");

    /**
     * These maps hold per-player tracking keyed by UUID on the server. They are emptied by clear()
     * on death and logout, and by the tick handler once the boost has fully decayed.
     */
    private static final Map<UUID, Double> BOOST = new HashMap<>();
    private static final Map<UUID, Vec3> LAST    = new HashMap<>();
    private static final Map<UUID, Float> EXHAUSTION = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID id = player.getUUID();
        // The boost can outlive the herb. After the herb is removed the entry stays in BOOST until
        // the ramp-down reaches zero, so the speed fades out instead of snapping off.
        boolean visual = worn(player) && player.isAlive() && !player.isSpectator();
        // Nothing worn and no boost left to ramp down: drop the tracking state.
        if (!visual && !BOOST.containsKey(id)) {
            LAST.remove(id);
            EXHAUSTION.remove(id);
            return;
        }

        if (visual) {
            regen(player);
            // A locked suit is forced back on.
            if (state(player).locked() && !state(player).suited()) setState(player, state(player).withSuited(true));
        }
        // Measure this player's real horizontal speed (blocks per tick).
        Vec3 pos = player.position();
        // put returns the previous position. On the first tracked tick there is none, so the
        // distance reads as 0.
        Vec3 last = LAST.put(id, pos);
        double dist = last == null ? 0.0
                : Math.sqrt((pos.x - last.x) * (pos.x - last.x) + (pos.z - last.z) * (pos.z - last.z));
        // server-correction snap (teleport, spawn) shows as one enormous frame.
        if (dist > 8.0) dist = 0.0;

        // The speed boost needs the herb worn and the player actually moving.
        double target = 0.0;
        // The 0.01 threshold ignores jitter while the player stands still, so the boost decays.
        if (visual && dist > 0.01
                && !player.isCrouching() && !player.isPassenger() && !player.isFallFlying()
                && !player.getAbilities().flying) {
            target = player.isSprinting() ? SPRINT_BOOST : WALK_BOOST;
            // The mastery multiplier scales the whole speed factor, not only the boost. For
            // example, a walk boost of 0.39 with a multiplier of 1.1 gives 1.39 × 1.1 − 1 = 0.529.
            target = (1.0 + target) * PantherMastery.speedMul(player) - 1.0;
            if (player.isInWater() || player.isInLava()) target *= WATER;
            // Cap the boost while using an item.
            if (player.isUsingItem()) target = Math.min(target, 0.09744897959183668);
        }

        double cur = BOOST.getOrDefault(id, 0.0);
        // When the player stops moving, the target drops to 0 and the boost decays. It is never
        // cut off instantly.
        if (target > cur) cur = Math.min(target, cur + RAMP_UP);
        else cur = Math.max(target, cur - RAMP_DOWN);

        // Quantise so the modifier isn't re-sent every tick for tiny changes.
        double stepped = Math.round(cur * 20.0) / 20.0;

        modifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID, stepped,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // Worn -> bonuses applied; unworn -> zeroed, so taking the herb off reverts everything.
        modifier(player, Attributes.STEP_HEIGHT, STEP_ID, visual ? STEP_BONUS : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID, visual ? SAFE_FALL : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.JUMP_STRENGTH, JUMP_ID, visual ? JUMP_BONUS : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        // Mastery-based fall-damage cut, rounded to 2dp.
        modifier(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_ID,
                visual ? -Math.round(PantherMastery.fallCut(player) * 100.0F) / 100.0 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Mastery-based armour and toughness.
        modifier(player, Attributes.ARMOR, ARMOR_ID,
                visual ? PantherMastery.armour(player) : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID,
                visual ? PantherMastery.toughness(player) : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // The suit's plating, only while deployed. Knockback is rounded to 2dp.
        boolean suit = visual && state(player).suited();
        HeroSuits.Stats bp = HeroSuits.BLACK_PANTHER;
        // The suit modifiers use their own ids on the same attributes as the mastery armour and
        // toughness. Both stack, and each is removed independently.
        modifier(player, Attributes.ARMOR, SUIT_ARMOR_ID,
                suit ? bp.armour() : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.ARMOR_TOUGHNESS, SUIT_TOUGHNESS_ID,
                suit ? bp.totalToughness() : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, SUIT_KNOCKBACK_ID,
                suit ? Math.round(bp.totalKnockback() * 100.0F) / 100.0 : 0.0,
                AttributeModifier.Operation.ADD_VALUE);

        // Refund part of the sprint exhaustion for distance covered beyond vanilla sprint speed.
        if (cur > 0.0 && player.isSprinting() && player.onGround() && dist > VANILLA_SPRINT_BPT) {
            FoodData food = player.getFoodData();
            // Only the distance beyond vanilla sprint speed is refunded. A full 0.62 blocks per
            // tick gives 0.1 × (0.62 − 0.2806) ≈ 0.034 exhaustion back per tick.
            float refund = (float) (0.1 * (dist - VANILLA_SPRINT_BPT));
            food.setExhaustion(Math.max(0.0f, food.getExhaustionLevel() - refund));
            EXHAUSTION.computeIfPresent(id, (k, v) -> food.getExhaustionLevel());
        }

        // Tracking is dropped only once the herb is off and the boost is fully gone. While the
        // herb is worn, a zero boost is still stored so the next tick ramps from it.
        if (cur <= 0.0 && !visual) {
            BOOST.remove(id);
            LAST.remove(id);
        } else {
            BOOST.put(id, cur);
        }
    }

    /** Periodic health and saturation regeneration, and reduced exhaustion gain. */
    private static void regen(ServerPlayer player) {
        FoodData food = player.getFoodData();
        if (player.tickCount % REGEN_TICKS == 0
                && player.getHealth() < player.getMaxHealth() && food.getFoodLevel() > 0) {
            player.heal(REGEN_HP);
        }
        if (player.tickCount % SATURATION_TICKS == 0
                && food.getSaturationLevel() < food.getFoodLevel()) {
            // Saturation is capped at the food level, matching the vanilla rule that saturation
            // never exceeds food. For example, food 6 with saturation 5.5 becomes 6, not 6.25.
            food.setSaturation(Math.min((float) food.getFoodLevel(),
                    food.getSaturationLevel() + SATURATION));
        }
        // Take back part of the exhaustion gained since last tick.
        float ex = food.getExhaustionLevel();
        Float was = EXHAUSTION.get(player.getUUID());
        if (was != null && ex > was) {
            // Only the increase since the previous tick is reduced. A gain of 1.0 has 0.3 taken
            // back. If the level dropped, for example because vanilla converted exhaustion into
            // hunger, nothing is changed.
            ex -= (ex - was) * METABOLISM;
            food.setExhaustion(Math.max(0.0f, ex));
        }
        // The adjusted value is stored, so the next tick measures only new exhaustion and does not
        // refund the same gain twice.
        EXHAUSTION.put(player.getUUID(), ex);
    }

    /** Adds, updates or removes a transient modifier, touching the attribute
     *  only when the amount actually changes. */
    private static void modifier(Player player, Holder<Attribute> attribute, ResourceLocation id,
                                 double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier current = inst.getModifier(id);
        // A zero amount means "no bonus" and removes the modifier entirely. Callers pass 0 to
        // revert a bonus.
        if (amount == 0.0) {
            if (current != null) inst.removeModifier(id);
            return;
        }
        // The exact double comparison works because callers pass constants or rounded values. Each
        // update replaces the modifier with the same id, so bonuses never stack on themselves.
        if (current == null || current.amount() != amount) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /**
     * Strip every panther modifier from this player and forget its tracking
     * state. Called on death and logout.
     */
    public static void clear(Player player) {
        UUID id = player.getUUID();
        BOOST.remove(id);
        LAST.remove(id);
        EXHAUSTION.remove(id);
        // This list must name every attribute and id pair that onPlayerTick sets. Any pair left
        // out would outlive death or logout as a transient modifier.
        for (Object[] m : new Object[][]{
                {Attributes.MOVEMENT_SPEED, SPEED_ID},
                {Attributes.STEP_HEIGHT, STEP_ID},
                {Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID},
                {Attributes.FALL_DAMAGE_MULTIPLIER, FALL_ID},
                {Attributes.JUMP_STRENGTH, JUMP_ID},
                {Attributes.ARMOR, ARMOR_ID},
                {Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID},
                {Attributes.ARMOR, SUIT_ARMOR_ID},
                {Attributes.ARMOR_TOUGHNESS, SUIT_TOUGHNESS_ID},
                {Attributes.KNOCKBACK_RESISTANCE, SUIT_KNOCKBACK_ID}
        }) {
            AttributeInstance inst = player.getAttribute((Holder<Attribute>) m[0]);
            if (inst != null) inst.removeModifier((ResourceLocation) m[1]);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }
}
