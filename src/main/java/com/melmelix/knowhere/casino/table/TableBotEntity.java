package com.melmelix.knowhere.casino.table;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A casino bot NPC sitting at a table seat. It carries a model look, a pose,
 * a shown card count, a speech line and a random name, all as synced entity
 * data. It does not move, cannot be pushed or leashed, and is never saved;
 * it removes itself once its lobby no longer owns it.
 */
public class TableBotEntity extends Mob {

    /** Model looks — registry ids. Casino patrons first, then the dealers,
     *  then a few bartenders. */
    public static final String[] LOOKS = {
            "cast/casino_patron", "cast/casino_patron_1", "cast/casino_patron_2",
            "cast/casino_patron_3", "cast/casino_patron_4", "cast/casino_patron_5",
            "cast/casino_patron_6", "cast/casino_patron_7",
            "cast/card_dealer", "cast/card_dealer_1",
            "bartender/bartender_0", "bartender/bartender_1", "bartender/bartender_2",
    };

    // Random names: one syllable from NAME_A followed by one from NAME_B, no space.
    private static final String[] NAME_A = {"Zor", "Qua", "Vex", "Ulo", "Brak", "Tee",
            "Mog", "Ish", "Kreel", "Yob", "Nax", "Plim", "Drue", "Oko", "Sliv", "Huun"};
    /**
     * With 16 syllables on each side there are 256 possible names, so duplicate names at a table
     * are possible.
     */
    private static final String[] NAME_B = {"vak", "rra", "lith", "mo", "dex", "zz",
            "nar", "oop", "ix", "gaal", "thu", "pel", "an", "kesh", "wim", "obb"};

    /** Index into {@link #LOOKS}. */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(TableBotEntity.class, EntityDataSerializers.INT);

    /** Key of the pose the bot is currently playing; its start tick is
     *  stamped in {@link #POSE_AT}. */
    private static final EntityDataAccessor<String> POSE =
            SynchedEntityData.defineId(TableBotEntity.class, EntityDataSerializers.STRING);

    /** Number of cards the bot shows, 0–5. */
    private static final EntityDataAccessor<Integer> CARDS =
            SynchedEntityData.defineId(TableBotEntity.class, EntityDataSerializers.INT);

    /** Current speech line as a lang key ("" = none). */
    private static final EntityDataAccessor<String> LINE =
            SynchedEntityData.defineId(TableBotEntity.class, EntityDataSerializers.STRING);

    /** Tick the line was spoken. */
    private static final EntityDataAccessor<Integer> LINE_AT =
            SynchedEntityData.defineId(TableBotEntity.class, EntityDataSerializers.INT);

    /** Tick the current {@link #POSE} started; read via {@link #poseAge}. */
    private static final EntityDataAccessor<Integer> POSE_AT =
            SynchedEntityData.defineId(TableBotEntity.class, EntityDataSerializers.INT);

    public TableBotEntity(EntityType<? extends TableBotEntity> type, Level level) {
        super(type, level);
        // No gravity and no AI keep the bot fixed at the seat position it was placed on.
        setNoGravity(true);
        setNoAi(true);
        // Persistence stops natural despawning. Removal happens only through tick() once no lobby
        // owns the bot, or through discard by other code.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** Creates a bot at a seat ({@code at} = x, y, z, yaw) with a random name.
     *  {@code look} is the model index, wrapped with {@code Math.floorMod}. */
    public static TableBotEntity make(Level level, double[] at, RandomSource rnd, int look) {
        TableBotEntity bot = new TableBotEntity(TableRegistry.BOT.get(), level);
        float yaw = (float) at[3];
        // Body, head and previous body yaw are all set, so the bot renders facing the seat at once
        // instead of turning in on the first frame.
        bot.moveTo(at[0], at[1], at[2], yaw, 0f);
        bot.setYHeadRot(yaw);
        bot.yBodyRot = yaw;
        bot.yBodyRotO = yaw;
        // Any int is accepted. For example, with 13 looks, look 15 becomes 2 and -1 becomes 12.
        bot.entityData.set(LOOK, Math.floorMod(look, LOOKS.length));
        bot.setCustomName(Component.literal(
                NAME_A[rnd.nextInt(NAME_A.length)] + NAME_B[rnd.nextInt(NAME_B.length)]));
        bot.setCustomNameVisible(true);
        return bot;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0);
        builder.define(POSE, "idle");
        builder.define(CARDS, 0);
        builder.define(LINE, "");
        // Starting at -1000 makes lineAge large from the first tick, so a new bot reads as having
        // no recent line.
        builder.define(LINE_AT, -1000);
        builder.define(POSE_AT, 0);
    }

    public int look() { return this.entityData.get(LOOK); }

    public String poseKey() { return this.entityData.get(POSE); }

    /**
     * Set the pose to animate. Same-key is a no-op, so the pose start tick
     * only changes when the pose does.
     */
    public void setPoseKey(String key) {
        if (!key.equals(poseKey())) {
            this.entityData.set(POSE, key);
            // Game time is shared between client and server, so ages are measured against
            // the same clock on both sides.
            this.entityData.set(POSE_AT, (int) level().getGameTime());
        }
    }

    /** Ticks (plus {@code partial}) since the current pose started. */
    public float poseAge(float partial) {
        return (int) level().getGameTime() - this.entityData.get(POSE_AT) + partial;
    }

    public int cards() { return this.entityData.get(CARDS); }

    /**
     * Clamped to 0..5. For example, 7 becomes 5 and -2 becomes 0.
     */
    public void setCards(int n) { this.entityData.set(CARDS, Math.max(0, Math.min(5, n))); }

    /** Speak a line — stamps it with the current tick. */
    public void say(String langKey) {
        // The line is restamped even when the key is unchanged, unlike setPoseKey, so repeating a
        // line restarts its age.
        this.entityData.set(LINE, langKey);
        this.entityData.set(LINE_AT, (int) level().getGameTime());
    }

    public String line() { return this.entityData.get(LINE); }

    /** Ticks (plus {@code partial}) since the current line was spoken. */
    public float lineAge(float partial) {
        return (int) level().getGameTime() - this.entityData.get(LINE_AT) + partial;
    }

    /** The bot's name tag as plain text, or "?" if it has none. */
    public String name() {
        return getCustomName() == null ? "?" : getCustomName().getString();
    }

    @Override
    public void tick() {
        super.tick();
        // Anchored — never inherit motion.
        setDeltaMovement(Vec3.ZERO);
        // Body yaw is forced to the entity yaw every tick, so the seat facing set in make() is
        // held.
        yBodyRot = getYRot();

        // Server side, after a short grace period, a bot no lobby owns removes itself.
        if (!level().isClientSide && tickCount > 40
                && !TableLobby.ownsBot(this)) {
            discard();
        }
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Right-clicks are ignored and passed on, so players get no mob interaction.
        return InteractionResult.PASS;
    }

    @Override public boolean isInvulnerableTo(DamageSource source) {
        // Only damage that bypasses invulnerability can hurt it.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    @Override public boolean isPushable() { return false; }
    protected void doPush(Entity other) {}
    @Override public boolean canBeLeashed() { return false; }
    // Never despawns by distance.
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
    // Never written to saves.
    @Override public boolean shouldBeSaved() { return false; }
    /**
     * Adds nothing beyond the superclass. Bots are never saved anyway.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); }
}
