package com.melmelix.knowhere.casino.band;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A band musician: a persistent, frozen mob that holds one part of the band ({@link #KEYS_BY_ROLE}) and
 * syncs the song it plays, the game time that song started, and how long it bows. It has no AI, no
 * gravity, cannot be pushed or leashed, never despawns, drops no loot, and only takes damage from sources
 * that bypass invulnerability.
 */
public class BandMusicianEntity extends PathfinderMob {
    /**
     * Role numbers double as indices into KEYS_BY_ROLE, so they must stay 0..COUNT-1 and in the
     * same order as that array.
     */
    public static final int DRUMS = 0;
    public static final int HORN = 1;
    public static final int BASS = 2;
    public static final int KEYS = 3;
    public static final int VOICE = 4;
    public static final int COUNT = 5;

    /** Lang key stem for each part, indexed by role. */
    public static final String[] KEYS_BY_ROLE = {"drums", "horn", "bass", "keys", "voice"};

    /**
     * Synced to clients; stored raw, so readers go through role() which wraps it back into range.
     */
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.defineId(BandMusicianEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<String> SONG =
            SynchedEntityData.defineId(BandMusicianEntity.class, EntityDataSerializers.STRING);

    /**
     * Game time the current song began; clients subtract it from their own game time to find the
     * playing tick.
     */
    private static final EntityDataAccessor<Long> START =
            SynchedEntityData.defineId(BandMusicianEntity.class, EntityDataSerializers.LONG);

    /**
     * Zero means not bowing; the musician is bowing while game time is before this value.
     */
    private static final EntityDataAccessor<Long> BOW_UNTIL =
            SynchedEntityData.defineId(BandMusicianEntity.class, EntityDataSerializers.LONG);

    public BandMusicianEntity(EntityType<? extends BandMusicianEntity> type, Level level) {
        super(type, level);
        // Never despawns.
        setPersistenceRequired();
        // Frozen in place.
        setNoAi(true);
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, 0);
        builder.define(SONG, "");
        builder.define(START, 0L);
        builder.define(BOW_UNTIL, 0L);
    }

    public int role() {
        // floorMod keeps even a negative or oversized stored value inside 0..4, e.g. -1 becomes 4
        // and 7 becomes 2.
        return Math.floorMod(this.entityData.get(ROLE), COUNT);
    }

    /** Sets the part and names the musician after it. */
    public void setRole(int role) {
        // The part is wrapped before the name lookup, so any int picks a valid lang key instead of
        // overflowing the array.
        this.entityData.set(ROLE, Math.floorMod(role, COUNT));
        this.setCustomName(Component.translatable("entity.melmelix.band_musician." + KEYS_BY_ROLE[role()])
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    public String song() {
        return this.entityData.get(SONG);
    }

    public long songStart() {
        return this.entityData.get(START);
    }

    public void setSong(String songId, long startTick) {
        // Null is stored as "", which BandScore.get treats as no song.
        this.entityData.set(SONG, songId == null ? "" : songId);
        this.entityData.set(START, startTick);
    }

    /** Game time until which the musician is bowing. */
    public long bowUntil() {
        return this.entityData.get(BOW_UNTIL);
    }

    public void bow(long until) {
        this.entityData.set(BOW_UNTIL, until);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Shows one of three random lines keyed to the musician's part. Main hand only, so a click fires once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            // nextInt(3) gives 0..2, so line is 1..3, matching the three lang keys per part.
            int line = sp.getRandom().nextInt(3) + 1;
            sp.displayClientMessage(Component.translatable(
                    "message.melmelix.band." + KEYS_BY_ROLE[role()] + "." + line), true);
        }
        // Success on both sides so the client swings the arm while only the server sends the
        // message.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Immune to everything except sources that bypass invulnerability.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Left empty so the musician never shoves other entities either.
     */
    @Override
    protected void doPush(Entity other) {
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /** Never despawns, however far away the players are. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /** Drops no loot. */
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the role is saved; song, start and bow state are not written and reset to defaults
        // on reload.
        tag.putInt("band_role", role());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Written straight to the data so loading does not rebuild the custom name, which is
        // already saved with the entity.
        this.entityData.set(ROLE, Math.floorMod(tag.getInt("band_role"), COUNT));
        // Re-apply the frozen state after loading.
        this.setNoAi(true);
        this.setNoGravity(true);
    }
}
