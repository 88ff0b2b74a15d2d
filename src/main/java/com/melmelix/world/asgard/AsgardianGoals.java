/*
 * Drives the idle behaviour of Asgardian NPCs through three AI goals, each gated by the NPC's roam
 * value: positive roam marks a stationed worker, -1 and -2 mark travellers, and -3 marks an
 * escort. Work scans around the NPC's post in pick for a station, an animal or a sparring mate. It
 * then walks there in start and in the first phase of tick, plays timed swings, sounds and
 * particles while working, and in stop restores the action, the held item and the partner. Travel
 * picks a far destination, moves toward it in legs of at most 28 blocks, and sets a dwell time
 * when it stops. Escort trails a nearby roam -2 leader, and after searching too long without one
 * it turns its own NPC into a roam -2 traveller.
 */
package com.melmelix.world.asgard;

import com.melmelix.world.asgard.gen.AsgardLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only the nested goals and one helper; the private constructor keeps it from being
 * instantiated.
 */
final class AsgardianGoals {
    private AsgardianGoals() {}

    /** A free two-block spot with solid ground beside {@code at}, preferring the side nearest {@code near}. */
    static BlockPos standBeside(ServerLevel level, BlockPos at, Vec3 near) {
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos p = at.relative(d);
            // A spot qualifies only if the feet and head blocks have empty collision shapes and
            // the block below does not, so the NPC fits standing on solid ground.
            if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                    && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) {
                // Squared distance is enough for comparing; on a tie the direction met first in
                // the horizontal iteration order is kept.
                double d2 = near.distanceToSqr(Vec3.atBottomCenterOf(p));
                if (d2 < bd) { bd = d2; best = p; }
            }
        }
        // Null when none of the four neighbours is free, which start turns into an immediate
        // abort.
        return best;
    }

    /**
     * Works a nearby station with a visible action: smiths use anvils, furnaces
     * and grindstones; farmers feed animals or tend crops; warriors and knights
     * spar with each other or train at practice targets.
     */
    static final class Work extends Goal {
        static final int SHOPKEEPER = 2;
        private final AsgardianEntity npc;
        /**
         * Block being worked: the station block for smith acts, the crop for tending, the target
         * block for aiming or striking; it is left null by pick for feeding and sparring.
         */
        private BlockPos station;
        private Animal animal;
        private AsgardianEntity partner;
        /**
         * Where the NPC walks before working; start sets it for each act and tick keeps it on the
         * animal while feeding.
         */
        private Vec3 stand;
        /**
         * act holds one of the AsgardianEntity ACT_ codes chosen in pick; timer counts work ticks
         * down and is set to -1 when no standing spot exists; walking counts approach ticks.
         */
        private int act, timer, walking;
        /**
         * False during the approach, true once the NPC has reached its spot and taken up the
         * action.
         */
        private boolean working;
        /**
         * Main-hand item saved by hold, so stop can put it back after a bow or wheat was swapped
         * in.
         */
        private net.minecraft.world.item.ItemStack held = net.minecraft.world.item.ItemStack.EMPTY;

        Work(AsgardianEntity npc) {
            this.npc = npc;
            // Claiming MOVE and LOOK keeps other goals that use those controls from running at the
            // same time.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every game tick keeps the modulo-timed swings and sounds in tick in step
            // with the countdown.
            return true;
        }

        /** Kinds that work a station; roaming NPCs never do. */
        private boolean worker() {
            AsgardianEntity.Kind k = npc.kind();
            // Roam of zero or below rules the NPC out; 1 or 2 admits only blacksmiths; larger
            // values also admit farmers, warriors and training-hall knights.
            if (npc.roam <= 0) return false;
            if (npc.roam <= 2) return k == AsgardianEntity.Kind.BLACKSMITH;
            // && binds tighter than ||, so the trainingKnight check applies only to the KNIGHT
            // alternative.
            return k == AsgardianEntity.Kind.BLACKSMITH || k == AsgardianEntity.Kind.FARMER
                    || k == AsgardianEntity.Kind.WARRIOR || k == AsgardianEntity.Kind.KNIGHT && trainingKnight(npc);
        }

        /** A stationed knight whose post lies in the training hall. */
        static boolean trainingKnight(AsgardianEntity e) {
            // Needs positive roam and a post, then asks the palace layout whether the post's x and
            // z lie in the training hall; it also filters sparring mates in pick.
            return e.kind() == AsgardianEntity.Kind.KNIGHT && e.roam > 0 && e.post() != null
                    && com.melmelix.world.asgard.gen.PalacePieces.inTrainingHall(e.post().x, e.post().z);
        }

        @Override
        public boolean canUse() {
            // Summoned, trading or already-acting NPCs are skipped, so this goal never overrides
            // another action.
            if (!worker() || npc.summoned() || npc.isTrading() || npc.action() != AsgardianEntity.ACT_NONE) return false;
            // A 1-in-60 roll per check keeps work starts rare, and every search needs the post as
            // its anchor.
            if (npc.getRandom().nextInt(60) != 0 || npc.post() == null) return false;
            // pick fills station, animal or partner and act as side effects, and start relies on
            // them.
            return pick();
        }

        /** Choose a spot to work — actions chosen by what's actually near. */
        private boolean pick() {
            ServerLevel level = (ServerLevel) npc.level();
            // Searches centre on the post rather than the NPC's current position, so workers keep
            // to stations near home.
            BlockPos home = BlockPos.containing(npc.post());
            // Clears the previous run's choices so a stale target cannot carry over.
            station = null; animal = null; partner = null;
            switch (npc.kind()) {
                case BLACKSMITH -> {
                    List<BlockPos> found = new ArrayList<>();
                    // Example: roam 2 scans a 7×6×7 box (x and z from -3 to +3, y from -2 to +3);
                    // roam 3 or more scans 17×6×17.
                    int reach = npc.roam <= 2 ? 3 : 8; // shopkeeper confined to the shop itself
                    // betweenClosed reuses one mutable position, so each hit is copied with
                    // immutable before being stored.
                    for (BlockPos p : BlockPos.betweenClosed(home.offset(-reach, -2, -reach), home.offset(reach, 3, reach))) {
                        BlockState s = level.getBlockState(p);
                        if (s.is(BlockTags.ANVIL) || s.is(Blocks.BLAST_FURNACE) || s.is(Blocks.FURNACE)
                                || s.is(Blocks.GRINDSTONE) || s.is(Blocks.SMITHING_TABLE)) found.add(p.immutable());
                    }
                    if (found.isEmpty()) return false;
                    station = found.get(npc.getRandom().nextInt(found.size()));
                    BlockState s = level.getBlockState(station);
                    // Anvils and smithing tables give hammering, grindstones give grinding, and
                    // the remaining matches (furnace, blast furnace) give stoking.
                    act = s.is(BlockTags.ANVIL) || s.is(Blocks.SMITHING_TABLE) ? AsgardianEntity.ACT_HAMMER
                            : s.is(Blocks.GRINDSTONE) ? AsgardianEntity.ACT_GRIND : AsgardianEntity.ACT_STOKE;
                }
                case FARMER -> {
                    // Only living animals within 14 blocks horizontally and 4 vertically of the
                    // post's block count.
                    List<Animal> beasts = level.getEntitiesOfClass(Animal.class,
                            new AABB(home).inflate(14, 4, 14), LivingEntity::isAlive);
                    // Even with animals near, a coin flip can send the farmer to crops instead;
                    // with no animals, crops are the only option.
                    if (!beasts.isEmpty() && npc.getRandom().nextBoolean()) {
                        animal = beasts.get(npc.getRandom().nextInt(beasts.size()));
                        act = AsgardianEntity.ACT_FEED;
                    } else {
                        // Up to 24 random columns are probed; nextInt(25) - 12 spans -12 to +12 on
                        // each axis around the post.
                        for (int i = 0; i < 24 && station == null; i++) {
                            BlockPos p = home.offset(npc.getRandom().nextInt(25) - 12, 0,
                                    npc.getRandom().nextInt(25) - 12);
                            // Each column is checked from two below to two above the post's
                            // height, and the lowest crop found wins.
                            for (int dy = -2; dy <= 2; dy++)
                                if (level.getBlockState(p.above(dy)).getBlock() instanceof CropBlock) {
                                    station = p.above(dy);
                                    break;
                                }
                        }
                        // No crop after 24 tries means no work this time.
                        if (station == null) return false;
                        act = AsgardianEntity.ACT_TEND;
                    }
                }
                case WARRIOR, KNIGHT -> {
                    boolean knight = npc.kind() == AsgardianEntity.Kind.KNIGHT;
                    // Mates must be of the same kind, idle, not summoned or trading, with roam
                    // above 2; knights must also be stationed in the training hall.
                    List<AsgardianEntity> mates = level.getEntitiesOfClass(AsgardianEntity.class,
                            npc.getBoundingBox().inflate(10), e -> e != npc
                                    && e.kind() == npc.kind() && !e.summoned()
                                    && e.action() == AsgardianEntity.ACT_NONE
                                    && e.roam > 2 && !e.isTrading() && (!knight || trainingKnight(e)));
                    // Knights pick a random sparring partner, warriors the first one found.
                    if (!mates.isEmpty() && npc.getRandom().nextBoolean()) {
                        partner = mates.get(knight ? npc.getRandom().nextInt(mates.size()) : 0);
                        act = AsgardianEntity.ACT_SPAR;
                    } else {
                        // Warriors take the first practice target found; knights choose among all of them.
                        java.util.List<BlockPos> targets = new ArrayList<>();
                        // Targets are sought in a 25×5×25 box around the post, from one below to
                        // three above.
                        for (BlockPos p : BlockPos.betweenClosed(home.offset(-12, -1, -12), home.offset(12, 3, 12)))
                            if (level.getBlockState(p).is(Blocks.TARGET)) {
                                targets.add(p.immutable());
                                // Stopping after the first hit leaves warriors a single-element
                                // list, so the random pick below always returns that one target
                                // for them.
                                if (!knight) break;
                            }
                        if (targets.isEmpty()) return false;
                        station = targets.get(npc.getRandom().nextInt(targets.size()));
                        // Knights strike in melee; warriors shoot, using the bow that hold swaps
                        // in.
                        act = knight ? AsgardianEntity.ACT_STRIKE : AsgardianEntity.ACT_AIM;
                    }
                }
                // Other kinds have nothing to work.
                default -> { return false; }
            }
            return true;
        }

        @Override
        public void start() {
            ServerLevel level = (ServerLevel) npc.level();
            // Resets per-run progress; pick only chose the act and its target.
            working = false;
            walking = 0;
            timer = 0;
            // Feeding aims at the animal's current position; tick keeps updating it as the animal
            // moves.
            if (act == AsgardianEntity.ACT_FEED) stand = animal.position();
            else if (act == AsgardianEntity.ACT_SPAR) {
                // Example: NPC at x=0 and partner at x=4 give mid x=2 and dir (1,0,0), so the NPC
                // heads to x=0.7 and the partner to x=3.3, 2.6 blocks apart.
                Vec3 mid = npc.position().add(partner.position()).scale(0.5);
                // The vertical difference is dropped so the pair face off along a level line.
                Vec3 dir = partner.position().subtract(npc.position()).multiply(1, 0, 1);
                // Nearly coincident positions would normalize a tiny vector, so a fixed +x
                // direction is used instead.
                dir = dir.lengthSqr() < 1.0E-3 ? new Vec3(1, 0, 0) : dir.normalize();
                stand = mid.subtract(dir.scale(1.3)); // drill partners stand facing off
                Vec3 theirs = mid.add(dir.scale(1.3));
                partner.getNavigation().moveTo(theirs.x, theirs.y, theirs.z, 0.5);
                // Both NPCs are marked as sparring and linked by UUID so they form one bout; stop
                // clears both sides.
                partner.setAction(AsgardianEntity.ACT_SPAR);
                partner.sparWith = npc.getUUID();
                npc.setAction(AsgardianEntity.ACT_SPAR);
                npc.sparWith = partner.getUUID();
            } else if (act == AsgardianEntity.ACT_AIM) {
                // Shoot from seven blocks off the target
                Vec3 t = Vec3.atCenterOf(station);
                // Points from the target back toward the NPC, so the NPC keeps to the side it came
                // from.
                Vec3 away = npc.position().subtract(t).multiply(1, 0, 1);
                away = away.lengthSqr() < 1.0E-3 ? new Vec3(0, 0, 1) : away.normalize();
                // Example: target centre (0.5, y, 0.5) with the NPC due +z gives a stand point at
                // (0.5, y, 7.5).
                stand = t.add(away.scale(7.0));
                // Uses the NPC's own height instead of the target's centre height.
                stand = new Vec3(stand.x, npc.getY(), stand.z);
            } else if (act == AsgardianEntity.ACT_STRIKE) {
                // Stand within sword reach of the target
                Vec3 t = Vec3.atCenterOf(station);
                Vec3 away = npc.position().subtract(t).multiply(1, 0, 1);
                away = away.lengthSqr() < 1.0E-3 ? new Vec3(0, 0, 1) : away.normalize();
                // 1.7 blocks out from the target's centre on the NPC's side, at the NPC's current
                // height.
                stand = new Vec3(t.x + away.x * 1.7, npc.getY(), t.z + away.z * 1.7);
            } else if (act == AsgardianEntity.ACT_TEND) {
                // Tending walks onto the crop block itself.
                stand = Vec3.atBottomCenterOf(station);
            } else {
                // Smith stations get the free side spot nearest the NPC.
                BlockPos at = standBeside(level, station, npc.position());
                if (at == null) {
                    // A timer of -1 makes canContinueToUse fail on its first check, ending the
                    // goal without moving.
                    timer = -1;
                    return;
                }
                stand = Vec3.atBottomCenterOf(at);
            }
            // Speed factor 0.5 is used for every approach and repath in this goal.
            npc.getNavigation().moveTo(stand.x, stand.y, stand.z, 0.5);
        }

        @Override
        public boolean canContinueToUse() {
            // A negative timer flags a failed start, and trading always interrupts work.
            if (timer < 0 || npc.isTrading()) return false;
            // While still approaching, any action set on the NPC cancels the goal; sparring is
            // exempt because start already set ACT_SPAR on the NPC itself.
            if (!working && act != AsgardianEntity.ACT_SPAR && npc.action() != AsgardianEntity.ACT_NONE) return false;
            if (act == AsgardianEntity.ACT_FEED && (animal == null || !animal.isAlive())) return false;
            if (act == AsgardianEntity.ACT_SPAR && (partner == null || !partner.isAlive()
                    || partner.isTrading())) return false;
            // Work lasts while the countdown stays positive; the approach is abandoned after 240
            // ticks of walking.
            return working ? timer > 0 : walking < 240;
        }

        @Override
        public void tick() {
            ServerLevel level = (ServerLevel) npc.level();
            // Same exemption as canContinueToUse: sparring NPCs keep approaching although their
            // action is already set.
            if (!working && act != AsgardianEntity.ACT_SPAR && npc.action() != AsgardianEntity.ACT_NONE) return;
            if (!working) {
                walking++;
                if (act == AsgardianEntity.ACT_FEED) {
                    stand = animal.position(); // track the moving animal
                    // The path to the moving animal is recomputed only every 20 ticks, while stand
                    // follows it every tick.
                    if (walking % 20 == 0) npc.getNavigation().moveTo(animal, 0.5);
                }
                // These are squared distances: 9 allows 3 blocks for aiming, 5 about 2.2 for
                // feeding, and 3 about 1.7 for everything else.
                double reach = act == AsgardianEntity.ACT_AIM ? 9.0 : act == AsgardianEntity.ACT_FEED ? 5.0 : 3.0;
                // If navigation has ended after more than 60 ticks, the NPC settles for four times
                // the squared reach, that is twice the distance.
                if (npc.position().distanceToSqr(stand) < reach
                        || (npc.getNavigation().isDone() && walking > 60
                                && npc.position().distanceToSqr(stand) < reach * 4.0)) {
                    working = true;
                    // Work lasts 120 to 259 ticks.
                    timer = 120 + npc.getRandom().nextInt(140);
                    npc.getNavigation().stop();
                    // Setting the action publishes the act on the entity; hold then swaps in the
                    // tool for aiming or feeding.
                    npc.setAction(act);
                    hold();
                }
                return;
            }
            // The countdown ends the goal at zero through canContinueToUse, and the decremented
            // value also sets the cadence below.
            timer--;
            // Feeding and sparring look at the other entity's eyes; block acts look at the block's
            // centre.
            Vec3 look = act == AsgardianEntity.ACT_FEED ? animal.getEyePosition()
                    : act == AsgardianEntity.ACT_SPAR ? partner.getEyePosition() : Vec3.atCenterOf(station);
            npc.getLookControl().setLookAt(look.x, look.y, look.z, 30.0f, 30.0f);
            // Navigation is stopped every tick so the NPC stays put while working.
            npc.getNavigation().stop();
            int t = timer;
            switch (act) {
                case AsgardianEntity.ACT_HAMMER -> { // smith: hammer the anvil
                    // Example: with timer 240 the blows land at 240, 228, 216 and onward, one
                    // every 12 ticks.
                    if (t % 12 == 0) {
                        npc.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                        // The station is read again each blow, so the sound matches whatever block
                        // stands there now.
                        boolean anvil = level.getBlockState(station).is(BlockTags.ANVIL);
                        sound(anvil ? SoundEvents.ANVIL_USE : SoundEvents.SMITHING_TABLE_USE,
                                0.35f, 0.9f + npc.getRandom().nextFloat() * 0.3f);
                        burst(ParticleTypes.CRIT, Vec3.atCenterOf(station).add(0, 0.6, 0), 4);
                    }
                }
                case AsgardianEntity.ACT_STOKE -> { // smith: stoking the furnace
                    if (t % 20 == 0) {
                        npc.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                        sound(SoundEvents.BLASTFURNACE_FIRE_CRACKLE, 0.6f, 1.0f);
                        burst(ParticleTypes.FLAME, Vec3.atCenterOf(station), 4);
                        burst(ParticleTypes.SMOKE, Vec3.atCenterOf(station).add(0, 0.6, 0), 4);
                    }
                }
                case AsgardianEntity.ACT_GRIND -> { // smith: grinding an edge
                    if (t % 16 == 0) {
                        npc.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                        sound(SoundEvents.GRINDSTONE_USE, 0.4f, 1.0f);
                        burst(ParticleTypes.ELECTRIC_SPARK, Vec3.atCenterOf(station).add(0, 0.4, 0), 5);
                    }
                }
                case AsgardianEntity.ACT_FEED -> { // farmer: feeding the animal
                    // The animal is turned toward the farmer and held still for the whole feeding.
                    animal.getLookControl().setLookAt(npc, 30.0f, 30.0f);
                    animal.getNavigation().stop();
                    if (t % 25 == 0) {
                        npc.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                        sound(SoundEvents.GENERIC_EAT, 0.3f, 1.2f);
                        burst(ParticleTypes.HEART, animal.getEyePosition().add(0, 0.4, 0), 1);
                    }
                }
                case AsgardianEntity.ACT_TEND -> { // farmer: planting
                    if (t % 25 == 0) {
                        npc.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                        sound(SoundEvents.CROP_PLANTED, 0.4f, 1.0f);
                        burst(ParticleTypes.HAPPY_VILLAGER, Vec3.atCenterOf(station), 3);
                    }
                }
                case AsgardianEntity.ACT_SPAR -> { // warrior/knight: a sparring bout
                    partner.getLookControl().setLookAt(npc, 30.0f, 30.0f);
                    partner.getNavigation().stop();
                    if (t % 14 == 0) {
                        // Swingers alternate by 14-tick beat: at t=28 the beat is 2, so the NPC
                        // swings; at t=14 the beat is 1, so the partner does.
                        AsgardianEntity striker = (t / 14) % 2 == 0 ? npc : partner;
                        striker.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                        // On average one swing in three plays a shield block and the rest a sweep.
                        sound(npc.getRandom().nextInt(3) == 0
                                ? SoundEvents.SHIELD_BLOCK : SoundEvents.PLAYER_ATTACK_SWEEP,
                                0.4f, 0.9f + npc.getRandom().nextFloat() * 0.3f);
                        burst(ParticleTypes.SWEEP_ATTACK,
                                npc.position().add(partner.position()).scale(0.5).add(0, 1.2, 0), 1);
                    }
                }
                case AsgardianEntity.ACT_AIM -> { // warrior: shooting at the practice target
                    if (t % 40 == 0) {
                        Vec3 from = npc.getEyePosition().subtract(0, 0.2, 0);
                        Vec3 to = Vec3.atCenterOf(station);
                        sound(SoundEvents.ARROW_SHOOT, 0.4f, 1.1f);
                        // Ten crit particles, at tenths of the way from just below the eye to the
                        // target's centre, draw the arrow's path; no arrow entity is spawned.
                        for (int i = 1; i <= 10; i++) { // trace the shaft's flight
                            Vec3 p = from.lerp(to, i / 10.0);
                            level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                        }
                        // The hit sound plays at the target rather than at the NPC.
                        level.playSound(null, to.x, to.y, to.z,
                                SoundEvents.ARROW_HIT, SoundSource.NEUTRAL, 0.4f, 1.0f);
                    }
                }
                case AsgardianEntity.ACT_STRIKE -> { // knight: striking the practice target
                    // Two blows per 30-tick cycle, at remainders 0 and 12, give a quick double
                    // strike followed by an 18-tick pause.
                    if (t % 30 == 0 || t % 30 == 12) {
                        npc.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                        sound(npc.getRandom().nextBoolean()
                                ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                                0.35f, 0.9f + npc.getRandom().nextFloat() * 0.2f);
                        burst(ParticleTypes.CRIT, Vec3.atCenterOf(station), 3);
                    }
                }
                default -> {}
            }
        }

        private void hold() {
            // Only aiming (the mod's bow) and feeding (wheat) swap the main hand; other acts keep
            // whatever is held.
            net.minecraft.world.item.ItemStack tool = act == AsgardianEntity.ACT_AIM
                    ? new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.URU_BOW.get())
                    : act == AsgardianEntity.ACT_FEED ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WHEAT)
                    : net.minecraft.world.item.ItemStack.EMPTY;
            if (!tool.isEmpty()) {
                // Saves the current item so stop can restore it.
                held = npc.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND);
                npc.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, tool);
            }
        }

        @Override
        public void stop() {
            // Sparring set ACT_SPAR in start, so it is cleared even if the pair never began
            // working.
            if (working || act == AsgardianEntity.ACT_SPAR) npc.setAction(AsgardianEntity.ACT_NONE);
            // Restores the hand only where hold ran, that is after work began for feeding or
            // aiming.
            if (working && (act == AsgardianEntity.ACT_FEED || act == AsgardianEntity.ACT_AIM)) {
                npc.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, held);
                held = net.minecraft.world.item.ItemStack.EMPTY;
            }
            // The partner is released only while still sparring, so an action it has since taken
            // up is left alone.
            if (partner != null && partner.action() == AsgardianEntity.ACT_SPAR) {
                partner.setAction(AsgardianEntity.ACT_NONE);
                partner.sparWith = null;
            }
            if (act == AsgardianEntity.ACT_SPAR) npc.sparWith = null;
            // station and act stay set; the next pick overwrites them.
            partner = null;
            animal = null;
            working = false;
        }

        private void sound(SoundEvent s, float vol, float pitch) {
            // Passing null as the player lets every nearby listener hear the sound at the NPC's
            // position.
            npc.level().playSound(null, npc.getX(), npc.getY(), npc.getZ(), s, SoundSource.NEUTRAL, vol, pitch);
        }

        /**
         * Spreads n particles by 0.2, 0.15 and 0.2 blocks on x, y and z at speed 0.02.
         */
        private void burst(net.minecraft.core.particles.ParticleOptions p, Vec3 at, int n) {
            ((ServerLevel) npc.level()).sendParticles(p, at.x, at.y, at.z, n, 0.2, 0.15, 0.2, 0.02);
        }
    }

    /**
     * Walks a roaming Asgardian to a distant spot in bounded hops: merchants
     * ({@code roam == -1}) between gatherings, {@code roam == -2} NPCs to random
     * city ground further out. A dwell time follows each journey.
     */
    static final class Travel extends Goal {
        private final AsgardianEntity npc;
        /**
         * Final goal of the journey; each hop aims at most 28 blocks toward it.
         */
        private Vec3 dest;
        /**
         * stuck adds up ticks of little movement; clock counts ticks to pace the stuck check.
         */
        private int stuck, clock;
        /**
         * Position at the last stuck check, compared against the current one.
         */
        private Vec3 last;

        Travel(AsgardianEntity npc) {
            this.npc = npc;
            // Only MOVE is claimed, so looking goals may still run during travel.
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            // Only roam -1 and -2 travel, and only once the dwell from the last journey is no
            // longer positive.
            if ((npc.roam != -1 && npc.roam != -2) || npc.dwell > 0 || npc.isTrading()) return false;
            // Having a target blocks travel, and a 1-in-30 roll spaces out attempts.
            if (npc.getTarget() != null || npc.getRandom().nextInt(30) != 0) return false;
            // A null choice leaves the goal idle until a later roll.
            dest = choose();
            return dest != null;
        }

        /** Merchants head for a gathering; other travellers for city ground 40 to 90 blocks away. */
        private Vec3 choose() {
            Vec3 at = npc.position();
            if (npc.roam == -2) {
                for (int i = 0; i < 12; i++) {
                    // Example: an angle of 0 with d 40 puts the point 40 blocks along +x at the
                    // same z.
                    double a = npc.getRandom().nextDouble() * Math.PI * 2;
                    // d spans 40 to just under 90 blocks.
                    double d = 40 + npc.getRandom().nextDouble() * 50;
                    int x = (int) Math.floor(at.x + Math.cos(a) * d);
                    int z = (int) Math.floor(at.z + Math.sin(a) * d);
                    // Up to 12 random points are tried; only city ground is accepted, with y taken
                    // from the terrain's standing height.
                    if (com.melmelix.world.asgard.gen.Terrain.isCityGround(x, z))
                        return new Vec3(x + 0.5, com.melmelix.world.asgard.gen.Terrain.standY(x, z), z + 0.5);
                }
                return null;
            }
            // Tradesmen range farther than other merchants
            double range = npc.kind() == AsgardianEntity.Kind.TRADESMAN ? 260 : 120;
            List<int[]> near = new ArrayList<>();
            for (int[] g : AsgardLayout.get().gatherings()) {
                // The first two entries of each gathering serve as x and z; gatherings within 20
                // blocks are skipped so the merchant moves on.
                double d = Math.hypot(g[0] - at.x, g[1] - at.z);
                if (d > 20 && d < range) near.add(g);
            }
            if (near.isEmpty()) return null;
            int[] g = near.get(npc.getRandom().nextInt(near.size()));
            // Jitters the arrival point by -4 to +4 on each axis.
            int x = g[0] + npc.getRandom().nextInt(9) - 4;
            int z = g[1] + npc.getRandom().nextInt(9) - 4;
            // If the jittered spot is not city ground the attempt fails instead of retrying.
            return com.melmelix.world.asgard.gen.Terrain.isCityGround(x, z)
                    ? new Vec3(x + 0.5, com.melmelix.world.asgard.gen.Terrain.standY(x, z), z + 0.5) : null;
        }

        /**
         * Longest horizontal distance of one navigation leg.
         */
        private static final int HOP = 28;

        @Override
        public void start() {
            stuck = 0;
            // Seeds the stuck check with the starting position.
            last = npc.position();
            hop();
        }

        /** Walks one bounded hop toward the destination; re-called as hops complete. */
        private void hop() {
            Vec3 at = npc.position();
            Vec3 to = dest.subtract(at).multiply(1, 0, 1);
            // Example: with dest 100 blocks away the step lands 28 blocks toward it; within 28
            // blocks the leg goes straight to dest.
            Vec3 step = to.length() <= HOP ? dest : at.add(to.normalize().scale(HOP));
            int x = (int) Math.floor(step.x), z = (int) Math.floor(step.z);
            // A step point off city ground is replaced by dest itself, so that leg aims at the
            // whole destination.
            if (!com.melmelix.world.asgard.gen.Terrain.isCityGround(x, z)) step = dest;
            double speed = npc.roam == -2 ? 0.5 : 0.45;
            int sx = (int) Math.floor(step.x), sz = (int) Math.floor(step.z);
            // Height comes from the terrain's standing height at the step column, since a partial
            // step keeps the NPC's own y.
            npc.getNavigation().moveTo(step.x, com.melmelix.world.asgard.gen.Terrain.standY(sx, sz), step.z, speed);
        }

        @Override
        public boolean canContinueToUse() {
            // Ends within 3 blocks of dest (squared 9), after 160 ticks stuck, on trading or on
            // gaining a target.
            return dest != null && stuck < 160 && !npc.isTrading()
                    && npc.getTarget() == null && npc.position().distanceToSqr(dest) > 9.0;
        }

        @Override
        public void tick() {
            if (++clock % 20 == 0) {
                // Every 20 ticks, moving less than 1 block adds 20 to stuck and any larger move
                // resets it, so 8 still checks in a row end the journey.
                stuck = npc.position().distanceToSqr(last) < 1.0 ? stuck + 20 : 0;
                last = npc.position();
            }
            // Navigation being done means the leg ended or failed; a new leg starts from wherever
            // the NPC now stands.
            if (npc.getNavigation().isDone()) hop();
        }

        @Override
        public void stop() {
            npc.getNavigation().stop();
            boolean merchant = npc.roam == -1;
            // Merchants dwell 500 to 1399 ticks and other travellers 120 to 319; canUse waits
            // while dwell is positive.
            npc.dwell = merchant ? 500 + npc.getRandom().nextInt(900) : 120 + npc.getRandom().nextInt(200);
            dest = null;
        }
    }

    /** NPCs with {@code roam == -3} follow a nearby {@code roam == -2} leader; alone too long, they travel on their own. */
    static final class Escort extends Goal {
        private final AsgardianEntity npc;
        private AsgardianEntity leader;
        /**
         * alone counts failed searches, looked throttles searching, and clock paces repathing.
         */
        private int alone, clock, looked;

        Escort(AsgardianEntity npc) {
            this.npc = npc;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            if (npc.roam != -3 || npc.getTarget() != null) return false;
            // A dead leader, or one farther than 48 blocks, is dropped and a new one sought.
            if (leader == null || !leader.isAlive() || leader.distanceToSqr(npc) > 48 * 48) {
                leader = null;
                // Searches run only on every 20th canUse call made without a leader.
                if (++looked % 20 == 0) {
                    List<AsgardianEntity> ls = npc.level().getEntitiesOfClass(AsgardianEntity.class,
                            npc.getBoundingBox().inflate(24), e -> e.roam == -2);
                    // Takes the first roam -2 NPC within 24 blocks, in whatever order the level
                    // returns them.
                    leader = ls.isEmpty() ? null : ls.get(0);
                    if (leader != null) alone = 0;
                    else if (++alone > 15) npc.roam = -2; // no leader found for long: travel alone
                }
            }
            // Starts following only beyond 3 blocks, and canContinueToUse keeps following until
            // within about 2.45 blocks, leaving a gap between starting and stopping.
            return leader != null && npc.distanceToSqr(leader) > 9.0;
        }

        @Override
        public boolean canContinueToUse() {
            return leader != null && leader.isAlive() && npc.getTarget() == null
                    && npc.distanceToSqr(leader) > 6.0;
        }

        @Override
        public void tick() {
            // Repaths toward the leader on ticks 1, 11, 21 and onward, at speed 0.6.
            if (++clock % 10 == 1) npc.getNavigation().moveTo(leader, 0.6);
        }
    }
}
