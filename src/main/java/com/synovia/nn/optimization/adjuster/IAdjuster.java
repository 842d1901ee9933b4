package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.Map;

/**
 * Turns summed derivatives into the steps that updateParameters adds
 */
public interface IAdjuster {
  void setState(Adann.GradientAdjusterState state);

  void adjust(DerivativeSet derivSet, Map<String, Adann.Hyperparams> hyperparams, long iteration);

  void cleanup();
}
