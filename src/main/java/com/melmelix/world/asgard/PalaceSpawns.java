/*
 * Places one palace spawn (a prop, a plaque or an Asgardian) at a given position, for the palace
 * refit when a chunk's spawns are due. Each branch first searches a small box around the position
 * and returns without placing anything if a matching entity is already there, so calling it again
 * for the same spawn adds nothing. A placed entity gets TAG, and only the Asgardian check requires
 * that tag on the existing entity.
 */
package com.melmelix.world.asgard;

import com.melmelix.world.asgard.gen.AsgardLayout;
import com.melmelix.world.asgard.prop.PalacePropEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Places the palace spawns: props, plaques and Asgardians. Each is tagged
 * with {@link #TAG} and skipped when a matching one already stands nearby.
 */
public final class PalaceSpawns {

    public static final String TAG = "melmelix.palace_r105";

    private PalaceSpawns() {}

    public static void place(WorldGenLevel level, AsgardLayout.Spawn sp, Vec3 at) {
        switch (sp.kind()) {
            case "prop" -> {
                // The spawn's roam value packs two numbers: for example, roam 2015 gives variant 2
                // and param 15.
                int variant = sp.roam() / 1000, param = sp.roam() % 1000;
                // Any prop of the same variant within 0.6 blocks counts as already placed, whether
                // or not it carries TAG.
                if (!level.getEntitiesOfClass(PalacePropEntity.class, new AABB(at, at).inflate(0.6),
                        p -> p.variant() == variant).isEmpty()) return;
                PalacePropEntity e = PalacePropEntity.create(level.getLevel(), at,
                        variant, param, sp.yaw());
                e.addTag(TAG);
                level.addFreshEntity(e);
            }
            case "plaque" -> {
                // Any marker armour stand within 0.6 blocks counts as the plaque, whatever its
                // name.
                for (ArmorStand s : level.getEntitiesOfClass(ArmorStand.class, new AABB(at, at).inflate(0.6))) {
                    if (s.isMarker()) return;
                }
                ArmorStand tag = new ArmorStand(level.getLevel(), at.x, at.y, at.z);
                tag.setCustomName(Component.translatable("label.melmelix."
                        + AsgardLayout.plaqueKey(sp.roam())));
                tag.setCustomNameVisible(true);
                tag.setInvulnerable(true);
                tag.setSilent(true);
                tag.setNoGravity(true);
                // The Marker and Invisible flags are set by saving the stand, adding the flags to
                // the saved data and loading it back, so the name and other settings above survive
                // the round trip.
                CompoundTag nbt = tag.saveWithoutId(new CompoundTag());
                nbt.putBoolean("Marker", true);
                nbt.putBoolean("Invisible", true);
                tag.load(nbt);
                tag.addTag(TAG);
                level.addFreshEntity(tag);
            }
            default -> {
                AsgardianEntity.Kind kind = switch (sp.kind()) {
                    case "guard" -> AsgardianEntity.Kind.KNIGHT;
                    case "smith" -> AsgardianEntity.Kind.BLACKSMITH;
                    default -> AsgardianEntity.Kind.CIVILIAN;
                };
                // The search radius grows with roam: roam 3 searches 5 blocks sideways, roam 0
                // searches 2, and it never drops below 1.5. The vertical reach is always 3.
                double near = Math.max(1.5, sp.roam() + 2.0);
                // Only a tagged Asgardian of the same kind blocks placement, so untagged ones
                // nearby do not.
                if (!level.getEntitiesOfClass(AsgardianEntity.class,
                        new AABB(at, at).inflate(near, 3.0, near),
                        a -> a.kind() == kind && a.getTags().contains(TAG)).isEmpty()) return;
                AsgardianEntity e = AsgardianEntity.create(level.getLevel(), kind, at, sp.yaw(), sp.roam());
                e.addTag(TAG);
                level.addFreshEntity(e);
            }
        }
    }
}
