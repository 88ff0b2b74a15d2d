package com.melmelix.hydra;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

/**
 * Identity, stats and gun geometry of the skull dragon, which is an ordinary
 * {@link net.minecraft.world.entity.boss.enderdragon.EnderDragon} marked by a tag or
 * its custom name.
 */
public final class SkullDragon {
    private SkullDragon() {}

    /** Marks skull dragons. */
    public static final String TAG = "melmelix_skull_dragon";

    /** Marks skull dragons spawned for testing. */
    public static final String TEST_TAG = "melmelix_skull_dragon_test";

    /** Translation keys of the dragon's custom name; also used to recognize it. */
    public static final String NAME = "entity.melmelix.skull_dragon";
    public static final String NAME_SPIN = "entity.melmelix.skull_dragon.spin";

    /** Persistent-data keys. */
    public static final String PHASE2 = "melmelix_phase2";
    public static final String BEATEN = "melmelix_beaten";

    // ---- durability (attribute base values) ----
    public static final double MAX_HEALTH = 1024.0;
    public static final double ARMOR = 30.0;
    public static final double TOUGHNESS = 20.0;
    public static final float MAX_BLOW = 60.0F;

    // ---- gun geometry ----
    public static final double GUN_Y = 3.05;
    public static final double GUN_Z = -2.1;
    public static final double GUN_SCALE = 1.6;
    /** Extra height added to GUN_Y for the pivot. */
    public static final double PIVOT_UP = 0.992;
    public static final double BARREL = 3.12;
    public static final double RIDER_Z = -0.35;

    /** Whether this entity is a skull dragon, by tag or by custom name. */
    public static boolean is(Entity e) {
        if (!(e instanceof EnderDragon d)) return false;
        // The tag is checked first; the name fallback still recognizes a dragon that lost its tag
        // but kept the translated name.
        if (d.getTags().contains(TAG)) return true;
        Component n = d.getCustomName();
        return n != null && n.getContents() instanceof TranslatableContents tc
            && (NAME.equals(tc.getKey()) || NAME_SPIN.equals(tc.getKey()));
    }

    /** Whether the dragon carries the spinning name. */
    public static boolean spinning(Entity e) {
        if (!(e instanceof EnderDragon d)) return false;
        Component n = d.getCustomName();
        return n != null && n.getContents() instanceof TranslatableContents tc
            && NAME_SPIN.equals(tc.getKey());
    }

    /** A beam's valid target: a part of a live dragon, or any pickable living entity. */
    public static boolean beamable(Entity e) {
        // A part counts only while its parent dragon exists and is alive, so hits on parts of a
        // dead dragon are ignored.
        if (e instanceof EnderDragonPart p) return p.parentMob != null && p.parentMob.isAlive();
        return e instanceof LivingEntity && e.isPickable();
    }

    /** The entity a hit on this target counts against: the dragon behind a part, the living entity itself, or null. */
    public static LivingEntity struck(Entity e) {
        if (e instanceof EnderDragonPart p) return p.parentMob;
        return e instanceof LivingEntity l ? l : null;
    }

    /** Whether this is a dragon spawned for testing (TEST_TAG). */
    public static boolean isTest(Entity e) {
        return e instanceof EnderDragon && e.getTags().contains(TEST_TAG);
    }

    /**
     * Turn a dragon into a skull dragon: tag and name it, set its stats, clear the
     * phase latches and heal it fully.
     */
    public static void convert(EnderDragon d, boolean test) {
        d.addTag(TAG);
        if (test) d.addTag(TEST_TAG);
        d.setCustomName(Component.translatable(NAME));
        d.setCustomNameVisible(false);
        d.setPersistenceRequired();
        base(d, Attributes.MAX_HEALTH, MAX_HEALTH);
        base(d, Attributes.ARMOR, ARMOR);
        base(d, Attributes.ARMOR_TOUGHNESS, TOUGHNESS);
        base(d, Attributes.KNOCKBACK_RESISTANCE, 1.0);
        d.getPersistentData().remove(PHASE2);
        d.getPersistentData().remove(BEATEN);
        // Healing comes last so it uses the new 1024 maximum health.
        d.setHealth(d.getMaxHealth());
    }

    private static void base(EnderDragon d, Holder<Attribute> a, double v) {
        AttributeInstance inst = d.getAttribute(a);
        // The base value is written only when it differs, which avoids a needless attribute
        // update.
        if (inst != null && inst.getBaseValue() != v) inst.setBaseValue(v);
    }

    /** Local -> world offset, rotated by yaw only. */
    public static Vec3 toWorld(double lx, double ly, double lz, double yawDeg) {
        double y = Math.toRadians(yawDeg), c = Math.cos(y), s = Math.sin(y);
        // Rotation about the vertical axis by yaw; height passes through unchanged.
        return new Vec3(lx * c - lz * s, ly, lx * s + lz * c);
    }

    /** Inverse of {@link #toWorld}: a world vector into local space. */
    public static Vec3 toLocal(Vec3 w, double yawDeg) {
        double y = Math.toRadians(yawDeg), c = Math.cos(y), s = Math.sin(y);
        // This is the transpose of the toWorld rotation. For any yaw, toLocal(toWorld(v, yaw),
        // yaw) returns v.
        return new Vec3(w.x * c + w.z * s, w.y, -w.x * s + w.z * c);
    }

    /** Yaw in degrees facing along a world direction: atan2(x, -z). */
    public static float yawFacing(Vec3 dir) {
        // atan2(x, -z): a direction along -z gives a yaw of 0, and one along +x gives a yaw of 90.
        return (float) Math.toDegrees(Math.atan2(dir.x, -dir.z));
    }

    /** World-space gun pivot. */
    public static Vec3 pivot(EnderDragon d) {
        // The pivot sits GUN_Y + PIVOT_UP = 4.042 blocks above the dragon's position and GUN_Z
        // behind it in local space, turned by the dragon's yaw.
        return d.position().add(toWorld(0.0, GUN_Y + PIVOT_UP, GUN_Z, d.getYRot()));
    }
}
