/*
 * Holds the fixed world positions, boxes and facing yaws that place the player, actors, vehicles
 * and camera across the street and shop, the lab below street level, and the base. Positions
 * ending in .5 sit at the centre of a block column. Yaws follow the game's convention: 0 faces +z,
 * 180 faces -z, 90 faces -x and -90 faces +x. Nothing here holds state.
 */
package com.melmelix.flashback.sets.war;

import com.melmelix.flashback.sets.SetBox;

/**
 * Fixed positions, boxes and facings of the 1945 set. Where a list of posts has
 * a matching list of yaws, the two pair up by index.
 */
public final class WarSpots {
    private WarSpots() {}

    // street and shop
    public static final net.minecraft.world.phys.Vec3 ARRIVAL = new net.minecraft.world.phys.Vec3(0.5, 64, 2.5);
    /**
     * A yaw of 180 turns the player toward -z, where the shop spans z -15 to -3 in front of
     * ARRIVAL at z 2.5.
     */
    public static final float ARRIVAL_YAW = 180F;
    /* Camera overview: moves from OVERVIEW_FROM toward OVERVIEW_TO. */
    public static final net.minecraft.world.phys.Vec3 OVERVIEW_FROM = new net.minecraft.world.phys.Vec3(-56, 104, 44);
    /**
     * The path runs (56.5, -38, -35.5) blocks from start to end, so the camera descends from y 104
     * to 66 while closing in on the street.
     */
    public static final net.minecraft.world.phys.Vec3 OVERVIEW_TO = new net.minecraft.world.phys.Vec3(0.5, 66, 8.5);
    public static final SetBox SHOP = new SetBox(-7, 64, -15, 6, 68, -3);
    public static final net.minecraft.world.phys.Vec3 ESCORT_POST = new net.minecraft.world.phys.Vec3(-2.5, 64, -10.5);
    public static final net.minecraft.world.phys.Vec3 SHOPKEEPER_POST = new net.minecraft.world.phys.Vec3(0.5, 64, -13.5);
    public static final float ESCORT_YAW = 180F, SHOPKEEPER_YAW = 0F;
    /**
     * Two blocks wide and two tall at z -16, which is one block beyond SHOP's minimum z of -15, so
     * the door sits just outside the shop box's back edge.
     */
    public static final SetBox SECRET_DOOR = new SetBox(0, 64, -16, 1, 65, -16);

    // lab
    public static final SetBox LAB = new SetBox(-18, 40, -74, 18, 56, -38);
    public static final net.minecraft.world.phys.Vec3 LAB_ENTRY = new net.minecraft.world.phys.Vec3(0.5, 48, -40.5);
    public static final net.minecraft.world.phys.Vec3 ENGINEER_POST = new net.minecraft.world.phys.Vec3(3.5, 40, -61.5);
    public static final float ENGINEER_YAW = 27F;
    /**
     * Sits half a block above the y of 40 that the staff posts use, on the lab's centre line at x
     * 0.5.
     */
    public static final net.minecraft.world.phys.Vec3 CHAMBER = new net.minecraft.world.phys.Vec3(0.5, 40.5, -55.5);
    public static final float CHAMBER_YAW = 180F;
    /**
     * Six seats two blocks apart along z -70.5, all at y 50.5. With OFFICIALS_YAW of 0 they face
     * +z toward CHAMBER at z -55.5.
     */
    public static final net.minecraft.world.phys.Vec3[] OFFICIAL_SEATS = {
            new net.minecraft.world.phys.Vec3(-4.5, 50.5, -70.5), new net.minecraft.world.phys.Vec3(-2.5, 50.5, -70.5),
            new net.minecraft.world.phys.Vec3(-0.5, 50.5, -70.5), new net.minecraft.world.phys.Vec3(1.5, 50.5, -70.5),
            new net.minecraft.world.phys.Vec3(3.5, 50.5, -70.5), new net.minecraft.world.phys.Vec3(5.5, 50.5, -70.5)};
    public static final float OFFICIALS_YAW = 0F;
    public static final net.minecraft.world.phys.Vec3[] LAB_STAFF_POSTS = {
            new net.minecraft.world.phys.Vec3(-6.5, 40, -52.5), new net.minecraft.world.phys.Vec3(7.5, 40, -52.5),
            new net.minecraft.world.phys.Vec3(-6.5, 40, -58.5), new net.minecraft.world.phys.Vec3(7.5, 40, -58.5),
            new net.minecraft.world.phys.Vec3(-2.5, 40, -48.5), new net.minecraft.world.phys.Vec3(3.5, 40, -48.5)};
    /**
     * Holds one yaw per entry of LAB_STAFF_POSTS, in the same order: the four side posts get 90 or
     * -90, and the two posts at z -48.5 get 0.
     */
    public static final float[] LAB_STAFF_YAWS = {90F, -90F, 90F, -90F, 0F, 0F};
    public static final net.minecraft.world.phys.Vec3 NURSE_POST = new net.minecraft.world.phys.Vec3(-2.5, 40, -61.5);

    // street outside the shop
    public static final net.minecraft.world.phys.Vec3 CAR = new net.minecraft.world.phys.Vec3(8.5, 64, 5.5);
    public static final float CAR_YAW = -90F;
    /**
     * Eight posts on the street at y 64, with no matching yaw list.
     */
    public static final net.minecraft.world.phys.Vec3[] CIVILIAN_POSTS = {
            new net.minecraft.world.phys.Vec3(-30.5, 64, 0.5), new net.minecraft.world.phys.Vec3(-12.5, 64, 1.5),
            new net.minecraft.world.phys.Vec3(14.5, 64, 0.5), new net.minecraft.world.phys.Vec3(30.5, 64, 1.5),
            new net.minecraft.world.phys.Vec3(-24.5, 64, 18.5), new net.minecraft.world.phys.Vec3(-4.5, 64, 17.5),
            new net.minecraft.world.phys.Vec3(20.5, 64, 18.5), new net.minecraft.world.phys.Vec3(40.5, 64, 17.5)};

    // base
    public static final net.minecraft.world.phys.Vec3 BASE_ARRIVAL = new net.minecraft.world.phys.Vec3(0.5, 64, 88.5);
    /**
     * Like ARRIVAL_YAW, 180 faces -z, here from z 88.5 toward the soldier line at z 45.5 and
     * HQ_DOOR at z 11.5.
     */
    public static final float BASE_ARRIVAL_YAW = 180F;
    /**
     * Spans y 54 to 58, ten blocks below the y of 64 that most base posts use. GENERAL_POST and
     * BASE_ENGINEER_POST stand on its floor.
     */
    public static final SetBox GENERAL_ROOM = new SetBox(-7, 54, -20, 6, 58, -5);
    public static final net.minecraft.world.phys.Vec3 GENERAL_POST = new net.minecraft.world.phys.Vec3(-0.5, 54, -15.5);
    public static final net.minecraft.world.phys.Vec3 BASE_ENGINEER_POST = new net.minecraft.world.phys.Vec3(2.5, 54, -15.5);
    public static final float GENERAL_YAW = 0F;
    /**
     * x is 0.0 rather than a .5 centre, so this point lies on the boundary between block columns
     * -1 and 0.
     */
    public static final net.minecraft.world.phys.Vec3 HQ_DOOR = new net.minecraft.world.phys.Vec3(0.0, 64, 11.5);
    public static final net.minecraft.world.phys.Vec3 PLANE = new net.minecraft.world.phys.Vec3(10.5, 64, -45.5);
    public static final float PLANE_YAW = -90F;
    /**
     * Twenty-six posts paired by index with BASE_SOLDIER_YAWS. Entries 2 to 7 stand at y 75, and
     * entries 22 and 23 stand at y 54 inside GENERAL_ROOM.
     */
    public static final net.minecraft.world.phys.Vec3[] BASE_SOLDIER_POSTS = {
            new net.minecraft.world.phys.Vec3(-4.5, 64, 97.5), new net.minecraft.world.phys.Vec3(5.5, 64, 97.5),
            new net.minecraft.world.phys.Vec3(12.5, 75, 95.5), new net.minecraft.world.phys.Vec3(-12.5, 75, 95.5),
            new net.minecraft.world.phys.Vec3(94.5, 75, 94.5), new net.minecraft.world.phys.Vec3(-93.5, 75, 94.5),
            new net.minecraft.world.phys.Vec3(94.5, 75, -93.5), new net.minecraft.world.phys.Vec3(-93.5, 75, -93.5),
            new net.minecraft.world.phys.Vec3(-3.5, 64, 14.5), new net.minecraft.world.phys.Vec3(2.5, 64, 14.5),
            new net.minecraft.world.phys.Vec3(-12.5, 64, 45.5), new net.minecraft.world.phys.Vec3(-7.5, 64, 45.5),
            new net.minecraft.world.phys.Vec3(-2.5, 64, 45.5), new net.minecraft.world.phys.Vec3(2.5, 64, 45.5),
            new net.minecraft.world.phys.Vec3(7.5, 64, 45.5), new net.minecraft.world.phys.Vec3(12.5, 64, 45.5),
            new net.minecraft.world.phys.Vec3(-52.5, 64, -72.5), new net.minecraft.world.phys.Vec3(8.5, 64, -72.5),
            new net.minecraft.world.phys.Vec3(68.5, 64, -72.5), new net.minecraft.world.phys.Vec3(50.5, 64, -6.5),
            new net.minecraft.world.phys.Vec3(70.5, 64, -6.5),
            new net.minecraft.world.phys.Vec3(30.5, 64, -42.5),
            new net.minecraft.world.phys.Vec3(-2.5, 54, -5.5), new net.minecraft.world.phys.Vec3(1.5, 54, -5.5),
            new net.minecraft.world.phys.Vec3(-65.5, 64, 10.5), new net.minecraft.world.phys.Vec3(40.5, 64, 60.5)};
    /**
     * Must stay the same length as BASE_SOLDIER_POSTS. For example, entry 4 at (94.5, 75, 94.5)
     * gets -45, which faces between +z and +x.
     */
    public static final float[] BASE_SOLDIER_YAWS = {
            0F, 0F, 0F, 0F, -45F, 45F, -135F, 135F, 0F, 0F, 180F, 180F, 180F, 180F, 180F, 180F,
            0F, 0F, 0F, 90F, 90F, -90F, 180F, 180F, 90F, -90F};
    public static final net.minecraft.world.phys.Vec3[] BASE_ROAM = {
            new net.minecraft.world.phys.Vec3(-32.5, 64, 16.5), new net.minecraft.world.phys.Vec3(32.5, 64, 16.5),
            new net.minecraft.world.phys.Vec3(32.5, 64, 62.5), new net.minecraft.world.phys.Vec3(-32.5, 64, 62.5),
            new net.minecraft.world.phys.Vec3(0.5, 64, 80.5)};
    /**
     * Four tanks ten blocks apart along x at z -15.5.
     */
    public static final net.minecraft.world.phys.Vec3[] BASE_TANKS = {
            new net.minecraft.world.phys.Vec3(45.5, 64, -15.5), new net.minecraft.world.phys.Vec3(55.5, 64, -15.5),
            new net.minecraft.world.phys.Vec3(65.5, 64, -15.5), new net.minecraft.world.phys.Vec3(75.5, 64, -15.5)};
    public static final float[] BASE_TANK_YAWS = {180F, 180F, 180F, 180F};
    public static final net.minecraft.world.phys.Vec3[] BASE_TRUCKS = {
            new net.minecraft.world.phys.Vec3(45.5, 64, 2.5), new net.minecraft.world.phys.Vec3(55.5, 64, 2.5),
            new net.minecraft.world.phys.Vec3(65.5, 64, 2.5), new net.minecraft.world.phys.Vec3(78.5, 64, 2.5)};
    /**
     * Same length as BASE_TRUCKS, and every truck faces -z like the tanks.
     */
    public static final float[] BASE_TRUCK_YAWS = {180F, 180F, 180F, 180F};
    public static final net.minecraft.world.phys.Vec3[] BASE_JETS = {
            new net.minecraft.world.phys.Vec3(-59.5, 64, -84.5), new net.minecraft.world.phys.Vec3(0.5, 64, -84.5),
            new net.minecraft.world.phys.Vec3(60.5, 64, -84.5), new net.minecraft.world.phys.Vec3(-25.5, 64, -40.5),
            new net.minecraft.world.phys.Vec3(30.5, 64, -36.5)};
    /**
     * One yaw for each of the five BASE_JETS entries: the three jets at z -84.5 face +z and the
     * last two face +x.
     */
    public static final float[] BASE_JET_YAWS = {0F, 0F, 0F, -90F, -90F};
}
