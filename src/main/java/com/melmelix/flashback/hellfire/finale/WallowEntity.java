/*
 * A StoryPerson subclass that only adds five public int constants, RISE, GRAB, DROWN, BURN and
 * DISSOLVE, numbered 0 to 4 in that order; its constructor just passes the type and level through.
 */
package com.melmelix.flashback.hellfire.finale;

import com.melmelix.flashback.hellfire.story.StoryPerson;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WallowEntity extends StoryPerson {

    public static final int RISE = 0;
    public static final int GRAB = 1;
    public static final int DROWN = 2;
    public static final int BURN = 3;
    public static final int DISSOLVE = 4;

    public WallowEntity(EntityType<? extends WallowEntity> type, Level level) {
        super(type, level);
    }
}
