package com.melmelix.gamma.moves;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.BruteSockets;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.kolkata.LabSounds;
import com.melmelix.power.ModRules;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gamma move: Rip. Look at a solid mass within reach, tear a slab of its cells
 * into a {@link RipChunkEntity}, hold it overhead, then hurl it.
 *
 * <p>When the blocks may not be removed (mob griefing off, the world not
 * destructive, or a protected cell) the chunk is visual only and the world is
 * left untouched.
 */
public final class Rip {
    private Rip() {}

    static final double REACH = 7.0;                  // look-raycast range, scaled by size
    static final int MIN_CELLS = 5;                   // fewest liftable cells for a rip
    static final int MAX_HOLD = 600;                  // 30s idle auto-release
    static final double SPEED = 3.2;                  // hurl speed
    static final float IMPACT = 110f;                 // base impact damage at point-blank
    static final float DIRECT = 40f;                  // extra on a direct body hit
    static final double RADIUS = 5.0;                 // impact spread
    static final double SOFT_RADIUS = 2.6;            // radius of the soft-block carve on impact
    static final float SOFT_HARDNESS = 0.8f;          // only blocks this soft (or weak) shatter
    static final int SOFT_MAX = 48;                   // cap on blocks broken by one carve
    static final double PALM_LIFT = 1.15;             // height added above the hand socket
    static final float HOLD_INTENSITY = 0.3f;         // intensity of the held charge pose

    /** Impact ring colour. */
    static final int RGB = 0xD8C8A0;
    static final float BLEND = 7f;

    static void register() {
        ServerAbilities.register(GemAbility.GAMMA_RIP, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                if (!GammaMoves.free(player)) return false;
                Heave h = plan(player);
                if (h == null) {
                    player.displayClientMessage(
                            Component.translatable("message.melmelix.gamma.rip_none")
                                    .withStyle(ChatFormatting.GRAY), true);
                    return false;
                }
                GammaMoves.start(player, h);
                return true;
            }

            @Override
            public void action(ServerPlayer player, int action) {
                // Action 3 hurls the held chunk.
                if (action == 3
                        && GammaMoves.running(player) instanceof Heave h) {
                    h.hurlKey(player);
                }
            }

            @Override
            public int state(ServerPlayer player) {
                return GammaMoves.running(player) instanceof Heave ? 1 : 0;
            }
        });
    }

    // ---- planning ----

    /**
     * Raycast for a liftable mass. Returns a {@code Heave} move, or
     * {@code null} when the ray hits no block or too few cells qualify. The
     * move is visual only unless {@link #removable}.
     */
    static Heave plan(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(REACH * GammaMoves.size(p)));
        BlockHitResult hit = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (hit.getType() != HitResult.Type.BLOCK) return null;

        // Gather a 3x3x2 slab behind the hit face.
        Direction face = hit.getDirection();
        BlockPos at = hit.getBlockPos();
        Direction depth = face.getOpposite();
        Direction across, along;
        if (face.getAxis() == Direction.Axis.Y) {
            across = Direction.EAST;
            along = Direction.SOUTH;
        } else {
            across = face.getClockWise();
            along = Direction.UP;
        }
        List<BlockPos> picked = new ArrayList<>();
        for (int layer = 0; layer <= 1; layer++)
            for (int i = -1; i <= 1; i++)
                for (int j = -1; j <= 1; j++) {
                    // Cells are collected in a fixed order: two layers into the block, each a 3x3
                    // grid across the hit face. The first picked cell supplies the dust particles
                    // shown during the wind-up. Unloaded positions are skipped so the rip never
                    // loads chunks.
                    BlockPos q = at.relative(across, i).relative(along, j).relative(depth, layer);
                    if (level.isLoaded(q) && liftable(level, q)) picked.add(q);
                }
        // Fewer than MIN_CELLS qualifying cells means there is no rip. An example is a thin wall
        // one block deep where most of the back layer is air.
        if (picked.size() < MIN_CELLS) return null;

        // Cell offsets so the gathered mass travels as one shape.
        double cx = 0, cy = 0, cz = 0;
        for (BlockPos q : picked) {
            cx += q.getX() + 0.5;
            cy += q.getY() + 0.5;
            cz += q.getZ() + 0.5;
        }
        // The centroid of the picked cell centres is both the chunk's spawn origin and the pivot
        // for the cell offsets. Two cells centred at x 10.5 and 11.5 give a mid x of 11.0 and
        // offsets of -0.5 and +0.5.
        Vec3 mid = new Vec3(cx / picked.size(), cy / picked.size(), cz / picked.size());
        List<RipChunkEntity.Cell> cells = new ArrayList<>();
        for (BlockPos q : picked)
            cells.add(new RipChunkEntity.Cell(level.getBlockState(q),
                    (float)(q.getX() + 0.5 - mid.x),
                    (float)(q.getY() + 0.5 - mid.y),
                    (float)(q.getZ() + 0.5 - mid.z)));
        // The move is visual when removal is not allowed. In that case the same cells are still
        // lifted as a copy, but the world is left unchanged.
        return new Heave(picked, cells, mid, !removable(level, p, picked), face);
    }

    /** Whether a block can be lifted into a chunk at all: solid, breakable,
     * no fluid, no block entity, not bedrock. */
    static boolean liftable(ServerLevel level, BlockPos q) {
        BlockState s = level.getBlockState(q);
        if (s.isAir() || !s.getFluidState().isEmpty()) return false;
        if (s.hasBlockEntity() || s.is(Blocks.BEDROCK)) return false;
        // A negative destroy speed marks a block that cannot be broken. Such blocks are excluded
        // here and again in the soft carve.
        if (s.getDestroySpeed(level, q) < 0) return false;
        // Blocks with an empty collision shape, such as grass or torches, never join the slab.
        return !s.getCollisionShape(level, q).isEmpty();
    }

    /** Whether the cells may actually be removed: mob griefing on, the world
     * destructive, and no cell protected against effects. */
    static boolean removable(ServerLevel level, ServerPlayer p, List<BlockPos> picked) {
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) || !ModRules.destructive(level))
            return false;
        for (BlockPos q : picked) {
            // One protected cell makes the whole rip visual. Removal is all or nothing at planning
            // time.
            if (!StoryProtection.canBreakByEffect(level, q, p)) return false;
        }
        return true;
    }

    /**
     * World point where the held chunk should sit, taken from the hand socket
     * of the current brute action and placed with body yaw and size. Used both
     * server-side each tick and by the renderer with a partial tick.
     */
    public static Vec3 heldPoint(Player p, float partial) {
        BruteAction act = GammaActions.current(p);
        float tk = GammaActions.ticks(p, partial);
        float[] s = null;
        if (act == BruteAction.CRUSH_TOSS_CHARGE) {
            s = BruteSockets.socket(act.ordinal(), tk, 0);
            if (s != null) {
                // Push the hand along the charge reach by the current intensity.
                float k = GammaActions.intensityOf(p) - 0.5f;
                float[] r = BruteSockets.CRUSH_TOSS_CHARGE_REACH;
                s = new float[]{ s[0] + r[0] * k, s[1] + r[1] * k, s[2] + r[2] * k };
                // Ease in from the end of the THROW lift over the first 7 ticks.
                float[] up = BruteSockets.socket(BruteAction.THROW.ordinal(),
                        19f /* THROW swing end */, 2);
                // Over the first 7 charge ticks the socket eases from the final THROW pose into
                // the charge pose. This avoids a jump when the animation changes. At tk 3.5 the
                // blend is 0.5, and smoothstep keeps it at 0.5.
                if (up != null && tk < 7f) {
                    float blend = tk / 7f;
                    blend = blend * blend * (3f - 2f * blend); // smoothstep
                    s = new float[]{
                            Mth.lerp(blend, up[0], s[0]),
                            Mth.lerp(blend, up[1], s[1]),
                            Mth.lerp(blend, up[2], s[2]) };
                }
            }
        } else if (act == BruteAction.CRUSH_TOSS) {
            // The socket is clamped at tick 6, the release tick in throwing(), so the chunk stops
            // following the swing once it is let go.
            s = BruteSockets.socket(act.ordinal(), Math.min(tk, 6f), 0);
        } else if (act == BruteAction.THROW) {
            s = BruteSockets.socket(act.ordinal(), Math.min(tk, 19f), 2);
        }
        // This fallback socket is used when no matching action is playing or the socket lookup
        // returns null, so the method never returns without a point.
        if (s == null) s = new float[]{ -0.6f, 5.1f, -0.6f };

        float size = GammaMoves.size(p);
        // Smooth body yaw on the client, tick yaw on the server.
        float yaw = p.level().isClientSide
                ? Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot) : p.yBodyRot;
        float[] w = BruteSockets.toWorld(s, yaw, size);
        Vec3 base = p.level().isClientSide ? p.getPosition(partial) : p.position();
        return base.add(w[0], w[1] + PALM_LIFT, w[2]);
    }

    // ---- the move ----

    /**
     * The rip in three phases: tear the slab and lift it to the hand, hold it,
     * then throw it.
     */
    static final class Heave implements GammaMoves.Move {
        static final int RIP = 0;
        static final int HOLD = 1;
        static final int THROW = 2;

        final List<BlockPos> picked;
        final List<RipChunkEntity.Cell> cells;
        final Vec3 origin;
        final boolean visual;
        final Direction face;

        RipChunkEntity chunk;
        int t;
        int phase = RIP;
        int holdT;
        int throwT;          // ticks since the throw started
        boolean queued;
        boolean released;

        Heave(List<BlockPos> picked, List<RipChunkEntity.Cell> cells, Vec3 origin,
              boolean visual, Direction face) {
            this.picked = picked;
            this.cells = cells;
            this.origin = origin;
            this.visual = visual;
            this.face = face;
        }

        @Override public GemAbility ability() { return GemAbility.GAMMA_RIP; }

        @Override public boolean tick(ServerPlayer p) {
            ServerLevel level = p.serverLevel();
            t++;
            // The opening animation and sounds play only on the first tick.
            if (t == 1) {
                GammaActions.play(p, BruteAction.THROW, 1.0f);
                GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_ATTACK, 1.3f, 0.5f);
                GammaMoves.sound(level, origin, SoundEvents.ROOTED_DIRT_BREAK, 1.2f, 0.5f);
            }
            // The chunk entity is gone: end the move.
            if (chunk != null && chunk.isRemoved()) return true;
            switch (phase) {
                // The rip and hold phases return false to end the move. Throwing returns true once
                // the move is finished.
                case RIP -> { if (!rip(p, level)) return true; }
                case HOLD -> { if (!hold(p, level)) return true; }
                default -> { return throwing(p, level); }
            }
            return false;
        }

        // ---- phase 1: the tear ----

        private boolean rip(ServerPlayer p, ServerLevel level) {
            GammaMoves.root(p, 0.9);
            // Follow the THROW animation clock; fall back to the move's own ticks.
            float now = GammaActions.ticks(p, 0f);
            // If THROW is no longer playing, the move's own tick count drives the timing instead,
            // so the tear still happens at tick 9.
            if (GammaActions.current(p) != BruteAction.THROW) now = t;
            if (chunk == null && now >= 9f) {
                tear(p, level);
                // If the entity could not be created, the move ends. Nothing is removed from the
                // world in that case.
                if (chunk == null) return false;
            }
            if (chunk == null) {
                // wind-up ambience: dust off the face
                if (t % 3 == 0)
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, cells.get(0).state()),
                            origin.x, origin.y + 0.6, origin.z, 10, 1.2, 0.3, 1.2, 0.15);
                // Until tick 9 only wind-up dust is shown. This is why picked needs at least one
                // cell, which MIN_CELLS guarantees.
                return true;
            }
            // Lift the chunk from where it was torn to the hand over 10 ticks.
            float k = Mth.clamp((now - 9f) / 10f, 0f, 1f);
            float e = k * k * (3f - 2f * k);
            chunk.hold(origin.lerp(heldPoint(p, 0f), e), false);
            if (k >= 1f) {
                phase = HOLD;
                holdT = 0;
                GammaActions.play(p, BruteAction.CRUSH_TOSS_CHARGE, HOLD_INTENSITY);
                GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_ROAR, 1.4f, 0.7f);
                GammaMoves.shake(level, p.position(), 14.0, 6, 0.25f, p, 0.15f);
            }
            return true;
        }

        /** Spawn the chunk, remove the cells unless visual, dress the burst. */
        private void tear(ServerPlayer p, ServerLevel level) {
            // The world is touched only after create succeeds. This keeps the blocks from
            // vanishing without a chunk to carry them.
            chunk = RipChunkEntity.create(level, p, cells, origin, visual, p.yBodyRot);
            if (chunk == null) return;
            Set<BlockState> kinds = new LinkedHashSet<>();
            for (RipChunkEntity.Cell c : cells) kinds.add(c.state());
            if (!visual) {
                // Top-down so nothing above falls mid-removal.
                List<BlockPos> order = new ArrayList<>(picked);
                order.sort((x, y) -> Integer.compare(y.getY(), x.getY()));
                for (BlockPos q : order) {
                    BlockState s = level.getBlockState(q);
                    // Each cell is checked again, because it may have changed during the 9 wind-up
                    // ticks. Cells that no longer qualify are left in place, though they stay in
                    // the chunk's shape.
                    if (!liftable(level, q)) continue;
                    // The block is logged before removal so it can be restored later.
                    RestoreLog.broken(level, q, s);
                    level.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            int n = 0;
            for (BlockState s : kinds) {
                // Only the first four distinct block kinds get the break event with its sound.
                // Every kind still gets particles.
                if (n++ < 4)
                    level.levelEvent(2001, BlockPos.containing(origin), Block.getId(s));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        origin.x, origin.y + 0.5, origin.z, 30, 1.2, 0.6, 1.2, 0.3);
            }
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, origin.x, origin.y + 0.5, origin.z,
                    8, 1.0, 0.3, 1.0, 0.02);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.50f, 0.42f), 2.5f),
                    origin.x, origin.y + 0.5, origin.z, 24, 1.4, 0.5, 1.4, 0.05);
            GammaMoves.sound(level, origin, SoundEvents.DEEPSLATE_BREAK, 1.8f, 0.5f);
            GammaMoves.sound(level, origin, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 1.0f, 0.45f);
            GammaMoves.sound(level, origin, SoundEvents.GENERIC_EXPLODE, 0.7f, 0.55f);
            GammaMoves.shake(level, origin, 18.0, 8, 0.35f, p, 0.3f);
        }

        // ---- phase 2: held ----

        private boolean hold(ServerPlayer p, ServerLevel level) {
            holdT++;
            GammaMoves.root(p, 0.35);
            p.setYBodyRot(p.getYRot()); // the body squares up behind the chunk
            GammaActions.play(p, BruteAction.CRUSH_TOSS_CHARGE, HOLD_INTENSITY);
            chunk.hold(heldPoint(p, 0f), true);
            // Every 24 ticks a gravel sound plays, and every 5 ticks a crumb falls from a random
            // cell. cells cannot be empty here.
            if (holdT % 24 == 0) {
                GammaMoves.sound(level, chunk.position(), SoundEvents.GRAVEL_BREAK, 0.5f, 0.6f);
            }
            if (holdT % 5 == 0) {
                BlockState crumb = cells.get(level.random.nextInt(cells.size())).state();
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, crumb),
                        chunk.getX(), chunk.getY() - 0.9, chunk.getZ(), 2, 0.8, 0.1, 0.8, 0.0);
            }

            // A hurl pressed during the tear is queued and carried out on the first hold tick,
            // before any drop check.
            if (queued) {
                startThrow(p, level);
                return true;
            }
            // Sneaking drops the chunk only after 10 hold ticks, so a crouch still held from the
            // tear is not taken as a drop. After MAX_HOLD ticks (600, which is 30 seconds) the
            // chunk drops on its own.
            if ((p.isShiftKeyDown() && holdT > 10) || holdT >= MAX_HOLD) {
                drop(p);
                return false;
            }
            return true;
        }

        /** Hurl key: queues the throw during the tear, throws while held. */
        void hurlKey(ServerPlayer p) {
            // Presses during the throw phase are ignored.
            if (phase == RIP) queued = true;
            else if (phase == HOLD) startThrow(p, p.serverLevel());
        }

        private void startThrow(ServerPlayer p, ServerLevel level) {
            phase = THROW;
            throwT = 0;
            p.setYBodyRot(p.getYRot());
            GammaActions.play(p, BruteAction.CRUSH_TOSS, 1.0f);
            GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_ROAR, 1.6f, 0.6f);
        }

        // ---- phase 3: the throw ----

        private boolean throwing(ServerPlayer p, ServerLevel level) {
            float before = throwT;
            // The pair before/now lets crossed() find the release tick exactly once.
            float now = ++throwT;
            GammaMoves.root(p, 0.6);
            if (!released) {
                p.setYBodyRot(p.getYRot());
                chunk.hold(heldPoint(p, 0f), true);
                // Release on the swing's sixth tick.
                if (GammaMoves.crossed(before, now, 6f))
                    hurl(p, level);
            }
            // After release the move keeps running until throw tick 16, letting the swing finish.
            return released && now >= 16f;
        }

        private void hurl(ServerPlayer p, ServerLevel level) {
            released = true;
            Vec3 look = p.getLookAngle();
            boolean apex = GammaMoves.apex(p);
            // Apex scales the hurl speed by 1.3, from 3.2 up to 4.16. A small upward bias is added
            // to the speed.
            Vec3 vel = look.normalize().scale(SPEED * (apex ? 1.3 : 1.0)).add(0, 0.06, 0);
            chunk.launch(vel, p.yBodyRot, 1.0f);
            Vec3 c = chunk.position();
            level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE,
                    c.x, c.y, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z,
                    24, 0.8, 0.8, 0.8, 0.18);
            GammaMoves.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, 2.0f, 0.4f);
            GammaMoves.sound(level, c, SoundEvents.WIND_CHARGE_BURST, 1.8f, 0.5f);
            GammaMoves.sound(level, c, SoundEvents.MACE_SMASH_AIR, 1.6f, 0.5f);
            GammaMoves.sound(level, p.getEyePosition(), SoundEvents.IRON_GOLEM_ATTACK, 1.6f, 0.45f);
            GammaMoves.sound(level, p.getEyePosition(), LabSounds.ROAR.get(), 1.3f, 0.95f);
            GammaMoves.shake(level, c, 20.0, 8, 0.35f, p, 0.35f);
        }

        private void drop(ServerPlayer p) {
            // Only a chunk still in the hand is dropped. This makes drop safe to run from both
            // hold() and end(), even after a release.
            if (chunk != null && !chunk.isRemoved() && chunk.inHand()) {
                Vec3 f = GammaMoves.facing(p);
                chunk.launch(f.scale(0.25).add(0, 0.05, 0), p.yBodyRot, 0.35f); // a weak forward drop
            }
        }

        @Override public void end(ServerPlayer p, boolean interrupted) {
            GammaMoves.root(p, 0.0);
            drop(p);
            // Stop any of this move's actions still playing.
            BruteAction a = GammaActions.current(p);
            // Only this move's own actions are stopped, so an action started by something else is
            // left alone.
            if (a == BruteAction.THROW || a == BruteAction.CRUSH_TOSS_CHARGE
                    || a == BruteAction.CRUSH_TOSS)
                GammaActions.stop(p);
        }
    }

    // ---- impact (fired by the chunk entity) ----

    /** The hurled chunk lands: area damage and knockback, the soft-block
     * carve, and the burst effects. */
    static void impact(ServerLevel level, RipChunkEntity chunk, Vec3 at, LivingEntity direct) {
        ServerPlayer p = chunk.owner();
        float power = chunk.power();
        boolean apex = p != null && GammaMoves.apex(p);
        // Radius and damage scale with the chunk's power. A power of 1 gives the full 5.0 radius,
        // and a power of 0.35 gives 0.74 of it.
        double radius = RADIUS * (apex ? 1.5 : 1.0) * (0.6 + 0.4 * power);
        // An ownerless chunk uses the base damage values without the owner's scaling.
        float full = (p != null ? GammaMoves.damage(p, IMPACT) : IMPACT) * power;
        float extra = (p != null ? GammaMoves.damage(p, DIRECT) : DIRECT) * power;

        int struck = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius),
                e -> e.isAlive() && !e.isSpectator() && e != p)) {
            if (p != null && !GammaMoves.hittable(p, e)) continue;
            Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Vec3 d = mid.subtract(at);
            // Distance is measured to the near side of the body, so wide mobs at the edge of the
            // radius still count.
            double dist = Math.max(0, d.length() - e.getBbWidth() * 0.5);
            if (dist > radius) continue;
            // Linear falloff from full at the centre to half at the edge.
            float share = Mth.clamp(1f - 0.5f * (float)(dist / radius), 0.5f, 1f);
            float dmg = full * share + (e == direct ? extra : 0f);
            if (p != null) GammaMoves.hit(p, e, dmg);
            else { e.invulnerableTime = 0; e.hurt(level.damageSources().fallingBlock(chunk), dmg); }
            if (GammaMoves.movable(e)) {
                Vec3 flat = new Vec3(d.x, 0, d.z);
                // An entity directly above or below the impact point is pushed along the chunk's
                // horizontal motion. If that is also zero, it is pushed toward +X.
                Vec3 n = flat.lengthSqr() < 1e-4 ? chunk.getDeltaMovement().multiply(1, 0, 1) : flat;
                n = n.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : n.normalize();
                double push = (1.6 + 1.2 * power) * share;
                e.setDeltaMovement(e.getDeltaMovement().add(
                        n.x * push, (0.45 + 0.35 * power) * share, n.z * push));
                // This flags the velocity change so it is sent to the client.
                e.hurtMarked = true;
            }
            if (e instanceof ServerPlayer sp)
                ScreenFx.shake(sp, 12, 0.7f * share);
            struck++;
        }

        // The carve: break soft blocks around the impact.
        if (p != null && !chunk.visual() && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))
            soft(level, p, at, SOFT_RADIUS * (apex ? 1.5 : 1.0) * (0.6 + 0.4 * power));

        // Burst per distinct block type of the chunk.
        List<RipChunkEntity.Cell> cells = chunk.cells();
        Set<BlockState> kinds = new LinkedHashSet<>();
        for (RipChunkEntity.Cell c : cells) kinds.add(c.state());
        int n = 0;
        for (BlockState s : kinds) {
            if (n++ < 4)
                level.levelEvent(2001, BlockPos.containing(at), Block.getId(s));
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                    at.x, at.y, at.z, 40, 1.4, 1.0, 1.4, 0.45);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 3, 1.0, 0.5, 1.0, 0.0);
        level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.3, at.z,
                14, 1.6, 0.4, 1.6, 0.03);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.60f, 0.55f, 0.45f), 3.0f),
                at.x, at.y + 0.4, at.z, 40, radius * 0.4, 0.6, radius * 0.4, 0.06);
        // Put the ring on the ground when it lies less than 3 blocks below the impact.
        Vec3 ground = at;
        BlockPos g = Shockwave.ground(level, at.x, at.y + 1, at.z);
        // The ring is placed on the ground only when the ground is within 3 blocks below the
        // impact point. Otherwise it is drawn at the impact height.
        if (g != null && at.y - (g.getY() + 1) < 3) ground = new Vec3(at.x, g.getY() + 1.05, at.z);
        MovesNet.ring(level, ground, radius * 1.4, 0.9, null, 0.0, RGB);
        float loud = 0.6f + 0.4f * power;
        GammaMoves.sound(level, at, SoundEvents.GENERIC_EXPLODE, 2.6f * loud, 0.55f);
        GammaMoves.sound(level, at, SoundEvents.MACE_SMASH_GROUND_HEAVY, 2.0f * loud, 0.6f);
        GammaMoves.sound(level, at, SoundEvents.DEEPSLATE_BREAK, 2.0f * loud, 0.45f);
        GammaMoves.sound(level, at, SoundEvents.STONE_BREAK, 2.0f * loud, 0.6f);
        GammaMoves.sound(level, at, SoundEvents.ANVIL_LAND, 0.5f * loud, 0.4f);
        if (struck > 0)
            GammaMoves.sound(level, at, SoundEvents.WARDEN_ATTACK_IMPACT, 1.6f * loud, 0.7f);
        GammaMoves.shake(level, at, 28.0 * loud, 10, 0.55f * loud, p, 0.3f * loud);
        GammaMoves.flash(level, at, 10.0, 0xFFF4D0, 2);
        if (p != null && struck > 0)
            MovesNet.impact(p, 0.35f);
    }

    /**
     * Breaks soft blocks within {@code r} of the impact through {@link Ruin},
     * up to {@link #SOFT_MAX}. Blocks harder than {@link #SOFT_HARDNESS} only
     * break when weak; some of the broken blocks are flung outward.
     */
    static void soft(ServerLevel level, ServerPlayer p, Vec3 at, double r) {
        if (!Ruin.allowed(level)) return;
        int ir = (int) Math.ceil(r);
        BlockPos c = BlockPos.containing(at);
        int broken = 0;
        // The loops stop as soon as SOFT_MAX blocks have broken. Only breaks that Ruin.smash
        // reports as successful count toward the cap.
        for (int dy = -ir; dy <= ir && broken < SOFT_MAX; dy++)
            for (int dx = -ir; dx <= ir && broken < SOFT_MAX; dx++)
                for (int dz = -ir; dz <= ir && broken < SOFT_MAX; dz++) {
                    // Only a sphere of radius r is carved. ceil(r) merely bounds the cube that is
                    // scanned.
                    if ((double)(dx * dx + dy * dy + dz * dz) > r * r) continue;
                    BlockPos q = c.offset(dx, dy, dz);
                    if (!level.isLoaded(q)) continue;
                    BlockState s = level.getBlockState(q);
                    if (s.isAir() || s.hasBlockEntity() || !s.getFluidState().isEmpty()) continue;
                    float hard = s.getDestroySpeed(level, q);
                    // Unbreakable blocks are always skipped. Blocks harder than SOFT_HARDNESS
                    // break only when GammaMoves.weak approves them.
                    if (hard < 0 || (hard > SOFT_HARDNESS && !GammaMoves.weak(s, level, q))) continue;
                    Vec3 out = Vec3.atCenterOf(q).subtract(at);
                    // A block at the impact centre is flung straight up, since its direction
                    // cannot be normalised.
                    out = out.lengthSqr() < 1e-3 ? new Vec3(0, 1, 0) : out.normalize();
                    // 35% of the broken blocks fly outward and up.
                    Vec3 fling = level.random.nextFloat() < 0.35f
                            ? out.scale(0.5 + level.random.nextDouble() * 0.5).add(0, 0.5, 0)
                            : null;
                    if (Ruin.smash(level, p, q, fling)) broken++;
                }
    }
}
