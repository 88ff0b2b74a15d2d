/*
 * Runs the server side of the Chronopolis site in the quantum realm level. A saved per-level flag
 * records whether the guardian is defeated. Every fifth server tick, a tick handler checks players
 * near the site to fire one-off dialogue, mute comms during a fight and schedule distant clangs
 * above the lab. Prop use hands out the helmet and, once the flag is set, the device. beginReveal
 * creates a Reveal that the tick handler advances every tick until it returns false; the Reveal
 * scripts the guardian's drop, a camera path, a light flicker and the guardian waking. The static
 * reveal and clang schedule are shared by all players and are cleared when the server stops.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.story.BeyondSite;
import com.melmelix.quantum.story.Comms;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quantum.story.Stranding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server side of the Chronopolis site: saved state, area triggers and
 * their dialogue, prop use, and the guardian's reveal and fight.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Chronopolis {

    private Chronopolis() {}

    /** The signal device's position at the site. */
    public static BlockPos signalTarget() {
        // BeyondSite.device() is read as an x, y, z array.
        int[] d = BeyondSite.device();
        return new BlockPos(d[0], d[1], d[2]);
    }

    /** Saved compound state: whether the guardian is defeated. */
    static final class State extends SavedData {
        /**
         * Starts false for a new State, and also for saved data that lacks the key, since
         * getBoolean yields false for a missing tag.
         */
        boolean defeated;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("defeated", defeated);
            return tag;
        }
        /**
         * Factory read side: rebuilds the flag from the tag written by save.
         */
        static State read(CompoundTag tag, HolderLookup.Provider registries) {
            State s = new State();
            s.defeated = tag.getBoolean("defeated");
            return s;
        }
    }

    static State state(ServerLevel level) {
        // Fetches the State stored under "melmelix_chronopolis" in this level's data storage,
        // creating a fresh undefeated one on first use. The null third factory argument applies no
        // data fixer type. Callers must call setDirty after changing the State or the change is
        // not written out.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(State::new, State::read, null),
            "melmelix_chronopolis");
    }

    public static boolean defeated(ServerLevel level) {
        // A null level counts as not defeated.
        return level != null && state(level).defeated;
    }

    static boolean story(ServerPlayer p) {
        // Dialogue is suppressed when story mode is off or the player has no server reference.
        return p.server != null && !com.melmelix.quest.StoryMode.off(p.server);
    }

    static void say(ServerPlayer p, String once, int noise, int lines) {
        // Stranded players and servers with story mode off get no dialogue.
        if (!story(p) || QuantumQuest.stranded(p)) return;
        String[] keys = new String[lines];
        // Builds keys numbered from zero. For example, say(p, "cell", 2, 3) produces
        // comms.melmelix.chrono.cell.0 through .2 and passes the id chrono_cell with noise 2 to
        // Comms.callOnce.
        for (int i = 0; i < lines; i++) keys[i] = "comms.melmelix.chrono." + once + "." + i;
        Comms.callOnce(p, "chrono_" + once, "banner", noise, keys);
    }

    // ---- compound tick: triggers, the reveal, fight quiet ----------------

    public static final String MARK_TAKEN = "qm.signal_taken";
    static final String K = "comms.melmelix.chrono.";
    /**
     * Per-player tick at which the next distant clang is due; entries stay until the server stops.
     */
    private static final java.util.Map<java.util.UUID, Integer> NEXT_CLANG = new java.util.HashMap<>();
    /**
     * The single running reveal scene, or null; it is shared across all players, so only one scene
     * runs at a time.
     */
    private static Reveal reveal;
    /** Ticks of comms silence while the fight runs. */
    static final int FIGHT_QUIET = 40;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        ServerLevel level = QuantumRealm.level(e.getServer());
        if (level == null) return;
        // The reveal advances every tick, before the five-tick throttle below, and is dropped once
        // its tick returns false.
        if (reveal != null && !reveal.tick()) reveal = null;

        int tick = e.getServer().getTickCount();
        if (tick % 5 != 0) return;
        for (ServerPlayer p : level.players()) {
            // Skips spectators, players more than 16 blocks from the site, and players for whom
            // the city is not open.
            if (p.isSpectator() || !BeyondSite.near(p.getX(), p.getZ(), 16)) continue;
            if (!QuantumQuest.cityOpen(p)) continue;
            // Whether the player holds the guardian mark; clangs stop once they do.
            boolean killed = QuantumQuest.has(p, "qm.guardian");
            double x = p.getX(), y = p.getY(), z = p.getZ();

            // Gated triggers speak only when QuantumQuest.mark returns true for their mark. Hall
            // and holding call say on every pass while the player is inside, leaving repeats to
            // Comms.callOnce.
            if (BeyondSite.found(x, z) && QuantumQuest.mark(p, "qm.chrono"))
                say(p, "arrive", 1, 3);
            if (BeyondSite.inMain(x, y, z)) say(p, "hall", 1, 2);
            if (BeyondSite.inHolding(x, y, z)) say(p, "holding", 2, 2);
            if (BeyondSite.inPymCell(x, y, z) && QuantumQuest.mark(p, "qm.cell"))
                say(p, "cell", 2, 3);

            if (BeyondSite.inLab(x, y, z)) {
                // Re-applied on each five-tick pass while fightOn holds, so one 40-tick quiet
                // spans several passes.
                if (fightOn(level)) Comms.quiet(p, FIGHT_QUIET);
                if (QuantumQuest.mark(p, "qm.lab")) say(p, "lab", 2, 2);
            }
            // Distant clangs for players above the lab until the guardian is beaten.
            boolean below = BeyondSite.overLab(x, y, z) && !BeyondSite.inLab(x, y, z);
            // No clangs play while a reveal is running.
            if (below && !killed && reveal == null) {
                // A player with no entry gets a first clang 60 ticks after being seen here. For
                // example, at tick 1000 due is 1060, the else branch stores 1060, and the clang
                // plays on the first pass at or after that tick.
                int due = NEXT_CLANG.getOrDefault(p.getUUID(), tick + 60);
                if (tick >= due) {
                    // Plays at 0.55 of full volume in the main hall.
                    distantClang(p, BeyondSite.inMain(x, y, z) ? 0.55f : 1f);
                    // The next clang comes 140 to 339 ticks later.
                    NEXT_CLANG.put(p.getUUID(), tick + 140 + p.getRandom().nextInt(200));
                } else NEXT_CLANG.putIfAbsent(p.getUUID(), due);
            }
        }
    }

    /** Plays a distant sound roughly in the lab's direction and shakes the screen. */
    static void distantClang(ServerPlayer p, float vol) {
        double[] lab = BeyondSite.labCentre();
        // Bearing from the player to the lab centre in the x/z plane, jittered by up to 0.4
        // radians either way so repeated clangs do not come from one fixed point.
        double ang = Math.atan2(lab[2] - p.getZ(), lab[0] - p.getX())
            + (p.getRandom().nextDouble() - 0.5) * 0.8;
        // The sound is placed 12 blocks out along that bearing and one block up, so it is heard
        // from the lab's direction rather than from the lab itself.
        double x = p.getX() + Math.cos(ang) * 12;
        double y = p.getY() + 1;
        double z = p.getZ() + Math.sin(ang) * 12;
        // Sent only on this player's connection, so other players do not hear it; volume is 2.2
        // times vol and pitch is between 0.8 and 1.1.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
            net.minecraft.core.Holder.direct(ChronoRegistry.DISTANT.get()),
            net.minecraft.sounds.SoundSource.AMBIENT, x, y, z,
            2.2f * vol, 0.8f + p.getRandom().nextFloat() * 0.3f, p.getRandom().nextLong()));
        // The shake strength scales with the same vol as the sound.
        com.melmelix.cinema.ScreenFx.shake(p, 10, 0.12f * vol);
    }

    // ---- props ------------------------------------------------------------

    /** Handles using a prop block: kind 0 is the helmet, kind 1 the device. */
    static boolean useProp(ServerPlayer p, BlockPos pos, int kind) {
        // The device at the foundry's position is handled by the foundry.
        if (kind == 1 && pos.equals(new BlockPos(
                com.melmelix.quantum.realm.construct.foundry
                    .FoundrySite.device()[0],
                com.melmelix.quantum.realm.construct.foundry
                    .FoundrySite.device()[1],
                com.melmelix.quantum.realm.construct.foundry
                    .FoundrySite.device()[2])))
            return com.melmelix.quantum.realm.construct.foundry.Foundry
                .takeDevice(p, pos);
        // Every other device (kind 1) stops here with the locked message until the guardian is
        // defeated; after that the kind 1 branch further down hands it out.
        if (kind == 1 && !defeated(p.serverLevel())) {
            p.displayClientMessage(Component.translatable("message.melmelix.chrono.device_locked")
                .withStyle(ChatFormatting.GOLD), true);
            return true;
        }
        ServerLevel level = p.serverLevel();
        if (kind == 0) {
            // The helmet goes into the inventory, or is dropped at the player if it does not fit.
            // The block is removed either way with flag 3, which updates neighbours and sends the
            // change to clients.
            net.minecraft.world.item.ItemStack one =
                new net.minecraft.world.item.ItemStack(ChronoRegistry.HELMET_ITEM.get());
            if (!p.getInventory().add(one)) p.drop(one, false);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
            int[] helm = BeyondSite.helmet();
            // Helmet dialogue plays only for a block within 8 blocks of the site's helmet position
            // (squared distance under 64), and only when the mark is newly set.
            if (pos.distSqr(new BlockPos(helm[0], helm[1], helm[2])) < 64
                    && QuantumQuest.mark(p, "qm.helmet"))
                say(p, "helmet", 1, 2);
            return true;
        }
        if (kind == 1) {
            if (!defeated(level)) {
                p.displayClientMessage(Component.translatable("message.melmelix.chrono.device_locked")
                    .withStyle(ChatFormatting.GOLD), true);
                return true;
            }
            // The block is removed before any devices are handed out.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.6f);
            // The user and nearby players who beat the guardian get the device.
            for (ServerPlayer q : level.getEntitiesOfClass(ServerPlayer.class,
                    new net.minecraft.world.phys.AABB(pos).inflate(48)))
                if (q == p || QuantumQuest.has(q, "qm.guardian")) {
                    giveDevice(q);
                }
            return true;
        }
        // Any other kind is not handled here and returns false to the caller.
        return false;
    }

    /** Gives the device the first time, and again only if it is missing
     *  from the inventory. */
    static void giveDevice(ServerPlayer q) {
        // setMark is evaluated first. When it returns true the inventory is not searched;
        // otherwise the device is given again only if no stack of it is found.
        boolean first = com.melmelix.story.ChapterProgress.setMark(q, MARK_TAKEN)
            || !q.getInventory().contains(s -> s.is(ChronoRegistry.DEVICE_ITEM.get()));
        if (!first) return;
        // QuestProgress is flagged for saving whenever a device is handed out.
        com.melmelix.quest.QuestProgress.dirty(q);
        net.minecraft.world.item.ItemStack device =
            new net.minecraft.world.item.ItemStack(ChronoRegistry.DEVICE_ITEM.get());
        if (!q.getInventory().add(device)) q.drop(device, false);
        say(q, "taken", 1, 2);
    }

    // ---- guardian outcomes -------------------------------------------------

    /** Marks the compound defeated and strands the given players. */
    static void ultronGone(ServerLevel level, List<ServerPlayer> who) {
        // Sets and persists the flag, then strands every listed player.
        State s = state(level);
        s.defeated = true;
        s.setDirty();
        for (ServerPlayer p : who) Stranding.strand(p);
    }

    /** The guardian went down; only counts inside the lab. */
    static void guardianDown(ServerLevel level, ChronoGuardianEntity g) {
        // A guardian that goes down outside the lab leaves the flag and the marks untouched.
        if (!g.inLab()) return;
        State s = state(level);
        s.defeated = true;
        s.setDirty();
        // Each player within 48 blocks of the guardian's box gets the guardian mark, the after
        // dialogue and the device-free message. The mark is what later lets them receive the
        // device when another player uses the prop.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, g.getBoundingBox().inflate(48))) {
            QuantumQuest.mark(p, "qm.guardian");
            say(p, "after", 2, 3);
            p.displayClientMessage(Component.translatable("message.melmelix.chrono.device_free")
                .withStyle(net.minecraft.ChatFormatting.GOLD), true);
        }
    }

    /**
     * BeyondSite.labBox() is read as minX, minY, minZ, maxX, maxY, maxZ.
     */
    static AABB labBox() {
        var b = BeyondSite.labBox();
        return new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    static boolean fightOn(ServerLevel level) {
        // The fight counts as off while a reveal plays, so lab comms are not muted during the
        // scene.
        if (reveal != null) return false;
        // A fight is on if any living guardian within 16 blocks of the lab box has an action other
        // than dormant, leave, enough or stasis.
        for (ChronoGuardianEntity g : level.getEntitiesOfClass(ChronoGuardianEntity.class, labBox().inflate(16))) {
            int a = g.action();
            if (g.isAlive() && a != ChronoGuardianEntity.ACT_DORMANT
                && a != ChronoGuardianEntity.ACT_LEAVE
                && a != ChronoGuardianEntity.ACT_ENOUGH
                && a != ChronoGuardianEntity.ACT_STASIS) return true;
        }
        return false;
    }

    /** Wakes a guardian already in the lab, or starts the reveal scene. */
    static void beginReveal(ServerLevel level, ServerPlayer trigger) {
        List<ChronoGuardianEntity> found =
            level.getEntitiesOfClass(ChronoGuardianEntity.class, labBox().inflate(16));
        // An existing guardian is woken instead of a new one being spawned; only the first one
        // found is woken.
        if (!found.isEmpty()) {
            found.get(0).wake();
            return;
        }
        // Replaces any running reveal.
        reveal = new Reveal(level, trigger);
    }

    static final class Reveal {
        /**
         * Scene tick counts: the guardian wakes at 58 and the scene ends at 136. The camera key
         * times also add up to 136.
         */
        static final int WAKE_AT = 58, END = 136;
        final ServerLevel level;
        /**
         * Players watching the scene; anyone who disconnects or leaves the level is removed each
         * tick.
         */
        final List<ServerPlayer> who = new ArrayList<>();
        /**
         * Lab light positions that were lit at the start; they are flickered and later restored.
         */
        final List<BlockPos> lights = new ArrayList<>();
        ChronoGuardianEntity g;
        int t;
        boolean landed;

        Reveal(ServerLevel level, ServerPlayer trigger) {
            this.level = level;
            AABB lab = labBox();
            // Non-spectators inside the lab watch, and the trigger player is added even when
            // outside it.
            for (ServerPlayer p : level.players()) if (lab.contains(p.position()) && !p.isSpectator()) who.add(p);
            if (!who.contains(trigger)) who.add(trigger);
            // collect the lit lights in the lab for the flicker
            net.minecraft.world.level.block.state.BlockState on =
                ChronoRegistry.LIGHT.get().defaultBlockState()
                    .setValue(ChronoBlocks.Light.LIT, true);
            net.minecraft.core.BlockPos.MutableBlockPos mp =
                new net.minecraft.core.BlockPos.MutableBlockPos();
            // Scans every block cell of the lab box. Block states are shared instances, so ==
            // matches only lights whose other properties are at default and whose LIT is true.
            for (int x = (int) lab.minX; x < lab.maxX; x++)
                for (int z = (int) lab.minZ; z < lab.maxZ; z++)
                    for (int y = (int) lab.minY; y < lab.maxY; y++)
                        if (level.getBlockState(mp.set(x, y, z)) == on) lights.add(mp.immutable());

            // spawn the guardian above the hatch, facing the trigger player
            int[] h = BeyondSite.hatch();
            g = ChronoRegistry.GUARDIAN.get().create(level);
            if (g != null) {
                Vec3 e0 = trigger.position();
                // 57.29577951 converts radians to degrees. Subtracting 90 turns an angle measured
                // from +x into Minecraft yaw, where 0 faces +z, so the guardian faces the trigger
                // player.
                float yaw = (float) (net.minecraft.util.Mth.atan2(e0.z - (h[2] + 0.5), e0.x - (h[0] + 0.5)) * 57.29577951f) - 90;
                g.moveTo(h[0] + 0.5, BeyondSite.dropY(), h[2] + 0.5, yaw, 0);
                g.setYHeadRot(yaw);
                g.yBodyRot = yaw;
                // finalizeSpawn runs before addFreshEntity, so the guardian is set up for the
                // local difficulty before it joins the world.
                g.finalizeSpawn(level, level.getCurrentDifficultyAt(g.blockPosition()),
                    net.minecraft.world.entity.MobSpawnType.EVENT, null);
                // The guardian falls from dropY with a downward push; its home is the hatch centre
                // at the hatch's own y.
                g.setDeltaMovement(0, -1.4, 0);
                g.home(new Vec3(h[0] + 0.5, h[1], h[2] + 0.5));
                level.addFreshEntity(g);
            }
            // camera and hangUp run even when create returned null; in that case the first tick
            // ends the scene.
            camera(trigger);
            for (ServerPlayer p : who) Comms.hangUp(p);
        }

        /** Camera path from the player's view of the device to the
         *  guardian's landing at the hatch. */
        private void camera(ServerPlayer trigger) {
            int[] h = BeyondSite.hatch();
            int[] d = BeyondSite.device();
            Vec3 you = trigger.getEyePosition();
            Vec3 dev = new Vec3(d[0] + 0.5, d[1] + 0.3, d[2] + 0.5);
            Vec3 door = new Vec3(h[0] + 0.5, h[1], h[2] + 0.5);
            Vec3 drop = door.add(0, 2.4, 0);
            // horizontal direction from the hatch towards the player
            Vec3 toYou = you.subtract(door).multiply(1, 0, 1).normalize();
            Vec3 behind = you.add(toYou.scale(0.6));
            Vec3 wide = door.add(toYou.scale(4.6)).add(0, 1.6, 0);
            // Perpendicular to toYou in the horizontal plane; used to shift the wide shot
            // sideways.
            Vec3 side = new Vec3(-toYou.z, 0, toYou.x);
            List<com.melmelix.cinema.SceneCam.Key> ks = new ArrayList<>();
            // Starts on the player's view of the device. It then frames the drop point from just
            // behind the player, from a wide spot 4.6 blocks out that is also shifted 1.4
            // sideways, and from closer in. The times 0+16+18+26+50+26 total 136.
            ks.add(key(you, dev, 0));
            ks.add(key(you, dev, 16));
            ks.add(key(behind, drop, 18));
            ks.add(key(wide.add(side.scale(1.4)), drop, 26));
            ks.add(key(wide, drop.add(0, 0.2, 0), 50));
            ks.add(key(you.add(toYou.scale(1.5)).add(0, 0.6, 0),
                drop, 26));
            com.melmelix.cinema.SceneCam.play(who,
                new com.melmelix.cinema.SceneCam.Path(ks, -1, true, true));
        }

        private static com.melmelix.cinema.SceneCam.Key key(Vec3 eye, Vec3 at, int t) {
            Vec3 d = at.subtract(eye);
            // Yaw works as in the guardian spawn. Pitch is the negated elevation angle, so a
            // target 1 up and 1 across gives pitch -45, looking up.
            float yaw = (float) (net.minecraft.util.Mth.atan2(d.z, d.x) * 57.29577951f) - 90;
            float pitch = (float) -(net.minecraft.util.Mth.atan2(d.y, d.horizontalDistance()) * 57.29577951f);
            return new com.melmelix.cinema.SceneCam.Key(eye, yaw, pitch, t);
        }

        boolean tick() {
            // t is incremented first, so the first call sees t == 1 and the hatch clang plays on
            // the second tick.
            t++;
            who.removeIf(p -> p.hasDisconnected() || p.level() != level);
            // A missing or dead guardian ends the scene at once, skipping every later step.
            if (g == null || !g.isAlive()) return false;
            int[] h = BeyondSite.hatch();
            if (t == 2) level.playSound(null, h[0] + 0.5, h[1] + 12, h[2] + 0.5,
                ChronoRegistry.CLANG.get(), net.minecraft.sounds.SoundSource.HOSTILE, 3f, 0.6f);
            // Landing effects play once: when the guardian touches ground, or at tick 41 if it has
            // not.
            if (!landed && (g.onGround() || t > 40)) {
                landed = true;
                level.playSound(null, g.getX(), g.getY(), g.getZ(),
                    ChronoRegistry.CLANG.get(), net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.5f);
                level.playSound(null, g.getX(), g.getY(), g.getZ(),
                    ChronoRegistry.SLAM.get(), net.minecraft.sounds.SoundSource.HOSTILE, 3f, 0.7f);
                net.minecraft.world.level.block.state.BlockState at =
                    level.getBlockState(g.blockPosition().below());
                // The dust uses the block under the guardian, falling back to deepslate if that
                // block is air.
                level.sendParticles(
                    new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK,
                        at.isAir() ? Blocks.DEEPSLATE.defaultBlockState() : at),
                    g.getX(), g.getY() + 0.2, g.getZ(), 60, 1.6, 0.2, 1.6, 0.2);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    g.getX(), g.getY() + 0.5, g.getZ(), 12, 1.5, 0.3, 1.5, 0.01);
                for (ServerPlayer p : who) com.melmelix.cinema.ScreenFx.shake(p, 26, 0.9f);
            }
            // The reveal line goes out at tick 18, only to players on servers with story mode on.
            if (t == 18) for (ServerPlayer p : who) if (story(p))
                Comms.call(p, "banner", 2, "comms.melmelix.chrono.reveal.0");
            // the lights flicker at random, then stay dark
            if (t >= 30 && t <= 64 && !lights.isEmpty() && (t % 2) == 0) {
                net.minecraft.world.level.block.state.BlockState onS =
                    ChronoRegistry.LIGHT.get().defaultBlockState()
                        .setValue(ChronoBlocks.Light.LIT, true);
                net.minecraft.world.level.block.state.BlockState offS =
                    onS.setValue(ChronoBlocks.Light.LIT, false);
                // On even ticks from 30 to 46, each light is lit with chance 0.45. From 48 to 64
                // all are set unlit. Flag 2 sends the change to clients without neighbour updates.
                boolean dark = t > 46;
                for (net.minecraft.core.BlockPos bp : lights) {
                    boolean on = !dark && level.random.nextFloat() < 0.45f;
                    level.setBlock(bp, on ? onS : offS, 2);
                }
                // A burnout sound plays every sixth tick in the window: 30, 36, and so on up to
                // 60.
                if ((t % 6) == 0) level.playSound(null, h[0] + 0.5, h[1] + 8, h[2] + 0.5,
                    net.minecraft.sounds.SoundEvents.REDSTONE_TORCH_BURNOUT,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.6f + level.random.nextFloat() * 0.4f);
            }
            // The guardian wakes at 58, after the lights went fully dark at 48.
            if (t == WAKE_AT) g.wake();
            // The lights come back on at 80.
            if (t == 80) restoreLights();
            if (t >= END) {
                // At the end, every remaining watcher gets the fight quiet, and returning false
                // tells onServerTick to drop the scene.
                for (ServerPlayer p : who) Comms.quiet(p, FIGHT_QUIET);
                return false;
            }
            return true;
        }

        /** Turns all collected lights back on. */
        void restoreLights() {
            net.minecraft.world.level.block.state.BlockState onS =
                ChronoRegistry.LIGHT.get().defaultBlockState()
                    .setValue(ChronoBlocks.Light.LIT, true);
            // Sets every recorded position to the lit state, replacing whatever block is there
            // now.
            for (net.minecraft.core.BlockPos bp : lights) level.setBlock(bp, onS, 2);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent e) {
        // Static fields outlive a server in the same process, so the scene and the clang schedule
        // are cleared so the next server starts clean.
        if (reveal != null) { reveal = null; }
        NEXT_CLANG.clear();
    }

}
