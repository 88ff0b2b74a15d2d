/*
 * Runs a paid pegasus ferry between two Asgard posts. choose() charges the fare, seats the
 * valkyrie and the player on the pegasus, and gives it a Trip. tickPegasus then moves the pegasus
 * one sampled step per tick along Trip.at's curve. arrive() sets the player down and queues a
 * return leg after a 30-tick pause. Every 100 game ticks, tick() checks each post's Roster and
 * spawns a pair with a higher generation when the current pair has gone unseen too long; entities
 * carrying an older generation discard themselves. letGo is raised around every dismount this code
 * causes, so onMount lets those through.
 */
package com.melmelix.valkyrie;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.npc.Dialogue;
import com.melmelix.registry.ModItems;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.world.asgard.gen.AsgardLayout;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The valkyrie ferry between the two Asgard posts. A valkyrie and her pegasus
 * stand at each post; speak to the valkyrie and pay the fare, and the pegasus
 * flies you to the other post, climbing high for the crossing. Each pair is
 * tracked by generation in a saved roster and respawned when it has not been
 * seen near its post for a while.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ValkyrieFerry {
    private ValkyrieFerry() {}

    /**
     * ferry() subtracts this value, so the two posts index the two-element Roster arrays as 0 and
     * 1.
     */
    public static final int SLOT0 = 8; // ferry posts are slots 8 (bifrost), 9 (palace)
    /**
     * The fare in uru ingots, also passed to the dialogue lines as an argument.
     */
    public static final int PRICE = 5;

    /**
     * Ticks a pair may go unseen before tick() respawns it; at the normal 20 ticks per second,
     * 1,200 ticks is one minute.
     */
    static final long LOST = 1_200;
    /**
     * Blocks added above the higher endpoint of a leg to get its cruise height.
     */
    static final double CLIMB = 75;

    /**
     * True only while this class is unseating passengers itself, so onMount returns early instead
     * of cancelling those dismounts. Every setter resets it in a finally block.
     */
    private static boolean letGo;

    /**
     * Any entity that is not a ValkyrieEntity is cast to PegasusEntity, so other entity types
     * throw ClassCastException.
     */
    static int ferry(Entity e) {
        return e instanceof ValkyrieEntity v ? v.slot() - SLOT0 : ((PegasusEntity) e).slot() - SLOT0;
    }

    private static double groundY(int post) {
        return post == 0 ? 105 : 115;
    }

    /**
     * Post 0 follows the layout's plaza Z and post 1 uses fixed coordinates; the .5 parts centre
     * each post on a block.
     */
    static Vec3 valkyriePost(int post) {
        return post == 0
                ? new Vec3(-12.5, groundY(0), AsgardLayout.get().plazaZ + 4.5)
                : new Vec3(-8.5, groundY(1), 222.5);
    }

    /** The pegasus stands 4 blocks west of the valkyrie. */
    static Vec3 pegasusPost(int post) {
        return valkyriePost(post).add(-4, 0, 0);
    }

    /** The facing both members of a pair take at their post. */
    static float postYaw(int post) {
        // In Minecraft yaw, -90 faces +X (east) and 0 faces +Z (south).
        return post == 0 ? -90f : 0f;
    }

    /** Where a fare is set down, a little off the pegasus post. */
    static Vec3 landing(int post) {
        // Post 0 lands 2 blocks east and 7 blocks north of its pegasus post; post 1 lands 8 blocks
        // south of its pegasus post.
        Vec3 at = pegasusPost(post);
        return post == 0 ? at.add(2, 0, -7) : at.add(0, 0, 8);
    }

    private static Component placeName(int post) {
        return Component.translatable("dialogue.melmelix.valkyrie_ferry.place."
                + (post == 0 ? "bifrost" : "palace"));
    }

    /**
     * Both the greeting and the fly option name the opposite post (1 - post) and the price. Option
     * 0 is flying and option 1 is farewell; choose() receives that index.
     */
    static void open(ValkyrieEntity v, ServerPlayer player) {
        int post = ferry(v);
        Dialogue.show(player, v,
                Component.translatable("dialogue.melmelix.valkyrie_ferry.greet",
                        placeName(1 - post), PRICE),
                List.of(Component.translatable("dialogue.melmelix.valkyrie_ferry.fly",
                                placeName(1 - post), PRICE),
                        Component.translatable("dialogue.melmelix.farewell")));
    }

    /**
     * Only option 0 acts, and only on the server.
     */
    static void choose(ValkyrieEntity v, ServerPlayer player, int option) {
        if (option != 0 || !(v.level() instanceof ServerLevel level)) return;
        int post = ferry(v);
        // This may be null, which the busy check below catches.
        PegasusEntity mount = v.pegasus();
        // Everything the fare needs, before anything spends.
        if (v.isPassenger() || v.getTarget() != null
                || mount == null || mount.trip != null || mount.isFlying() || mount.distanceToSqr(v) > 256
                || mount.isVehicle()) {
            // 256 is 16 blocks squared, so a pegasus more than 16 blocks from her counts as busy.
            Dialogue.say(player, v, Component.translatable("dialogue.melmelix.valkyrie_ferry.busy"), 80);
            return;
        }
        // These player states end the exchange silently, before any payment.
        if (player.isPassenger() || player.isSleeping() || Cutscenes.isHeld(player)) return;
        if (!player.isCreative()) {
            // Creative players skip both the ingot check and the charge.
            if (player.getInventory().countItem(ModItems.URU_INGOT.get()) < PRICE) {
                Dialogue.say(player, v, Component.translatable(
                        "dialogue.melmelix.valkyrie_ferry.poor", PRICE), 80);
                return;
            }
            // Take exactly the fare in ingots.
            player.getInventory().clearOrCountMatchingItems(
                    s -> s.is(ModItems.URU_INGOT.get()), PRICE, player.inventoryMenu.getCraftSlots());
        }
        Dialogue.say(player, v, Component.translatable("dialogue.melmelix.valkyrie_ferry.go",
                placeName(1 - post)), 80);
        // The leg starts from wherever the pegasus stands now, not from its post, and flies to the
        // landing spot at the opposite post with the payer recorded.
        mount.trip = new Trip(mount.position(), landing(1 - post), true, player.getUUID());
        v.getNavigation().stop();
        // Seating the valkyrie first puts her on the pegasus before the player.
        v.startRiding(mount, true);
        player.startRiding(mount, true);
        mount.fly(true);
        // Flying with noPhysics lets the pegasus follow the curve regardless of terrain; arrive()
        // and the no-trip branch of tickPegasus clear both flags.
        mount.noPhysics = true;
        level.playSound(null, mount.getX(), mount.getY(), mount.getZ(),
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.NEUTRAL, 1.2f, 1.2f);
    }

    /**
     * One flight leg. t counts the steps taken, stalled counts the ticks spent blocked by unloaded
     * chunks (it is never reset within a leg), and waiting counts down the pause before a return
     * leg starts.
     */
    static final class Trip {
        final Vec3 from;
        final Vec3 to;
        final boolean outbound;
        UUID fare; // the paying player; null on return legs or after they log out
        final int duration;
        final double cruise;
        int t;
        int stalled;
        int waiting;

        Trip(Vec3 from, Vec3 to, boolean outbound, UUID fare) {
            this.from = from;
            this.to = to;
            this.outbound = outbound;
            this.fare = fare;
            // Only horizontal distance sets the length of a leg.
            double dist = Math.hypot(to.x - from.x, to.z - from.z);
            // The leg lasts one tick per 5 blocks, clamped to 160–240 ticks: 500 blocks gives 100
            // and becomes 160, 1,000 blocks gives 200, and 2,000 blocks gives 400 and becomes 240.
            this.duration = Mth.clamp((int) Math.round(dist / 5), 160, 240);
            // With endpoints at 105 and 115, cruise is 115 + 75 = 190.
            this.cruise = Math.max(from.y, to.y) + CLIMB;
        }

        /**
         * Smoothstep: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so motion
         * eases in and out.
         */
        private static double smooth(double x) {
            x = Mth.clamp(x, 0, 1);
            return x * x * (3 - 2 * x);
        }

        /**
         * Returns the point at step k. A k past duration clamps to the destination, so extra calls
         * stay at the destination.
         */
        Vec3 at(int k) {
            double s = Mth.clamp(k / (double) duration, 0, 1);
            double e = smooth(s);
            double x = Mth.lerp(e, from.x, to.x);
            double z = Mth.lerp(e, from.z, to.z);
            double base = Mth.lerp(e, from.y, to.y);
            // Rise to cruise height over the first 22% of the trip, descend over the last 22%.
            double lift = smooth(s / 0.22) * smooth((1 - s) / 0.22);
            return new Vec3(x, base + (cruise - base) * lift, z);
        }
    }

    /** Per-post generation ledger, with last-seen times and vacancy flags. */
    public static final class Roster extends SavedData {
        private static final String NAME = "melmelix_valkyrie_ferry";
        /**
         * Index 0 is post 0 and index 1 is post 1. A gen of 0 means no pair has ever spawned at
         * that post. The seen fields hold game times, and vacant is set by vanish().
         */
        final int[] gen = new int[2];
        final long[] seenRider = new long[2];
        final long[] seenMount = new long[2];
        final boolean[] vacant = new boolean[2];

        static Roster get(ServerLevel level) {
            // The first call creates an empty roster or loads the saved one; later calls return
            // the same instance.
            return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Roster::new,
                    Roster::load, null), NAME);
        }

        private static Roster load(CompoundTag tag, HolderLookup.Provider registries) {
            Roster r = new Roster();
            int[] g = tag.getIntArray("Gen");
            // Copies at most two entries. A missing or short array leaves the remaining gens at 0,
            // which tick() treats as never spawned.
            System.arraycopy(g, 0, r.gen, 0, Math.min(2, g.length));
            return r;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Only the gens persist. After a reload the seen times are 0 and the vacancy flags are
            // false, and tick() turns those zeros into the current time.
            tag.putIntArray("Gen", gen);
            return tag;
        }
    }

    static void tickPegasus(PegasusEntity p) {
        if (!(p.level() instanceof ServerLevel level)) return;
        int post = ferry(p);
        Roster roster = Roster.get(level);
        // Uses the entity's own tickCount, so each pegasus checks its generation once per 100 of
        // its ticks. A mismatch means a newer pair has taken the post.
        if (p.tickCount % 100 == 0) {
            if (p.generation != roster.gen[post]) {
                letGo = true;
                // letGo keeps onMount from cancelling this ejection.
                try { p.ejectPassengers(); } finally { letGo = false; }
                p.discard();
                return;
            }
            roster.seenMount[post] = level.getGameTime();
        }
        Trip trip = p.trip;
        if (trip == null) {
            // A pegasus left flying with no trip has everyone unseated, its flight flags cleared,
            // and is put back on its post.
            if (p.isFlying() || p.noPhysics) {
                setDown(p, null);
                p.fly(false);
                p.noPhysics = false;
                Vec3 at = pegasusPost(post);
                p.teleportTo(at.x, at.y, at.z);
            }
            stand(p, pegasusPost(post), postYaw(post));
            return;
        }
        // Only a leg queued by arrive() has a nonzero waiting count.
        if (trip.waiting > 0) {
            p.setDeltaMovement(Vec3.ZERO); // hold still before flying home
            if (--trip.waiting == 0) {
                // The return leg replaces the queued one, starting from where the pegasus actually
                // stands and carrying no fare.
                p.trip = new Trip(p.position(), pegasusPost(post), false, null);
                p.fly(true);
                p.noPhysics = true;
            }
            return;
        }

        // Advance only while the next position is entity-ticking.
        Vec3 next = trip.at(trip.t + 1);
        // Blocked because the next point is not entity-ticking. With no player aboard, the pair is
        // removed and marked vacant so tick() respawns it at once. With a player aboard, after 400
        // blocked ticks the leg jumps to its end.
        if (!level.isPositionEntityTicking(BlockPos.containing(next))) {
            p.setDeltaMovement(Vec3.ZERO); // wait in place
            if (!hasFare(p)) { // no player aboard: drop the pair so the post respawns
                vanish(p, post);
            } else if (++trip.stalled > 400) { // stalled too long: finish the trip at once
                trip.t = trip.duration;
                p.teleportTo(trip.to.x, trip.to.y, trip.to.z);
                arrive(p, trip, post);
            }
            return;
        }

        trip.t++;
        Vec3 v = next.subtract(p.position()); // exactly one step's displacement
        p.setDeltaMovement(v);
        // 0.01 is 0.1 squared, so horizontal steps under 0.1 blocks, as at the eased start and
        // end, leave the heading unchanged.
        if (v.horizontalDistanceSqr() > 0.01) {
            // 57.2957… is 180/π, converting radians to degrees; subtracting 90 converts the atan2
            // angle to Minecraft yaw. The turn is limited to 12 degrees per tick.
            float yaw = (float) (Mth.atan2(v.z, v.x) * 57.2957763671875) - 90f;
            p.setYRot(Mth.approachDegrees(p.getYRot(), yaw, 12));
            p.yBodyRot = p.getYRot();
            p.yHeadRot = p.getYRot();
        }
        // A wing beat every 10 ticks.
        if (trip.t % 10 == 0) level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.NEUTRAL, 0.8f, 1.3f);
        // The step that reaches duration ends the leg.
        if (trip.t >= trip.duration) arrive(p, trip, post);
    }

    private static boolean hasFare(PegasusEntity p) {
        // Any player counts, whether or not it matches the trip's fare.
        for (Entity e : p.getPassengers()) if (e instanceof ServerPlayer) return true;
        return false;
    }

    private static void vanish(PegasusEntity p, int post) {
        // Setting vacant makes tick() respawn this post on its next pass, without waiting out
        // LOST.
        if (p.level() instanceof ServerLevel level) Roster.get(level).vacant[post] = true;
        letGo = true;
        try {
            // The copy is needed because stopRiding changes the passenger list during the loop.
            for (Entity e : List.copyOf(p.getPassengers())) {
                e.stopRiding();
                if (e instanceof ValkyrieEntity) e.discard(); // the valkyrie goes with her pegasus
            }
        } finally {
            letGo = false;
        }
        p.trip = null;
        p.discard();
    }

    private static void arrive(PegasusEntity p, Trip trip, int post) {
        p.setDeltaMovement(Vec3.ZERO);
        p.fly(false);
        p.noPhysics = false;
        // After an outbound leg, players are set down at the destination while the valkyrie stays
        // seated, and a return leg is queued with a 30-tick pause.
        if (trip.outbound) {
            setDown(p, trip.to);
            Trip rest = new Trip(p.position(), pegasusPost(post), false, null);
            rest.waiting = 30; // pause before flying home
            p.trip = rest;
        } else {
            // After a return leg, the pegasus snaps to its post and facing, every passenger is
            // unseated, and the valkyrie is placed on her own post.
            p.trip = null;
            Vec3 at = pegasusPost(post);
            p.moveTo(at.x, at.y, at.z, postYaw(post), 0);
            letGo = true;
            try {
                for (Entity e : List.copyOf(p.getPassengers())) {
                    e.stopRiding();
                    if (e instanceof ValkyrieEntity v) {
                        Vec3 vp = valkyriePost(post);
                        v.moveTo(vp.x, vp.y, vp.z, postYaw(post), 0);
                    }
                }
            } finally {
                letGo = false;
            }
        }
    }

    /**
     * Players are unseated, teleported 1.5 blocks east of the given spot, and have their fall
     * distance and velocity cleared. When a spot is given, non-players stay aboard; with null,
     * everyone gets off.
     */
    private static void setDown(PegasusEntity p, Vec3 at) {
        letGo = true;
        try {
            for (Entity e : List.copyOf(p.getPassengers())) {
                if (e instanceof ServerPlayer player) {
                    player.stopRiding();
                    if (at != null) {
                        Vec3 off = at.add(1.5, 0, 0);
                        player.teleportTo(off.x, off.y, off.z);
                    }
                    player.resetFallDistance();
                    player.setDeltaMovement(Vec3.ZERO);
                } else if (at == null) {
                    e.stopRiding(); // with no landing spot, everyone gets off
                }
            }
        } finally {
            letGo = false;
        }
    }

    static void tickValkyrie(ValkyrieEntity v) {
        if (!(v.level() instanceof ServerLevel level)) return;
        int post = ferry(v);
        Roster roster = Roster.get(level);
        // Works like the pegasus check. No letGo is needed because onMount ignores non-player
        // riders.
        if (v.tickCount % 100 == 0) {
            if (v.generation != roster.gen[post]) {
                v.stopRiding();
                v.discard();
                return;
            }
            roster.seenRider[post] = level.getGameTime();
        }
        if (v.isPassenger()) {
            // Leaves a pegasus that is neither on a trip nor flying. While the pegasus is on a
            // trip, the valkyrie stays seated.
            if (v.getVehicle() instanceof PegasusEntity p && p.trip == null && !p.isFlying()) v.stopRiding();
            return;
        }
        // While she has a target, she is not pulled back to her post.
        if (v.getTarget() == null) stand(v, valkyriePost(post), postYaw(post));
    }

    /** Keeps a mob at its post: teleports back when far, walks back when near, takes the post's facing when there. */
    private static void stand(PathfinderMob mob, Vec3 post, float yaw) {
        double d = mob.position().distanceToSqr(post);
        // 2304 is 48 squared, so she teleports back beyond 48 blocks and walks back beyond about
        // 1.4 blocks. New paths are requested at most every 20 ticks, and only when navigation is
        // idle.
        if (d > 2304) {
            mob.teleportTo(post.x, post.y, post.z);
        } else if (d > 2) {
            if (mob.tickCount % 20 == 0 && mob.getNavigation().isDone()) {
                mob.getNavigation().moveTo(post.x, post.y, post.z, 1.0);
            }
        } else if (mob.tickCount % 40 == 0 && mob.getNavigation().isDone()) {
            mob.setYRot(yaw);
            mob.yBodyRot = yaw;
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Runs only on the Asgard server level, once every 100 game ticks.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(BifrostAbility.ASGARD)
                || level.getGameTime() % 100 != 0) return;
        Roster roster = Roster.get(level);
        long now = level.getGameTime();
        for (int post = 0; post < 2; post++) {
            Vec3 vp = valkyriePost(post);
            Vec3 pp = pegasusPost(post);
            // Vacancy is judged only while both posts are entity-ticking.
            if (!level.isPositionEntityTicking(BlockPos.containing(vp))
                    || !level.isPositionEntityTicking(BlockPos.containing(pp))) continue;
            int slot = SLOT0 + post;
            int gen = roster.gen[post];
            // The block box at the valkyrie post, grown 32 blocks in each direction; both the
            // valkyrie and the pegasus of the current generation are looked for inside it.
            AABB near = new AABB(BlockPos.containing(vp)).inflate(32);
            if (!level.getEntitiesOfClass(ValkyrieEntity.class, near,
                    e -> e.isAlive() && e.slot() == slot && e.generation == gen).isEmpty()) {
                roster.seenRider[post] = now;
            }
            if (!level.getEntitiesOfClass(PegasusEntity.class, near,
                    e -> e.isAlive() && e.slot() == slot && e.generation == gen).isEmpty()) {
                roster.seenMount[post] = now;
            }
            // Clamping keeps now minus the seen time from ever being negative.
            if (roster.seenRider[post] > now) roster.seenRider[post] = now;
            if (roster.seenMount[post] > now) roster.seenMount[post] = now;
            // A zero, as after a reload, counts as seen now, so a reload alone does not trigger a
            // respawn.
            if (roster.seenRider[post] == 0) roster.seenRider[post] = now;
            if (roster.seenMount[post] == 0) roster.seenMount[post] = now;
            // The vacancy flag is consumed here, so it forces only one respawn.
            boolean never = roster.gen[post] == 0 || roster.vacant[post];
            roster.vacant[post] = false;
            // Both members must have been seen within LOST ticks to keep the pair. For example, a
            // valkyrie seen 1,000 ticks ago and a pegasus seen 1,300 ticks ago trigger a respawn.
            if (!never && now - roster.seenRider[post] <= LOST
                    && now - roster.seenMount[post] <= LOST) continue;
            // The old pair is not removed here; each old entity discards itself on its next
            // 100-tick generation check.
            roster.gen[post]++;
            ValkyrieEntity v = ValkyrieEntity.create(level, slot, vp, postYaw(post));
            v.generation = roster.gen[post];
            PegasusEntity p = PegasusEntity.create(level, slot, pp, postYaw(post));
            p.generation = roster.gen[post];
            level.addFreshEntity(v);
            level.addFreshEntity(p);
            roster.seenRider[post] = now;
            roster.seenMount[post] = now;
            // Marks the roster for saving so the new generation persists.
            roster.setDirty();
        }
    }

    /** Keeps a sneaking player seated while the ferry is in flight. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (letGo || !event.isDismounting()) return;
        // Cancels only a sneaking, live player leaving a ferry pegasus mid-leg on the server.
        // Dismounting during the pause before a return leg is allowed.
        if (!(event.getEntityBeingMounted() instanceof PegasusEntity p) || !p.isFerry()
                || p.trip == null || p.trip.waiting != 0
                || !(event.getEntityMounting() instanceof ServerPlayer player)
                || !player.isAlive() || !player.isShiftKeyDown() || p.level().isClientSide) return;
        event.setCanceled(true);
        player.displayClientMessage(
                Component.translatable("message.melmelix.valkyrie_ferry.hold_on"), true);
    }

    /** Sets a player who logs out aboard a ferry down at its landing spot. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.getVehicle() instanceof PegasusEntity p) || !p.isFerry()) return;
        // On an outbound leg the player goes to its destination; otherwise the player goes to the
        // landing spot at the pegasus's own post.
        Vec3 at = p.trip != null && p.trip.outbound ? p.trip.to : landing(ferry(p));
        letGo = true;
        try {
            player.stopRiding();
        } finally {
            letGo = false;
        }
        // The 1.5-block east offset matches the one setDown uses.
        player.moveTo(at.x + 1.5, at.y, at.z, player.getYRot(), player.getXRot());
        player.resetFallDistance();
        // The outbound trip no longer carries its fare.
        if (p.trip != null && p.trip.outbound && p.trip.waiting == 0) p.trip.fare = null;
    }
}
