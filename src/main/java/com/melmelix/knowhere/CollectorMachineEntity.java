/*
 * Runs a machine that takes one collector-only container, opens it over a timed sequence and then
 * gives the player the stone from inside. It moves through the states EMPTY, LOADED, OPENING, OPEN
 * and back to EMPTY. interact() handles loading, unloading and collecting on the server, and
 * start() moves a loaded machine into OPENING. On the server, tick() counts the sequence forward
 * and switches to OPEN at OPEN_TICKS. The kind, state and tick count are synced entity data, so
 * the client draws particles from the same values the server sets. Only the kind and state are
 * saved.
 */
package com.melmelix.knowhere;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerItem;
import com.melmelix.container.ContainerKind;
import com.melmelix.quest.Milestones;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.StoneTracker;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;

/**
 * An unbreakable machine that accepts a collector-only container, opens it over
 * OPEN_TICKS once started, and then hands out the stone that was inside.
 */
public class CollectorMachineEntity extends Entity {

    /**
     * Sets the length of the sequence. progress() divides by it, tick() switches to OPEN when the
     * count reaches it, and the tesseract's shatter (147) and the client particle cutoff (148.8)
     * are offsets from it.
     */
    public static final int OPEN_TICKS = 160; // 8 seconds

    /**
     * STATE stores these ordinals and the save data keeps them, so reordering the constants would
     * change what existing saves and clamps to 0..3 mean.
     */
    public enum State { EMPTY, LOADED, OPENING, OPEN }

    /**
     * Holds a ContainerKind ordinal. It is synced so the client can choose per-kind particles and
     * colours.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(
            CollectorMachineEntity.class, EntityDataSerializers.INT); // -1 when empty
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(
            CollectorMachineEntity.class, EntityDataSerializers.INT);
    /**
     * Counts server ticks spent in OPENING. It is not saved, and set() zeroes it on every state
     * change.
     */
    private static final EntityDataAccessor<Integer> TICKS = SynchedEntityData.defineId(
            CollectorMachineEntity.class, EntityDataSerializers.INT);
    /**
     * Client-only counter that is neither synced nor saved. It drives the tesseract's blue seep
     * after opening.
     */
    private int clientOpenAge;

    public CollectorMachineEntity(EntityType<? extends CollectorMachineEntity> type, Level level) {
        super(type, level);
        // Keeps the machine where it was placed instead of letting it fall.
        this.setNoGravity(true);
    }

    public ContainerKind kind() {
        int k = this.entityData.get(KIND);
        // Any negative value means no container is loaded and gives null.
        return k < 0 ? null : ContainerKind.byOrdinal(k);
    }

    public State state() {
        // Clamps the synced value, so anything out of range maps to EMPTY or OPEN instead of
        // throwing from values().
        return State.values()[Math.max(0, Math.min(3, this.entityData.get(STATE)))];
    }

    public int ticks() {
        return this.entityData.get(TICKS);
    }

    /** 0..1 sequence progress for the opening animation; -1 while idle/empty. */
    public float progress(float pt) {
        return switch (state()) {
            // pt is the partial tick. For example, ticks 80 and pt 0.5 give 80.5 / 160 ≈ 0.503,
            // and the min caps the result at 1 on the last tick.
            case OPENING -> Math.min(1f, (ticks() + pt) / (float) OPEN_TICKS);
            case OPEN -> 1f;
            default -> -1f;
        };
    }

    /**
     * Every state change restarts the counter, so a caller that needs a different count must set
     * TICKS afterwards, as the OPEN switch in tick() does.
     */
    private void set(State s) {
        this.entityData.set(STATE, s.ordinal());
        this.entityData.set(TICKS, 0);
    }

    /** Begins the opening sequence if a container is loaded. */
    public boolean start() {
        // Refuses unless a container is loaded, and the false result tells the caller nothing
        // started. The null player in playSound lets every nearby player hear the start sounds.
        if (state() != State.LOADED) return false;
        set(State.OPENING);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1.5f, 0.6f);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 0.8f);
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The client only reports success; all taking and giving happens on the server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        // A mirage only shows the messages; it never takes or gives anything.
        if (Mirage.isMirage(this)) {
            // Chooses the empty message when the machine shows EMPTY and the pay message in every
            // other state.
            player.displayClientMessage(Component.translatable(state() == State.EMPTY
                    ? "message.melmelix.machine.empty" : "message.melmelix.machine.pay"), true);
            return InteractionResult.CONSUME;
        }
        ItemStack held = player.getItemInHand(hand);

        switch (state()) {
            case EMPTY -> {
                // Accepts only a container item whose kind is collector-only. Any other item falls
                // through to the empty message below.
                if (held.getItem() instanceof ContainerItem c && ContainerEntity.collectorOnly(c.kind())) {
                    this.entityData.set(KIND, c.kind().ordinal());
                    // Runs while the held stack is still whole, before one item is removed from
                    // it.
                    if (player instanceof ServerPlayer sp) Milestones.carried(sp, held);
                    // Removes one item through a shrunk copy. If that was the last one, the hand
                    // is set to EMPTY rather than left holding a zero-count stack.
                    ItemStack rest = held.copy();
                    rest.shrink(1);
                    player.setItemInHand(hand, rest.isEmpty() ? ItemStack.EMPTY : rest);
                    set(State.LOADED);
                    // Register where the container now lies.
                    ArtifactRegistry.get((ServerLevel) level()).lying(ContainerEntity.key(c.kind()),
                            level().dimension(), blockPosition());
                    level().playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.7f);
                    player.displayClientMessage(Component.translatable("message.melmelix.machine.loaded"), true);
                    return InteractionResult.CONSUME;
                }
                // Arrow cases do not fall through, so after this message control leaves the switch
                // and returns PASS.
                player.displayClientMessage(Component.translatable("message.melmelix.machine.empty"), true);
            }
            case LOADED -> {
                // Sneaking with an empty hand hands back a new item of the loaded kind and resets
                // the machine. Any other use shows the pay message.
                if (player.isShiftKeyDown() && held.isEmpty()) { // take the relic back out
                    player.setItemInHand(hand, new ItemStack(kind().item()));
                    this.entityData.set(KIND, -1);
                    set(State.EMPTY);
                    return InteractionResult.CONSUME;
                }
                player.displayClientMessage(Component.translatable("message.melmelix.machine.pay"), true);
            }
            // Collecting after the sequence has finished gives the stone, and drops it at the
            // player when the inventory has no room.
            case OPEN -> {
                ContainerKind kind = kind();
                ItemStack stone = new ItemStack(kind.gemItem());
                if (!player.getInventory().add(stone)) player.drop(stone, false);
                ArtifactRegistry.get((ServerLevel) level()).destroyed(ContainerEntity.key(kind));
                if (player instanceof ServerPlayer sp) {
                    // Records the player's profile name as the holder of this kind's gem.
                    StoneTracker.held(sp.serverLevel(), kind.gem(), sp.getGameProfile().getName());
                    if (kind == ContainerKind.ORB) Milestones.orbOpened(sp);
                }
                this.entityData.set(KIND, -1);
                set(State.EMPTY);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.5f, 1.2f);
                return InteractionResult.CONSUME;
            }
            // Covers OPENING only, which ends in PASS.
            default -> { } // still opening: nothing to pick up or pay right now
        }
        return InteractionResult.PASS;
    }

    @Override
    public void tick() {
        super.tick();

        // Client: per-kind opening particles, stopped shortly before the sequence ends.
        if (level().isClientSide && state() == State.OPENING && kind() != null && ticks() < OPEN_TICKS - 11.2f)
            openingFx(kind(), ticks());
        // clientOpenAge counts client ticks spent OPEN; an opened tesseract seeps blue dust for a while.
        if (level().isClientSide) {
            // Resets to 0 in every other state, so each new opening gets a fresh 120-tick seep.
            clientOpenAge = state() == State.OPEN ? clientOpenAge + 1 : 0;
            // Spawns two falling dust particles per client tick for the first 120 ticks of OPEN.
            if (state() == State.OPEN && kind() == ContainerKind.TESSERACT && clientOpenAge < 120) {
                for (int i = 0; i < 2; i++) {
                    level().addParticle(new DustParticleOptions(new Vector3f(0.35f, 0.7f, 1f), 0.8f),
                            getX() + rnd(0.6), getY() + 1.2 + random.nextDouble() * 0.3, getZ() + rnd(0.6),
                            0, -0.04, 0);
                }
            }
        }
        if (state() == State.OPENING || state() == State.OPEN) {
            ContainerKind kind = kind();
            if (level().isClientSide && kind != null) {
                int c = kind.rgb();
                // Unpacks 0xRRGGBB into 0..1 channels. For example, 0xFF8000 gives 1.0, about
                // 0.502 and 0.0.
                level().addParticle(new DustParticleOptions(new Vector3f(((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f), 1f),
                        getX() + (random.nextDouble() - 0.5), getY() + 1.0 + random.nextDouble() * 0.4,
                        getZ() + (random.nextDouble() - 0.5), 0, 0.02, 0);
            }
        }

        // Server: advance the opening sequence and its sounds.
        if (level().isClientSide || state() != State.OPENING) return;
        // Only the server writes the count, and the synced value is what the client's particle
        // timing reads.
        int t = ticks() + 1;
        this.entityData.set(TICKS, t);
        // Pitch rises with t: 0.64 at t=12, up to 1.12 at t=156.
        if (t % 12 == 0)
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.0f, 0.6f + t / 300f);
        // Pitch rises from 0.7 at t=20 to 1.4 at t=160.
        if (t % 20 == 0)
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 1.2f, 0.6f + t / 200f);

        // The tesseract shatters shortly before the end.
        if (kind() == ContainerKind.TESSERACT && t == OPEN_TICKS - 13)
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 2.0f, 0.6f);
        // A second sound fires on the same tick, 147, layered over the glass break.
        if (kind() == ContainerKind.TESSERACT && t == OPEN_TICKS - 13)
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS, 2.0f, 0.8f);
        // Glass taps through the middle of the tesseract's sequence, rising in pitch.
        if (kind() == ContainerKind.TESSERACT && t % 15 == 0 && t > 40 && t < OPEN_TICKS - 16)
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_HIT, SoundSource.BLOCKS, 1.5f, 0.5f + t / 200f);

        // Plays an extra activation cue at t=96, partway through the sequence.
        if (t == 96)
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 0.6f);
        // At t=160 the sequence ends: the registry entry is cleared, the state becomes OPEN and
        // the count is pinned at full.
        if (t >= OPEN_TICKS) {
            ArtifactRegistry.get((ServerLevel) level()).destroyed(ContainerEntity.key(kind()));
            set(State.OPEN);
            this.entityData.set(TICKS, OPEN_TICKS); // set() zeroed the counter; keep it at full
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.8f, 1.4f);
        }
    }

    /** Per-kind particles while the machine is opening. */
    private void openingFx(ContainerKind kind, int t) {
        // Centres the effects one block above the machine's base.
        double cx = getX(), cy = getY() + 1.0, cz = getZ();
        if (kind == ContainerKind.TESSERACT) {
            // End rods, then splintering light-blue glass when it breaks.
            if (t > 40 && t % 2 == 0)
                level().addParticle(ParticleTypes.END_ROD, cx + rnd(0.4), cy + rnd(0.4), cz + rnd(0.4), rnd(0.08), rnd(0.08), rnd(0.08));
            // 147 lies below the client cutoff of 160 − 11.2 = 148.8 in tick(), so this burst of
            // 40 glass particles is still reached.
            if (t == OPEN_TICKS - 13)
                for (int i = 0; i < 40; i++)
                    level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState()),
                            cx + rnd(0.4), cy + rnd(0.4), cz + rnd(0.4), rnd(0.3), rnd(0.3), rnd(0.3));
        } else if (kind == ContainerKind.ORB) {
            // Violet smoke spiralling outward in several arms.
            org.joml.Vector3f violet = new org.joml.Vector3f(0.6f, 0.2f, 0.95f);
            org.joml.Vector3f black = new org.joml.Vector3f(0.05f, 0f, 0.08f);
            // The six arms start π/3 apart, which spaces them evenly around the circle.
            int arms = 6;
            for (int i = 0; i < arms; i++) {
                // Each arm's phase runs from 0 to 1 and wraps about every 55.6 ticks (1 / 0.018),
                // offset by i/6 so the arms are staggered.
                double ph = (t * 0.018 + (double) i / arms) % 1.0;
                // The radius grows with phase from 0.8 to 7.5. For example, ph 0.5 gives 4.15.
                double r = 0.8 + ph * 6.7;
                double ang = i * Math.PI / 3 + t * 0.12 + ph * 7.0;
                // The height arcs with phase, peaking 2.6 above cy at ph 0.5, plus a ±0.3 wobble.
                double y = cy + Math.sin(ph * Math.PI) * 2.6 + Math.sin(t * 0.2 + i) * 0.3;
                double px = cx + Math.cos(ang) * r, pz = cz + Math.sin(ang) * r;
                level().addParticle(new DustColorTransitionOptions(violet, black, 2.2f), px, y, pz, 0, 0, 0);
                // The velocity (−sin ang, cos ang) is tangent to the arm's circle, so the smoke
                // drifts sideways around it.
                if ((t + i) % 2 == 0) // smoke curling outward
                    level().addParticle(ParticleTypes.LARGE_SMOKE, px, y, pz, -Math.sin(ang) * 0.05, 0.01, Math.cos(ang) * 0.05);
                if ((t + i) % 5 == 0)
                    level().addParticle(ParticleTypes.WITCH, px, y, pz, 0, 0, 0);
            }
            // Wispy smoke rising from the ground around it.
            if (t % 2 == 0) {
                // The random radius goes up to 7.5, matching the arms' largest reach of 0.8 + 6.7.
                double ang = random.nextDouble() * Math.PI * 2, r = random.nextDouble() * 7.5;
                level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, cx + Math.cos(ang) * r, getY() + 0.2, cz + Math.sin(ang) * r, 0, 0.01, 0);
            }
        } else if (kind == ContainerKind.AETHER) {
            org.joml.Vector3f red = new org.joml.Vector3f(0.85f, 0.05f, 0.05f);
            org.joml.Vector3f black = new org.joml.Vector3f(0.05f, 0f, 0f);
            for (int i = 0; i < 4; i++) { // crimson ribbons
                // Four ribbons 90° apart circle in the y–z plane around cy, with a random radius
                // between 0.5 and 1.2 and x jittered by ±0.3.
                double ang = t * 0.2 + i * Math.PI / 2, r = 0.5 + 0.7 * random.nextDouble(), y = cy + Math.sin(t * 0.13 + i) * 0.6;
                level().addParticle(new DustColorTransitionOptions(red, black, 1.6f), cx + (random.nextDouble() - 0.5) * 0.6, y + Math.cos(ang) * r, cz + Math.sin(ang) * r, 0, 0.01, 0);
            }
            if (t % 2 == 0) // smoke drifting off
                level().addParticle(ParticleTypes.LARGE_SMOKE, cx, cy, cz, (random.nextDouble() - 0.5) * 0.1, 0.03, (random.nextDouble() - 0.5) * 0.1);
        }
    }

    /**
     * Returns a uniform value in [−r, r).
     */
    private double rnd(double r) { return (random.nextDouble() - 0.5) * 2 * r; }

    // ------------------------------------------------------------------
    // Entity boilerplate.
    // ------------------------------------------------------------------
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A new machine starts with no kind (−1), EMPTY (ordinal 0) and a count of 0.
        builder.define(KIND, -1);
        builder.define(STATE, 0);
        builder.define(TICKS, 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(KIND, tag.getInt("Kind"));
        // Uses the same clamp as state(), so bad saved values load as EMPTY or OPEN.
        State s = State.values()[Math.max(0, Math.min(3, tag.getInt("State")))];
        if (s == State.OPENING) s = State.LOADED; // an interrupted sequence has to be started again
        // TICKS is not restored, so it stays at its default of 0, which suits LOADED. OPEN still
        // shows full progress because progress() returns 1 in that state.
        this.entityData.set(STATE, s.ordinal());
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the kind and state are written; the tick count is rebuilt at runtime.
        tag.putInt("Kind", this.entityData.get(KIND));
        tag.putInt("State", this.entityData.get(STATE));
    }

    @Override
    public boolean isPickable() { return true; }

    @Override
    @SuppressWarnings("deprecation")
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; } // unbreakable

    @Override
    public boolean isAttackable() { return false; }

    @Override
    public void kill() { } /* unbreakable */
}
