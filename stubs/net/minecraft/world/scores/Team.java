// Stand-in for the host's Team: only the members this mod calls.
package net.minecraft.world.scores;

public abstract class Team {
    public enum Visibility {
        ALWAYS,
        NEVER,
        HIDE_FOR_OTHER_TEAMS,
        HIDE_FOR_OWN_TEAM
    }

    public enum CollisionRule {
        ALWAYS,
        NEVER,
        PUSH_OTHER_TEAMS,
        PUSH_OWN_TEAM
    }

    public abstract String getName();

    public abstract Visibility getNameTagVisibility();

    public abstract CollisionRule getCollisionRule();

    public boolean isAlliedTo(Team other) {
        return other == this;
    }
}
