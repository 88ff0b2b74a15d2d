package com.melmelix.knowhere;

import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModSounds;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A non-hostile display entity for the Knowhere vitrines. */
public class SpecimenEntity extends Entity {

    /** The kind on display (synced by ordinal; saved by name as "Specimen" in NBT), with its
     *  fixed width and height. */
    public enum Kind {
        COSMO(0.9F, 1.3F), HOWARD(0.8F, 1.4F), DARK_ELF(0.6F, 1.95F), FROST_GIANT(1.8F, 5.6F),
        HELAS_CROWN(0.9F, 1.9F), MORPHO(0.9F, 3.4F), SPOTTED_ORGANISM(0.95F, 4.6F),
        KREE_HELMET(0.7F, 0.75F), CHITAURI_SKULL(0.7F, 0.7F), SPORE_JAR(0.55F, 0.8F),
        DROWNED(0.6F, 1.8F), ELDER_GUARDIAN(1.6F, 1.6F), WARDEN(0.9F, 2.9F), VILLAGER(0.6F, 1.95F),
        VEX(0.55F, 1.1F), ALLAY(0.5F, 0.85F), HORSE(1.4F, 1.6F), PANDA(1.3F, 1.25F),
        MOOSHROOM(0.9F, 1.4F), BREEZE(0.6F, 1.77F), FROG(0.8F, 0.8F),
        DRAGON_EGG(0.7F, 0.8F), ENCHANTED_GOLDEN_APPLE(0.6F, 0.75F), TOTEM_OF_UNDYING(0.6F, 0.8F),
        HEART_OF_THE_SEA(0.6F, 0.75F),
        PLUMBER(1.2F, 1.9F), GOBLIN(1.3F, 1.75F), PATRIOTIC_SOLDIER(0.6F, 1.9F),
        DEMON_SWORD(1.4F, 5.6F), UNKNOWN_BOOK(1.1F, 1.4F),
        DEMONIC_FINGER(1.6F, 0.8F), MYSTERIOUS_ARROW(1.9F, 0.75F),
        LASER_SWORD(2.0F, 1.9F),
        ANIMATRONIC(1.2F, 1.8F),
        YELLOW_RABBIT(1.0F, 1.4F),
        DEMONIC_FLOWER(1.2F, 1.9F);

        public final float width, height;
        Kind(float w, float h) { width = w; height = h; }
        public String key() { return name().toLowerCase(Locale.ROOT); }
        public Component displayName() { return Component.translatable("specimen.melmelix." + key()); }
        public Component lore() { return Component.translatable("specimen.melmelix." + key() + ".lore"); }
        public static Kind byId(int id) {
            Kind[] v = values();
            // Out-of-range ordinals, including negatives, map to COSMO rather than throwing.
            return id >= 0 && id < v.length ? v[id] : COSMO;
        }
    }

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SpecimenEntity.class, EntityDataSerializers.INT);

    public SpecimenEntity(EntityType<? extends SpecimenEntity> type, Level level) {
        super(type, level);
        // With noPhysics and no gravity, moveTo places it exactly; it neither falls nor gets
        // pushed out of blocks.
        this.noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    /** Stands one in the Knowhere at an exact vitrine spot. At most one of a kind per spot — a
     *  second spawn there is ignored. */
    public static void spawn(ServerLevel level, Vec3 at, Direction facing, Kind kind) {
        // A null level, spot or kind spawns nothing and reports nothing.
        if (level == null || at == null || kind == null) return;
        // The duplicate check is per kind: a box of 1 x 1.2 x 1 blocks around the spot, so a
        // different kind may still stand there.
        if (!level.getEntitiesOfClass(SpecimenEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(0.5, 0.6, 0.5),
                s -> s.kind() == kind).isEmpty()) return;
        SpecimenEntity e = new SpecimenEntity(ModEntities.SPECIMEN.get(), level);
        // KIND must be set before refreshDimensions, or the box takes COSMO's size from the
        // default ordinal 0.
        e.entityData.set(KIND, kind.ordinal());
        e.refreshDimensions();
        // Only horizontal facings give a yaw; null, UP or DOWN fall back to 0, so the specimen
        // faces south.
        float yaw = facing == null || facing.getAxis() == Direction.Axis.Y ? 0F : facing.toYRot();
        e.moveTo(at.x, at.y, at.z, yaw, 0F);
        e.setYHeadRot(yaw);
        level.addFreshEntity(e);
    }

    public Kind kind() { return Kind.byId(entityData.get(KIND)); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        String name = tag.getString("Specimen");
        Kind k = Kind.COSMO;
        // Names are matched exactly; a missing, renamed or unknown name loads as COSMO instead of
        // failing.
        for (Kind each : Kind.values()) if (each.name().equals(name)) k = each;
        entityData.set(KIND, k.ordinal());
        refreshDimensions();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saved by name so that reordering Kind keeps worlds intact; only the synced ordinal
        // depends on order.
        tag.putString("Specimen", kind().name());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients learn the kind only through sync, so their hitbox is resized here when the
        // ordinal arrives.
        if (KIND.equals(key)) refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(net.minecraft.world.entity.Pose pose) {
        // getDimensions can run from the Entity constructor before entityData exists, so this
        // falls back to the default size.
        if (entityData == null) return super.getDimensions(pose);
        Kind k = kind();
        return EntityDimensions.fixed(k.width, k.height);
    }

    @Override
    public void tick() {
        // Nothing runs on the server tick, so the entity never moves and has no server-side
        // behaviour once it is placed.
        if (level().isClientSide) ambience();
    }

    // Per-kind atmosphere, client-side and cheap: the room reacts to what stands in it.
    private void ambience() {
        var r = random;
        double x = getX(), y = getY(), z = getZ();
        switch (kind()) {
            case FROST_GIANT -> { // snow falling around him
                if (r.nextInt(3) == 0)
                    level().addParticle(ParticleTypes.SNOWFLAKE,
                            x + (r.nextDouble() - 0.5) * 6.4, y + 1.0 + r.nextDouble() * 4.8,
                            z + (r.nextDouble() - 0.5) * 1.7,
                            (r.nextDouble() - 0.5) * 0.01, -0.015, (r.nextDouble() - 0.5) * 0.01);
                if (r.nextInt(7) == 0)
                    level().addParticle(ParticleTypes.CLOUD,
                            x + (r.nextDouble() - 0.5) * 6.0, y + 0.15,
                            z + (r.nextDouble() - 0.5) * 1.4,
                            (r.nextDouble() - 0.5) * 0.01, 0.002, 0.0); // cloud hanging low
                if (r.nextInt(40) == 0) { // a flake drifting forward from high on his front
                    Vec3 face = Vec3.directionFromRotation(0, getYRot());
                    level().addParticle(ParticleTypes.SNOWFLAKE,
                            x + face.x * 0.6, y + 4.75, z + face.z * 0.6,
                            face.x * 0.02, -0.005, face.z * 0.02);
                }
            }
            case SPOTTED_ORGANISM -> { // rising bubbles
                if (r.nextInt(5) == 0)
                    level().addParticle(ParticleTypes.BUBBLE,
                            x + (r.nextDouble() - 0.5) * 2.4, y + 0.2 + r.nextDouble() * 4.0,
                            z + (r.nextDouble() - 0.5) * 0.7, 0.0, 0.04, 0.0);
            }
            case SPORE_JAR -> { // glowing motes inside the glass
                if (r.nextInt(30) == 0)
                    level().addParticle(ParticleTypes.GLOW,
                            x + (r.nextDouble() - 0.5) * 0.3, y + 0.3 + r.nextDouble() * 0.3,
                            z + (r.nextDouble() - 0.5) * 0.3, 0.0, 0.005, 0.0);
            }
            case DEMON_SWORD -> { // smoke and the odd small flame along the blade
                if (r.nextInt(5) == 0) {
                    Vec3 p = along(r, 0.8, 0.3);
                    level().addParticle(ParticleTypes.SMOKE, p.x, y + 0.6 + r.nextDouble() * 3.4, p.z,
                            0.0, 0.006 + r.nextDouble() * 0.006, 0.0);
                }
                if (r.nextInt(30) == 0) {
                    Vec3 p = along(r, 0.9, 0.2);
                    level().addParticle(ParticleTypes.SMALL_FLAME, p.x, y + 0.7 + r.nextDouble() * 3.2, p.z,
                            0.0, 0.004, 0.0);
                }
            }
            case UNKNOWN_BOOK -> { // seeping smoke and ink
                if (r.nextInt(6) == 0) {
                    Vec3 p = along(r, 0.9, 0.4);
                    level().addParticle(ParticleTypes.SMOKE, p.x, y + 0.3 + r.nextDouble() * 0.9, p.z,
                            0.0, 0.004 + r.nextDouble() * 0.004, 0.0);
                }
                if (r.nextInt(40) == 0) {
                    Vec3 p = along(r, 0.6, 0.3);
                    level().addParticle(ParticleTypes.SQUID_INK, p.x, y + 0.5 + r.nextDouble() * 0.6, p.z,
                            0.0, 0.002, 0.0);
                }
            }
            case DEMONIC_FINGER -> { // an occasional drip
                if (r.nextInt(22) == 0) {
                    Vec3 p = along(r, 1.3, 0.25);
                    level().addParticle(ParticleTypes.DRIPPING_OBSIDIAN_TEAR,
                            p.x, y + 0.6, p.z, 0.0, 0.0, 0.0);
                }
            }
            case MYSTERIOUS_ARROW -> { // a golden glint along the shaft
                if (r.nextInt(7) == 0) {
                    Vec3 p = along(r, 1.6, 0.3);
                    level().addParticle(GLINT, p.x, y + 0.45 + (r.nextDouble() - 0.5) * 0.3, p.z,
                            0.0, 0.01, 0.0);
                }
            }
            case ANIMATRONIC -> animatronicFits(r, x, y, z);
            default -> {}
        }
    }

    // A point along a horizontal axis of the entity (its facing is yaw), offset sideways and ahead.
    private Vec3 along(net.minecraft.util.RandomSource r, double spread, double depth) {
        Vec3 out = Vec3.directionFromRotation(0, getYRot()); // horizontal by construction
        double a = (r.nextDouble() - 0.5) * spread, d = (r.nextDouble() - 0.5) * depth;
        // With out = (fx, fz), the lateral axis is (-fz, fx). For a yaw of 0, out = (0, 1), so a
        // moves along -x and d along +z. Y is left to each caller.
        return new Vec3(getX() - out.z * a + out.x * d, getY(), getZ() + out.x * a + out.z * d);
    }

    private static final net.minecraft.core.particles.DustParticleOptions GLINT =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(1f, 0.82f, 0.32f), 0.55f);

    /** The Animatronic's tells, so every client derives the same fits without syncing a thing. A fit
     *  is deterministic per (entity, 24-tick slot): most slots hold none, so the cabinet sits
     *  still for long beats and then snaps. */
    public static final int TWITCH_SLOT = 24, TWITCH_LENGTH = 7;

    private void animatronicFits(net.minecraft.util.RandomSource r, double x, double y, double z) {
        int id = getId(), now = tickCount;
        int slot = Math.floorDiv(now, TWITCH_SLOT);
        int start = twitchStart(id, slot);
        // A fit plays its sound only on its first tick; twitch() handles the rest of the fade.
        boolean fit = start >= 0 && now - slot * TWITCH_SLOT == start;

        // The eyes light up on and off sometimes: a (rare, quiet) sting when they come on.
        boolean eyes = eyesLit(id, now) && !eyesLit(id, now - 1) && !eyesLit(id, now - 2);
        if (fit || eyes) {
            // The sound is skipped when no player is within 12 blocks, so distant cabinets stay
            // quiet.
            if (level().getNearestPlayer(x, y, z, 12, false) != null)
                level().playLocalSound(x, y + 1.0, z, ModSounds.SPECIMEN_SERVO.get(), SoundSource.BLOCKS,
                        fit ? 0.45F : 0.2F, fit ? 0.8F + r.nextFloat() * 0.4F : 1.6F, false);
        }
        // Sparks use the entity's own random, so they may differ between clients, but the timing
        // of the fit does not.
        if (fit && r.nextInt(2) == 0)
            for (int i = 0; i < 3; i++)
                level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        x + (r.nextDouble() - 0.5) * 0.3, y + 1.0, z + (r.nextDouble() - 0.5) * 0.3,
                        (r.nextDouble() - 0.5) * 0.1, 0.05, (r.nextDouble() - 0.5) * 0.1);
    }

    /** Stateless integer hash (murmur-ish finalizer) — every caller and every client derives the
     *  same tells from the entity id and slot, no sync needed. */
    public static int mix(int a, int b) {
        // Integer overflow wraps here by design; the result only needs to be the same on every
        // client.
        int h = a * 0x9E3779B1 + b * 0x85EBCA77;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12; h *= 0x297A2D39; h ^= h >>> 15;
        return h;
    }

    /** Start offset (0..16, ticks) of the fit inside a 24-tick slot, or -1 when the cabinet sits
     *  still — most slots do, so the idle beats are the default. */
    public static int twitchStart(int id, int slot) {
        int h = mix(id, slot);
        // With the sign bit removed, about 26 in 100 slots hold a fit, starting at tick 0 to 16.
        // Since 16 + 7 = 23, a fit always ends inside its 24-tick slot.
        return (h >>> 8) % 100 < 26 ? (h >>> 16) % 17 : -1;
    }

    /** Which gesture (0..3) this slot rolls. */
    public static int twitchKind(int id, int slot) {
        // Bits 4 and 5 of the same hash pick the gesture, so it is paired with whichever slot gave
        // the fit.
        return (mix(id, slot) >>> 4) & 3;
    }

    /** The animation strength of a specimen at (fractional) time `t`: 0 at rest, rising to 1 and
     *  back across a fit, carrying the slot it rolled (for twitchKind) in out[0]. Checks the
     *  current and previous slot so a fit straddling a slot edge still shows. */
    public static float twitch(int id, float t, int[] out) {
        // A floor keeps negative t in the right slot; a plain cast would round toward zero.
        int slot = Mth.floor(t / TWITCH_SLOT);
        // Only this slot and the one before are checked, which is enough because TWITCH_LENGTH is
        // 7, less than TWITCH_SLOT.
        for (int s = slot; s >= slot - 1; s--) {
            int start = twitchStart(id, s);
            float d = t - (s * TWITCH_SLOT + start);
            if (start < 0 || d < 0 || d >= TWITCH_LENGTH) continue;
            // out must have at least one element; it is written only when a fit is found, so on a
            // 0 return it keeps its old value.
            out[0] = s;
            // For example, d = 3.5 gives sin(pi / 2) = 1, the peak halfway through the 7 ticks.
            return Mth.sin(d / TWITCH_LENGTH * Mth.PI); // in-and-out, never linear
        }
        return 0F;
    }

    /** Lit eyes: a 50-tick window, a 30% chance the eyes light at all, once per window.
     *  Binary on/off. */
    public static boolean eyesLit(int id, int t) {
        int slot = Math.floorDiv(t, 50);
        // The offset 7919 keeps the eye rolls apart from the twitch rolls of the same id.
        int h = mix(id + 7919, slot);
        if ((h >>> 8) % 100 >= 30) return false;
        // A start of 0 to 19 plus a length of 12 to 29 can run past the 50-tick window, up to tick
        // 48; the next window's roll is independent of it.
        int start = (h >>> 16) % 20, len = 12 + (h >>> 24) % 18;
        int d = t - slot * 50 - start;
        // The gaps at d = 1 and d = 3 turn the eyes off and on again, yet the edge test in
        // animatronicFits needs two dark ticks before it, so only d = 0 sounds.
        return d >= 0 && d < len && d != 1 && d != 3; // lit, with two single-tick blink gaps
    }

    // Set down in the Knowhere and stays: no damage, explosion, push, fire or kill affects it.
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isInvulnerableTo(DamageSource source) { return true; }
    @Override public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return true; }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isPushedByFluid() { return false; }
    @Override public void push(double x, double y, double z) {}
    @Override public void push(Entity entity) {}
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean skipAttackInteraction(Entity attacker) { return true; }
    @Override public boolean fireImmune() { return true; }
    @Override public boolean displayFireAnimation() { return false; }
    @Override public void setRemainingFireTicks(int ticks) {}
    /**
     * Without this, /kill, which ignores invulnerability, would remove the specimen.
     */
    @Override public void kill() {} // /kill must not take a vitrine's specimen with it

    /**
     * A specimen is saved until it is removed, whatever other save rules apply.
     */
    @Override public boolean shouldBeSaved() { return !isRemoved(); }
    /**
     * It stays in its vitrine and never follows a portal out.
     */
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }

    // The wide guardian must not pop out of the frustum.
    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Other kinds share a fixed margin of 1.8 blocks, which covers models that reach past
        // their hitbox.
        double side = kind() == Kind.ELDER_GUARDIAN ? 3.0 : 1.8;
        return getBoundingBox().inflate(side, 0.5, side);
    }

    // Rendered within 64 blocks, whatever its size.
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 64.0 * 64.0; }
}
