/*
 * A short-lived, unsaved entity that plays a fixed script driven only by its tick count. On the
 * server, tick plays sounds at set ticks and, at SPEAK, sends one dialogue line to nearby players,
 * marking them as having seen Dormammu unless a boss test is running. It discards itself at END.
 * The open, face and eyes methods turn the same tick count plus a partial tick into 0..1 factors.
 * Face and eyes are multiplied by open, so both fade out as the rift closes. The entity ignores
 * damage, is not pickable and keeps no saved data.
 */
package com.melmelix.sanctum;

import com.melmelix.bossfight.BossTest;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted inert entity: the Dark Rift opens, Dormammu's face and then his
 * eyes fade in, he speaks one line to nearby players, and the rift closes
 * again.
 *
 * Timeline (ticks): 0–30 open · 45–90 face · 92–108 eyes · 104 speak ·
 * 195–215 close · 220 removed.
 */
public class DarkRiftEntity extends Entity implements Talker {
    public static final int OPEN = 30;
    public static final int FACE_FROM = 45;
    public static final int FACE_TO = 90;
    public static final int EYES_FROM = 92;
    public static final int EYES_TO = 108;
    public static final int SPEAK = 104;
    public static final int CLOSE_FROM = 195;
    public static final int CLOSE_TO = 215;
    public static final int END = 220;

    /** Rift radius; the centre is placed this far (plus half a block) above the base. */
    public static final float RADIUS = 5.5f;

    public DarkRiftEntity(EntityType<? extends DarkRiftEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static DarkRiftEntity create(Level level, Vec3 base, float yaw) {
        DarkRiftEntity r = new DarkRiftEntity(ModEntities.DARK_RIFT.get(), level);
        // The centre sits RADIUS + 0.5 above the base, so the lower edge of the radius is half a
        // block above the base; for a base at y=64 the centre is at 70.
        r.moveTo(base.x, base.y + RADIUS + 0.5, base.z, yaw, 0f);
        return r;
    }

    /** 0 → 1 rift opening (closes back to 0 over the last ticks). */
    public float open(float partial) {
        float t = tickCount + partial;
        // Closing takes priority from CLOSE_FROM onward, falling linearly over 20 ticks; for
        // example, t=205 gives 1 - 10/20 = 0.5. The clamp holds it at 0 from 215 until removal at
        // 220.
        if (t >= CLOSE_FROM) {
            return 1f - Mth.clamp((t - CLOSE_FROM) / (CLOSE_TO - CLOSE_FROM), 0f, 1f);
        }
        // Smoothstep ease from tick 0 to OPEN, then 1 until closing; for example, t=7.5 gives
        // k=0.25 and 0.0625 * 2.5 ≈ 0.156, while t=15 gives exactly 0.5.
        float k = Mth.clamp(t / OPEN, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /** 0 → 1 Dormammu's face appearing. */
    public float face(float partial) {
        // This is a linear ramp over ticks 45–90, so t=67.5 gives 0.5 while the rift is fully
        // open.
        return Mth.clamp((tickCount + partial - FACE_FROM) / (float) (FACE_TO - FACE_FROM), 0f, 1f)
                * open(partial);
    }

    /** Eyes open from dark. */
    public float eyes(float partial) {
        // This is a linear ramp over the 16 ticks from 92 to 108, so t=100 gives 0.5 times open.
        return Mth.clamp((tickCount + partial - EYES_FROM) / (float) (EYES_TO - EYES_FROM), 0f, 1f)
                * open(partial);
    }

    @Override
    public Component speakerName() {
        return Component.translatable("entity.melmelix.dormammu");
    }

    /**
     * Dialogue options chosen by a player have no effect on this speaker.
     */
    @Override
    public void choose(ServerPlayer player, int option) { }

    @Override
    public void tick() {
        super.tick();
        // Sounds, dialogue and removal happen only on the server; the client returns after
        // super.tick().
        if (level().isClientSide) return;
        ServerLevel level = (ServerLevel) level();
        // Each event compares tickCount with ==, so it fires on a single tick only.
        int t = tickCount;

        if (t == 1) {
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.PORTAL_TRIGGER,
                    SoundSource.HOSTILE, 3f, 0.4f);
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.END_PORTAL_SPAWN,
                    SoundSource.HOSTILE, 2f, 0.5f);
        }

        if (t == FACE_FROM) {
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.AMBIENT_CAVE.value(),
                    SoundSource.HOSTILE, 4f, 0.5f);
        }

        if (t == EYES_FROM) {
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.WARDEN_EMERGE,
                    SoundSource.HOSTILE, 4f, 0.4f);
        }

        if (t == SPEAK) {
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.WARDEN_ROAR,
                    SoundSource.HOSTILE, 3f, 0.4f);

            // speak to every player within 48 blocks
            var binders = level.getPlayers(p -> p.distanceToSqr(this) < 48 * 48);
            // a boss test run does not mark Dormammu as seen
            boolean test = BossTest.test(
                    level, BossTest.Boss.TIME);
            // Every player within 48 blocks (squared distance under 2304) hears the line. The seen
            // flag is only set when no boss test is running.
            for (var p : binders) {
                if (!test) p.setData(ModAttachments.DORMAMMU_SEEN.get(), true);
                Dialogue.say(p, this,
                        Component.translatable("dialogue.melmelix.dormammu.arrival"), 110);
            }
        }

        // The heartbeat plays at ticks 40, 80, 120 and 160; 200 is skipped because closing has
        // already begun at 195.
        if (t % 40 == 0 && t < CLOSE_FROM) level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.HOSTILE, 3f, 0.4f);

        if (t == CLOSE_FROM) {
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.HOSTILE, 3f, 0.4f);
        }
        // Using >= means the rift is still discarded on any later tick if tick END itself is
        // passed.
        if (t >= END) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }

    /**
     * The culling box is inflated by RADIUS + 3 = 8.5 blocks on every side.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        // the rift is drawn far beyond the hitbox — never cull it early
        return getBoundingBox().inflate(RADIUS + 3);
    }
}
