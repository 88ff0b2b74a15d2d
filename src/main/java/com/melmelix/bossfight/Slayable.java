package com.melmelix.bossfight;

/**
 * Something a boss fight can finish off directly.
 */
public interface Slayable {

    /**
     * @return whether the slay took effect.
     */
    boolean slay();
}
