/*
 * A story person type that adds integer pose ids and hands construction straight to StoryPerson.
 */
package com.melmelix.flashback.hellfire.story;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A story person with its pose ids.
 */
public class DadEntity extends StoryPerson {

    /**
     * Pose ids run 0 to 6 with no gaps, one int per pose.
     */
    public static final int STAND = 0, SICK = 1, SIT = 2, RIDE = 3,
            DOWN = 4, LIVELY = 5, FALL = 6;

    public DadEntity(EntityType<? extends DadEntity> type, Level level) { super(type, level); }
}
