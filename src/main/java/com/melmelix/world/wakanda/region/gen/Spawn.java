package com.melmelix.world.wakanda.region.gen;

/**
 * A marker to spawn. {@code kind} names what to spawn, such as a label ({@code label:river_village}); {@code x/y/z} is where it goes;
 * {@code yaw} its facing.
 */
public record Spawn(String kind, double x, double y, double z, float yaw) {}
