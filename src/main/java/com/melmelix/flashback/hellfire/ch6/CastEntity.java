package com.melmelix.flashback.hellfire.ch6;

import com.melmelix.flashback.hellfire.story.StoryPerson;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An extra for the chapter 6 scenes. It reuses the {@link StoryPerson}
 * body, adds a synced {@link #look() look}, and can be slid toward a
 * point by the server via {@link #slideTo}.
 */
public class CastEntity extends StoryPerson {

    // -- looks -----------------------------------------------------------

    public static final int COP_A = 0;
    public static final int COP_B = 1;
    public static final int THUG = 2;
    public static final int PUNK = 3;
    public static final int BIKER = 4;

    // -- poses -----------------------------------------------------------

    public static final int STAND = 0;
    public static final int WALK = 1;
    public static final int POINT = 2;
    public static final int ARMS_CROSSED = 3;
    public static final int AIM = 4;
    public static final int SHOVE = 5;
    public static final int LAUGH = 6;
    public static final int FLUNG = 7;
    public static final int DOWN = 8;
    public static final int COWER = 9;
    public static final int HANDS_UP = 10;
    public static final int SIT = 11;
    public static final int LEAN = 12;
    public static final int NOTE = 13;
    public static final int STRIPPED = 14;

    // -- sync data -------------------------------------------------------

    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(CastEntity.class, EntityDataSerializers.INT);

    /** The destination a slide is easing toward, or null at rest.
        Not saved. */
    private Vec3 to;
    /** Blocks per tick, fixed when the slide was requested. */
    private double speed;

    public CastEntity(EntityType<? extends CastEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every cast member starts with the COP_A look until look(int) sets one.
        builder.define(LOOK, COP_A);
    }

    /**
     * Chained setter; the value is synced to clients, so set it on the server.
     */
    public CastEntity look(int look) {
        entityData.set(LOOK, look);
        return this;
    }

    public int look() {
        return entityData.get(LOOK);
    }

    /**
     * Ease toward a point at {@code speed} blocks/tick, moved by the
     * server each tick.
     */
    public void slideTo(Vec3 target, double speed) {
        // A new call replaces any slide in progress; passing null ends it on the next tick.
        this.to = target;
        this.speed = speed;
    }

    /** Whether the cast member is still moving to its slide
        point. */
    public boolean sliding() {
        return to != null;
    }

    @Override
    public void tick() {
        super.tick();
        // Slides run on the server only, and the position reaches clients through normal entity
        // tracking.
        if (level().isClientSide || to == null) return;
        Vec3 d = to.subtract(position());
        double len = d.length();
        // Arrival snaps exactly onto the target when the remaining distance is one step or less,
        // so a slide never overshoots or jitters around its point; a speed of 0 or less only
        // finishes once it is already there.
        if (len <= speed) {
            setPos(to.x, to.y, to.z);
            to = null;
        } else {
            // Each step has a fixed length whatever the distance: a gap of 10 blocks at speed 0.5
            // closes in 20 ticks.
            Vec3 v = d.scale(speed / len);
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        }
    }

    @Override
    public Component getName() {
        // Any look outside the named constants, BIKER included, falls through to the biker name.
        String s = switch (look()) {
            case COP_A -> "sergeant";
            case COP_B -> "officer";
            case THUG -> "thug";
            case PUNK -> "punk";
            default -> "biker";
        };
        return Component.translatable("entity.melmelix.hf_cast." + s);
    }
}
