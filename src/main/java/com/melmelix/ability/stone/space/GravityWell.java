package com.melmelix.ability.stone.space;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.power.Aim;
import com.melmelix.power.Stones;
import com.melmelix.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Gravity Well — the Space Stone's volumetric control. Aims a point along the caster's
 * sight ({@link Aim#point}) and opens a {@link GravityWellEntity} there.
 *
 * <p>A point closer than {@link #MIN} to the caster's eyes is moved out to {@link #MIN}
 * along the look direction. Radius and strength scale with the Space Stone's mastery
 * ({@link Mastery}).
 */
public final class GravityWell {

    /** Minimum distance of the well from the caster's eyes. */
    static final double MIN = 4.0;

    /** Aim reach for placing the well. */
    static final double MAX = 22.0;

    private GravityWell() {}

    public static void register() {
        ServerAbilities.register(GemAbility.GRAVITY_WELL, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                open(player);
                return true;
            }
        });
    }

    private static void open(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 point = Aim.point(player, MAX);
        // The well is never placed closer than MIN to the eyes, so a point on a nearby wall is
        // pushed out along the look ray.
        if (point.distanceTo(eye) < MIN) {
            point = eye.add(player.getLookAngle().scale(MIN)); // keeps the well away from the caster
        }
        // Lift the point slightly and pull it back toward the caster along the look ray.
        point = point.add(0.0, 1.2, 0.0).subtract(player.getLookAngle().scale(0.5));

        // Mastery scales the well: radius 9→12, strength 6→10 at peak.
        int xp = Mastery.xp(player, GemType.SPACE);
        float t = xp < 0 ? 0.0f : Mth.clamp(xp / 6000.0f, 0.0f, 1.0f);

        GravityWellEntity well = new GravityWellEntity(ModEntities.GRAVITY_WELL.get(), level);
        well.setPos(point);
        // Strength is scaled again by the caster's offense multiplier, while radius is not.
        well.setup(player, 9.0f + 3.0f * t, (6.0f + 4.0f * t) * Stones.offenseScale(player));
        level.addFreshEntity(well);

        level.playSound(null, point.x, point.y, point.z, SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.PLAYERS, 1.2f, 1.4f);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.PORTAL_TRIGGER,
                SoundSource.PLAYERS, 0.5f, 1.6f);
    }
}
