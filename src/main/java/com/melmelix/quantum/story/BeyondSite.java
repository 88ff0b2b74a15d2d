package com.melmelix.quantum.story;

import com.melmelix.quantum.realm.chronopolis.ChronopolisSite;
import com.melmelix.quantum.realm.construct.ConstructSite;
import com.melmelix.quantum.realm.construct.foundry.FoundrySite;

import java.util.Arrays;

/**
 * Read-through geometry for the Beyond structure, re-exported from {@link ConstructSite} and
 * {@link FoundrySite} so callers never hard-code a box. {@link #moved} tells whether the complex
 * has been relocated away from its {@link ChronopolisSite} spot.
 */
public final class BeyondSite {

  private BeyondSite() {}

  /** The complex centre as {x, z}. */
  public static int[] centre() {
    // These are fixed numbers and do not read through to ConstructSite, so they do not follow a
    // relocation.
    return new int[] {640, -4400};
  }

  /** The Construct's entrance — the player's way in. */
  public static int[] entrance() {
    return ConstructSite.entrance();
  }

  /** Whether the column at x/z lies inside the Construct's site. */
  public static boolean found(double x, double z) {
    return ConstructSite.inSite(x, z);
  }

  /** Within 312 blocks of the Construct's footprint, plus {@code margin}. */
  public static boolean near(double x, double z, double margin) {
    // The test is strict. With margin 0, a distance of exactly 312.0 counts as not near. A
    // negative margin shrinks the band.
    return ConstructSite.dist(x, z) < 312.0 + margin;
  }

  // ---------- the way in ----------

  /** The helmet beat's prompt point. */
  public static int[] helmet() {
    return ConstructSite.helmet();
  }

  /** Inside the Construct's main room. */
  public static boolean inMain(double x, double y, double z) {
    return ConstructSite.inMain(x, y, z);
  }

  // ---------- the ant cell ----------

  /** The Pym cell's anchor point. */
  public static int[] pymCell() {
    return ConstructSite.pymCell();
  }

  /** Inside the Pym cell. */
  public static boolean inPymCell(double x, double y, double z) {
    return ConstructSite.inPymCell(x, y, z);
  }

  // ---------- the holding stretch ----------

  /** Inside the holding stretch. */
  public static boolean inHolding(double x, double y, double z) {
    return ConstructSite.inHolding(x, y, z);
  }

  // ---------- the lab ----------

  /** The lab's door. */
  public static int[] labDoor() {
    return ConstructSite.labDoor();
  }

  /** Inside the lab. */
  public static boolean inLab(double x, double y, double z) {
    return ConstructSite.inLab(x, y, z);
  }

  /** The lab box with its max corner made exclusive (each max coordinate + 1). */
  public static int[] labBox() {
    int[] b = ConstructSite.labBox();
    // Worked example: a lab box {10, 2, 30, 20, 8, 40} becomes {10, 2, 30, 21, 9, 41}, so the
    // width on x is max minus min, 11 columns.
    return new int[] {b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1};
  }

  /** The device's position. */
  public static int[] device() {
    return ConstructSite.device();
  }

  /** The hatch's position. */
  public static int[] hatch() {
    return ConstructSite.hatch();
  }

  /** The Y level a drop lands at — the lab ceiling. */
  public static int dropY() {
    return ConstructSite.labCeilingY();
  }

  /** The lab's floor centre, one block above its lower bound. */
  public static double[] labCentre() {
    int[] lab = labBox();
    // Uses the exclusive box, so the x and z midpoints sit on the block grid. For min 10 and
    // exclusive max 21 the centre x is 15.5, the middle of block 15. The y value is the lower
    // bound plus one.
    return new double[] {(lab[0] + lab[3]) / 2.0, lab[1] + 1, (lab[2] + lab[5]) / 2.0};
  }

  /** Over the lab — the main room or the holding stretch. */
  public static boolean overLab(double x, double y, double z) {
    // "Over" holds only for the main room and the holding stretch. The hatch, the device and the
    // passage points are not checked here.
    return inMain(x, y, z) || inHolding(x, y, z);
  }

  // ---------- the foundry ----------

  /** The head of the passage down into the foundry. */
  public static int[] passageHead() {
    return FoundrySite.passageHead();
  }

  /** The foundry's landing. */
  public static int[] landing() {
    return FoundrySite.landing();
  }

  /** The chamber door. */
  public static int[] chamberDoor() {
    return FoundrySite.chamberDoor();
  }

  /** The Pym terminal. */
  public static int[] pymTerminal() {
    return FoundrySite.pymTerminal();
  }

  /** The maintenance terminal. */
  public static int[] maintTerminal() {
    return FoundrySite.maintTerminal();
  }

  /** The core console. */
  public static int[] coreConsole() {
    return FoundrySite.coreConsole();
  }

  /** Inside the foundry. */
  public static boolean inFoundry(double x, double y, double z) {
    return FoundrySite.inFoundry(x, y, z);
  }

  // ---------- the arena ----------

  /** The fight floor's centre. */
  public static double[] arenaCentre() {
    // The half-block x and z put the centre in the middle of a block. This floor and the radius
    // are fixed values, while inArena reads the foundry chamber box, so the two can disagree.
    return new double[] {640.5, 6.0, -4521.5};
  }

  /** The fight floor's horizontal radius. */
  public static double arenaRadius() {
    return 28.0;
  }

  /** The arena's vertical band as {min, max}. */
  public static double[] arenaY() {
    return new double[] {3, 37};
  }

  /** Inside the arena — the foundry chamber. */
  public static boolean inArena(double x, double y, double z) {
    return FoundrySite.inChamber(x, y, z);
  }

  /** The Construct's protected boxes for the given sky height. */
  public static int[][] protectedBoxes(int sky) {
    return ConstructSite.protectedBoxes(sky);
  }

  /** {@code true} once the device no longer sits at its Chronopolis spot. */
  public static boolean moved() {
    // Compares by content, not identity, because both sides return arrays. A relocated device
    // yields true even if every other coordinate matches.
    return !java.util.Arrays.equals(device(), ChronopolisSite.device());
  }

  /** Inside the old Chronopolis lab but not the current one. */
  public static boolean legacyLab(double x, double y, double z) {
    // True only for points in the Chronopolis lab box that fall outside the current lab. This is
    // always false wherever the two boxes overlap, and entirely false when the complex has not
    // moved and the boxes coincide.
    return ChronopolisSite.inLab(x, y, z) && !inLab(x, y, z);
  }
}
