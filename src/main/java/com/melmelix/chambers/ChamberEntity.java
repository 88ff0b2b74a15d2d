/*
 * Drives the centre piece of the chambers dimension through one pass of SEALED, FLASHING, OPENING,
 * OPEN, CLOSING and DARK. State and a tick counter are synced and saved together; set resets the
 * counter, so every timed check counts from entering the current state. The server-side tick moves
 * the machine forward, editing the rune stones at y 65 and a barrier column at the origin as it
 * goes, while clients read openness to animate the lid. unseal starts the sequence, surge only
 * makes sealed runes flicker, and the chamber closes once no aether container is left near it.
 */
package com.melmelix.chambers;

import com.melmelix.MelmeLixMod;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.registry.ModBlocks;
import com.melmelix.registry.ModEntities;
import com.melmelix.svartalfheim.AetherLore;
import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The sealed chamber at the centre of the chambers dimension. Once unsealed it flashes its runes,
 * opens its column and spawns the aether container; when that container is taken it slams shut
 * and goes dark. Runes and the barrier column are set directly as blocks.
 */
public class ChamberEntity extends Entity {
    /**
     * Durations in ticks: 3 s of flashing, 4 s of opening, a 6-tick slam.
     */
    public static final int FLASH_TICKS = 60;
    public static final int OPEN_TICKS = 80;
    public static final int CLOSE_TICKS = 6;
    /**
     * Lower x and z bound of the column; the column spans -2..1 on both axes, a 4 by 4 footprint.
     */
    public static final int LOWER = 2;
    public static final float RISE = 9.5f;

    /**
     * Stored by ordinal, so reordering these constants changes what saved chambers load as.
     */
    public enum State {
        SEALED, FLASHING, OPENING, OPEN, CLOSING, DARK
    }

    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(ChamberEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TICKS = SynchedEntityData.defineId(ChamberEntity.class, EntityDataSerializers.INT);

    public ChamberEntity(EntityType<? extends ChamberEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static ChamberEntity create(Level level) {
        ChamberEntity coffer = new ChamberEntity(ModEntities.CHAMBER.get(), level);
        // Every chamber is placed at the fixed point 0, 66, 0, which the rune and column loops
        // below assume.
        coffer.moveTo(0, 66, 0, 0, 0);
        return coffer;
    }

    public State state() {
        State[] states = State.values();
        int index = entityData.get(STATE);
        // An out-of-range ordinal, for example from damaged save data, reads as SEALED.
        return index >= 0 && index < states.length ? states[index] : State.SEALED;
    }

    public int ticks() {
        return entityData.get(TICKS);
    }

    /**
     * Zeroing TICKS here makes the next tick count from 1 in the new state.
     */
    private void set(State state) {
        entityData.set(STATE, state.ordinal());
        entityData.set(TICKS, 0);
    }

    /** 0 while sealed/flashing, eased up to 1 while opening, back to 0 while closing. */
    public float openness(float partial) {
        // Adds the render partial tick so the lid moves smoothly between server ticks.
        float t = ticks() + partial;
        return switch (state()) {
            case OPENING -> smooth(Math.min(1f, t / OPEN_TICKS));
            case OPEN -> 1f;
            case CLOSING -> 1f - Math.min(1f, t / CLOSE_TICKS);
            default -> 0f;
        };
    }

    private static float smooth(float t) {
        // Smoothstep: t 0.25 gives 0.0625 × 2.5 = 0.156, t 0.5 gives 0.5, ending at 1.
        return t * t * (3 - 2 * t);
    }

    /** Does the bifrost answer: in the chambers dimension, with a chamber still sealed or flashing? */
    public static boolean holdsBifrost(Level level) {
        // Only the dimension with the mod's own chambers id can hold the bifrost.
        if (!level.dimension().location().equals(MelmeLixMod.id("chambers"))) {
            return false;
        }
        // Searches a 96 by 128 box around the origin, where create places chambers.
        return !level.getEntitiesOfClass(ChamberEntity.class, new AABB(-48, 0, -48, 48, 128, 48),
                coffer -> coffer.state() == State.SEALED || coffer.state() == State.FLASHING).isEmpty();
    }

    /** While surging, the runes flicker; when it stops they are relit. */
    public void surge(boolean on) {
        this.surging = on;
        // Relighting on stop matters because flickering can leave runes dark; while sealed nothing
        // else lights them except the 200-tick refresh.
        if (!on && level() instanceof ServerLevel server && state() == State.SEALED) {
            setRunes(server, true);
        }
    }

    /**
     * Not synced or saved: after a reload the chamber is not surging until surge is called again.
     */
    private boolean surging;

    /** Starts the flash: 3 seconds of blinking runes before the column opens. */
    public void unseal() {
        // Only a sealed chamber starts flashing, so repeated calls do not restart the sequence.
        if (state() == State.SEALED) {
            set(State.FLASHING);
            sound(SoundEvents.WITHER_SPAWN, 1.0f, 0.6f);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // The counter is bumped and stored before the switch, so a state entered through set
        // inside the switch starts at 0 and sees 1 next tick.
        int t = ticks() + 1;
        entityData.set(TICKS, t);
        switch (state()) {
            case SEALED -> {
                if (surging && t % 3 == 0) {
                    // Every 3 ticks each flicker lights all runes with chance 2/3 or darkens them
                    // with 1/3; a sound plays on every third flicker.
                    setRunes(level, random.nextInt(3) != 0);
                    if (t % 9 == 0) {
                        sound(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0f, 0.4f + random.nextFloat() * 0.3f);
                    }
                } else if (!surging && t % 200 == 0) {
                    // When idle, runes are relit every 200 ticks.
                    setRunes(level, true);
                }
            }
            case FLASHING -> {
                if (t % 4 == 0) {
                    // Alternates every 4 ticks: t 4 darkens the runes, t 8 lights them, and so on.
                    setRunes(level, (t / 4) % 2 == 0);
                    // Pitch rises with t, reaching 1.0 at t 60.
                    sound(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.2f, 0.5f + t / 120f);
                }
                // At t 60 the runes are left lit and the column above the stump is cleared to air.
                if (t >= FLASH_TICKS) {
                    setRunes(level, true);
                    setColumn(level, false);
                    sound(SoundEvents.PISTON_EXTEND, 2.0f, 0.3f);
                    set(State.OPENING);
                }
            }
            case OPENING -> {
                if (t % 10 == 0) {
                    sound(SoundEvents.GRINDSTONE_USE, 2.0f, 0.3f); //the casing tearing
                }
                if (t >= OPEN_TICKS) {
                    sound(SoundEvents.ANVIL_LAND, 1.5f, 0.4f);
                    // The container appears 2.8 blocks above the chamber and is recorded in the
                    // artifact registry as lying there under the key "aether".
                    Vec3 at = position().add(0, 2.8, 0);
                    level.addFreshEntity(ContainerEntity.spawn(level, ContainerKind.AETHER, at, true));
                    ArtifactRegistry.get(level).lying("aether", level.dimension(), BlockPos.containing(at));
                    set(State.OPEN);
                }
            }
            case OPEN -> {
                //once the aether container is gone, slam shut
                if (t > 20 && t % 10 == 0 && level.getEntitiesOfClass(ContainerEntity.class,
                        new AABB(blockPosition()).inflate(4, 8, 4),
                        container -> container.kind() == ContainerKind.AETHER).isEmpty()) {
                    // The first 20 ticks give the new container time to exist; after that, every
                    // 10 ticks, an empty search 4 blocks wide and 8 high around the chamber slams
                    // it shut.
                    slam(level);
                }
            }
            case CLOSING -> {
                if (t >= CLOSE_TICKS) {
                    setColumn(level, true);
                    set(State.DARK);
                }
            }
            case DARK -> {
            }
        }
    }

    /** Shut the chamber, make the nearest player the bearer and darken everyone nearby. */
    private void slam(ServerLevel level) {
        set(State.CLOSING);
        // The nearest player within 12 blocks becomes the aether bearer; if none is found no
        // bearer is set.
        Player taker = level.getNearestPlayer(getX(), getY(), getZ(), 12, true);
        if (taker instanceof ServerPlayer sp) {
            AetherLore.get(level.getServer()).setBearer(sp);
        }
        // The slam also calls MalekithFight.collapse on this level.
        MalekithFight.collapse(level);
        setRunes(level, false);
        sound(SoundEvents.ANVIL_LAND, 3.0f, 0.3f);
        sound(SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.5f);
        // Every server player within 40 blocks gets 160 ticks (8 s) of Darkness with particles
        // hidden.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(40))) {
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0, false, false));
        }
    }

    private void setRunes(ServerLevel level, boolean lit) {
        // Math.ceil(8.5) is 9, so the loops cover a 19 by 19 square from -9 to 9 at y 65.
        int half = (int) Math.ceil(8.5);
        var cursor = new BlockPos.MutableBlockPos();
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                BlockState state = level.getBlockState(cursor.set(x, 65, z));
                // Only rune stones whose lit value differs are rewritten, avoiding needless block
                // updates.
                if (state.is(ModBlocks.RUNE_STONE.get()) && state.getValue(RuneBlock.LIT) != lit) {
                    level.setBlock(cursor, state.setValue(RuneBlock.LIT, lit), 3);
                }
            }
        }
    }

    private void setColumn(ServerLevel level, boolean solid) {
        BlockState shell = solid
                ? Blocks.BARRIER.defaultBlockState()
                : Blocks.AIR.defaultBlockState();
        // Spans y 66..77; y 66 and 67 stay barrier, the rest toggles between barrier and air.
        for (int x = -LOWER; x <= 1; x++) {
            for (int z = -LOWER; z <= 1; z++) {
                for (int y = 66; y <= 77; y++) {
                    boolean stump = y < 68; //the bottom stays barrier either way
                    level.setBlock(new BlockPos(x, y, z), stump ? Blocks.BARRIER.defaultBlockState() : shell, 3);
                }
            }
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // Sounds play 5 blocks above the chamber in the block category.
        level().playSound(null, getX(), getY() + 5.0, getZ(), sound, SoundSource.BLOCKS, volume, pitch);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATE, 0);
        builder.define(TICKS, 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Restoring both values lets a reloaded chamber resume mid-sequence; missing keys read 0,
        // which is SEALED.
        entityData.set(STATE, tag.getInt("State"));
        entityData.set(TICKS, tag.getInt("Ticks"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("State", entityData.get(STATE));
        tag.putInt("Ticks", entityData.get(TICKS));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Left empty so the kill command does not remove the chamber.
     */
    @Override
    public void kill() {
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered up to 96 blocks away, since the squared distance is compared with 96 × 96.
        return distance < 96 * 96;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is 12 wide in x, 8 in z and 15 tall, covering the opened column and
        // container.
        return new AABB(getX() - 6, getY() - 1, getZ() - 4, getX() + 6, getY() + 14, getZ() + 4);
    }
}
