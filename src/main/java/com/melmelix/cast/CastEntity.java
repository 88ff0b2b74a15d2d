package com.melmelix.cast;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ability.stone.reality.mirage.MirageMode;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.flashback.Flashback;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HubPosts;
import com.melmelix.npc.Talker;
import com.melmelix.siege.SiegeQuest;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A living member of the cast. Each role picks its name and dialogue; a member keeps a post,
 * walks a hub route or wanders near its post, and can be taken over as a cutscene actor.
 */
public class CastEntity extends PathfinderMob implements Talker, CutsceneSkip.Skippable {
    /**
     * Role, variant and pose are synced to clients; scene, route, post and the rest live only on
     * the server.
     */
    private static final EntityDataAccessor<String> ROLE =
            SynchedEntityData.defineId(CastEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(CastEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> POSE_KEY =
            SynchedEntityData.defineId(CastEntity.class, EntityDataSerializers.STRING);

    // Navigation speeds for strolling and for heading back to the post.
    private static final double STROLL = 0.55;
    private static final double RETURN = 0.65;

    private String scene = "";
    // An actor holds still (NoAI) unless a cutscene makes it walk.
    private boolean actor;
    private boolean walking;

    private boolean hasPost;
    private double postX, postY, postZ;
    private float postYaw;

    // Hub route on the helicarrier, otherwise a wander radius around the post.
    private int route = -1;
    private int crewPost = -1;
    private float wander;

    private int roamWait;
    // Whom this member is facing in conversation, and until which game tick.
    private int attendId = -1;
    private long attendUntil;

    private Supplier<CutsceneSkip.Scene> skippable;

    public static final String POSE_UNCURL = "uncurl";

    public CastEntity(EntityType<? extends CastEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static CastEntity spawn(Level level, CastRole role, int variant,
                                   double x, double y, double z, float yawDegrees) {
        CastEntity e = new CastEntity(CastRegistry.CAST.get(), level);
        e.entityData.set(ROLE, role.id());
        e.entityData.set(VARIANT, variant);
        e.moveTo(x, y, z, yawDegrees, 0.0F);
        e.setYHeadRot(yawDegrees);
        e.yBodyRot = yawDegrees;
        e.setCustomName(role.displayName());
        // The spawn point becomes the post.
        e.hasPost = true;
        e.postX = x;
        e.postY = y;
        e.postZ = z;
        e.postYaw = yawDegrees;
        return e;
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, CastRole.AGENT.id());
        builder.define(VARIANT, 0);
        builder.define(POSE_KEY, "");
    }

    @Override
    protected void registerGoals() {
        // Look at players and look around, except while busy.
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F) {
            @Override
            public boolean canUse() {
                return !busy() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !busy() && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(9, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return !busy() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !busy() && super.canContinueToUse();
            }
        });
    }

    /** In a conversation, or held in a fixed pose. */
    private boolean busy() {
        // Matches the pose keys that hold a body fixed; other non-empty keys do not block the look
        // goals.
        if (level().getGameTime() < attendUntil) return true;
        String k = poseKey();
        return "frozen".equals(k) || "lie".equals(k) || "clamped".equals(k) || POSE_UNCURL.equals(k);
    }

    // Synced state

    public CastRole role() {
        return CastRole.byId(entityData.get(ROLE));
    }

    public int variant() {
        return entityData.get(VARIANT);
    }

    public String poseKey() {
        return entityData.get(POSE_KEY);
    }

    public void setPoseKey(String key) {
        entityData.set(POSE_KEY, key == null ? "" : key);
    }

    public String scene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene == null ? "" : scene;
    }

    public int crewPost() {
        return crewPost;
    }

    public void setCrewPost(int post) {
        crewPost = post;
    }

    // Cutscene control

    public void setActor(boolean on) {
        // During a directed walk NoAI is left off; serverTick applies the actor state once the
        // walk ends.
        actor = on;
        if (!walking) setNoAi(on);
        if (on) getNavigation().stop();
    }

    public boolean actor() {
        return actor;
    }

    /** Set this member's post and place it there. */
    public void setPost(double x, double y, double z, float yawDegrees) {
        hasPost = true;
        postX = x;
        postY = y;
        postZ = z;
        postYaw = yawDegrees;
        moveTo(x, y, z, yawDegrees, 0.0F);
        setYHeadRot(yawDegrees);
        yBodyRot = yawDegrees;
    }

    /** Put this member on a hub route, walking from stop to stop between waits. */
    public void setRoute(int route) {
        this.route = route;
        roamWait = 0;
    }

    /** How far a free wanderer may stray from his post. Zero keeps him at the post. */
    public void setWander(float radius) {
        this.wander = Math.max(0.0F, radius);
    }

    /** Walk somewhere; an actor regains its AI until it arrives. */
    public void walkTo(double x, double y, double z, double speed) {
        if (actor) {
            walking = true;
            setNoAi(false);
        }
        getNavigation().moveTo(x, y, z, speed);
    }

    public boolean walking() {
        return walking;
    }

    /** Turn head and body to face a point, pitch clamped to ±40 degrees. */
    public void face(double x, double y, double z) {
        double dx = x - getX(), dz = z - getZ(), dy = y - getEyeY();
        // Converts the horizontal angle to Minecraft yaw, where 0 faces +Z, hence the -90 offset.
        // Example: target due +Z gives atan2 = 90 and yaw 0.
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
        setXRot(Mth.clamp(pitch, -40.0F, 40.0F));
    }

    // Talking to a player

    /** Face the speaker for the given number of ticks. */
    public void attend(Entity who, int ticks) {
        if (who == null) return;
        attendId = who.getId();
        // Extends but never shortens an ongoing conversation; ticks below 1 still give one tick.
        attendUntil = Math.max(attendUntil, level().getGameTime() + Math.max(1, ticks));
        if (!actor) getNavigation().stop(); // stands where spoken to
    }

    // Life

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) serverTick();
    }

    private void serverTick() {
        long now = level().getGameTime();

        if (now < attendUntil) {
            net.minecraft.world.entity.Entity t = level().getEntity(attendId);
            // Beyond 24 blocks, or once the speaker is unloaded, the conversation ends at once.
            if (t != null && t.distanceToSqr(this) < 24.0 * 24.0) {
                if (isNoAi()) {
                    // Without AI, turn manually every fourth tick; a posed body keeps its facing.
                    if ((tickCount & 3) == 0) {
                        float body = yBodyRot;
                        face(t.getX(), t.getEyeY(), t.getZ());
                        if (!"".equals(poseKey())) {
                            yBodyRot = body;
                            setYRot(body);
                        }
                    }
                } else {
                    getLookControl().setLookAt(t, 30.0F, 30.0F);
                    if (!walking) getNavigation().stop();
                }
            } else attendUntil = 0L; // gone or gone too far: the conversation is over
        }

        // A directed walk: wait for arrival, then restore the actor's stance.
        if (walking) {
            if (getNavigation().isDone() && onGround()) {
                walking = false;
                setNoAi(actor);
            }
            // A directed walk skips all post and route logic until it ends.
            return;
        }

        // Runs every 10 ticks, staggered by entity id; roamWait counts down in steps of 10 for
        // this reason.
        if (!actor && (tickCount + getId()) % 10 == 0 && now >= attendUntil) {
            // Hold aloft wins over route, wander and post keeping while it holds.
            if (hasPost && holdAloft()) {
                // held in place at the post
            } else if (route >= 0 && route < HubPosts.ROUTES.length && Helicarrier.isLevel(level())) {
                roam();
            } else if (wander > 0.0F && hasPost) {
                wander();
            } else if (hasPost) {
                keepPost();
            }
        }
    }

    /** Walk to a random nearby stop on the route, then wait a while. */
    private void roam() {
        if (!getNavigation().isDone()) return;
        if (roamWait > 0) {
            roamWait -= 10;
            return;
        }
        int[][] pts = HubPosts.ROUTES[route];
        // Pick uniformly among stops between 2 and 40 blocks away; fall back to the nearest stop.
        int[] p = null, nearest = null;
        int seen = 0;
        double best = Double.MAX_VALUE;
        for (int[] q : pts) {
            double dx = q[0] + 0.5 - getX(), dz = q[1] + 0.5 - getZ();
            double d = dx * dx + dz * dz;
            if (d < best) {
                best = d;
                nearest = q;
            }
            // Reservoir sampling: the k-th eligible stop replaces the pick with chance 1/k, so
            // each of them is equally likely. Distances are squared, 4 and 1600 being 2 and 40
            // blocks.
            if (d > 4.0 && d < 1600.0 && getRandom().nextInt(++seen) == 0) p = q;
        }
        if (p == null) p = nearest;
        BlockPos at = p == null ? null : routePoint(route, p);
        // Stops within 2 blocks are not walked to, but the wait is still reset.
        if (at != null && at.distToCenterSqr(position()) > 4.0) {
            getNavigation().moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, STROLL);
        }
        // Wait of 60 to 259 ticks, used up 10 at a time.
        roamWait = 60 + getRandom().nextInt(200);
    }

    /** Where a route stop is stood on, computed once per stop and cached. */
    private BlockPos routePoint(int r, int[] p) {
        // Packs route and the low 20 bits of each stop coordinate into one key. Coordinates that
        // differ by a multiple of 2^20 share a key.
        long key = ((long) r << 40) ^ (((long) (p[0] & 0xfffff)) << 20) ^ (p[1] & 0xfffff);
        BlockPos at = ROUTE_CACHE.get(key);
        // A failed lookup is not cached and is tried again next time.
        if (at == null && level() instanceof ServerLevel sl) {
            at = HubPosts.stand(sl, p[0], p[1], r);
            if (at != null) ROUTE_CACHE.put(key, at);
        }
        return at;
    }

    private static final Map<Long, BlockPos> ROUTE_CACHE = new ConcurrentHashMap<>();

    // Whether the member is currently held in the air at a post with no ground.
    private boolean aloft;

    /** Stroll around the post, or head back when strayed too far. */
    private void wander() {
        if (!getNavigation().isDone()) return;
        if (roamWait > 0) {
            roamWait -= 10;
            return;
        }
        // Allows 8 blocks past the wander radius before walking back. Example: radius 4 turns back
        // beyond 12 blocks.
        if (distanceToSqr(postX, postY, postZ) > (wander + 8.0) * (wander + 8.0)) {
            getNavigation().moveTo(postX, postY, postZ, RETURN);
        } else {
            double a = getRandom().nextDouble() * Math.PI * 2.0;
            // Radius is uniform, so picks gather near the post.
            double r = getRandom().nextDouble() * wander;
            getNavigation().moveTo(postX + Math.cos(a) * r, postY, postZ + Math.sin(a) * r, STROLL);
        }
        roamWait = 60 + getRandom().nextInt(160);
    }

    /**
     * In a flashback level, a post without ground beneath it holds the member in place without
     * gravity instead of letting it fall.
     *
     * @return true while held; the caller must not move the member
     */
    private boolean holdAloft() {
        if (!Flashback.isLevel(level())) return false;
        if (groundUnder(postX, postY, postZ)) {
            // Once ground returns, gravity comes back and the next hold logs again.
            if (aloft) {
                aloft = false;
                setNoGravity(false);
            }
            return false;
        }
        if (!aloft) {
            LogUtils.getLogger().warn(
                    "Infinity Bound: {} has no ground at its post ({}, {}, {}); held",
                    role().id(), postX, postY, postZ);
        } // warned once per hold
        aloft = true;
        getNavigation().stop();
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        // Snaps back only after drifting more than half a block.
        if (distanceToSqr(postX, postY, postZ) > 0.5 * 0.5) moveTo(postX, postY, postZ, postYaw, 0.0F);
        return true;
    }

    /** Solid ground within three blocks below a point, in a loaded chunk. */
    private boolean groundUnder(double x, double y, double z) {
        BlockPos feet = BlockPos.containing(x, y + 0.001, z);
        // An unloaded chunk counts as no ground, which holds the member aloft.
        if (!level().hasChunkAt(feet)) return false;
        for (int d = 0; d <= 3; d++) {
            BlockPos p = feet.below(d);
            if (!level().getBlockState(p).getCollisionShape(level(), p).isEmpty()) return true;
        }
        return false;
    }

    /** Teleport back when far gone, walk back when near, otherwise face the post's direction. */
    private void keepPost() {
        double d = distanceToSqr(postX, postY, postZ);
        // Beyond 32 blocks it teleports; between 1.5 and 32 it walks back; within 1.5 it only
        // turns to the post yaw.
        if (d > 32 * 32) {
            getNavigation().stop();
            moveTo(postX, postY, postZ, postYaw, 0.0F);
            setYHeadRot(postYaw);
            yBodyRot = postYaw;
        } else if (d > 1.5 * 1.5) {
            if (getNavigation().isDone()) getNavigation().moveTo(postX, postY, postZ, RETURN);
        } else if (getNavigation().isDone()) {
            yBodyRot = postYaw;
            setYRot(postYaw);
        }
    }

    // Talking to a player

    @Override
    public Component speakerName() {
        return role().displayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        CastDialogues.Handler h = handler();
        if (h != null) h.choose(player, this, option);
    }

    @Override
    public void skipDialogue(ServerPlayer player) {
        CastTalk.skip(player, this);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            if (CastTalk.talkingTo(sp, this)) {
                // Clicking during a conversation skips ahead instead of opening another one.
                CastTalk.skip(sp, this);
            } else {
                CastDialogues.Handler h = handler();
                if (h != null) h.open(sp, this);
                else CastDialogues.ambient(sp, this);
            }
        }
        // Interaction is consumed on both sides even when there is nothing to say.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    private CastDialogues.Handler handler() {
        // A mirage that does not talk gets no handler, only small talk.
        if (Mirage.isMirage(this) && !MirageMode.talks(this)) return null;
        return CastDialogues.of(role());
    }

    /** Attach the scene this member's cutscene can be skipped through. */
    public void setSkippable(Supplier<CutsceneSkip.Scene> scene) {
        this.skippable = scene;
    }

    @Override
    public CutsceneSkip.Scene skippableScene() {
        Supplier<CutsceneSkip.Scene> s = skippable;
        return s == null ? null : s.get();
    }

    // Only damage that bypasses invulnerability hurts a cast member.
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Stops all damage except types tagged to bypass invulnerability, such as /kill or the
        // void.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** Members tagged for the banner lab are hidden from players whose banner is gone. */
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Untagged members are always sent; tagged ones only while the player's banner is not
        // gone.
        return !getTags().contains("melmelix_banner_lab") || !SiegeQuest.bannerGone(player);
    }

    // Cast members are never pushed around.
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    // Never leashed and never despawned.
    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /** Drops no loot. */
    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    /** Clears this member's conversation state on the server when removed. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide) CastTalk.forget(this);
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("cast_role", entityData.get(ROLE));
        tag.putInt("cast_variant", variant());
        tag.putString("cast_pose", poseKey());
        tag.putString("cast_scene", scene);
        tag.putBoolean("cast_actor", actor);
        tag.putInt("cast_route", route);
        tag.putInt("cast_crew", crewPost);
        tag.putFloat("cast_wander", wander);
        if (hasPost) {
            tag.putDouble("cast_px", postX);
            tag.putDouble("cast_py", postY);
            tag.putDouble("cast_pz", postZ);
            tag.putFloat("cast_pyaw", postYaw);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Going through byId makes an unknown saved role id resolve to a known role before it is
        // synced.
        entityData.set(ROLE, CastRole.byId(tag.getString("cast_role")).id());
        entityData.set(VARIANT, tag.getInt("cast_variant"));
        entityData.set(POSE_KEY, tag.getString("cast_pose"));
        scene = tag.getString("cast_scene");
        // Missing keys mean no route or crew post; -1 is the unset value.
        route = tag.contains("cast_route") ? tag.getInt("cast_route") : -1;
        crewPost = tag.contains("cast_crew") ? tag.getInt("cast_crew") : -1;
        wander = tag.getFloat("cast_wander");
        hasPost = tag.contains("cast_px");
        if (hasPost) {
            postX = tag.getDouble("cast_px");
            postY = tag.getDouble("cast_py");
            postZ = tag.getDouble("cast_pz");
            postYaw = tag.getFloat("cast_pyaw");
        }
        walking = false; // a path is not persisted
        // Must come last: setActor reads walking, cleared just above, to decide NoAI.
        setActor(tag.getBoolean("cast_actor"));
    }
}
