/*
 * Maps a gradient adjuster mode to a new adjuster: SGD and ADAGRAD each get a fresh instance, and
 * any other mode throws NotImplementedException.
 */
package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.proto.Adann;

import org.apache.commons.lang3.NotImplementedException;

public class AdjusterFactory {

  public static IAdjuster create(Adann.GradientAdjusterMode mode) {
    switch (mode) {
      case SGD:
        return new SgdAdjuster();
      case ADAGRAD:
        return new AdagradAdjuster();
      default:
        throw new NotImplementedException("Not implemented gradient adjuster mode: " + mode.toString());
    }
  }
}
