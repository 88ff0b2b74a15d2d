package com.melmelix.mystic;

/**
 * Marker interface for levitation cloaks.
 */
public interface LevitationCloak {
}
