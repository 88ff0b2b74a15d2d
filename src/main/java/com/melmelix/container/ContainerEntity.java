/*
 * Stands in the world for an Infinity container item, either taking over an existing entity
 * through replacing or created fresh through spawn or display. While closed it falls and settles,
 * or hovers, and a right-click puts it into a player's inventory. Once opened, the synced OPEN
 * counter drives everything. The server advances it each tick, lifts the entity from restY along
 * lift, plays rising sounds, and at openTicks bursts it into a gem entity and discards itself.
 * Clients read the same counter only to draw particles. Server ticks also report the container's
 * resting place to ArtifactRegistry, and the burst reports its destruction there.
 */
package com.melmelix.container;

import com.melmelix.bossfight.BossTest;
import com.melmelix.eye.EyeItem;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A dropped or spawned Infinity container. It rests or hovers, can be picked up, and once opened rises and bursts into its gem. It ignores explosions, fire and /kill. */
public class ContainerEntity extends Entity {
    /**
     * Holds the ContainerKind ordinal. It is synced so clients choose the right effects, and it is
     * saved as a raw int, so reordering the enum constants changes what existing saves and clients
     * decode.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(ContainerEntity.class, EntityDataSerializers.INT);
    /**
     * Only the server advances this counter, by one per tick in tick. Clients read it for progress
     * and particles, and loading resets it to -1, so an interrupted opening comes back closed.
     */
    private static final EntityDataAccessor<Integer> OPEN = SynchedEntityData.defineId(ContainerEntity.class, EntityDataSerializers.INT);
    /** Eye state mirrored from the stack; only used by the eye kind. */
    private static final EntityDataAccessor<Integer> EYE_STATE = SynchedEntityData.defineId(ContainerEntity.class, EntityDataSerializers.INT);

    /**
     * The stack handed back on pickup and written to saves; interact falls back to a fresh item of
     * the kind when it is empty.
     */
    private ItemStack stack = ItemStack.EMPTY;
    /**
     * The Y captured by open; each opening tick sets Y to this plus lift, so the rise doesn't
     * compound. It is not saved, which matters only because loading resets OPEN anyway.
     */
    private double restY;
    /**
     * Set by replacing and restored on load; spawn leaves it false. It gates the idle landing and
     * ambient sounds.
     */
    private boolean claimed;
    /**
     * Starts true so a container created already on the ground doesn't knock on its first tick;
     * one created in the air knocks when it first lands.
     */
    private boolean wasOnGround = true;
    /**
     * The item entity this container took over. tick watches its age only during the first couple
     * of ticks.
     */
    private ItemEntity replaced;

    public ContainerEntity(EntityType<? extends ContainerEntity> type, Level level) { super(type, level); }

    /** Builds a container entity in place of another entity, taking its position and motion. The stack is a working copy. */
    public static Entity replacing(Level level, Entity original, ItemStack stack, ContainerKind kind) {
        // Already a container: nothing to replace.
        if (original instanceof ContainerEntity) return null;
        // The kind and stack must be in place before syncEye, which reads both.
        ContainerEntity e = new ContainerEntity(ModEntities.CONTAINER.get(), level);
        e.entityData.set(KIND, kind.ordinal());
        e.stack = stack.copy();
        e.claimed = true;
        e.syncEye();
        // Keeps the original's yaw but levels the pitch.
        e.moveTo(original.getX(), original.getY(), original.getZ(), original.getYRot(), 0f);
        e.setDeltaMovement(original.getDeltaMovement());
        // Only item entities are tracked; for other originals the expiry check in tick never runs.
        if (original instanceof ItemEntity item) e.replaced = item;
        return e;
    }

    /**
     * Creates an unclaimed container holding a fresh item of its kind and returns it without
     * adding it to the level. With floating set, the closed tick skips gravity, and a floating
     * Tesseract also hums.
     */
    public static ContainerEntity spawn(Level level, ContainerKind kind, Vec3 at, boolean floating) {
        ContainerEntity e = new ContainerEntity(ModEntities.CONTAINER.get(), level);
        e.entityData.set(KIND, kind.ordinal());
        e.stack = new ItemStack(kind.item());
        e.moveTo(at.x, at.y, at.z, 0f, 0f);
        e.setNoGravity(floating);
        return e;
    }

    /** A display-only copy: never saved, and it can't be interacted with, hurt or picked. */
    public static ContainerEntity display(Level level, ContainerKind kind, Vec3 at) {
        // Built as the Display subclass so its overrides apply, though callers see a plain
        // ContainerEntity.
        ContainerEntity e = new Display(ModEntities.CONTAINER.get(), level);
        e.entityData.set(KIND, kind.ordinal());
        e.stack = new ItemStack(kind.item());
        e.moveTo(at.x, at.y, at.z, 0f, 0f);
        e.setNoGravity(true);
        return e;
    }

    /** True for a display copy. */
    public boolean display() { return false; }

    /**
     * A subclass whose overrides make the entity unsaved, ignore right-clicks and hits, and stay
     * out of crosshair picking, while ticking and rendering like any other container.
     */
    private static final class Display extends ContainerEntity {
        Display(EntityType<? extends ContainerEntity> type, Level level) { super(type, level); }

        @Override public boolean display() { return true; }

        @Override public boolean shouldBeSaved() { return false; }

        @Override public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }

        @Override public boolean hurt(DamageSource source, float amount) { return false; }

        @Override public boolean isPickable() { return false; }
    }

    /** Mirrors the eye's state onto the entity (only state 2 is kept) and resets states 1 and 3 on the stack to 0. */
    private void syncEye() {
        if (kind() == ContainerKind.EYE) {
            // An empty stack counts as state 0 without being read. A stack in state 3 leaves the
            // entity at 0 and is itself reset to 0; a stack in state 2 is mirrored as 2 and left
            // unchanged.
            int st = stack.isEmpty() ? 0 : EyeItem.state(stack);
            entityData.set(EYE_STATE, st == 2 ? st : 0);
            if (!stack.isEmpty() && (st == 1 || st == 3)) EyeItem.setState(stack, 0);
            setNoGravity(true); // it hovers
        }
    }

    public int eyeState() { return entityData.get(EYE_STATE); }

    /**
     * Lowercases the constant name in the root locale, e.g. TESSERACT becomes "tesseract"; the
     * registry reports use this string.
     */
    public static String key(ContainerKind kind) { return kind.name().toLowerCase(java.util.Locale.ROOT); }

    public ContainerKind kind() { return ContainerKind.byOrdinal(entityData.get(KIND)); }

    /** -1 closed, >= 0 ticks into opening. */
    public int openAge() { return entityData.get(OPEN); }

    /**
     * Returns -1 while closed, else the opening fraction clamped to 1, with partialTick smoothing
     * between ticks. If openTicks were 100, age 49 with partialTick 0.5 gives 0.495.
     */
    public float progress(float partialTick) {
        int age = openAge();
        return age < 0 ? -1f : Math.min(1f, (age + partialTick) / kind().openTicks());
    }

    /**
     * Defaults: kind ordinal 0, closed, eye state 0.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(OPEN, -1);
        builder.define(EYE_STATE, 0);
    }

    @Override public void tick() {
        super.tick();
        // Vanish along with the replaced item entity if it is about to expire; stop tracking it after a couple of ticks.
        if (!level().isClientSide && replaced != null) {
            // Leaves one tick before the tracked item would expire.
            if (replaced.getAge() >= replaced.lifespan - 1) {
                discard();
                return;
            }
            else if (tickCount > 2) replaced = null;
        }
        int age = openAge();
        // Idle sounds only for claimed, closed containers on the server; hum below runs on both
        // sides and splits by side itself.
        if (age < 0 && claimed && !level().isClientSide) idle();
        if (age < 0 && kind() == ContainerKind.TESSERACT && isNoGravity()) hum();
        // Periodically report where it lies, except for display copies and in test levels.
        if (age < 0 && !level().isClientSide && tickCount % 100 == 0 && !display() && !BossTest.isTestLevel(level())) ArtifactRegistry.get((net.minecraft.server.level.ServerLevel) level()).lying(key(kind()), level().dimension(), blockPosition());
        // A closed eye's hover replaces the gravity and settling below entirely.
        if (age < 0 && kind() == ContainerKind.EYE) {
            hover();
            return;
        }
        if (age < 0) { // closed: fall under gravity (floating ones skip it) and settle with damping
            // Gravity of 0.04 per tick, then horizontal damping of 0.6 and vertical damping of
            // 0.98.
            if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().multiply(0.6, 0.98, 0.6));
            // On landing the vertical speed is halved and reversed into a small bounce. Falling at
            // -0.5, damping gives -0.49, then the ground step gives +0.245, and the bounces shrink
            // each time.
            if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.5, -0.5, 0.5));
            return;
        }
        // While opening, motion is zeroed and collisions are off, so the position is set directly
        // from restY and lift.
        setDeltaMovement(Vec3.ZERO);
        noPhysics = true;
        float t = Math.min(1f, age / (float) kind().openTicks());
        // Clients return before the counter advances; they only see OPEN as the server syncs it.
        if (level().isClientSide) {
            clientEffects(age, t);
            return;
        }
        setPos(getX(), restY + lift(kind(), t), getZ());
        entityData.set(OPEN, age + 1);
        // Integer division: with openTicks 100 the charge sound plays once, at age 60.
        if (age == kind().openTicks() * 3 / 5) level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 0.6f); // rising charge: beacon powering up
        // Fires every 20 ticks, including age 0, with pitch climbing from 0.6 to 1.6 as t reaches
        // 1.
        if (age % 20 == 0) level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 1.2f, 0.6f + t); // drone rising in pitch as it climbs
        // The burst discards the entity, so this is the last opening tick.
        if (age >= kind().openTicks()) burst((ServerLevel) level());
    }

    /** The eye hovers about 1.3 blocks above the floor beneath it, bobbing gently. */
    private void hover() {
        // find the floor beneath to stay above it
        double ground = getY() - 8;
        // Scans down up to 8 blocks, starting with the block it occupies. If nothing solid is
        // found, the floor defaults to 8 below, so the eye sinks steadily.
        BlockPos.MutableBlockPos p = blockPosition().mutable();
        for (int i = 0; i < 8; i++) {
            if (!level().getBlockState(p).getCollisionShape(level(), p).isEmpty()) {
                // The floor is the top of the first collision shape found, e.g. p.getY() + 0.5 for
                // a bottom slab.
                ground = p.getY() + level().getBlockState(p).getCollisionShape(level(), p).max(net.minecraft.core.Direction.Axis.Y);
                break;
            }
            p.move(0, -1, 0);
        }
        // Target is 1.3 above the floor with a ±0.08 bob, one cycle every 2π/0.08 ≈ 79 ticks.
        double want = ground + 1.3 + 0.08 * Math.sin(tickCount * 0.08);
        Vec3 v = getDeltaMovement().multiply(0.8, 0, 0.8);
        // Moves 8% of the gap toward the target per tick, capped at 0.06 up and 0.08 down. Two
        // blocks below the target gives 0.16, clamped to 0.06.
        double dy = Math.max(-0.08, Math.min(0.06, (want - getY()) * 0.08));
        setDeltaMovement(v.x, dy, v.z);
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        // Movement runs on both sides; only the particles below are client-side.
        if (!level().isClientSide) return;
        // Client particles while a player is near: a green orbit, sparks and enchant motes; none in eye state 2.
        if (eyeState() != 2 && level().hasNearbyAlivePlayer(getX(), getY(), getZ(), 40)) {
            Vector3f green = new Vector3f(0.25f, 0.95f, 0.45f);
            // The dust orbits at radius 0.55, advancing 0.25 radians a tick.
            double a = tickCount * 0.25;
            double cy = getY() + 0.5;
            level().addParticle(new DustParticleOptions(green, 0.7f), getX() + Math.cos(a) * 0.55, cy + Math.sin(a * 0.7) * 0.2, getZ() + Math.sin(a) * 0.55, 0, 0.01, 0);
            if (tickCount % 3 == 0) level().addParticle(new DustParticleOptions(green, 1.0f), getX() + rnd(0.5), cy + rnd(0.4), getZ() + rnd(0.5), 0, 0.02, 0);
            if (tickCount % 9 == 0) level().addParticle(ParticleTypes.ENCHANT, getX() + rnd(0.6), cy + 0.4, getZ() + rnd(0.6), rnd(0.3), -0.2, rnd(0.3));
        }
    }

    /** A knock when it lands, and a periodic ambient sound per kind. */
    private void idle() {
        // Knocks only on the tick it goes from airborne to grounded: glass for a Tesseract,
        // netherite for the others.
        if (onGround() && !wasOnGround) level().playSound(null, getX(), getY(), getZ(), kind() == ContainerKind.TESSERACT ? SoundEvents.GLASS_STEP : SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 1.0f, 0.6f);
        wasOnGround = onGround();
        // Ambient sounds fall on ticks 31, 131, 231 and so on.
        if (tickCount % 100 != 31) return;
        switch (kind()) {
            case TESSERACT -> level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.5f, 1.6f);
            case AETHER -> level().playSound(null, getX(), getY(), getZ(), SoundEvents.RESPAWN_ANCHOR_AMBIENT, SoundSource.BLOCKS, 0.7f, 0.6f);
            case ORB -> level().playSound(null, getX(), getY(), getZ(), SoundEvents.CONDUIT_AMBIENT, SoundSource.BLOCKS, 0.6f, 0.7f);
            case EYE -> { if (eyeState() != 2) level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.7f, 1.4f); }
            default -> {}
        }
    }

    /** A floating Tesseract: loud ambient sounds on the server, distant blue motes on the client for players within 48 blocks. */
    private void hum() {
        if (!level().isClientSide) {
            // Sounds every 80 ticks, plus a resonance on ticks where tickCount % 140 is 37.
            if (tickCount % 80 == 0) level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.AMBIENT, 2.0f, 1.5f + random.nextFloat() * 0.2f);
            if (tickCount % 140 == 37) level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 1.6f, 0.7f);
            return;
        }
        if (!level().hasNearbyAlivePlayer(getX(), getY(), getZ(), 48)) return;
        for (int i = 0; i < 4; i++) {
            // Four motes a tick on a ring 10 to 19 blocks out, from 3 below to 21 above the
            // entity, skipping any spot that isn't air.
            double a = random.nextDouble() * Math.PI * 2, r = 10 + random.nextDouble() * 9;
            double px = getX() + Math.cos(a) * r, pz = getZ() + Math.sin(a) * r, py = getY() - 3 + random.nextDouble() * 24;
            if (level().getBlockState(BlockPos.containing(px, py, pz)).isAir()) level().addParticle(new DustParticleOptions(new Vector3f(0.35f, 0.65f, 1.0f), 1.2f), px, py, pz, 0, 0.01, 0);
        }
    }

    /** How high each kind rises while opening. */
    public static double lift(ContainerKind kind, float t) {
        // Reaches full height at t = 0.4 and holds it. At t = 0.2, rise is 0.5, smoothstep keeps
        // it at 0.5, and an Orb stands 0.8 above restY.
        float rise = Math.min(1f, t / 0.4f);
        rise = rise * rise * (3 - 2 * rise); // smoothstep up into the height of its kind
        // The switch expression has no default, so every ContainerKind constant needs a case here.
        return switch (kind) {
            case TESSERACT -> 1.4 * rise;
            case AETHER -> 1.2 * rise;
            case ORB -> 1.6 * rise;
            case EYE -> 1.3 * rise;
        };
    }

    private void open() {
        // Opening twice is a no-op. restY is captured before OPEN turns 0 so the first opening
        // tick already has it.
        if (openAge() >= 0) return;
        restY = getY();
        entityData.set(OPEN, 0);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.5f, 0.5f); // the hum deepening: it opens
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 1.2f, 0.6f);
    }

    private void burst(ServerLevel level) {
        ContainerKind kind = kind();
        // Test levels leave the registry untouched.
        if (!BossTest.isTestLevel(level)) ArtifactRegistry.get(level).destroyed(key(kind));
        // Effects and the gem start from the middle of the bounding box.
        Vec3 c = position().add(0, getBbHeight() / 2, 0);
        Vector3f colour = rgb(kind.rgb());
        level.sendParticles(new DustParticleOptions(colour, 2.0f), c.x, c.y, c.z, 80, 0.6, 0.6, 0.6, 0.0);
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        switch (kind) {
            case TESSERACT -> {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState()), c.x, c.y, c.z, 60, 0.3, 0.3, 0.3, 0.3);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 2.0f, 0.6f);
            }
            case AETHER -> {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 30, 0.4, 0.4, 0.4, 0.05);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_BLOCK.defaultBlockState()), c.x, c.y, c.z, 40, 0.3, 0.3, 0.3, 0.3);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.SHULKER_BOX_OPEN, SoundSource.BLOCKS, 2.0f, 0.6f);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_DESTROY, SoundSource.BLOCKS, 1.0f, 0.8f);
            }
            case ORB -> {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_BLOCK.defaultBlockState()), c.x, c.y, c.z, 50, 0.3, 0.3, 0.3, 0.3);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_DESTROY, SoundSource.BLOCKS, 1.2f, 0.6f);
            }
            case EYE -> {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GOLD_BLOCK.defaultBlockState()), c.x, c.y, c.z, 40, 0.3, 0.3, 0.3, 0.3);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.5f, 0.7f);
            }
        }
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.0f, 1.4f);
        // The gem gets unlimited lifetime, a small upward pop and a 20-tick pickup delay; the
        // container is discarded only after the gem is added.
        HeavyItemEntity gem = new HeavyItemEntity(ModEntities.HEAVY_ITEM.get(), level);
        gem.setItem(new ItemStack(kind.gemItem()));
        gem.moveTo(c.x, c.y, c.z, getYRot(), 0f);
        gem.setDeltaMovement(0, 0.15, 0);
        gem.setUnlimitedLifetime();
        gem.setPickUpDelay(20);
        level.addFreshEntity(gem);
        discard();
    }

    /** Themed particles while it opens: end rods, dust and smoke, dust, and an orbiting mote. */
    private void clientEffects(int age, float t) {
        Vector3f colour = rgb(kind().rgb());
        double cx = getX(), cy = getY() + getBbHeight() / 2, cz = getZ();
        switch (kind()) {
            case TESSERACT -> {
                if (age % 2 == 0) level().addParticle(ParticleTypes.END_ROD, cx + rnd(0.4), cy + rnd(0.4), cz + rnd(0.4), rnd(0.05), rnd(0.05), rnd(0.05));
            }
            case AETHER -> {
                // The loop count grows with t, from 1 at the start to 5 at t = 1.
                for (int i = 0; i < 1 + (int) (t * 4); i++) {
                    level().addParticle(new DustParticleOptions(colour, 1.6f), cx + rnd(0.3), cy + rnd(0.3), cz + rnd(0.3), 0, 0.02, 0);
                    if (random.nextInt(3) == 0) level().addParticle(ParticleTypes.SMOKE, cx + rnd(0.25), cy + 0.2, cz + rnd(0.25), 0, 0.03, 0);
                }
            }
            case ORB -> {
                if (age % 2 == 0) level().addParticle(new DustParticleOptions(colour, 1.2f), cx + rnd(0.5), cy + rnd(0.5), cz + rnd(0.5), 0, 0, 0);
            }
            case EYE -> {
                double a = age * 0.4;
                level().addParticle(new DustParticleOptions(colour, 0.9f), cx + Math.cos(a) * 0.7, cy, cz + Math.sin(a) * 0.7, 0, 0, 0);
            }
        }
    }

    /**
     * A uniform offset in [-r, r).
     */
    private double rnd(double r) { return (random.nextDouble() - 0.5) * 2 * r; }

    /**
     * Unpacks a 0xRRGGBB int into 0–1 channels; 0x3366FF gives (0.2, 0.4, 1.0).
     */
    private static Vector3f rgb(int rgb) { return new Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f); }

    /** Right-clicking a closed, unlocked container puts it into the player's inventory. */
    @Override public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        // An opening container, or one tagged "melmelix_locked", passes the click on.
        if (openAge() >= 0 || getTags().contains("melmelix_locked")) return net.minecraft.world.InteractionResult.PASS;
        // The client reports success so the hand swings; the server does the real work.
        if (level().isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        // Guards against a second pickup of an entity already removed.
        if (isRemoved()) return net.minecraft.world.InteractionResult.FAIL;
        // Inventory.add can shrink the stack it is given, so picked keeps an untouched copy for
        // the milestone.
        ItemStack give = stack.isEmpty() ? new ItemStack(kind().item()) : stack.copy();
        ItemStack picked = give.copy();
        // If add returns false, the container stays in the world.
        if (player.getInventory().add(give)) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) com.melmelix.quest.Milestones.pickedUp(sp, picked);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4f, 1.0f);
            discard();
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        return net.minecraft.world.InteractionResult.FAIL; // inventory full
    }

    /** Kinds a player's hit can't open; the player is told so instead. */
    public static boolean collectorOnly(ContainerKind kind) {
        return kind == ContainerKind.ORB || kind == ContainerKind.AETHER || kind == ContainerKind.TESSERACT;
    }

    @Override public boolean hurt(DamageSource source, float amount) {
        // A player's hit on a closed collector-only kind just shows a message.
        if (!level().isClientSide && source.getEntity() instanceof Player player && openAge() < 0 && collectorOnly(kind())) {
            player.displayClientMessage(Component.translatable("message.melmelix.collector_only"), true);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.5f, 1.4f);
            return false;
        }
        if (kind() == ContainerKind.EYE) return false; // the eye can't be harmed
        // Only a player's hit on the server opens a closed container; other sources and repeat
        // hits on an open one return false.
        if (!level().isClientSide && source.getEntity() instanceof Player && openAge() < 0) {
            open();
            return true;
        }
        return false;
    }

    /**
     * Removed containers stop being targetable by the crosshair.
     */
    @Override public boolean isPickable() { return !isRemoved(); }

    /**
     * Lets player attacks reach hurt, where the message and opening logic live.
     */
    @Override public boolean isAttackable() { return true; }

    @Override public boolean ignoreExplosion(Explosion explosion) { return true; }

    @Override public boolean fireImmune() { return true; }

    @Override public void kill() { } // survives /kill

    /** Below the world, move to the top of the column above, or to the world spawn if that column is empty. */
    @Override protected void onBelowWorld() {
        int x = getBlockX(), z = getBlockZ();
        // Top of the motion-blocking column at the entity's x and z.
        int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // A column at or below the minimum build height has no blocks, so the world spawn's column
        // is used instead, no lower than the spawn's own Y.
        if (y <= level().getMinBuildHeight()) {
            BlockPos spawn = level().getSharedSpawnPos();
            x = spawn.getX();
            z = spawn.getZ();
            y = Math.max(level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), spawn.getY());
        }
        setDeltaMovement(Vec3.ZERO);
        // Lands centered on the block, half a block up, with its motion cleared.
        teleportTo(x + 0.5, y + 0.5, z + 0.5);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // The kind is written as its ordinal, and the item only when present; OPEN and restY are
        // not saved.
        tag.putInt("Kind", entityData.get(KIND));
        tag.putBoolean("Claimed", claimed);
        if (!stack.isEmpty()) tag.put("Item", stack.save(registryAccess()));
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(KIND, tag.getInt("Kind"));
        claimed = tag.getBoolean("Claimed");
        // A missing or unparsable item loads as empty, which interact later replaces with a fresh
        // item of the kind.
        stack = tag.contains("Item") ? ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        // Runs after kind and stack are restored, so a loaded eye may have its stack state reset
        // here too.
        syncEye();
        entityData.set(OPEN, -1);
        // Restores collisions, which an opening tick turns off.
        noPhysics = false;
    }
}
