package com.melmelix.soulstone.forms;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossNames;
import com.melmelix.registry.ModEntities;
import com.melmelix.soulstone.SoulStoneEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The forms the Soul Stone can call up, and how they are spawned and joined to the
 * stone's fight.
 */
public final class SoulForms {

    private SoulForms() { }

    /**
     * Base offence of the Vision and Ancient One forms, and the lowest offence cap
     * any soul form gets.
     */
    public static final double OFFENSE = 1.9;
    /**
     * Floor for the offence cap when a form joins a fight.
     */
    public static final double OFFENSE_CAP = 9.0;

    /** Ticks a form waits for its missing stone before calling itself off. */
    static final int WORM_GRACE = 40;

    /**
     * Registers the soul bar keys with the shared name registry.
     */
    static {
        // Each form gets a plain and an "_ult" key, matching the names the soul bar uses.
        for (Form f : Form.values()) {
            BossNames.register(f.barKey(),
                    BossNames.P_SOUL_STONE);
            BossNames.register(f.barKey() + "_ult",
                    BossNames.P_SOUL_STONE);
        }
        // Ultron's bar keys do not belong to a Form, so they are registered by hand.
        BossNames.register(
                "boss.melmelix.soul_form.ultron", BossNames.P_SOUL_STONE);
        BossNames.register(
                "boss.melmelix.soul_form.ultron_ult", BossNames.P_SOUL_STONE);
    }

    public enum Form {
        CELESTIAL("celestial", () -> ModEntities.SOUL_CELESTIAL.get(), 2.0),
        MALEKITH("malekith", () -> ModEntities.SOUL_MALEKITH.get(), 2.0),
        VISION("vision", () -> ModEntities.SOUL_VISION.get(), OFFENSE),
        ANCIENT_ONE("ancient_one", () -> ModEntities.SOUL_ANCIENT_ONE.get(), OFFENSE);

        private final String id;
        private final Supplier<EntityType<? extends LivingEntity>> type;
        /** Base offence this form brings to its fight. */
        private final double offense;

        Form(String id, Supplier<EntityType<? extends LivingEntity>> type, double offense) {
            this.id = id;
            this.type = type;
            this.offense = offense;
        }

        public String id() { return id; }
        public String barKey() { return "boss.melmelix.soul_form." + id; }
        public EntityType<? extends LivingEntity> type() { return type.get(); }
        public double offense() { return offense; }
    }

    /** Makes sure this class, and with it the bar key registration, is loaded. */
    static void init() { }

    /** Raise a soul form in front of its wielder. */
    public static LivingEntity spawn(ServerLevel level, Form form, Vec3 at, SoulStoneEntity worm) {
        // Forces the class to load so the bar keys are registered before any bar is named.
        init();
        Entity made = form.type().create(level);
        // A type that makes neither a SoulForm nor a LivingEntity is thrown away and null
        // returned.
        if (!(made instanceof SoulForm sf) || !(made instanceof LivingEntity e)) {
            if (made != null) made.discard();
            return null;
        }
        // The ground under the spot: the column's top, but never above the spot
        // itself nor below the world floor.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(at.x), (int) Math.floor(at.z));
        // Clamped between one above the world floor and the spot itself; a spot below ground keeps
        // its own height.
        Vec3 ground = new Vec3(at.x, Math.min(at.y, Math.max(level.getMinBuildHeight() + 1, top)), at.z);
        // Only the Celestial stands on the ground; every form faces the stone.
        Vec3 spot = form == Form.CELESTIAL ? ground : at;
        float yaw = worm == null ? 0f
                : (float) (Math.atan2(worm.getZ() - spot.z, (worm.getX() - spot.x)) * 180.0 / Math.PI) - 90f;
        e.moveTo(spot.x, spot.y, spot.z, yaw, 0f);
        e.setYHeadRot(yaw);
        e.yBodyRot = yaw;
        // Bound before arrive and before the entity is added, so the first tick already sees its
        // home and stone.
        sf.soul().bind(worm, ground);
        sf.arrive(ground);
        level.addFreshEntity(e);
        // Done after addFreshEntity so the fight sees an entity that is in the level.
        register(e, worm);
        // arrival sounds
        level.playSound(null, spot.x, spot.y, spot.z,
                SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 4f, 0.6f);
        level.playSound(null, spot.x, spot.y, spot.z,
                SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 4f, 0.5f);
        return e;
    }

    /** Join a form to its stone's fight. */
    static void register(LivingEntity form, SoulStoneEntity worm) {
        BossFights.Fight fight = worm == null ? null : BossFights.of(worm);
        // With no stone or no fight, the form is left unjoined; its tick joins it later once the
        // stone has a fight.
        if (fight == null || !(form instanceof SoulForm sf)) return;
        // Offence and cap never drop below the stone's own.
        double[] w = fight.offenseOf(worm);
        double base = Math.max(w[0], sf.soulForm().offense());
        double cap  = Math.max(w[1], OFFENSE_CAP);
        fight.boss(form).offense(form, base, cap);
    }

    /** The soul forms still alive in the level. */
    public static List<LivingEntity> active(ServerLevel level) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof SoulForm && e instanceof LivingEntity l && l.isAlive()) {
                out.add(l);
            }
        }
        return out;
    }
}
