package com.melmelix.options;

/** Where an option's value lives. */
public enum OptionScope {
    /** Stored on this machine; writes locally. */
    CLIENT,
    /** Stored with the world on the server, one value per world. */
    WORLD;
}
