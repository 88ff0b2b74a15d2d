/*
 * Tracks each player's Ant-Man allies in static maps keyed by player UUID, and turns command taps
 * and wheel choices into attack orders, summons, recalls, bridge jobs and a Flying Ant mount. The
 * entry points tap, select and mount read the owner's ants through ants, which caches one entity
 * scan per game tick in SCAN, and then go to summon, recall or bridge. summon checks the mastery
 * level, the per-kind cooldown in READY and the head-count caps before spawning, then records the
 * kind in LAST. bridge works out a block span from the look direction and deals it out among the
 * carpenters. Entries stay in the maps until forget removes them, apart from MOUNT and SCAN
 * entries that mount and bridge also clear.
 */
package com.melmelix.quantum.antman;

import com.melmelix.ability.submenu.SubMenuOption;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.resize.QuantumSize;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for the Ant-Man abilities: the ants a player owns, the command taps, the
 * per-kind summons, bridge building and the Flying Ant mount.
 */
public final class AntAllies {

    /**
     * Base reach in blocks for aiming an attack order. tap multiplies it by the player's scale,
     * never using less than half: scale 0.25 gives 12 blocks, and scale 2 gives 48.
     */
    public static final double ORDER_RANGE = 24.0;
    /**
     * Number of one-block horizontal steps that span walks. The result can hold fewer cells,
     * because repeated cells are skipped and the walk stops at walls or at the far side.
     */
    public static final int BRIDGE_LENGTH = 16;

    /** Per-kind re-summonable cooldown, indexed by {@link AntAllyEntity.Kind#ordinal()} (ticks). */
    private static final int[] COOLDOWN = { 200, 300, 240 };

    /**
     * Wheel option keys. The first three follow the Kind ordinals, index 3 is Bridge and index 4
     * is Recall, and select switches on these same strings.
     */
    private static final String[] KEYS = { "bullet", "carpenter", "fire", "bridge", "recall" };

    /** When each kind is summonable again for this player. */
    private static final Map<UUID, EnumMap<AntAllyEntity.Kind, Long>> READY = new HashMap<>();
    /** The kind to summon with plain Call — the last one summoned. */
    private static final Map<UUID, AntAllyEntity.Kind> LAST = new HashMap<>();
    /** Id of the ant the player is mounted on. */
    private static final Map<UUID, Integer> MOUNT = new HashMap<>();

    /**
     * Only static members are used, so no instance is ever made.
     */
    private AntAllies() {}

    // ===== Queries ======================================================================

    /** Per-owner scan cache, valid for one game tick. */
    private static final Map<UUID, Object[]> SCAN = new HashMap<>();

    /** The player's living ants within 96 blocks of them. Cached per tick. */
    public static List<AntAllyEntity> ants(ServerPlayer player) {
        // The game time is the cache key, so a cached entry stays valid for exactly the tick it
        // was taken in.
        long now = player.serverLevel().getGameTime();
        Object[] cached = SCAN.get(player.getUUID());
        // A cache hit returns the same list object the first call built this tick, so every caller
        // in that tick shares it.
        if (cached != null && (long) cached[0] == now) return (List<AntAllyEntity>) cached[1];

        // The box is the player's box grown by 96 on every axis, so the search area is a cube
        // rather than a sphere. Only living ants whose owner UUID matches are kept.
        List<AntAllyEntity> out = player.serverLevel().getEntitiesOfClass(AntAllyEntity.class,
                player.getBoundingBox().inflate(96), a -> a.isAlive() && player.getUUID().equals(a.getOwnerUUID()));
        // Ants spawned later in this same tick are not seen until the tick changes or the entry is
        // removed, as bridge does.
        SCAN.put(player.getUUID(), new Object[] { now, out });
        return out;
    }

    /** Animation state: 1 while there are ants waiting to obey this tap, else 0. */
    static int commandState(ServerPlayer player) {
        // Both conditions must hold: the belt is worn and at least one ant is out.
        return QuantumBelt.worn(player) && !ants(player).isEmpty() ? 1 : 0;
    }

    /** The kind plain Call would summon. */
    static AntAllyEntity.Kind last(ServerPlayer player) {
        // Before the player has summoned anything, plain Call falls back to BULLET.
        return LAST.getOrDefault(player.getUUID(), AntAllyEntity.Kind.BULLET);
    }

    /**
     * Gives the game tick at which the kind can be summoned again, or 0 when there is no record,
     * so any current time passes.
     */
    private static long ready(ServerPlayer player, AntAllyEntity.Kind kind) {
        EnumMap<AntAllyEntity.Kind, Long> m = READY.get(player.getUUID());
        Long t = m == null ? null : m.get(kind);
        return t == null ? 0 : t;
    }

    /**
     * Creative players skip the mastery requirement. Otherwise the mastery level must reach the
     * kind's level.
     */
    private static boolean kindOpen(ServerPlayer player, AntAllyEntity.Kind kind) {
        return player.isCreative() || AntManMastery.level(player) >= kind.level;
    }

    // ===== Command taps =================================================================

    /**
     * The one command tap: attack the aimed target, summon when there are no ants, call them to heel
     * when they are fighting, else recall them. Returns consume.
     */
    static boolean tap(ServerPlayer player) {
        double reach = ORDER_RANGE * Math.max(0.5, QuantumSize.scale(player));
        LivingEntity aim = aimed(player, reach);
        List<AntAllyEntity> ants = ants(player);
        // Orders are only given when something is aimed at and at least one ant exists. Without an
        // aim, the tap falls through to summon, heel or recall.
        if (aim != null && !ants.isEmpty()) {
            int sent = 0;
            for (AntAllyEntity a : ants) {
                a.order(aim);
                // The count covers only ants whose mode reads 1 after the order, so ants that
                // turned the target down are left out.
                if (a.mode() == 1) sent++;
            }
            if (sent > 0) {
                say(player, "attack", aim.getDisplayName());
                call(player, 1.2F);
                return true;
            }
            // If no ant took the order, false is returned so the tap is not consumed.
            say(player, "no_target");
            return false;
        }
        // With no ants out, the tap summons whichever kind was summoned last.
        if (ants.isEmpty()) {
            return summon(player, last(player));
        }
        // One ant with a target or in mode 1 counts as fighting. The first tap resets every ant to
        // mode 0, and a later tap, once none are fighting, recalls them.
        boolean fighting = ants.stream().anyMatch(a -> a.getTarget() != null || a.mode() == 1);
        if (fighting) {
            ants.forEach(a -> a.setMode(0));
            say(player, "heel");
            call(player, 1.0F);
        } else {
            recall(player);
        }
        return true;
    }

    /** The living thing the player looks at within {@code range}, else {@code null}. */
    static LivingEntity aimed(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(range));

        // The ray stops at the first colliding block and ignores fluids, so anything behind a wall
        // is never picked.
        BlockHitResult block = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();

        double best = Double.MAX_VALUE;
        LivingEntity hit = null;
        // Candidates come from the player's box swept along the look ray and grown by 1.5. The
        // player, dead entities and spectators are left out.
        for (Entity e : player.level().getEntities(player, player.getBoundingBox()
                .expandTowards(look.scale(range)).inflate(1.5),
                candidate -> candidate instanceof LivingEntity le && le.isAlive()
                        && !candidate.isSpectator() && candidate != player)) {
            // Each box is widened to make small targets easier to hit. A width of 0.6 grows it by
            // 0.35, while a width of 2 grows it by 0.7.
            AABB box = e.getBoundingBox().inflate(0.35 * Math.max(1.0, e.getBbWidth()));
            Optional<Vec3> clip = box.clip(eye, end);
            if (clip.isPresent()) {
                // The closest hit point, by squared distance from the eye, wins.
                double d = eye.distanceToSqr(clip.get());
                if (d < best) {
                    best = d;
                    hit = (LivingEntity) e;
                }
            } else if (box.contains(eye)) {
                return (LivingEntity) e;
            }
        }
        return hit;
    }

    // ===== Summons ======================================================================

    /** Summons {@code kind}, as many as the per-call count and the caps allow. */
    static boolean summon(ServerPlayer player, AntAllyEntity.Kind kind) {
        // A locked kind reports the mastery level it needs.
        if (!kindOpen(player, kind)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.antman.kind_locked",
                    Component.translatable("entity.melmelix.ant_ally." + kind.id()), kind.level)
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        long readyAt = ready(player, kind);
        if (!player.isCreative() && readyAt > now) {
            player.displayClientMessage(Component.translatable("message.melmelix.antman.kind_cooldown",
                    (readyAt - now + 19) / 20).withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        List<AntAllyEntity> mine = ants(player);
        // Two caps apply: the kind's own cap, and a total of 8 ants of all kinds.
        int have = (int) mine.stream().filter(a -> a.kind() == kind).count();
        int room = kind.cap - have;
        if (room <= 0) {
            say(player, "cap");
            return false;
        }
        if (mine.size() >= 8) {
            say(player, "cap");
            return false;
        }

        // The count is the smallest of the three limits. With perCall 3, cap 4, three of this kind
        // out and six ants in all, the result is min(3, 1, 2) = 1.
        int n = Math.min(kind.perCall, Math.min(room, 8 - mine.size()));
        float scale = QuantumSize.scale(player);
        int came = 0;
        for (int i = 0; i < n; i++) {
            AntAllyEntity a = AntManRegistry.ANT_ALLY.get().create(level);
            if (a == null) break;
            // Fan them out a little so they don't all stack in one square.
            double ang = player.getYRot() * Mth.DEG_TO_RAD + Math.PI + (i - (n - 1) * 0.5) * 0.7;
            // Each further ant sits 0.6 farther out. The distance scales with the player's size,
            // but never below 0.4 of it.
            double r = (1.2 + 0.6 * i) * Math.max(0.4, scale);
            Vec3 at = player.position().add(-Math.sin(ang) * r, 0, Math.cos(ang) * r);
            BlockPos ground = BlockPos.containing(at);
            // The spawn spot drops at most four blocks while the block beneath is not solid, and
            // never below the minimum build height.
            for (int tries = 0; tries++ < 4 && !level.getBlockState(ground.below()).isSolid()
                    && ground.getY() > level.getMinBuildHeight(); ) ground = ground.below();
            a.moveTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5, player.getYRot(), 0);
            a.setOwner(player);
            a.setKind(kind);
            AntAllyEntity.matchScale(a, scale * kind.size);
            a.finalizeSpawn(level, level.getCurrentDifficultyAt(ground), MobSpawnType.MOB_SUMMONED, null);
            // If the fanned-out spot collides with something, the ant is placed on the player's
            // position instead.
            if (!level.noCollision(a)) a.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
            level.addFreshEntity(a);
            level.sendParticles(ParticleTypes.CLOUD, a.getX(), a.getY() + 0.1, a.getZ(), 5,
                    0.3 * scale, 0.05, 0.3 * scale, 0.01);
            came++;
        }
        // The cooldown and LAST are only updated when at least one ant actually spawned.
        if (came == 0) return false;

        LAST.put(player.getUUID(), kind);
        if (!player.isCreative()) {
            // The cooldown comes from COOLDOWN at the kind's ordinal and is not applied in
            // creative mode.
            READY.computeIfAbsent(player.getUUID(), k -> new EnumMap<>(AntAllyEntity.Kind.class))
                    .put(kind, now + COOLDOWN[kind.ordinal()]);
        }
        player.displayClientMessage(Component.translatable(
                "message.melmelix.antman.called." + kind.id(), came)
                .withColor(0xE8A050), true);
        // The pitch rises with the kind: 0.9, 1.0 and 1.1 for ordinals 0 to 2.
        call(player, 0.9F + 0.1F * kind.ordinal());
        return true;
    }

    /** Dismisses all of the player's ants. */
    static void recall(ServerPlayer player) {
        List<AntAllyEntity> ants = ants(player);
        // Every ant is dismissed, but the message and sound only play if there were any ants.
        ants.forEach(AntAllyEntity::dismiss);
        if (!ants.isEmpty()) {
            say(player, "recall");
            call(player, 0.7F);
        }
    }

    private static void call(ServerPlayer player, float pitch) {
        // A null player means everyone nearby hears it, the caller included.
        player.serverLevel().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                AntManRegistry.ANT_CALL.get(), SoundSource.PLAYERS, 0.8F,
                pitch / Mth.clamp((float) Math.sqrt(QuantumSize.scale(player)), 0.6F, 1.8F));
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        // The true flag shows the message in the action bar.
        player.displayClientMessage(Component.translatable("message.melmelix.antman." + key, args)
                .withColor(0xE8A050), true);
    }

    // ===== Bridge =======================================================================

    /** The replaceable blocks a bridge along the player's look covers. */
    static List<BlockPos> span(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        List<BlockPos> out = new ArrayList<>();
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // When looking almost straight up or down there is no horizontal direction, so the span is
        // empty.
        if (dir.lengthSqr() < 1.0E-4) return out;
        dir = dir.normalize();

        // Negative pitch means looking up. Ramp mode raises y by one every second step.
        boolean ramp = player.getXRot() < -20; // looking up climbs
        double x = player.getX();
        double z = player.getZ();
        // y is the block under the player's feet. The 0.01 keeps a height sitting just below a
        // whole number from flooring one block too low.
        int y = Mth.floor(player.getY() + 0.01) - 1;
        boolean inGap = false;
        BlockPos lastAdded = null;
        for (int i = 1; i <= BRIDGE_LENGTH; i++) {
            x += dir.x;
            z += dir.z;
            if (ramp && i % 2 == 0) y += 1; // climbing
            BlockPos at = new BlockPos(Mth.floor(x), y, Mth.floor(z));
            // Diagonal steps can land in the same cell twice, and only a repeat of the last added
            // cell is skipped.
            if (lastAdded != null && at.equals(lastAdded)) continue;
            BlockState head = level.getBlockState(at.above());
            BlockState head2 = level.getBlockState(at.above(2));
            // Each cell needs two blocks of headroom, so the bridge never runs into a wall.
            if (head.isSolid() || head2.isSolid()) break; // wall — stop, don't bridge through
            BlockState under = level.getBlockState(at);
            // Blocks of an existing ant bridge count as ground.
            boolean standable = under.isSolid() || under.is(AntManRegistry.ANT_BRIDGE.get());
            if (ramp) {
                if (under.canBeReplaced()) {
                    out.add(at);
                    lastAdded = at;
                } else if (!out.isEmpty()) break;
            } else if (standable) {
                // In flat mode, ground before a gap is walked over, and ground after a gap marks
                // the far side.
                if (inGap) break; // far side reached — done
            } else if (under.canBeReplaced()) {
                inGap = true;
                out.add(at);
                lastAdded = at;
            } else {
                break; // not replaceable — the bridge stops here
            }
        }
        return out;
    }

    /** Tells carpenters to lay a bridge along the player's look, summoning them if there are none. */
    static boolean bridge(ServerPlayer player) {
        List<AntAllyEntity> carpenters = ants(player).stream()
                .filter(a -> a.kind() == AntAllyEntity.Kind.CARPENTER).toList();
        if (carpenters.isEmpty()) {
            // With no carpenters out they are summoned first, and the list is read again, past
            // this tick's cached scan that was taken before they came.
            if (!summon(player, AntAllyEntity.Kind.CARPENTER)) return false;
            SCAN.remove(player.getUUID());
            carpenters = ants(player).stream().filter(a -> a.kind() == AntAllyEntity.Kind.CARPENTER).toList();
            if (carpenters.isEmpty()) return false;
        }
        List<BlockPos> span = span(player);
        if (span.isEmpty()) {
            say(player, "no_gap");
            return false;
        }
        // Split the span between the carpenters, each taking every n-th block.
        int n = carpenters.size();
        // The span is dealt round-robin. Three carpenters and seven cells give indices 0, 3, 6 /
        // 1, 4 / 2, 5.
        for (int i = 0; i < n; i++) {
            List<BlockPos> part = new ArrayList<>();
            for (int j = i; j < span.size(); j += n) part.add(span.get(j));
            carpenters.get(i).bridge(part);
        }
        say(player, "bridge", span.size());
        call(player, 0.8F);
        return true;
    }

    // ===== Command wheel ================================================================

    /** Wheel order: the ant kinds, then Bridge, then Recall. */
    static List<SubMenuOption> options(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        List<SubMenuOption> out = new ArrayList<>();
        for (AntAllyEntity.Kind kind : AntAllyEntity.Kind.values()) {
            boolean open = kindOpen(player, kind);
            // The ticks left on the kind's cooldown, never negative.
            long left = Math.max(0, ready(player, kind) - now);
            // A locked kind is labelled with the mastery level it needs instead of its name.
            Component name = open
                    ? Component.translatable("entity.melmelix.ant_ally." + kind.id())
                    : Component.translatable("message.melmelix.antman.kind_locked_short", kind.level);
            // Locked kinds get grey 0x404040 in place of their own colour.
            out.add(new SubMenuOption(KEYS[kind.ordinal()], name, ItemStack.EMPTY, (int) left,
                    open ? kind.colour : 0x404040, ""));
        }
        // Bridge unlocks together with the carpenter kind.
        boolean bridgeOpen = kindOpen(player, AntAllyEntity.Kind.CARPENTER);
        out.add(new SubMenuOption(KEYS[3], Component.translatable("message.melmelix.antman.option.bridge"),
                ItemStack.EMPTY, 0, bridgeOpen ? 0x8A6A3C : 0x404040, ""));
        out.add(new SubMenuOption(KEYS[4], Component.translatable("message.melmelix.antman.option.recall"),
                ItemStack.EMPTY, 0, 0xB0B0B0, ""));
        return out;
    }

    /**
     * Unknown keys do nothing, and the result of each action is dropped.
     */
    static void select(ServerPlayer player, String key) {
        switch (key) {
            case "bullet" -> summon(player, AntAllyEntity.Kind.BULLET);
            case "carpenter" -> summon(player, AntAllyEntity.Kind.CARPENTER);
            case "fire" -> summon(player, AntAllyEntity.Kind.FIRE);
            case "bridge" -> bridge(player);
            case "recall" -> recall(player);
            default -> {}
        }
    }

    // ===== Mount (Flying Ant) ============================================================

    /** The flying ant the player is riding, if it is still alive and not leaving. */
    static FlyingAntEntity mountOf(ServerPlayer player) {
        Integer id = MOUNT.get(player.getUUID());
        if (id == null) return null;
        // Entity ids only resolve in the player's current level. A missing, dead or leaving mount
        // yields null, but the MOUNT entry is left in place.
        return player.serverLevel().getEntity(id) instanceof FlyingAntEntity f && f.isAlive() && !f.leaving() ? f : null;
    }

    /** Calls a Flying Ant for the player to mount, or dismisses the one they're riding. */
    static boolean mount(ServerPlayer player) {
        // The action toggles: an active mount is dismissed, and otherwise a new one is called.
        FlyingAntEntity current = mountOf(player);
        if (current != null) {
            current.dismiss();
            MOUNT.remove(player.getUUID());
            say(player, "mount_off");
            return true;
        }
        // A player already riding something else cannot be given a mount.
        if (player.isPassenger()) return false;

        ServerLevel level = player.serverLevel();
        FlyingAntEntity a = AntManRegistry.FLYING_ANT.get().create(level);
        if (a == null) return false;
        float scale = QuantumSize.scale(player);
        // The ant spawns just above the player's feet and is sized to the player's scale.
        a.moveTo(player.getX(), player.getY() + 0.1, player.getZ(), player.getYRot(), 0);
        a.setOwner(player);
        AntAllyEntity.matchScale(a, scale);
        a.finalizeSpawn(level, level.getCurrentDifficultyAt(player.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        level.addFreshEntity(a);
        level.sendParticles(ParticleTypes.CLOUD, a.getX(), a.getY() + 0.3 * scale, a.getZ(),
                8, 0.5 * scale, 0.2 * scale, 0.5 * scale, 0.01);
        // The true flag forces the player onto the new ant.
        player.startRiding(a, true);
        // Storing the entity id lets the next call find this mount and dismiss it.
        MOUNT.put(player.getUUID(), a.getId());
        level.playSound(null, player.getX(), player.getY(), player.getZ(), AntManRegistry.ANT_WINGS.get(),
                SoundSource.PLAYERS, 1.0F, 1.1F / Mth.clamp((float) Math.sqrt(scale), 0.6F, 1.8F));
        call(player, 1.3F);
        say(player, "mount_on");
        return true;
    }

    /** Animation state: 1 while mounted, else 0. */
    static int mountState(ServerPlayer player) {
        return mountOf(player) != null ? 1 : 0;
    }

    /** Drops a player's bookkeeping. */
    static void forget(UUID id) {
        READY.remove(id);
        LAST.remove(id);
        MOUNT.remove(id);
        SCAN.remove(id);
    }
}
