package com.melmelix.xgene.optic;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suitfx.weapons.SuitWeapons;
import com.melmelix.power.BeamCut;
import com.melmelix.power.ModRules;
import com.melmelix.power.Shred;
import com.melmelix.registry.ModSounds;
import com.melmelix.time.TimeScale;
import com.melmelix.xgene.XGene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Server side of the optic blast: a hold charges, the release fires a bolt,
 * and each server tick steps the live bolts until they burst or fizzle.
 *
 * <p>The projectile is a scripted ray rather than a flying entity: it is
 * stepped along its direction every tick, clipped against blocks and
 * entities, and the impact shreds the terrain directly.
 */
@EventBusSubscriber(modid = "melmelix")
public final class OpticBlast {
    /**
     * Only holds static state and handlers; never instantiated.
     */
    private OpticBlast() {
    }

    public static void register() {
        ServerAbilities.register(GemAbility.OPTIC_BLAST, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean held) {
                OpticBlast.hold(player);
            }

            @Override
            public void release(ServerPlayer player) {
                OpticBlast.released(player);
            }

            @Override
            public int state(ServerPlayer player) {
                // A charge exists from the first reported hold, so this reads CHARGING even inside
                // the tap window, before any charge fx has gone out.
                return CHARGES.containsKey(player.getUUID()) ? CHARGING : IDLE;
            }
        });
        OpticBeam.register();
    }

    /** The gene decides the gift. */
    public static boolean gifted(Player player) {
        return XGene.worn(player) == XGene.Variant.OPTIC_BLAST;
    }

    /** Gifted and wearing the visor: only this drives the eyes. */
    public static boolean controlled(Player player) {
        return gifted(player) && OpticVisorItem.worn(player);
    }

    /** Gifted but without the visor, for either optic ability. */
    public static boolean needsVisor(Player player, GemAbility ability) {
        return (ability == GemAbility.OPTIC_BLAST || ability == GemAbility.OPTIC_BEAM) && gifted(player)
                && !OpticVisorItem.worn(player);
    }

    /** Where the bolt's visuals start, just ahead of the eyes. */
    public static Vec3 mouth(Player player, float partial) {
        return player.getEyePosition(partial).add(player.getViewVector(partial).scale(0.28 * player.getScale()));
    }

    /** Server tick each player was last told about the visor, so the message is not sent every tick. */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    static void tellNeedsVisor(ServerPlayer player) {
        int now = player.server.getTickCount();
        Integer was = TOLD.get(player.getUUID());
        // Resend after more than 40 ticks, or when the tick count is lower than the stored one, so
        // a count that went backwards cannot mute the message.
        if (was == null || now - was > 40 || now < was) {
            TOLD.put(player.getUUID(), now);
            player.displayClientMessage(Component.translatable("message.melmelix.optic.needs_visor")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    static void sendFx(ServerPlayer player, int phase, int aux, int flags) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new OpticNetwork.OpticFx(player.getId(), phase, aux, flags));
    }

    public static final int IDLE = 0;
    public static final int CHARGING = 1;
    public static final int FIRING = 2;
    public static final int BLAST_CHARGE = 3;
    public static final int WARN = 4;

    public static final int FLAG_WILD = 1;
    public static final int FLAG_DUD = 2;
    /** The output level travels in the fx flags, packed in bits 4-7. */
    public static final int FLAG_LEVEL_SHIFT = 4;
    public static final int FLAG_LEVEL_MASK = 0xF;

    static int levelFlags(int level) {
        // The level is stored minus one in bits 4-7: level 3 packs as 2 << 4 = 32, and level(32)
        // reads (32 >> 4 & 0xF) + 1 = 3.
        return (OpticOutput.clamp(level) - 1 & 0xF) << FLAG_LEVEL_SHIFT;
    }

    public static int level(int flags) {
        return OpticOutput.clamp(1 + (flags >> FLAG_LEVEL_SHIFT & 0xF));
    }

    // --- tuning -------------------------------------------------------------

    /** ticks held before a press counts as a hold rather than a tap */
    public static final int TAP_TICKS = 4;
    /** ticks of holding past the tap window to reach full charge */
    public static final int CHARGE_TICKS = 26;

    /** The lance length: from a tap to a full charge, plus a bonus with the gear. */
    public static final double LANCE_MIN = 2.5;
    public static final double LANCE_MAX = 14.0;
    public static final double LANCE_POWER = 1.5;
    /** Charge from which the bolt pierces instead of stopping at the first entity. */
    public static final float PIERCE_FROM = 0.15F;

    public static final double GROOVE = 0.5;
    public static final double GROOVE_R = 0.6;

    /** Extra ticks a full charge may be held before it fires by itself. */
    public static final int OVERHOLD = 60;

    /** Metres per tick, and how much the looks of the gear change it. */
    public static final double SPEED = 6.0;
    public static final double SPEED_MAX = -1.8;
    /** How far a bolt travels before it fizzles. */
    public static final double RANGE = 96.0;

    /** A direct hit, before the gear's scale. */
    public static final float DAMAGE = 22.0F;
    /** Splash damage as a fraction of a direct hit. */
    public static final float SPLASH = 0.45F;
    /** Crater radius, before the gear's scale. */
    public static final double GOUGE = 1.1;
    /** How far the splash reaches beyond the crater. */
    public static final double BLAST_REACH = 1.6;
    /** Hit radius of the bolt, and how much it grows with the gear. */
    public static final double BOLT_R = 0.5;
    public static final double BOLT_R_MORE = 0.35;

    /** The kick sent with the bolt. */
    public static final float KICK = 0.35F;
    /** Below this scale there is no kick at all. */
    public static final float KICK_FROM = 1.25F;

    /** The cooldown in ticks, growing with each level. */
    public static final int COOLDOWN = 8;
    public static final int COOLDOWN_STEP = 2;

    // --- strength per gear --------------------------------------------------

    /** How intense a gear's bolt looks: 0 at scale 1, growing with the scale. */
    public static float looks(int level) {
        // Scale 1 gives 0, scale 4 gives 1; lance, speed, sounds and particle counts all grow with
        // this.
        return (OpticOutput.scale(level) - 1.0F) / 3.0F;
    }

    /** How long the lance runs for a charge and a gear. */
    public static double lance(float charge, int level) {
        // A tap at scale 1 runs 2.5; a full charge runs 14.0, plus 1.5 for each unit of looks.
        return LANCE_MIN + (LANCE_MAX - LANCE_MIN) * Mth.clamp(charge, 0, 1)
                + LANCE_POWER * looks(level);
    }

    /** A direct hit at a gear. */
    public static float damage(int level) {
        return DAMAGE * OpticOutput.scale(level);
    }

    /** How deep the wall goes. The lowest level does not dig. */
    public static double gouge(int level) {
        // Level 1 and below give 0, so the crater and the groove are skipped entirely there.
        return OpticOutput.clamp(level) <= 1 ? 0 : GOUGE * OpticOutput.scale(level);
    }

    /** The kick, zero below {@link #KICK_FROM}. */
    public static float kick(int level) {
        // Scale 1.25 or less gives 0; scale 2 gives 0.35 * 0.75 = 0.2625.
        return Math.max(0, KICK * (OpticOutput.scale(level) - KICK_FROM));
    }

    /** Hit radius of the bolt at a gear. */
    public static double boltR(int level) {
        // Scale 1 gives 0.5; scale 3 gives 0.5 + 0.35 * 2 = 1.2.
        return BOLT_R + BOLT_R_MORE * (OpticOutput.scale(level) - 1.0F);
    }

    /** Cooldown after a shot at a gear. */
    public static int cooldown(int level) {
        // Level 1 gives 8 ticks, level 4 gives 8 + 2 * 3 = 14.
        return COOLDOWN + COOLDOWN_STEP * (OpticOutput.clamp(level) - 1);
    }

    static final ResourceKey<DamageType> BLAST =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("optic_blast"));

    /** The piercing half of {@link #BLAST}. */
    static final ResourceKey<DamageType> PIERCING =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("optic_blast_pierce"));

    /** Damage multiplier for limited entities and vanilla bosses. */
    static float bossScale(LivingEntity e) {
        return StoneLimits.limited(e) ? 0.35F : StoneLimits.vanillaBoss(e) ? 0.50F : 1.0F;
    }

    static DamageSource source(ServerLevel level, ServerPlayer by, boolean pierce) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(pierce ? PIERCING : BLAST), by);
    }

    /** Splits a hit into a blast part and a piercing part, clearing invulnerability before each. */
    static void hurt(ServerLevel level, ServerPlayer by,
            LivingEntity e, float amount) {
        // Cleared so the earlier hit's invulnerability window does not swallow this one.
        e.invulnerableTime = 0;
        e.hurt(source(level, by, false), amount * 0.667F);
        // The second part lands only on a target that survived the first, with its invulnerability
        // cleared again for the same reason.
        if (e.isAlive()) {
            e.invulnerableTime = 0;
            e.hurt(source(level, by, true), amount * 0.333F);
        }
    }

    // --- state --------------------------------------------------------------

    private static final class Charge {
        /** ticks the charge has advanced */
        int age;
        /** server tick the hold was last seen */
        int lastHeld;
        /** server tick the charge fx last went out */
        int sent = -100;
    }

    private static final class Bolt {
        final int id;
        final UUID owner;

        final ServerLevel level;
        Vec3 pos;
        final Vec3 dir;
        final double speed;
        /** The gear it was fired at. */
        final int output;
        final float power;
        /** Where it was fired from. */
        final Vec3 origin;
        /** How long the lance runs, set at release. */
        final double length;
        /** Pierces through entities instead of bursting on the first one. */
        final boolean pierce;

        /** Entities already hit by this bolt, so none is hit twice. */
        final Set<Integer> struck = new HashSet<>();

        /**
         * Where the head stopped, measured along the run. Negative while it is
         * still flying; once set, the tail catches up to it.
         */
        double stopAt = -1;
        /** The distance along the run the tail has reached. */
        double tail;
        /** How deep the groove has been cut behind the stop: only ever deepened. */
        double dug;
        /** The point the head stopped at. */
        Vec3 impact;
        boolean grooving;
        /** Counts the entities pierced, for unique boom ids. */
        int pierced;
        /** Distance travelled along the direction. */
        double travelled;
        /**
         * Set until the first step, which adds the 0.28 gap from the eye to the mouth.
         */
        boolean first = true;

        Bolt(int id, UUID owner, ServerLevel level, Vec3 pos, Vec3 dir, double speed, int output, float charge) {
            this.id = id;
            this.owner = owner;
            this.level = level;
            this.pos = pos;
            this.origin = pos;
            this.dir = dir;
            this.speed = speed;
            this.output = output;
            this.power = looks(output);
            this.length = lance(charge, output);
            // Decided once at release: a bolt at charge 0.15 or more pierces for its whole life.
            this.pierce = charge >= PIERCE_FROM;
        }
    }

    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    private static final List<Bolt> BOLTS = new ArrayList<>();
    private static int nextId;

    // --- driving ------------------------------------------------------------

    /** The key is held. The charge itself advances in {@link #onPlayerTick}. */
    private static void hold(ServerPlayer player) {
        Charge c = CHARGES.get(player.getUUID());
        int now = player.server.getTickCount();
        // An existing charge only has its hold refreshed; the gates below apply only when a new
        // charge starts.
        if (c != null) {
            c.lastHeld = now;
            return;
        }
        // Players without the gene get nothing, not even the visor message.
        if (!gifted(player)) return;
        if (!controlled(player)) {
            tellNeedsVisor(player);
            return;
        }
        if (OpticBeam.busy(player)) return;
        if (!ServerAbilities.isReady(player, GemAbility.OPTIC_BLAST)) return;

        c = new Charge();
        c.lastHeld = now;
        CHARGES.put(player.getUUID(), c);
    }

    /** The key came up: fire with whatever the charge holds. */
    public static void released(ServerPlayer player) {
        Charge c = CHARGES.remove(player.getUUID());
        if (c != null) {
            // Pressed for fewer than TAP_TICKS of charge age it counts as a tap, which never
            // showed charge fx.
            fire(player, OpticOutput.level(player), c.age >= TAP_TICKS, charge(c.age));
        }
    }

    /** How built the lance is, 0 to 1. */
    public static float charge(float age) {
        // Age 4 gives 0, age 17 gives 13 / 26 = 0.5, age 30 and beyond give 1.
        return Mth.clamp((age - TAP_TICKS) / (float) CHARGE_TICKS, 0, 1);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Charge c = CHARGES.get(player.getUUID());
        if (c == null) return;
        int now = player.server.getTickCount();
        // Dropping a charge here never fires it; the fx is cleared only if it was ever shown.
        if (!player.isAlive() || player.isSpectator() || !controlled(player)) {
            CHARGES.remove(player.getUUID());
            // only a charge past the tap window has shown its fx
            if (c.age >= TAP_TICKS) {
                sendFx(player, IDLE, 0, 0);
            }
            return;
        }
        // The hold has to be reported again within 4 ticks, or the charge fires as if the key came
        // up.
        if (now - c.lastHeld > 4) {
            // the hold stopped being reported: the key was let go
            released(player);
            return;
        }
        // The charge ages only on ticks TimeScale lets through for this player; the release checks
        // above still run every tick.
        if (!TimeScale.ticks(player)) return;
        c.age++;

        // The charge sound plays once, on the tick the press becomes a hold.
        if (c.age == TAP_TICKS) {
            Vec3 eye = player.getEyePosition();
            player.serverLevel().playSound(null, eye.x, eye.y, eye.z,
                    ModSounds.OPTIC_CHARGE.get(), SoundSource.PLAYERS, 0.9F, 1.25F);
        }
        // The charge fx goes out when the hold starts and then at most every ten ticks.
        if (c.age >= TAP_TICKS && now - c.sent >= 10) {
            c.sent = now;
            int level = levelFlags(OpticOutput.level(player));
            if (c.age == TAP_TICKS) {
                sendFx(player, BLAST_CHARGE, 0, level);
            } else {
                // aux carries the ticks charged past the tap window.
                sendFx(player, BLAST_CHARGE, c.age - TAP_TICKS, level);
            }
        }
        // Age 4 + 26 + 60 = 90 is the last tick a charge can be held.
        if (c.age >= TAP_TICKS + CHARGE_TICKS + 60) {
            released(player); // held too long past full charge: it fires by itself
        }
    }

    private static void fire(ServerPlayer player, int output, boolean held, float charge) {
        ServerLevel level = player.serverLevel();
        Vec3 dir = player.getLookAngle();
        // Visuals start at the mouth; the server bolt itself starts at the eye.
        Vec3 from = mouth(player, 1);

        float k = looks(output);
        double speed = SPEED + SPEED_MAX * k;
        float kick = kick(output);
        // The bolt is stepped from the eye, while the packet below starts the visuals at the
        // mouth.
        Bolt b = new Bolt(++nextId, player.getUUID(), level, player.getEyePosition(), dir, speed, output, charge);
        BOLTS.add(b);
        // Clients within 160 blocks get the bolt to draw; the server keeps stepping its own copy.
        PacketDistributor.sendToPlayersNear(level,
                null, from.x, from.y, from.z, 160.0,
                new OpticNetwork.OpticBolt(b.id, player.getId(), from.x, from.y, from.z,
                        (float) dir.x, (float) dir.y, (float) dir.z, (float) speed,
                        (float) RANGE, k, kick, (float) b.length));

        if (b.pierce) {
            level.playSound(null, from.x, from.y, from.z,
                    SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.PLAYERS,
                    0.6F + 0.6F * charge, 0.6F + 0.2F * (1 - charge));
        }
        level.playSound(null, from.x, from.y, from.z,
                ModSounds.OPTIC_IGNITE.get(),
                SoundSource.PLAYERS,
                0.9F + 1.2F * k, 1.6F - 0.65F * k);
        if (k > 0.3F) {
            level.playSound(null, from.x, from.y, from.z,
                    SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS,
                    0.7F * k, 1.6F - 0.3F * k);
        }
        ScreenFx.shake(player, 3 + Math.round(9 * k), 0.12F + 0.7F * k);

        // a tap never showed the charge fx, so only a hold has to clear it
        if (held) {
            sendFx(player, IDLE, 0, 0);
        }

        level.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z,
                1 + (int) (6 * k), 0.08, 0.05, 0.08, 0.02);

        // The cooldown starts at release, not at impact.
        ServerAbilities.startCooldown(player, GemAbility.OPTIC_BLAST, cooldown(output));
    }

    // --- flight -------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (BOLTS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        Iterator<Bolt> it = BOLTS.iterator();
        while (it.hasNext()) {
            Bolt b = it.next();
            // An owner no longer in the player list makes the bolt removed without a burst or
            // fizzle.
            ServerPlayer owner = server.getPlayerList().getPlayer(b.owner);
            // a bolt whose owner is gone is dropped
            if (owner != null && !step(owner, b, now)) {
                continue;
            }
            it.remove();
        }
    }

    /** Steps a bolt one tick. True: it is spent and can be removed. */
    private static boolean step(ServerPlayer owner, Bolt b, int now) {
        ServerLevel level = b.level;
        // The head has stopped: only the tail still moves.
        if (b.stopAt >= 0) {
            return drain(owner, b);
        }
        double left = RANGE - b.travelled;
        // The last step is shortened so travelled lands on RANGE.
        double stepLen = Math.min(b.speed, left);
        // The first step also covers the gap from the eye to the mouth.
        Vec3 from = b.pos;
        Vec3 to = from.add(b.dir.scale(stepLen + (b.first ? 0.28 : 0)));
        b.first = false;

        // A step into an unloaded chunk ends the bolt as a fizzle at the start of the step.
        if (!level.isLoaded(BlockPos.containing(to))) {
            fizzle(b, level, from);
            return true;
        }

        // Fluids are ignored, so the bolt passes through water and lava.
        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        boolean hitBlock = block.getType() != HitResult.Type.MISS;
        // Something intercepting the path cuts the bolt short there.
        BeamCut.Cut cut = BeamCut.intercept(level, from, end, owner);
        // An interception stops the bolt but is not a block hit, so it digs no crater or groove.
        if (cut != null) {
            end = cut.point();
            hitBlock = false;
        }
        double r = boltR(b.output); // the hit radius grows with the gear

        if (b.pierce) {
            // Distance of the head from the origin along the run after this step.
            double head = b.travelled + from.distanceTo(end);
            // Strike everything between the tail and the head.
            strikeAlong(owner, b, level, b.origin.add(b.dir.scale(Math.max(0, head - b.length))), end, r);
            if (hitBlock || cut != null) {
                burst(owner, b, level, end, null, hitBlock);
                b.stopAt = head; // from here the tail is drawn in, not flown
                // A head that stops within length of the origin has its tail at 0.
                b.tail = Math.max(0, head - b.length);
                b.impact = end;
                b.grooving = hitBlock && gouge(b.output) > 0 && ModRules.destructive(level);
                // a tail already at the stop is spent the same tick
                return b.tail >= b.stopAt - 0.001;
            }
            return fly(b, level, from, to, stepLen);
        }

        LivingEntity hitE = null;
        double best = Double.MAX_VALUE;
        Vec3 hitAt = null;
        // The search box covers only the segment up to the wall or cut, so nothing past it can be
        // hit.
        for (Entity raw : level.getEntities(owner, new AABB(from, end).inflate(r + 1),
                candidate -> SuitWeapons.target(owner, candidate)
                        || candidate instanceof EnderDragonPart)) {
            // Life, sparing and damage are checked on the root entity, while the hit test uses the
            // raw entity's box.
            Entity root = StoneLimits.root(raw);
            if (!(root instanceof LivingEntity e) || !e.isAlive()) continue;
            if (SuitWeapons.spared(owner, e)) continue;
            AABB box = raw.getBoundingBox().inflate(r);
            // A start already inside the box is the closest point there is.
            Vec3 at = box.contains(from) ? from : box.clip(from, end).orElse(null);
            if (at == null) continue;
            double d = at.distanceToSqr(from);
            // Of all the boxes crossed, the one reached first from the start is hit.
            if (d < best) {
                best = d; hitE = e; hitAt = at;
            }
        }
        if (hitE != null) {
            burst(owner, b, level, hitAt, hitE, false);
            return true; // a plain bolt is spent the first time it lands
        }
        // Entities are checked before blocks, so a target in front of the wall takes the direct
        // hit.
        if (hitBlock || cut != null) {
            burst(owner, b, level, end, null, hitBlock);
            return true;
        }

        return fly(b, level, from, to, stepLen);
    }

    /** One tick of flight. Returns true when the bolt has run its range and fizzled. */
    private static boolean fly(Bolt b, ServerLevel level, Vec3 from, Vec3 to, double stepLen) {
        b.travelled += stepLen;
        b.pos = to;
        // Just under RANGE so a sum of steps that lands a hair short of 96 still fizzles.
        if (b.travelled >= 95.999) {
            fizzle(b, level, to);
            return true;
        }

        // A trail of dust behind stronger bolts.
        if (b.power > 0.3F && level.random.nextInt(2) == 0) {
            Vec3 m = from.add(to).scale(0.5);
            level.sendParticles(new DustParticleOptions(
                            new Vector3f(1.0F, 0.2F, 0.18F), 1.5F),
                    m.x, m.y, m.z, 2, 0.25, 0.25, 0.25, 0);
        }
        return false;
    }

    /**
     * One tick of drawing the tail in. The head is fixed at the impact; the
     * tail advances, striking what lies on the span it crossed, and the groove
     * is cut deeper as it comes.
     */
    private static boolean drain(ServerPlayer owner, Bolt b) {
        ServerLevel level = b.level;
        double was = b.tail;
        // The tail advances at the bolt's speed and never passes the stop.
        b.tail = Math.min(b.stopAt, b.tail + b.speed);
        double r = boltR(b.output);

        // The whole span from the old tail to the impact is swept; the struck set keeps repeated
        // sweeps from hitting anyone twice.
        strikeAlong(owner, b, level, b.origin.add(b.dir.scale(was)), b.impact, r);

        // How far the tail has come, 0 to 1: it sets how deep the groove reaches.
        double body = Math.min(b.length, b.stopAt);
        // With length 14 and the stop at 10, body is 10; a tail at 6 gives in = 1 - 4 / 10 = 0.6
        // and a groove 0.6 * 10 * 0.5 = 3 deep.
        double in = body <= 0.001 ? 1 : 1 - (b.stopAt - b.tail) / body;
        boolean done = b.tail >= b.stopAt - 0.001;

        Vec3 at = b.impact;
        Vec3 back = at.subtract(b.dir.scale(0.3));
        if (b.grooving) {
            double deep = in * body * 0.5;
            // The groove is cut in steps of at least 0.75, with one last cut when the tail
            // arrives.
            if (deep - b.dug >= 0.75 || (in >= 1 && deep > b.dug)) {
                // The tube radius never drops below 0.6.
                double gr = Math.max(0.6, gouge(b.output) * 0.6);
                // Each cut starts 0.3 short of the last depth so consecutive tubes overlap.
                Vec3 s0 = at.add(b.dir.scale(b.dug - 0.3));
                Vec3 s1 = at.add(b.dir.scale(deep + 0.5));
                b.dug = deep;
                Shred.as(owner, () -> Shred.tube(level, s0, s1, gr));
                var hit = level.getBlockState(BlockPos.containing(s1));
                if (!hit.isAir()) {
                    level.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK, hit),
                            back.x, back.y, back.z, 10 + (int) (14 * b.power), 0.4, 0.4, 0.4, 0.3);
                }
            }
        }

        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, back.x, back.y, back.z,
                6 + (int) (8 * b.power), 0.3, 0.3, 0.3, 0.4);
        level.sendParticles(new DustParticleOptions(
                new Vector3f(1.0F, 0.15F, 0.12F), 2.2F),
                back.x, back.y, back.z, 4, 0.5, 0.5, 0.5, 0);
        if (level.random.nextInt(2) == 0) {
            level.playSound(null, at.x, at.y, at.z,
                    ModSounds.OPTIC_IMPACT.get(),
                    SoundSource.PLAYERS,
                    0.6F + 0.8F * b.power, 1.5F - 0.3F * b.power);
        }
        // True once the tail reaches the stop within 0.001.
        return done;
    }

    /**
     * Damages and knocks back everything along the segment from a to c,
     * each entity at most once per bolt.
     */
    private static void strikeAlong(ServerPlayer owner, Bolt b, ServerLevel level,
            Vec3 a, Vec3 c, double r) {
        // A segment shorter than 0.001 is skipped.
        if (a.distanceToSqr(c) < 1.0e-6) return; // nothing to sweep
        for (Entity raw : level.getEntities(owner, new AABB(a, c).inflate(r + 1),
                candidate -> SuitWeapons.target(owner, candidate)
                        || candidate instanceof EnderDragonPart)) {
            Entity root = StoneLimits.root(raw);
            if (!(root instanceof LivingEntity e)
                    || b.struck.contains(root.getId()) || !e.isAlive()) continue;
            if (SuitWeapons.spared(owner, e)) continue;
            AABB box = raw.getBoundingBox().inflate(r);
            Vec3 at = box.contains(a) ? a : box.clip(a, c).orElse(null);
            if (at == null) continue;
            b.struck.add(root.getId());
            hurt(level, owner, e, damage(b.output) * bossScale(e));
            knock(e, at, b.dir, 0.5 + 1.2 * b.power);

            Vec3 hc = e.getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hc.x, hc.y, hc.z,
                    8 + (int) (10 * b.power), 0.3, 0.4, 0.3, 0.35);
            level.sendParticles(new DustParticleOptions(
                            new Vector3f(1.0F, 0.12F, 0.1F), 2.5F),
                    hc.x, hc.y, hc.z, 8, 0.4, 0.5, 0.4, 0);
            level.playSound(null, hc.x, hc.y, hc.z,
                    ModSounds.OPTIC_IMPACT.get(), SoundSource.PLAYERS,
                    1.0F + 1.4F * b.power, 1.35F - 0.35F * b.power);
            // A negative id, unique per pierced entity, so it never clashes with the bolt's own boom.
            int pid = -(b.id * 16 + (b.pierced++ & 15)) - 1;
            PacketDistributor.sendToPlayersNear(level,
                    null, hc.x, hc.y, hc.z, 160.0, new OpticNetwork.OpticBoom(
                            pid, hc.x, hc.y, hc.z,
                            (float) b.dir.x, (float) b.dir.y, (float) b.dir.z, 0.55F * b.power));
        }
    }

    /** The bolt ends without hitting anything. */
    private static void fizzle(Bolt b, ServerLevel level, Vec3 at) {
        PacketDistributor.sendToPlayersNear(level,
                null, at.x, at.y, at.z, 160.0, new OpticNetwork.OpticBoom(
                        b.id, at.x, at.y, at.z, (float) b.dir.x, (float) b.dir.y, (float) b.dir.z, -1));
    }

    /** The impact: direct hit, splash, crater, particles, sound, shake and the boom packet. */
    private static void burst(ServerPlayer owner, Bolt b, ServerLevel level,
            Vec3 at, LivingEntity direct, boolean block) {
        float k = b.power;
        Vec3 dir = b.dir;
        float damage = damage(b.output);
        double gouge = gouge(b.output);
        // Level 1 digs nothing, so its splash reaches 1.6; the floor of 1.2 only matters if gouge
        // plus reach falls below it.
        double reach = Math.max(1.2, gouge + BLAST_REACH);
        double shove = 0.35 + 1.6 * k;
        if (direct != null) {
            hurt(level, owner, direct, damage * bossScale(direct));
            knock(direct, at, dir, 0.3 + shove);
        }
        for (Entity raw : level.getEntities(owner, new AABB(at, at).inflate(reach),
                candidate -> SuitWeapons.target(owner, candidate))) {
            // The direct target is not splashed on top of its direct hit.
            if (!(raw instanceof LivingEntity e) || e == direct || !e.isAlive()) continue;
            double d = e.getBoundingBox().getCenter().distanceTo(at);
            if (d > reach) continue;
            // Splash falls from full at the impact to 0.4 at the edge of reach.
            float fall = (float) (1 - 0.6 * d / reach);
            hurt(level, owner, e, damage * 0.45F * fall * bossScale(e));
            knock(e, at, dir, shove * fall);
        }

        Vec3 back = at.subtract(dir.scale(0.3));
        // The crater is sized by the gear, and only a block hit digs.
        if (block && gouge > 0 && ModRules.destructive(level)) {
            // The crater centre sits 0.35 of the gouge radius past the impact, into the wall.
            Vec3 centre = at.add(dir.scale(gouge * 0.35));
            double gg = gouge;
            Shred.as(owner, () -> Shred.blob(level, centre, gg, gg * 0.8, gg * 0.9, 0.35, false));
        }

        // Strong bolts get a single large explosion particle, weaker ones 1 to 2 small ones.
        level.sendParticles(k >= 0.45F ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION, back.x,
                back.y, back.z, k >= 0.45F ? 1 : 1 + (int) (3 * k), 0.3, 0.3, 0.3, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, back.x, back.y, back.z,
                4 + (int) (20 * k), 0.5 + 0.6 * k, 0.5 + 0.4 * k, 0.5 + 0.6 * k, 0.05 + 0.06 * k);
        level.sendParticles(new DustParticleOptions(
                        new Vector3f(1.0F, 0.12F, 0.1F), 3.0F),
                back.x, back.y, back.z, 8 + (int) (16 * k),
                0.6 + 0.8 * k, 0.6 + 0.8 * k, 0.6 + 0.8 * k, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, back.x, back.y, back.z,
                6 + (int) (14 * k), 0.3, 0.3, 0.3, 0.35 + 0.3 * k);
        // debris from the block just beyond the impact point
        var hit = level.getBlockState(
                BlockPos.containing(at.add(dir.scale(0.3))));
        if (!hit.isAir()) {
            level.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK, hit),
                    back.x, back.y, back.z, 14 + (int) (56 * k),
                    0.4 + 0.4 * k, 0.4 + 0.4 * k, 0.4 + 0.4 * k, 0.35 + 0.3 * k);
        }
        level.playSound(null, at.x, at.y, at.z,
                ModSounds.OPTIC_IMPACT.get(),
                SoundSource.PLAYERS,
                1.4F + 2.6F * k, 1.25F - 0.4F * k);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.5F + 2.4F * k, 1.4F - 0.6F * k);
        // Range runs from 16 at power 0 to 56 at power 1.
        shakeNear(null, level, at, 16 + 40.0 * k, 4 + (int) (9 * k), 0.2F + 0.8F * k);
        PacketDistributor.sendToPlayersNear(level,
                null, at.x, at.y, at.z, 160.0, new OpticNetwork.OpticBoom(
                        b.id, at.x, at.y, at.z, (float) dir.x, (float) dir.y, (float) dir.z, k));
    }

    /** Shakes the screens of players within range, stronger the closer they are. */
    static void shakeNear(ServerPlayer except, ServerLevel level, Vec3 at, double range, int ticks, float strength) {
        for (ServerPlayer near : level.players()) {
            if (near == except) continue;
            double d = near.position().distanceTo(at);
            if (d < range) {
                ScreenFx.shake(near, ticks,
                        strength * (float) (0.3 + 0.7 * (1 - d / range)));
            }
        }
    }

    /** Pushes an entity away from the hit and along the bolt, reduced by its knockback resistance. */
    private static void knock(LivingEntity e, Vec3 at, Vec3 dir, double strength) {
        double resist = Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
        Vec3 out = e.getBoundingBox().getCenter().subtract(at);
        // A centre at the hit point has no direction of its own, so it is pushed straight along
        // the bolt.
        out = out.lengthSqr() < 1.0e-4 ? dir : out.normalize();
        // The direction is the average of away-from-hit and along-the-bolt; full knockback
        // resistance cancels both push and lift.
        Vec3 push = out.add(dir).normalize().scale(strength * (1 - resist));
        // a small fixed lift plus half of any upward push
        e.setDeltaMovement(e.getDeltaMovement().add(push.x,
                0.25 * (1 - resist) + Math.max(0, push.y) * 0.5, push.z));
        // Marks the entity so the new velocity is sent to clients.
        e.hurtMarked = true;
    }

    // --- teardown -----------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // No fx is sent to a player who has left; their bolts are dropped on the next server tick
        // because the owner is gone.
        CHARGES.remove(event.getEntity().getUUID());
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The clear only goes out when there was a charge to clear.
        if (CHARGES.remove(event.getEntity().getUUID()) != null
                && event.getEntity() instanceof ServerPlayer sp) {
            sendFx(sp, IDLE, 0, 0);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        CHARGES.clear();
        // Live bolts are discarded without bursts or fizzles.
        BOLTS.clear();
        TOLD.clear();
    }
}
