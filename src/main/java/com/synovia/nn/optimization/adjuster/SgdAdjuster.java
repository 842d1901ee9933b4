package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.Map;

/**
 * step = -learning_rate * deriv + momentum * previous step. The previous step is the pair's old
 * derivative, which is null when the set was read from a message.
 */
public class SgdAdjuster implements IAdjuster {

  @Override
  public void setState(Adann.GradientAdjusterState state) {
  }

  @Override
  public void adjust(DerivativeSet derivSet, Map<String, Adann.Hyperparams> hyperparams, long iteration) {
    for (String k : derivSet.keySet()) {
      Adann.Hyperparams h = hyperparams.get(k);
      if (h == null) {
        throw new IllegalArgumentException("Couldn't find hyperparameters for key = " + k);
      }
      DerivativePair pair = derivSet.get(k);
      pair.mNewDeriv.multi(-h.getLearningRate());
      if (pair.mOldDeriv != null) {
        pair.mNewDeriv.addi(pair.mOldDeriv, h.getMomentum());
      }
    }
  }

  @Override
  public void cleanup() {
  }
}
