package com.melmelix.storm;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.reality.RealityFx;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>The Unworthy Pin</b>: Mjolnir laid on an unworthy target holds it to the ground.
 *
 * <p>Worthy players (creative, or at least {@link Gate#BINDING}) and mighty bosses that are
 * not vanilla bosses cannot be pinned. Anyone else struck by the pinning hammer is held at
 * an anchor on the ground beneath it: mobs lose their AI, speed and jump are cut, and the
 * target is teleported back to the anchor every tick. The pin ends when the hammer stops
 * pinning, the target dies or leaves, or (for players) the time runs out.
 */
@EventBusSubscriber(modid = "melmelix")
public final class UnworthyPin {

    private UnworthyPin() {}

    public static final int MOB_TICKS = 120;
    public static final int WEAK_TICKS = 160;
    public static final int PLAYER_TICKS = 60;
    /** How long a pinned player is held by the hammer. */
    public static final int HELD_PLAYER_TICKS = 300;
    public static final float WEAK_HEALTH = 20.0f;
    /**
     * Id of the speed and jump modifier: it cuts the total by the full amount, so -1 leaves
     * nothing, and it is only added when not already present.
     */
    private static final ResourceLocation PIN_ID = MelmeLixMod.id("unworthy_pin");
    /** Marks a mob whose AI was switched off by the pin, so only those are switched back on. */
    private static final String NO_AI_TAG = "melmelix_pin_noai";
    /** How far down to search for ground beneath an airborne target, in blocks. */
    private static final int GROUND_DEPTH = 64;

    /** One pinned entity: its level and id, the UUID of the hammer holding it, its anchor and end time. */
    private static final class Pin {
        /**
         * Targets are looked up by numeric id each tick. The tick then checks the found entity's
         * UUID against the map key, so a different entity under the same id is not held.
         */
        final ServerLevel level;
        final int entity;
        final UUID hammer;
        /**
         * The anchor is not final because it may be lowered while pinned.
         */
        Vec3 anchor;
        final long until;

        Pin(ServerLevel level, int entity, UUID hammer, Vec3 anchor, long until) {
            this.level = level; this.entity = entity; this.hammer = hammer;
            this.anchor = anchor; this.until = until;
        }
    }

    /** Pinned entities by UUID. */
    private static final Map<UUID, Pin> PINS = new HashMap<>();

    /**
     * Client side: for each entity id shown as pinned, the game time it was last reported.
     */
    private static final Map<Integer, Long> SEEN_PINNED = new ConcurrentHashMap<>();

    /** Registers the Unworthy Pin ability handler. */
    public static void register() {
        ServerAbilities.register(GemAbility.UNWORTHY_PIN, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return cast(player); }
        });
    }

    /**
     * Casts the pin at the aimed target while holding Mjolnir, telling the caster why when
     * there is no valid target.
     */
    private static boolean cast(ServerPlayer player) {
        if (!StormArts.holds(player, Weapon.MJOLNIR)) return false;
        LivingEntity target = StormBolts.aim(player,
                player.getEyePosition(), player.getLookAngle()).target();
        // No target, a spared target and an already pinned target all get the same gray message.
        if (target == null || StormArts.spared(player, target) || PINS.containsKey(target.getUUID())) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.unworthy_pin.no_target")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        if (worthy(target)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.unworthy_pin.worthy",
                    target.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
            return false;
        }
        if (mighty(target)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.unworthy_pin.too_mighty",
                    target.getDisplayName()).withStyle(ChatFormatting.RED), true);
            return false;
        }
        return ThrownStormbreaker.pinFrom(player, target);
    }

    /**
     * Places the pin on a given target while holding Mjolnir; fails silently when the target
     * is spared or already pinned.
     */
    public static boolean placeOn(ServerPlayer player, LivingEntity target) {
        // Unlike a cast, a spared or already pinned target gets no message here.
        if (!StormArts.holds(player, Weapon.MJOLNIR) || StormArts.spared(player, target)
                || PINS.containsKey(target.getUUID())) return false;
        if (worthy(target)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.unworthy_pin.worthy",
                    target.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
            return false;
        }
        if (mighty(target)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.unworthy_pin.too_mighty",
                    target.getDisplayName()).withStyle(ChatFormatting.RED), true);
            return false;
        }
        return ThrownStormbreaker.pinFrom(player, target);
    }

    /**
     * A dropped hammer item landing on a living entity pins it, provided the item is at least
     * four ticks old and its owner is online in the same level within 48 blocks.
     */
    public static boolean dropOn(ItemEntity item) {
        // An item younger than four ticks never pins, and neither does one on the client.
        if (!(item.level() instanceof ServerLevel level) || item.tickCount < 4) return false;
        if (!(item.getOwner() instanceof ServerPlayer owner)
                || owner.level() != level || owner.distanceToSqr(item) > 48 * 48) return false;
        // The box is widened 0.35 sideways and 0.1 vertically.
        for (LivingEntity e : StormArts.living(level, item.getBoundingBox().inflate(0.35, 0.1, 0.35))) {
            if (e == owner || e instanceof ArmorStand || StormArts.spared(owner, e)
                    || PINS.containsKey(e.getUUID()) || worthy(e) || mighty(e)) continue;
            // Only the first eligible entity found is tried, and its result is returned as is.
            return ThrownStormbreaker.pinDropped(owner, item, e);
        }
        return false;
    }

    /** A boss that is not a vanilla boss: too mighty to pin. */
    public static boolean mighty(Entity e) {
        return StormArts.boss(e) && !RealityFx.vanillaBoss(e);
    }

    /**
     * Where the hammer rests on a pinned entity: three blocks above the Ender Dragon's
     * position, at 70% of the height for non-upright bodies, and for upright ones a little
     * above the feet, shifted forward along the body's facing.
     */
    public static Vec3 chest(LivingEntity e) {
        if (e instanceof EnderDragon) {
            return e.position().add(0.0, 3.0, 0.0);
        }
        if (!upright(e)) return e.position().add(0.0, e.getBbHeight() * 0.7, 0.0);
        // For a body 1.8 high and 0.6 wide, this shifts the rest point 0.36 horizontally and
        // raises it 0.36 (0.6 × 0.35 + 0.15).
        float yaw = e.yBodyRot * Mth.DEG_TO_RAD;
        double toHead = e.getBbHeight() * 0.2;
        return e.position().add(Mth.sin(yaw) * toHead, e.getBbWidth() * 0.35 + 0.15, -Mth.cos(yaw) * toHead);
    }

    /** Chickens and parrots, or non-animals noticeably taller than wide. */
    public static boolean upright(LivingEntity e) {
        if (e instanceof Chicken || e instanceof Parrot) return true;
        if (e instanceof Animal) return false;
        // A 1.95 by 0.6 body counts as upright. A 1.0 by 0.9 body does not, since it would need a
        // height above 1.08.
        return e.getBbHeight() > e.getBbWidth() * 1.2f;
    }

    /** Records that the entity was reported pinned at the given game time. */
    public static void seenPinned(int entityId, long gameTime) {
        SEEN_PINNED.put(entityId, gameTime);
    }

    /** Whether the entity was reported pinned within the last three ticks; stale entries are dropped. */
    public static boolean shownPinned(Entity e) {
        Long t = SEEN_PINNED.get(e.getId());
        if (t == null) return false;
        // The second test rejects a time later than the current game time. Such entries are
        // dropped along with stale ones.
        if (e.level().getGameTime() - t <= 3 && e.level().getGameTime() >= t) {
            return true;
        }
        SEEN_PINNED.remove(e.getId());
        return false;
    }

    /** Forgets every entity reported pinned. */
    public static void clearSeen() { SEEN_PINNED.clear(); }

    /** A player in creative, or worthy at least to the binding gate. */
    public static boolean worthy(Entity e) {
        return e instanceof Player p && (p.isCreative() || Worthiness.atLeast(p, Gate.BINDING));
    }

    /**
     * Called by the thrown hammer when it lands on a target: pins it unless it is worthy,
     * mighty, spared or already pinned, in which case the hammer only clanks off.
     */
    static boolean land(ServerPlayer owner, LivingEntity target, ThrownStormbreaker hammer) {
        ServerLevel level = owner.serverLevel();
        Vec3 at = target.position();
        if (worthy(target) || mighty(target) || StormArts.spared(owner, target)
                || PINS.containsKey(target.getUUID())) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND,
                    SoundSource.PLAYERS, 0.6f, 1.4f);
            return false;
        }
        // Players are held for a limited time; anything else until the hammer lets go.
        // The far end time stays small enough not to overflow when added to the game time.
        long ticks = target instanceof Player ? HELD_PLAYER_TICKS : Long.MAX_VALUE / 4;
        // Anchor on the ground beneath an airborne target, or where it stands if none is found.
        Vec3 ground = target.onGround() ? at : StormArts.ground(level, at, 0, GROUND_DEPTH);
        // If no ground is found within 64 blocks, the target is held where it hangs.
        Vec3 anchor = ground != null ? ground : at;
        PINS.put(target.getUUID(), new Pin(level, target.getId(), hammer.getUUID(),
                anchor, level.getGameTime() + ticks));
        stuck(target, true);
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
            // Only switch off AI the pin owns; a mob already without AI stays untouched on release.
            if (!mob.isNoAi()) {
                mob.setNoAi(true);
                mob.getPersistentData().putBoolean(NO_AI_TAG, true);
            }
        }
        if (target instanceof EnderDragon dragon) {
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
        }
        target.teleportTo(anchor.x, anchor.y, anchor.z);
        // Only downward vertical motion is kept, so the target may still fall but cannot rise or
        // drift.
        target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0);
        // This marks the velocity change so it is sent to the client.
        target.hurtMarked = true;
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.2f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.5f, 1.6f);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y + 0.2, at.z, 20, 0.4, 0.1, 0.4, 0.2);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.4, at.z, 16, 0.3, 0.3, 0.3, 0.2);
        if (target instanceof ServerPlayer p) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.unworthy_pin.pinned")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        return true;
    }

    /** Whether the target is pinned by this hammer, matched by UUID. */
    static boolean pinnedBy(Entity target, ThrownStormbreaker hammer) {
        Pin pin = PINS.get(target.getUUID());
        return pin != null && pin.hammer.equals(hammer.getUUID());
    }

    /** Adds or removes the modifier that cuts movement speed and jump strength to nothing. */
    private static void stuck(LivingEntity e, boolean on) {
        for (Holder<Attribute> a : List.of(
                Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance inst = e.getAttribute(a);
            if (inst == null) continue;
            // The hasModifier guard keeps repeated calls, one per tick, from stacking the
            // modifier.
            if (on && !inst.hasModifier(PIN_ID)) {
                // ADD_MULTIPLIED_TOTAL with -1 multiplies the final value by 0, so a speed of 0.1
                // becomes 0.
                inst.addTransientModifier(new AttributeModifier(
                        PIN_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else if (!on && inst.hasModifier(PIN_ID)) {
                inst.removeModifier(PIN_ID);
            }
        }
    }

    /**
     * Every server tick: holds each pinned entity at its anchor while its hammer still pins
     * it, and releases it once the target or hammer is gone or the time is up.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PINS.isEmpty()) return;
        // The loop iterates a copy because release removes entries from PINS mid-loop.
        for (Map.Entry<UUID, Pin> e : new ArrayList<>(PINS.entrySet())) {
            Pin pin = e.getValue();
            Entity found = pin.level.getEntity(pin.entity);
            LivingEntity target = found instanceof LivingEntity l
                    && l.getUUID().equals(e.getKey()) ? l : null;
            // A target carried to another dimension is looked up by UUID in every level, so it can be released.
            if (target == null) {
                for (ServerLevel other : pin.level.getServer().getAllLevels()) {
                    if (other.getEntity(e.getKey()) instanceof LivingEntity moved) { target = moved; break; }
                }
            }
            Entity hammer = pin.level.getEntity(pin.hammer);
            // The hammer must still report pinning this entity's id. A missing hammer, or one
            // pinning something else, releases the pin.
            boolean held = hammer instanceof ThrownStormbreaker t && t.pinning(pin.entity);
            if (target == null || !target.isAlive() || target.isRemoved() || target.level() != pin.level
                    || !held || pin.level.getGameTime() >= pin.until) {
                release(e.getKey(), pin, target,
                        hammer instanceof ThrownStormbreaker h ? h : null);
                continue;
            }
            // The anchor may only sink, never rise.
            if (target.getY() < pin.anchor.y) {
                // Only a lower y is taken, so a target that falls carries the anchor down with it.
                pin.anchor = new Vec3(pin.anchor.x, target.getY(), pin.anchor.z);
            }
            // Keep a pinned dragon hovering.
            if (target instanceof EnderDragon dragon
                    && dragon.getPhaseManager().getCurrentPhase().getPhase()
                        != EnderDragonPhase.HOVERING) {
                dragon.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
            }
            // Pull the target back once it drifts more than 0.05 blocks from the anchor.
            Vec3 a = pin.anchor;
            // The 0.0025 threshold is 0.05 squared, matching the drift compared in distanceToSqr.
            if (target.position().distanceToSqr(a) > 0.0025) {
                if (target instanceof ServerPlayer p) {
                    // Players are moved with no relative flags and keep their own yaw and pitch,
                    // so their view is not turned.
                    p.teleportTo(pin.level, a.x, a.y, a.z, Set.of(), p.getYRot(), p.getXRot());
                } else {
                    target.teleportTo(a.x, a.y, a.z);
                }
            }
            target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0);
            target.setJumping(false);
            if (target instanceof Mob mob) mob.getNavigation().stop();
            // This is reapplied every tick. The guard makes it a no-op while the modifier is
            // present and restores it if it was removed.
            stuck(target, true);
            // A few sparks at the anchor every eight ticks.
            if (pin.level.getGameTime() % 8 == 0) {
                pin.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, a.x, a.y + 0.3, a.z,
                        2, 0.25, 0.1, 0.25, 0.02);
            }
        }
    }

    /**
     * Ends a pin: restores movement and AI, returns the dragon to its holding pattern,
     * tells a freed player, and recalls the hammer if it still pins this entity.
     */
    private static void release(UUID id, Pin pin, LivingEntity target, ThrownStormbreaker hammer) {
        PINS.remove(id);
        if (target != null) {
            stuck(target, false);
            freeAi(target);
            if (target instanceof EnderDragon dragon && dragon.isAlive()) {
                dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            }
            if (target instanceof ServerPlayer p && target.isAlive()) {
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.unworthy_pin.free")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
        // The hammer is recalled only if it still pins this id.
        if (hammer != null && hammer.pinning(pin.entity)) hammer.recall();
    }

    /** Switches a mob's AI back on, but only if the pin switched it off. */
    private static void freeAi(Entity e) {
        if (e instanceof Mob mob && mob.getPersistentData().getBoolean(NO_AI_TAG)) {
            mob.getPersistentData().remove(NO_AI_TAG);
            mob.setNoAi(false);
        }
    }

    /**
     * A mob that joins a level while not pinned gets back any AI the pin switched off, e.g.
     * after it was saved while pinned.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client levels and currently pinned entities are skipped, so a live pin keeps its mob's
        // AI off.
        if (!event.getLevel().isClientSide() && !PINS.containsKey(event.getEntity().getUUID())) {
            freeAi(event.getEntity());
        }
    }

    /** A pinned player who logs out is released from the pin. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Pin pin = PINS.remove(event.getEntity().getUUID());
        // Only movement is restored here. Nothing happens to the AI tag or the hammer.
        if (pin != null) stuck(event.getEntity(), false);
    }

    /** Drops every pin when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Pins do not survive a stop. A mob saved without AI regains it through onJoin when it
        // next joins a level.
        PINS.clear();
    }
}
