// Stand-in for the host's EnderDragon: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.neoforged.neoforge.entity.PartEntity;

public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart head;
    private final EnderDragonPart[] subEntities;
    private final double[][] positions = new double[64][3];
    private int posPointer = -1;
    private final EnderDragonPhaseManager phaseManager;
    private EndDragonFight dragonFight;
    private BlockPos fightOrigin = BlockPos.ZERO;
    public float oFlapTime;
    public float flapTime;
    public int dragonDeathTime;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.head = new EnderDragonPart(this, "head", 1.0F, 1.0F);
        // Has only the head part, where the game's dragon has eight: head, neck, body, three tail
        // parts and two wings.
        this.subEntities = new EnderDragonPart[] { head };
        this.phaseManager = new EnderDragonPhaseManager(this);
        this.noPhysics = true;
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }

    public void setDragonFight(EndDragonFight fight) {
        this.dragonFight = fight;
    }

    public EndDragonFight getDragonFight() {
        return dragonFight;
    }

    public void setFightOrigin(BlockPos origin) {
        this.fightOrigin = origin;
    }

    public BlockPos getFightOrigin() {
        return fightOrigin;
    }

    /** The yaw, y and (unused) third value this many ticks back, as the body segments trail. */
    public double[] getLatencyPos(int back, float partial) {
        if (posPointer < 0) return new double[] { getYRot(), getY(), 0.0 };
        int i = posPointer - back & 63;
        int j = posPointer - back - 1 & 63;
        double[] out = new double[3];
        // The game wraps the yaw difference into degrees before blending; this plain linear blend
        // can turn the long way across 180.
        for (int k = 0; k < 3; k++) out[k] = positions[j][k] + (positions[i][k] - positions[j][k]) * partial;
        return out;
    }

    /**
     * Returns only the y difference of the two samples, where the game's version first checks the
     * phase and the part index.
     */
    public float getHeadPartYOffset(int part, double[] a, double[] b) {
        return (float) (a[1] - b[1]);
    }

    /** It flies by its phases and never falls by gravity. */
    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    @Override
    public boolean isPickable() {
        return super.isPickable();
    }

    public boolean hurt(EnderDragonPart part, DamageSource source, float amount) {
        if (part != head) amount = amount / 4.0F + Math.min(amount, 1.0F);
        return super.hurt(source, amount);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return subEntities;
    }

    @Override
    public void tick() {
        oFlapTime = flapTime;
        flapTime += 0.1F;
        if (posPointer < 0) for (double[] p : positions) { p[0] = getYRot(); p[1] = getY(); }
        if (++posPointer == positions.length) posPointer = 0;
        positions[posPointer][0] = getYRot();
        positions[posPointer][1] = getY();
        super.tick();
    }
}
