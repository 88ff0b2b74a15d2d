package com.melmelix.ironman.hulkbuster;

import com.melmelix.MelmeLixMod;
import com.melmelix.compat.GunCompat;
import com.melmelix.gamma.GammaForm;
import com.melmelix.ironman.hulkbuster.moves.HbDefence;
import com.melmelix.ironman.hulkbuster.moves.HbFeel;
import com.melmelix.ironman.hulkbuster.moves.HbGrapple;
import com.melmelix.ironman.hulkbuster.moves.HbGuard;
import com.melmelix.worthy.PowerProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class HulkbusterPilot {

    /** The suit's hit points. */
    public static final float MAX_DURABILITY = 6000F;

    /** How big the Hulkbuster is. */
    public static final double SCALE = 2.5;

    /** Raw punch, added to the wearer's attack damage. */
    public static final double DAMAGE = 100;

    @Deprecated
    public static final float TO_SUIT = 0.8F;

    @Deprecated
    public static final float TO_PILOT = 0.1F;

    private static final ResourceLocation SCALE_ID = MelmeLixMod.id("hulkbuster_scale");

    /** One attribute modifier the suit applies to its wearer. */
    private record Stat(Holder<Attribute> attribute, ResourceLocation id, double amount,
                        AttributeModifier.Operation op) {}

    private static final List<Stat> STATS = List.of(
            // Added to the base scale: two and a half times normal size.
            new Stat(Attributes.SCALE, SCALE_ID, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            new Stat(Attributes.ARMOR, MelmeLixMod.id("hulkbuster_armor"),
                    30, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.ARMOR_TOUGHNESS, MelmeLixMod.id("hulkbuster_toughness"),
                    12, AttributeModifier.Operation.ADD_VALUE),
            // Goes through the ordinary attack path, so it lands as a normal player hit.
            new Stat(Attributes.ATTACK_DAMAGE, MelmeLixMod.id("hulkbuster_damage"),
                    DAMAGE, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.ATTACK_KNOCKBACK, MelmeLixMod.id("hulkbuster_knockback"),
                    3, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.KNOCKBACK_RESISTANCE, MelmeLixMod.id("hulkbuster_knockback_resistance"),
                    1, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, MelmeLixMod.id("hulkbuster_blast_resistance"),
                    1, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.STEP_HEIGHT, MelmeLixMod.id("hulkbuster_step"),
                    1.4, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.SAFE_FALL_DISTANCE, MelmeLixMod.id("hulkbuster_safe_fall"),
                    40, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.JUMP_STRENGTH, MelmeLixMod.id("hulkbuster_jump"),
                    0.12, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.ENTITY_INTERACTION_RANGE, MelmeLixMod.id("hulkbuster_entity_reach"),
                    2.5, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.BLOCK_INTERACTION_RANGE, MelmeLixMod.id("hulkbuster_block_reach"),
                    2, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.MOVEMENT_SPEED, MelmeLixMod.id("hulkbuster_speed"),
                    0.12, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );

    /** Applied while the suit has run dry: no movement, no jump, no damage. */
    private static final List<Stat> BROKEN_STATS = List.of(
            new Stat(Attributes.MOVEMENT_SPEED, MelmeLixMod.id("hulkbuster_broken_speed"),
                    -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            new Stat(Attributes.JUMP_STRENGTH, MelmeLixMod.id("hulkbuster_broken_jump"),
                    -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            new Stat(Attributes.ATTACK_DAMAGE, MelmeLixMod.id("hulkbuster_broken_damage"),
                    -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );

    /** Pilot state stored on the player.
     *
     *  @param durability is the SUIT's hit points; the pilot keeps their own. */
    public record Data(boolean piloting, float durability) {
        public static final Data NONE = new Data(false, MAX_DURABILITY);

        public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.fieldOf("piloting").forGetter(Data::piloting),
                Codec.FLOAT.fieldOf("durability").forGetter(Data::durability)
        ).apply(i, Data::new));
    }

    /** Client-side answer to who is piloting, installed by client code so this
     *  shared class does not reference client classes. */
    public static Predicate<Player> clientPiloting = p -> false;

    private HulkbusterPilot() {}

    public static Data data(Player p) {
        Data d = p.getData(HulkbusterRegistry.PILOT);
        // A player with no stored data reads as not piloting with full durability.
        return d == null ? Data.NONE : d;
    }

    public static boolean piloting(Player p) {
        if (p == null)
            return false;
        // The client asks its own mirror of the pilot state.
        if (p.level().isClientSide)
            return clientPiloting.test(p);
        return data(p).piloting();
    }

    public static float durability(ServerPlayer p) {
        return data(p).durability();
    }

    /** Piloting with the suit out of durability. Always false on the client. */
    public static boolean broken(Player p) {
        if (p == null || p.level().isClientSide)
            return false;
        Data d = data(p);
        // A suit drained to exactly 0 counts as broken; damage clamps it there.
        return d.piloting() && d.durability() <= 0;
    }

    // ---- enter --------------------------------------------------------------------------

    /** Step into the suit standing in the world. */
    public static boolean enter(ServerPlayer p, HulkbusterEntity suit) {
        // A suit that is moving or in transit cannot be entered.
        if (piloting(p) || !suit.isAlive() || p.isSpectator())
            return false;
        if (suit.inTransit())
            return false;
        if (!suit.online()) {
            say(p, "message.melmelix.hulkbuster.offline", ChatFormatting.RED);
            return false;
        }
        // At 1 or less the suit counts as offline, matching the floor exit leaves a shut-down suit
        // at.
        if (suit.durability() <= 1) {
            say(p, "message.melmelix.hulkbuster.offline", ChatFormatting.RED);
            return false;
        }
        if (GammaForm.formed(p) || p.getVehicle() != null) {
            say(p, "message.melmelix.hulkbuster.not_now", ChatFormatting.RED);
            return false;
        }

        // The pilot takes the suit's place and facing.
        Vec3 at = suit.position();
        float yaw = suit.getYRot();

        // Remember who was in it.
        suit.setLastPilot(p.getUUID());
        // Discarded before the teleport, so the pilot is never moved into a space the suit still
        // fills.
        suit.discard();
        p.stopRiding();
        p.teleportTo(at.x, at.y, at.z);
        p.setYRot(yaw);
        p.setYHeadRot(yaw);
        p.yBodyRot = yaw;
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);

        // The suit keeps the durability it had.
        Data d = new Data(true, suit.durability());
        p.setData(HulkbusterRegistry.PILOT, d);

        // The stats go on before the pilot state is sent, so the client sees the scaled player and
        // the flag together.
        apply(p, true);
        HulkbusterNet.sendPilot(p, d);
        HulkbusterNet.sendAction(p, HulkbusterAction.ENTER, 1F);

        ServerLevel level = p.serverLevel();
        HulkbusterSounds.play(level, at.add(0, 2, 0), HulkbusterSounds.Cue.ENTER, 0.5f);
        level.sendParticles(ParticleTypes.CLOUD,
                at.x, at.y + 1, at.z, 10, 0.8, 0.4, 0.8, 0.02);
        say(p, "message.melmelix.hulkbuster.entered", ChatFormatting.GRAY);
        return true;
    }

    // ---- exit ---------------------------------------------------------------------------

    /**
     * Step out of the suit. If the player is alive, the suit is left standing
     * where they were and the player is moved a little way behind it.
     */
    public static void exit(ServerPlayer p, boolean shutDown) {
        Data d = data(p);
        if (!d.piloting())
            return;

        HulkbusterMoves.clear(p);
        HulkbusterFlight.clear(p);

        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();
        float yaw = p.getYRot();

        // The durability is kept on the player even after leaving, so the record always holds the
        // last value the suit had.
        p.setData(HulkbusterRegistry.PILOT, new Data(false, d.durability()));
        apply(p, false);

        if (p.isAlive()) {
            HulkbusterEntity suit = HulkbusterRegistry.HULKBUSTER.get().create(level);
            // If the suit entity cannot be created, the player stays where they are and no suit is
            // left in the world.
            if (suit != null) {
                suit.moveTo(at.x, at.y, at.z, yaw, 0f);
                suit.setYBodyRot(yaw);
                suit.setYHeadRot(yaw);
                // A shut-down suit is left with minimal durability and offline.
                suit.setDurability(shutDown ? 1 : Math.max(1, d.durability()));
                // A suit that ran dry while piloted comes out offline, just like a shut-down one.
                suit.setOnline(!shutDown && d.durability() > 1);
                suit.setLastPilot(p.getUUID());
                level.addFreshEntity(suit);

                // Behind the suit, opposite the way it faces, so the player is
                // not inside it.
                double rad = Math.toRadians(yaw);
                // Yaw 0 gives (0, 0, -2.2) and yaw 90 gives (2.2, 0, 0): 2.2 blocks opposite the
                // facing used for the suit.
                Vec3 back = new Vec3(Math.sin(rad), 0, -Math.cos(rad)).scale(2.2);
                p.teleportTo(at.x + back.x, at.y, at.z + back.z);
            }

            HulkbusterSounds.play(level, at.add(0, 2, 0), HulkbusterSounds.Cue.EXIT, 0.5f);
            level.sendParticles(ParticleTypes.CLOUD,
                    at.x, at.y + 2.4, at.z, 8, 0.6, 0.4, 0.6, 0.02);
        }

        HulkbusterNet.sendPilot(p, data(p));
        HulkbusterNet.sendAction(p, HulkbusterAction.NONE, 0);
        if (shutDown)
            say(p, "message.melmelix.hulkbuster.shut_down", ChatFormatting.RED);
    }

    // ---- damage -------------------------------------------------------------------------

    /** Takes durability off the suit. Running dry powers it down with the
     *  pilot still inside rather than ejecting them. */
    public static void damage(ServerPlayer p, float amount) {
        Data d = data(p);
        if (!d.piloting())
            return;
        // Clamped at zero so durability never goes negative and the zero test below is exact.
        float left = Math.max(0, d.durability() - amount);
        p.setData(HulkbusterRegistry.PILOT, new Data(true, left));

        // Once dry the durability is never synced from here again; powerDown sends the final state
        // itself.
        if (left <= 0) {
            // Only on the hit that crosses zero, not on every hit after.
            if (d.durability() > 0)
                powerDown(p);
            return;
        }
        // Sync only every few ticks, or at once for a big hit.
        if (p.tickCount % 5 == 0 || amount > 50)
            HulkbusterNet.sendPilot(p, data(p));
    }

    /** The suit has run dry: stop its moves and flight, lock the broken stats
     *  on, and play the shutdown effects. */
    private static void powerDown(ServerPlayer p) {
        HulkbusterMoves.clear(p);
        HulkbusterFlight.clear(p);
        brokenStats(p, true);

        HulkbusterNet.sendPilot(p, data(p));
        HulkbusterNet.sendAction(p, HulkbusterAction.NONE, 0);

        ServerLevel level = p.serverLevel();
        Vec3 chest = p.position().add(0, 3.1, 0);
        HulkbusterSounds.play(level, chest, HulkbusterSounds.Cue.PARKED_DOWN, 0.8f);
        HbFeel.cue(level, chest, 18, 1.0F, 0.7F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                chest.x, chest.y, chest.z, 16, 0.8, 0.8, 0.8, 0.03);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                chest.x, chest.y, chest.z, 24, 0.9, 0.9, 0.9, 0.3);

        say(p, "message.melmelix.hulkbuster.broken", ChatFormatting.RED);
    }

    /** While broken: keeps the broken stats on, hints the player, shows sparks
     *  and smoke, and stops any flying. */
    private static void brokenTick(ServerPlayer p) {
        // Re-assert the broken stats every two seconds.
        if (p.tickCount % 40 == 0)
            brokenStats(p, true);
        if (p.tickCount % 100 == 0)
            say(p, "message.melmelix.hulkbuster.broken_hint", ChatFormatting.GRAY);
        ServerLevel level = p.serverLevel();
        if (p.tickCount % 12 == 0) {
            double a = p.getRandom().nextDouble() * Math.PI * 2;
            Vec3 at = p.position().add(Math.cos(a) * 1.1, 2.2 + p.getRandom().nextDouble() * 1.8,
                    Math.sin(a) * 1.1);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y, at.z, 6, 0.15, 0.15, 0.15, 0.25);
            level.sendParticles(ParticleTypes.SMOKE,
                    at.x, at.y + 0.2, at.z, 3, 0.1, 0.1, 0.1, 0.01);
            if (p.getRandom().nextInt(3) == 0)
                level.playSound(null, at.x, at.y, at.z, SoundEvents.REDSTONE_TORCH_BURNOUT,
                        SoundSource.PLAYERS, 0.35f, 1.4f + p.getRandom().nextFloat() * 0.4f);
        }
        // A dead suit cannot fly.
        if (p.getAbilities().flying && !p.isCreative() && !p.isSpectator()) {
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
    }

    /** Adds the broken set, or removes it when {@code on} is false. */
    private static void brokenStats(net.minecraft.world.entity.player.Player player, boolean on) {
        for (Stat s : BROKEN_STATS) {
            AttributeInstance inst = player.getAttribute(s.attribute());
            if (inst == null)
                continue;
            if (!on) {
                inst.removeModifier(s.id());
                continue;
            }
            // Added only if absent, so it can be re-asserted repeatedly.
            if (inst.getModifier(s.id()) == null)
                inst.addOrUpdateTransientModifier(new AttributeModifier(s.id(), s.amount(), s.op()));
        }
    }

    // ---- stats --------------------------------------------------------------------------

    private static void apply(Player player, boolean on) {
        // The broken set stays on only while piloting a broken suit.
        brokenStats(player, on && player instanceof ServerPlayer sp && broken(sp));
        for (Stat s : STATS) {
            AttributeInstance inst = player.getAttribute(s.attribute());
            if (inst == null)
                continue;

            if (!on) {
                inst.removeModifier(s.id());
                continue;
            }
            // Same rule as the broken set: added only if absent.
            if (inst.getModifier(s.id()) == null)
                inst.addOrUpdateTransientModifier(new AttributeModifier(s.id(), s.amount(), s.op()));
        }
    }

    /** Shows a translated message on the player's action bar. */
    static void say(ServerPlayer p, String key, ChatFormatting colour) {
        p.displayClientMessage(Component.translatable(key).withStyle(colour), true);
    }

    // ---- events -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p))
            return;
        Data d = data(p);
        if (!d.piloting())
            return;

        // Spectating or sleeping ends piloting.
        if (p.isSpectator() || p.isSleeping()) {
            // Exiting while alive drops the suit where the pilot stood.
            exit(p, false);
            return;
        }

        // Re-assert the suit's stats and resend the pilot state every two seconds.
        if (p.tickCount % 40 == 0) {
            apply(p, true);
            HulkbusterNet.sendPilot(p, data(p));
        }

        // A broken suit does nothing but shows it is broken.
        if (broken(p)) {
            brokenTick(p);
            return;
        }

        // Piloting costs a little food.
        if (p.tickCount % 20 == 0)
            p.causeFoodExhaustion(0.08F);

        HulkbusterMoves.tick(p);
        HulkbusterFlight.tick(p);
    }

    /** Incoming damage while piloting: reduced by the suit's defences, guard,
     *  gun resistance and fall protection, with flinch, sound and impact
     *  effects for the bigger hits. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p))
            return;
        if (!piloting(p) || event.getAmount() <= 0)
            return;

        // Damage that bypasses invulnerability skips every suit reduction and reaches the pilot
        // unchanged.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return;

        float amount = event.getAmount();

        // Defences first; a hit reduced to nothing is cancelled.
        amount = HbDefence.apply(p, event.getSource(), amount);
        // Cancelled before the guard, gun and fall steps, and no flinch or impact effect plays.
        if (amount <= 0F) {
            event.setCanceled(true);
            return;
        }

        amount = HbGuard.incoming(p, event.getSource(), amount);

        if (com.melmelix.compat.GunCompat.gunShot(event.getSource()))
            amount *= 1F - com.melmelix.compat.GunCompat.playerResistance(p);

        // The suit takes only a quarter of fall damage.
        if (event.getSource().is(net.minecraft.tags.DamageTypeTags.IS_FALL))
            amount *= 0.25F;

        event.setAmount(amount);

        // Flinch only when idle and not braced or grappling.
        boolean braced = HbGuard.braced(p) || HbGrapple.holding(p) || HbGrapple.clashing(p);
        if (piloting(p) && !broken(p) && HulkbusterMoves.idle(p) && amount > 4 && !braced)
            HulkbusterMoves.action(p, HulkbusterAction.FLINCH, Math.min(1F, amount / 40F));
        // invulnerableTime above 10 means a recent hit, so repeated hits in that window make no
        // sound or effects.
        if (piloting(p) && amount > 4 && p.invulnerableTime <= 10) {
            HulkbusterSounds.play(p.serverLevel(), p.position().add(0, 2, 0),
                    HulkbusterSounds.Cue.IMPACT, Math.min(1F, amount / 40F));

            // Impact effects at the chest, pointed toward where the hit came from.
            ServerLevel lvl = p.serverLevel();
            Vec3 chest = p.position().add(0, 3.1, 0);
            Vec3 from = event.getSource().getSourcePosition();
            Vec3 dir = from == null ? new Vec3(0, 1, 0) : from.subtract(chest);
            // A source at the chest or with no position points the effects straight up rather than
            // normalising a zero vector.
            dir = dir.lengthSqr() < 1E-4 ? new Vec3(0, 1, 0) : dir.normalize();

            // k runs 0 to 1 over 0 to 80 damage; a 40 hit gives k 0.5 and effect strength 0.4 +
            // 0.4 = 0.8.
            float k = Math.min(1F, amount / 80F);
            // Below a quarter of MAX_DURABILITY, under 1500, the suit counts as low.
            boolean low = durability(p) < MAX_DURABILITY * 0.25F;
            // Small hits get no effects; the shake is kept for heavy ones, or
            // moderate ones when the suit is low.
            if (amount > 10)
                HulkbusterNet.sendFx(lvl, 70, chest, dir,
                        (low ? 1.3F : 1F) * (0.4F + 0.8F * k));
            if (amount > 60 || (low && amount > 15))
                HbFeel.cue(lvl, chest, 18, 0.7F + 0.4F * k, low ? 0.9F : 1F);
        }
    }

    /** Damage that got through costs the suit durability, scaled from the
     *  Mark 44's health to the suit's maximum. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !piloting(p)
                || event.getNewDamage() <= 0)
            return;
        // Converts health-scale damage to suit durability: a hit equal to the Mark 44's full
        // health costs MAX_DURABILITY. The divisor is at least 1, so a zero or negative health
        // cannot divide by zero or flip the sign.
        damage(p, event.getNewDamage() * MAX_DURABILITY
                / Math.max(1, PowerProfile.MARK44.health()));
    }

    // ---- lifecycle ----------------------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // On death p is no longer alive, so exit leaves no suit behind and only clears the state.
        if (event.getEntity() instanceof ServerPlayer p && piloting(p))
            exit(p, false);
    }

    /** Logging out leaves the suit standing behind. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The pilot flag is cleared, so a later login does not find them still piloting.
        if (event.getEntity() instanceof ServerPlayer p && piloting(p))
            exit(p, false);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && piloting(p)) {
            apply(p, true);
            HulkbusterNet.sendPilot(p, data(p));
        }
    }

    /** Respawn re-creates the player entity, so the stats are re-applied or
     *  removed to match the pilot state. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Removes the stats when no longer piloting, in case any were still present on the new
            // entity.
            apply(p, piloting(p));
            HulkbusterNet.sendPilot(p, data(p));
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && piloting(p)) {
            // Moves and flight are reset on a dimension change before the stats are applied again.
            HulkbusterMoves.clear(p);
            HulkbusterFlight.clear(p);
            apply(p, true);
            HulkbusterNet.sendPilot(p, data(p));
        }
    }

    /** Tells a player who starts seeing a pilot about the pilot state and overdrive. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof Player target)
                || !(event.getEntity() instanceof ServerPlayer watcher))
            return;
        Data d = data(target);
        if (d.piloting()) {
            HulkbusterNet.sendPilotTo(watcher, target, d);
            // Overdrive is only sent for a server-side pilot.
            if (target instanceof ServerPlayer pilot)
                HbOverdrive.sendTo(watcher, pilot);
        }
    }
}
