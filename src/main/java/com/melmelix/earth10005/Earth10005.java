package com.melmelix.earth10005;

import com.melmelix.power.GiantMoonEntity;
import com.melmelix.power.MeteorEntity;
import com.melmelix.power.PurpleStormEntity;
import com.melmelix.ronan.CelestialMeteorEntity;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Earth-10005, Doom's world. It is reached only through the arcade's Doom Quest (a rift opens by
 * the cabinet) and left only through the rift home; {@link RealmGuard} lets an entity cross only
 * while this class is {@link #carrying} it. A player's first steps there start the Doom's
 * entrance: he falls onto his dais, slams the ground and the Sentinels wake ({@link SentinelWake}).
 * He answers whatever is thrown at or swung at him ({@link #humble}, {@link #strike}) and ends a
 * snap in his grip ({@link #obliterate}).
 *
 * <p>A world built with an older Sentinel layout is brought up to the current one column by column
 * when the level first ticks ({@link #rebuilding}).
 */
@EventBusSubscriber(modid = "melmelix")
public final class Earth10005 {
    private Earth10005() {}

    public static final ResourceKey<Level> LEVEL = Realm.key("earth_10005");

    /** Where travellers arrive: the plaza south of the dais, facing it. */
    public static final Vec3 ARRIVAL = new Vec3(0.5, Earth10005Realm.GROUND + 1, 24.5);
    /** Doom's spot: the top of the raised dais at the plaza's centre. */
    public static final Vec3 DOOM_AT = new Vec3(0.5, Earth10005Realm.GROUND + 2, 0.5);

    /** How long a rift stays open, in ticks. */
    private static final int RIFT_LIFE = 20 * 20;
    /** The columns a layout rebuild walks: the plaza and the Sentinel ring around it. */
    private static final int REBUILD_R = 128;
    /** Columns rebuilt per tick. */
    private static final int REBUILD_STEP = 64;

    /** Entities this class is moving across right now. */
    private static final Set<UUID> CARRYING = ConcurrentHashMap.newKeySet();

    /** The running layout rebuild's next column index, or -1. */
    private static int rebuildAt = -1;

    public static boolean isLevel(Level level) {
        return level != null && LEVEL.equals(level.dimension());
    }

    public static boolean isLevel(ResourceKey<Level> key) {
        return LEVEL.equals(key);
    }

    /** Whether this class is carrying {@code e} across right now. */
    public static boolean carrying(Entity e) {
        return e != null && CARRYING.contains(e.getUUID());
    }

    /** Whether an older layout is being rebuilt into the current one. */
    public static boolean rebuilding() {
        return rebuildAt >= 0;
    }

    // ---- travel -------------------------------------------------------------------------------

    /**
     * The Doom Quest's password worked: open a rift by the cabinet, for this player only.
     * Returns false when the trip cannot be made now.
     */
    public static boolean sendFromArcade(ServerPlayer p, BlockPos cabinet) {
        ServerLevel here = p.serverLevel();
        if (isLevel(here) || rebuilding() || p.server.getLevel(LEVEL) == null) return false;
        // The rift stands a step in front of the cabinet, toward the player.
        Vec3 c = Vec3.atBottomCenterOf(cabinet);
        Vec3 toward = p.position().subtract(c).multiply(1, 0, 1);
        toward = toward.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : toward.normalize();
        Vec3 at = c.add(toward.scale(1.5));
        DoomRiftEntity.open(here, at, p.position(), DoomRiftEntity.ENTER, p, RIFT_LIFE);
        return true;
    }

    /** A player stepped into an arcade rift: carry them to Earth-10005 and start the Doom's entrance. */
    public static void throughArcadeRift(ServerPlayer p, DoomRiftEntity rift) {
        ServerLevel to = p.server.getLevel(LEVEL);
        if (to == null) return;
        store(p.server).remember(p);
        float yaw = DoomRiftEntity.yawToward(ARRIVAL, DOOM_AT);
        carry(p, to, ARRIVAL, yaw);
        DoomEntity doom = doom(to);
        if (doom == null) doom = spawnDoom(to);
        if (doom != null && !doom.seated()) doom.entrance(p);
    }

    /** A player stepped into an exit rift: carry them back where they came from. */
    public static void sendHome(ServerPlayer p) {
        Store store = store(p.server);
        Home h = store.homes.remove(p.getUUID());
        store.setDirty();
        ServerLevel to = h == null ? null : p.server.getLevel(h.dimension);
        if (to == null) {
            // Nothing remembered: the overworld's spawn.
            to = p.server.overworld();
            BlockPos s = to.getSharedSpawnPos();
            carry(p, to, Vec3.atBottomCenterOf(s), p.getYRot());
            return;
        }
        carry(p, to, h.at, h.yaw);
    }

    /** The boss test's "doomsday": sends the player straight to Earth-10005. */
    public static int command(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            source.sendFailure(Component.translatable("commands.melmelix.boss.need_player"));
            return 0;
        }
        if (source.getServer().getLevel(LEVEL) == null || rebuilding()) {
            source.sendFailure(Component.translatable("message.melmelix.arcade.doom_quest.not_now"));
            return 0;
        }
        if (isLevel(target.level())) {
            sendHome(target);
        } else {
            throughArcadeRift(target, null);
        }
        return 1;
    }

    /** Teleports {@code p} across with the crossing let through. */
    private static void carry(ServerPlayer p, ServerLevel to, Vec3 at, float yaw) {
        CARRYING.add(p.getUUID());
        try {
            RealmGuard.authorized(() -> p.teleportTo(to, at.x, at.y, at.z, Set.of(), yaw, 0.0F));
        } finally {
            CARRYING.remove(p.getUUID());
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0.0F;
    }

    /** The Doom of this level, near his spot, or null. */
    private static DoomEntity doom(ServerLevel level) {
        for (DoomEntity d : level.getEntitiesOfClass(DoomEntity.class, new AABB(BlockPos.containing(DOOM_AT)).inflate(64),
                Entity::isAlive)) {
            return d;
        }
        return null;
    }

    private static DoomEntity spawnDoom(ServerLevel level) {
        Entity e = com.melmelix.registry.ModEntities.DOOM.get().create(level);
        if (!(e instanceof DoomEntity doom)) return null;
        float yaw = DoomRiftEntity.yawToward(DOOM_AT, ARRIVAL);
        doom.moveTo(DOOM_AT.x, DOOM_AT.y, DOOM_AT.z, yaw, 0.0F);
        doom.setYHeadRot(yaw);
        doom.setYBodyRot(yaw);
        level.addFreshEntity(doom);
        return doom;
    }

    // ---- the Doom's answers -----------------------------------------------------------------

    /**
     * A destructive power the Doom undoes when it reaches him: the purple storm, meteors and the
     * falling moon. The halves he leaves of a meteor are not.
     */
    public static boolean destructive(Entity e) {
        return e.isAlive() && (e instanceof PurpleStormEntity || e instanceof MeteorEntity
                || e instanceof CelestialMeteorEntity || e instanceof GiantMoonEntity);
    }

    /** The counter against an axe's thrower: a blast from his hand that throws them down. */
    public static void humble(DoomEntity doom, ServerPlayer target, Vec3 from) {
        ServerLevel level = (ServerLevel) doom.level();
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 d = to.subtract(from);
        double len = d.length();
        // A dusty line from the hand to the thrower.
        for (int i = 0; i <= 12 && len > 1.0E-3; i++) {
            Vec3 q = from.add(d.scale(i / 12.0));
            level.sendParticles(DoomEntity.dust(1.6f), q.x, q.y, q.z, 2, 0.05, 0.05, 0.05, 0);
        }
        target.hurt(doom.damageSources().mobAttack(doom), 6.0F);
        push(target, doom.position(), 1.6, 0.5);
        level.playSound(null, to.x, to.y, to.z, Earth10005Sounds.DOOM_RING.get(), SoundSource.HOSTILE, 1.5F, 1.4F);
    }

    /** A blow struck at him from close by is answered in kind: a backhand that sends them flying. */
    public static void strike(DoomEntity doom, LivingEntity attacker) {
        ServerLevel level = (ServerLevel) doom.level();
        doom.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        attacker.hurt(doom.damageSources().mobAttack(doom), 8.0F);
        push(attacker, doom.position(), 2.2, 0.6);
        Vec3 c = attacker.position().add(0, attacker.getBbHeight() * 0.5, 0);
        level.sendParticles(DoomEntity.dust(2.0f), c.x, c.y, c.z, 20, 0.3, 0.3, 0.3, 0);
        level.playSound(null, c.x, c.y, c.z, Earth10005Sounds.DOOM_SLAM.get(), SoundSource.HOSTILE, 1.2F, 1.6F);
    }

    /** The grip has crumbled the player to bones: they die by his hand. */
    public static void obliterate(DoomEntity doom, ServerPlayer p) {
        if (!p.isAlive()) return;
        p.hurt(doom.damageSources().mobAttack(doom), Float.MAX_VALUE);
        p.sendSystemMessage(Component.translatable("message.melmelix.earth_10005.obliterated")
                .withStyle(ChatFormatting.DARK_GREEN));
    }

    private static void push(LivingEntity e, Vec3 from, double speed, double up) {
        Vec3 away = e.position().subtract(from).multiply(1, 0, 1);
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : away.normalize();
        e.setDeltaMovement(away.x * speed, up, away.z * speed);
        e.hurtMarked = true;
    }

    // ---- the level's ticks ------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().getLevel(LEVEL);
        if (level == null) return;
        SentinelWake.tick(level);
        DoomEntity.tickFronts();
        rebuild(level);
    }

    /** Nothing of a run outlives the server. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DoomEntity.clearFronts();
        SentinelWake.forget();
        CARRYING.clear();
        rebuildAt = -1;
    }

    /**
     * Brings a world built with an older layout up to the current one: every column the wrecks
     * touch (now or in an older layout) is set again from the realm, a slice per tick, then an
     * older standing solid is cleared and the store remembers the current layout.
     */
    private static void rebuild(ServerLevel level) {
        Store store = store(level.getServer());
        if (store.gen >= Earth10005Realm.GEN_NOW) return;
        Realm realm = Realm.of(LEVEL);
        if (realm == null) return;
        if (rebuildAt < 0) {
            rebuildAt = 0;
            // An older run of the wake no longer matches the ground.
            SentinelWake.forget();
        }
        int side = REBUILD_R * 2 + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int n = 0; n < REBUILD_STEP && rebuildAt < side * side; n++, rebuildAt++) {
            int x = rebuildAt % side - REBUILD_R, z = rebuildAt / side - REBUILD_R;
            if (!Earth10005Realm.wreckColumn(x, z)) continue;
            pos.set(x, 0, z);
            if (!level.isLoaded(pos)) level.getChunk(x >> 4, z >> 4);
            for (int y = realm.minY(); y <= realm.maxY(); y++) {
                pos.set(x, y, z);
                BlockState want = realm.at(x, y, z);
                if (want != null && level.getBlockState(pos) != want) level.setBlock(pos, want, 2 | 16);
            }
        }
        if (rebuildAt >= side * side) {
            if (store.gen == Earth10005Realm.GEN_5 || store.gen == Earth10005Realm.GEN_6) {
                SentinelWake.clearLegacyStand(level, store.gen);
            }
            store.gen = Earth10005Realm.GEN_NOW;
            store.risen = false;
            store.setDirty();
            rebuildAt = -1;
        }
    }

    // ---- the store -----------------------------------------------------------------------------

    public static Store store(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Store::new, Store::load, null), "melmelix_earth_10005");
    }

    /** Where a player came from, to send them back. */
    private record Home(ResourceKey<Level> dimension, Vec3 at, float yaw) {}

    /** What Earth-10005 keeps across restarts. */
    public static final class Store extends SavedData {
        /** Whether the Sentinels stand (their standing solid is in the world). */
        public boolean risen;
        /** The Sentinel layout the world was last built with. */
        int gen = Earth10005Realm.GEN_NOW;
        private final Map<UUID, Home> homes = new HashMap<>();

        void remember(ServerPlayer p) {
            homes.put(p.getUUID(), new Home(p.level().dimension(), p.position(), p.getYRot()));
            setDirty();
        }

        private static Store load(CompoundTag tag, HolderLookup.Provider registries) {
            Store s = new Store();
            s.risen = tag.getBoolean("Risen");
            // A world saved before the layout was recorded is the oldest readable layout.
            s.gen = tag.contains("Gen") ? tag.getInt("Gen") : Earth10005Realm.GEN_2;
            CompoundTag homes = tag.getCompound("Homes");
            for (String key : homes.getAllKeys()) {
                CompoundTag h = homes.getCompound(key);
                ResourceLocation dim = ResourceLocation.tryParse(h.getString("Dim"));
                if (dim == null) continue;
                s.homes.put(UUID.fromString(key), new Home(ResourceKey.create(Registries.DIMENSION, dim),
                        new Vec3(h.getDouble("X"), h.getDouble("Y"), h.getDouble("Z")), h.getFloat("Yaw")));
            }
            return s;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("Risen", risen);
            tag.putInt("Gen", gen);
            CompoundTag homes = new CompoundTag();
            for (Map.Entry<UUID, Home> e : this.homes.entrySet()) {
                CompoundTag h = new CompoundTag();
                h.putString("Dim", e.getValue().dimension().location().toString());
                h.putDouble("X", e.getValue().at().x);
                h.putDouble("Y", e.getValue().at().y);
                h.putDouble("Z", e.getValue().at().z);
                h.putFloat("Yaw", e.getValue().yaw());
                homes.put(e.getKey().toString(), h);
            }
            tag.put("Homes", homes);
            return tag;
        }
    }
}
