package com.melmelix.flashback.hellfire;

/**
 * A course laid out along Z: its height profile (deck, run-up, kicker and landing) and the arc
 * through the gap between kicker lip and landing.
 */
public final class Course {

   // ── The fixed frame ─────────────────────────────────────────────────────
   //
   // floor is the base level; the walkable ground sits one above it. deckH is the deck's flat top;
   // kick and land shape the jump out and the landing.
   public final int ox, oz, floor;
   public final int deckZ0, deckZ1, deckH;
   public final int runupEnd;
   public final int kickZ0, lipZ, kickH;
   public final int landZ0, landZ1, landH;
   public final int rw;

   public final double focusZ, apexY, startX, startZ, stopZ;
   public final double lucX, lucY, lucZ;
   public final double warpSigma, warpDepth;

   // ── Baked once in the constructor ────────────────────────────────────────
   public final double arcZ0, arcZ1, arcY0, arcY1, arcC;

   public Course(int ox, int oz, int floor,
                 int deckZ0, int deckZ1, int deckH,
                 int runupEnd,
                 int kickZ0, int lipZ, int kickH,
                 int landZ0, int landZ1, int landH,
                 int rw,
                 double focusZ, double apexY, double startX, double startZ, double stopZ,
                 double lucX, double lucY, double lucZ,
                 double warpSigma, double warpDepth) {
      this.ox = ox; this.oz = oz; this.floor = floor;
      this.deckZ0 = deckZ0; this.deckZ1 = deckZ1; this.deckH = deckH;
      this.runupEnd = runupEnd;
      this.kickZ0 = kickZ0; this.lipZ = lipZ; this.kickH = kickH;
      this.landZ0 = landZ0; this.landZ1 = landZ1; this.landH = landH;
      this.rw = rw;
      this.focusZ = focusZ; this.apexY = apexY;
      this.startX = startX; this.startZ = startZ; this.stopZ = stopZ;
      this.lucX = lucX; this.lucY = lucY; this.lucZ = lucZ;
      this.warpSigma = warpSigma; this.warpDepth = warpDepth;

      // The arc starts and ends at block centres: half a block past the lip and half a block into
      // the landing.
      arcZ0 = lipZ + 0.5;
      arcZ1 = landZ0 + 0.5;
      // Both ends sit on the walkable ground, one above floor, plus the pad height; with ARENA
      // that is 63+1+9 = 73 at the lip and 63+1+8 = 72 at the landing.
      arcY0 = floor + 1 + kickH;
      arcY1 = floor + 1 + landH;
      // Curvature chosen so the arc between the two pads peaks at apexY.
      double L = arcY1 - arcY0;
      // For y = y0 + L·t + c·t(1-t), the peak rises above the chord midpoint by about c/4 when the
      // ends are level; rest is that rise, measured from the chord's middle height.
      double rest = apexY - arcY0 - L / 2.0;
      // The larger root of c² - 4·rest·c + L² = 0. The max(0, …) clamps a negative discriminant,
      // so an apex too low for the height difference gives c = 2·rest instead of NaN.
      arcC = 2 * rest + Math.sqrt(Math.max(0, 4 * rest * rest - L * L));
   }

   /** The arena course. */
   public static final Course ARENA = new Course(
           0, 0, 63,
           -89, -84, 14,
           -62,
           -30, -12, 9,
           24, 46, 8,
           3,
           6.5, 84.5, 0.5, -87.0, 74.0,
           45.5, 81.0, 6.5,
           8.0, 0.82);

   /** True when the course defines a lucidity point (lucX is not NaN). */
   public boolean hasWatcher() {
      return !Double.isNaN(lucX);
   }

   /** Height of the course above the ground at z: {@code deckH} over the deck, 0 where nothing stands. */
   public double height(double z) {
      // The deck includes the whole block at deckZ1, hence the +1 on its far edge.
      if (z >= deckZ0 && z <= deckZ1 + 1) return deckH;
      if (z > deckZ1 + 1 && z < runupEnd) {
         // Smoothstep over the run-up: k runs 0 to 1, and e eases in and out, so the slope meets
         // the deck and the ground with zero gradient.
         double k = (z - (deckZ1 + 1)) / (runupEnd - (deckZ1 + 1.0));
         double e = k * k * (3 - 2 * k);
         return deckH * (1 - e);
      }
      if (z >= kickZ0 && z <= lipZ + 1) {
         // The kicker's range runs one block past the lip; t is capped at 1 so that last block
         // stays at kickH.
         double t = Math.min(1.0, (z - kickZ0) / (lipZ - kickZ0));
         return kickH * Math.pow(t, 1.7);
      }
      if (z >= landZ0 && z <= landZ1) {
         // Quadratic fall-off from landH to 0 over the landing. Ranges are tested in order, so
         // overlapping spans take the earlier shape.
         double t = (z - landZ0) / (landZ1 - landZ0);
         return landH * (1 - t) * (1 - t);
      }
      return 0;
   }

   /**
    * The walkable Y along the course, sampled at the block centre and snapped down to half-block
    * steps, i.e. {@code floor+1+h}.
    */
   public double surface(double z) {
      // Sampling the block centre gives one height for the whole block. Snapping down to halves
      // matches slab steps, for example a height of 3.7 becomes 3.5.
      double h = height(Math.floor(z) + 0.5);
      return floor + 1 + Math.floor(h * 2) / 2.0;
   }

   /**
    * The arc through the gap: a parabola from the kicker lip to the landing, joining the two pads
    * at their different heights.
    */
   public double arc(double z) {
      // t is 0 at the lip centre and 1 at the landing centre. Values outside that range
      // extrapolate the parabola.
      double t = (z - arcZ0) / (arcZ1 - arcZ0);
      return arcY0 * (1 - t) + arcY1 * t + arcC * t * (1 - t);
   }

   /** A Gaussian dip around focusZ: 1 far away, {@code 1 - warpDepth} at the centre. */
   public double warp(double z) {
      // With ARENA (sigma 8, depth 0.82), z = focusZ gives 0.18 and z = focusZ ± 8 gives about
      // 0.70.
      double d = (z - focusZ) / warpSigma;
      return 1.0 - warpDepth * Math.exp(-d * d);
   }

   public double deckY() { return floor + 1 + deckH; }
}
