package com.melmelix.soulstone.forms;

import net.minecraft.world.phys.Vec3;

/**
 * An entity the Soul Stone can call up as one of its forms.
 *
 * Summoned by {@link SoulForms#spawn}.
 */
public interface SoulForm {

    /**
     * The same Form given to its SoulFormState at construction.
     */
    SoulForms.Form soulForm();

    SoulFormState soul();

    /** Set this form up at the ground spot it was called to. */
    void arrive(Vec3 at);

    /** Current morph state, synced to clients; 0 while whole. */
    int morph();

    /**
     * Written on the server each tick; the value is synced to clients.
     */
    void setMorph(int m);

    /**
     * Used for morph steps and for the spread of parting particles.
     */
    float sphereRadius();

    float sphereHeight();

    /** Let go of whatever this form is holding; called when it is cleaned up. */
    default void releaseAll() { }
}
