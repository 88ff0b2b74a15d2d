package com.melmelix.flashback.hellfire.finale;

import com.melmelix.flashback.hellfire.story.StoryPerson;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Carter, a story figure of the finale; the constants below are his pose ids. */
public class CarterEntity extends StoryPerson {

    /**
     * Pose ids passed to StoryPerson; the values are synced, so renumbering changes existing
     * scenes.
     */
    public static final int STAND = 0;
    public static final int LEAN = 1;
    public static final int POINT = 2;
    public static final int SIT = 3;
    public static final int TIP = 4;

    public CarterEntity(EntityType<? extends CarterEntity> type, Level level) {
        super(type, level);
    }
}
