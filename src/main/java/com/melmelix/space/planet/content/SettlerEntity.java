/*
 * Runs a town colonist mob whose role and look ordinals live in synced entity data, so clients and
 * server read the same values through role() and look(). setup() assigns role, look, town, slot
 * and home and sets the display name, while setEscort() binds a surveyor to a player and a quest.
 * Goals drive movement, with escort following ranked above strolling, and the server-side tick
 * puts officials back on their home block and counts how long a surveyor has been without its
 * player. A right-click branches on role into quest dialogue, a trade menu or a spoken line, and
 * every field except that idle counter is written to the save tag and read back from it.
 */
package com.melmelix.space.planet.content;

import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;
import com.melmelix.space.planet.content.gen.Poi;

import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A settlement colonist. Plain settlers wander near their home. The Quartermaster opens the
 * quest dialogue; the Trader opens a trade menu with themed offers; the others speak a themed
 * line. A surveyor instead follows the player it escorts.
 *
 * <p>The home of a quartermaster or trader is recorded so it can be put back there if it strays.
 * Only a surveyor can be hurt, and never by a player.
 */
public class SettlerEntity extends PathfinderMob implements Talker {
    /**
     * Role is stored as an ordinal and decoded by SettlerRole.of with floorMod, so any stored int
     * maps to some role: 5 gives TRADER and -1 gives SURVEYOR.
     */
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.defineId(SettlerEntity.class, EntityDataSerializers.INT);
    /**
     * Theme ordinal, decoded the same way by look(); a new entity starts as GANYMEDE until setup
     * or a load overwrites it.
     */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(SettlerEntity.class, EntityDataSerializers.INT);

    /**
     * Empty when the settler has no town; a quartermaster then gets a name keyed by role and look
     * instead of by town.
     */
    private String town = "";
    /**
     * Stays -1 until setup assigns a slot, and is restored as -1 from a save that has no slot.
     */
    private int slot = -1;
    private BlockPos home;
    /**
     * The player a surveyor follows, paired with the quest id in quest; the two are saved only
     * together.
     */
    private UUID escort;
    private String quest = "";
    /**
     * Counts the once-a-second checks in which a surveyor had no reachable escort; it is not
     * saved, so it starts again at zero after a reload.
     */
    private int alone;

    public SettlerEntity(EntityType<? extends SettlerEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps settlers from despawning
        // when no player is near.
        setPersistenceRequired();
    }

    /**
     * A follow range of 48 bounds how far navigation searches, which matters when a surveyor paths
     * after its player.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 48.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, SettlerRole.SETTLER.ordinal());
        builder.define(LOOK, Poi.Theme.GANYMEDE.ordinal());
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. FollowEscort claims MOVE and LOOK, so while it runs it blocks the
        // stroll and look goals below it.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new FollowEscort());
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.55D) {
            @Override
            public boolean canUse() {
                // The walkers idle; the officials stand their post.
                return role() == SettlerRole.SETTLER && super.canUse();
            }
        });
        goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    public SettlerRole role() { return SettlerRole.of(entityData.get(ROLE)); }

    public Poi.Theme look() {
        Poi.Theme[] all = Poi.Theme.values();
        return all[Math.floorMod(entityData.get(LOOK), all.length)];
    }

    public String town() { return town; }
    public int slot() { return slot; }

    public UUID escort() { return escort; }
    public String quest() { return quest; }

    /** Apply the assigned role/look, name them, and anchor them to their town. */
    public void setup(SettlerRole role, Poi.Theme look, String town, int slot, BlockPos home) {
        // Synced data is set first so that the role checks below, and role() on clients, see the
        // new values.
        entityData.set(ROLE, role.ordinal());
        entityData.set(LOOK, look.ordinal());
        this.town = town == null ? "" : town;
        this.slot = slot;
        this.home = home == null ? null : home.immutable();
        // A strolling settler stays near its home.
        if (home != null && role == SettlerRole.SETTLER) {
            restrictTo(home, 9);
        }

        // For example, a trader with the VENUS look is named settler.melmelix.trader.venus, while
        // a quartermaster with a town is named settler.melmelix.qm.<town>.
        Component name = (role == SettlerRole.QUARTERMASTER && !this.town.isEmpty())
                ? Component.translatable("settler.melmelix.qm." + this.town)
                : Component.translatable("settler.melmelix." + role.id()
                        + "." + look.name().toLowerCase(Locale.ROOT));
        setCustomName(name);
    }

    /** Bind this surveyor to follow a player for the given quest. */
    public void setEscort(UUID player, String quest) {
        this.escort = player;
        this.quest = quest == null ? "" : quest;
    }

    /** A surveyor walks after its player when they're apart, and jumps to them when very far. */
    private final class FollowEscort extends Goal {
        private ServerPlayer target;

        FollowEscort() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            // Starts only on the server, for a surveyor whose player is online in the same level
            // and at least 3 blocks away (squared distance 9).
            if (role() != SettlerRole.SURVEYOR || escort == null
                    || !(level() instanceof ServerLevel sl)) return false;
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(escort);
            if (p == null || p.level() != level() || distanceToSqr(p) < 9.0D) return false;
            target = p;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps running until the surveyor is within about 2.45 blocks (squared 6). That bound
            // is smaller than the start check, so the goal does not flicker on and off at the
            // edge.
            return target != null && target.isAlive() && target.level() == level()
                    && distanceToSqr(target) > 6.0D;
        }

        @Override
        public void tick() {
            getLookControl().setLookAt(target, 10.0F, getMaxHeadXRot());
            // Beyond 40 blocks (squared 1600) the surveyor teleports to a player standing on the
            // ground; otherwise it re-paths every 10 ticks at speed 1.25.
            if (distanceToSqr(target) > 1600.0D && target.onGround()) {
                moveTo(target.getX(), target.getY(), target.getZ(), getYRot(), 0.0F);
                getNavigation().stop();
            } else if (tickCount % 10 == 0) {
                getNavigation().moveTo(target, 1.25D);
            }
        }

        @Override
        public void stop() {
            target = null;
            getNavigation().stop();
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click does not run the branch twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Dialogue and menus open only on the server; the client side just reports success.
        if (player instanceof ServerPlayer sp) {
            getNavigation().stop();
            getLookControl().setLookAt(player, 30.0F, 30.0F);

            switch (role()) {
                case QUARTERMASTER -> PlanetQuests.open(sp, this,
                        town.isEmpty() ? "" : town);
                case TRADER -> {
                    Dialogue.say(sp, this,
                            Component.translatable("dialogue.melmelix.settler.trader."
                                    + look().name().toLowerCase(Locale.ROOT)), 60);
                    new TownMerchant(
                            TownTrades.offers(look())
                    ).open(sp, getDisplayName());
                }
                // Picks one of three surveyor lines, with keys ending in .0 to .2.
                case SURVEYOR -> Dialogue.say(sp, this,
                        Component.translatable("dialogue.melmelix.settler.surveyor."
                                + random.nextInt(3)), 100);
                // A settler with the Europa look that rolls 3 says
                // dialogue.melmelix.settler.europa.3; LINES bounds the roll.
                default -> Dialogue.say(sp, this,
                        Component.translatable("dialogue.melmelix.settler."
                                + look().name().toLowerCase(Locale.ROOT) + "."
                                + random.nextInt(LINES)), 100);
            }
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Number of themed lines per look; translation keys must exist for indices 0 to LINES-1.
     */
    static final int LINES = 4;

    @Override
    public Component speakerName() { return getDisplayName(); }

    @Override
    public void choose(ServerPlayer player, int option) {
        // Forwards the player's dialogue choice to the quest logic, with this settler passed
        // along.
        PlanetQuests.choose(player, this, option);
    }

    /** Server side, once a second: put a strayed official back home and keep a surveyor's escort going. */
    @Override
    public void tick() {
        super.tick();
        // Runs on the server only and once every 20 ticks, so alone counts these checks rather
        // than ticks.
        if (level().isClientSide || tickCount % 20 != 0) return;
        SettlerRole r = role();
        // An official more than about 1.58 blocks (squared 2.5) from the centre of its home block
        // is teleported back, and its path is cleared.
        if ((r == SettlerRole.QUARTERMASTER || r == SettlerRole.TRADER)
                && home != null && distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) > 2.5D) {
            moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, getYRot(), 0.0F);
            getNavigation().stop();
        }
        // A surveyor that can't find its escorting player for too long despawns.
        if (r == SettlerRole.SURVEYOR && level() instanceof ServerLevel sl) {
            ServerPlayer p = escort == null ? null
                    : sl.getServer().getPlayerList().getPlayer(escort);
            if (p != null && p.level() == level()
                    && PlanetQuests.escorting(p, quest)) {
                alone = 0;
                PlanetQuests.escortTick(p, this);
            } else if (++alone > 120) {
                discard();
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability, such as falling out of the world, always goes
        // through for every role.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        // Only a surveyor can be hurt, and never by a player.
        if (role() == SettlerRole.SURVEYOR && !(source.getEntity() instanceof Player)) {
            return super.hurt(source, amount);
        }
        return false;
    }

    @Override
    public void die(DamageSource source) {
        // super.die runs first; then the escorted player, if online, is told the escort was lost.
        super.die(source);
        // A dead surveyor fails its player's escort quest.
        if (role() == SettlerRole.SURVEYOR && level() instanceof ServerLevel sl
                && escort != null) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(escort);
            if (p != null) PlanetQuests.escortLost(p, quest);
        }
    }

    @Override
    public boolean isPushable() { return role() == SettlerRole.SURVEYOR; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SettlerRole", entityData.get(ROLE));
        tag.putInt("SettlerLook", entityData.get(LOOK));
        tag.putString("SettlerTown", town);
        tag.putInt("SettlerSlot", slot);
        if (home != null) tag.put("SettlerHome", NbtUtils.writeBlockPos(home));
        // Escort and quest are written only together, so a settler without an escort saves no
        // quest.
        if (escort != null) {
            tag.putUUID("SettlerEscort", escort);
            tag.putString("SettlerQuest", quest);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as 0, so a tag without SettlerRole loads as QUARTERMASTER, and a tag
        // without SettlerLook loads as theme ordinal 0.
        entityData.set(ROLE, tag.getInt("SettlerRole"));
        entityData.set(LOOK, tag.getInt("SettlerLook"));
        town = tag.getString("SettlerTown");
        slot = tag.contains("SettlerSlot") ? tag.getInt("SettlerSlot") : -1;
        home = NbtUtils.readBlockPos(tag, "SettlerHome").orElse(null);
        // Loading does not go through setup, so the strolling radius around home has to be applied
        // again here.
        if (home != null && role() == SettlerRole.SETTLER) restrictTo(home, 9);
        escort = tag.hasUUID("SettlerEscort") ? tag.getUUID("SettlerEscort") : null;
        // Reads as an empty string when no escort was saved.
        quest = tag.getString("SettlerQuest");
    }
}
