/*
 * Keeps a running sum of squared derivatives per key as back-end matrices. A key's sum is created
 * as zeros on its first derivative or restored from a GradientAdjusterState. adjust rewrites each
 * derivative in place into its step, so the caller's set holds steps afterwards, and cleanup frees
 * the sums.
 */
package com.synovia.nn.optimization.adjuster;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.HashMap;
import java.util.Map;

/**
 * step = -learning_rate * deriv / sqrt(sum of the squared derivatives so far + epsilon), the sums
 * kept per key as the adjuster's state.
 */
public class AdagradAdjuster implements IAdjuster {
  private static final float EPSILON = 1e-8f;

  private Map<String, IMatrix> mSquaredSums = new HashMap<String, IMatrix>();

  @Override
  public void setState(Adann.GradientAdjusterState state) {
    // Frees and drops the current sums first, so any key missing from the state starts again from
    // zero.
    cleanup();
    for (Adann.NamedMatrix m : state.getValuesList()) {
      mSquaredSums.put(m.getName(), MatrixFactory.getFactory().createMatrix(m.getMat()));
    }
  }

  @Override
  public void adjust(DerivativeSet derivSet, Map<String, Adann.Hyperparams> hyperparams, long iteration) {
    for (String k : derivSet.keySet()) {
      Adann.Hyperparams h = hyperparams.get(k);
      if (h == null) {
        throw new IllegalArgumentException("Couldn't find hyperparameters for key = " + k);
      }
      // Example with learning rate 0.1 and a first derivative of 2: the sum becomes 4, tmp becomes
      // sqrt(4 + 1e-8), about 2, and the derivative becomes 2 / 2 * -0.1 = -0.1.
      IMatrix deriv = derivSet.get(k).mNewDeriv;
      IMatrix sum = mSquaredSums.get(k);
      if (sum == null) {
        sum = MatrixFactory.getFactory().createMatrix(deriv.shape(), 0.0f);
        mSquaredSums.put(k, sum);
      }
      IMatrix tmp = deriv.copy();
      tmp.multi(deriv);
      // The sum is updated before the step is computed, so the current derivative already counts
      // in its own denominator.
      sum.addi(tmp, 1.0f);
      // tmp = sqrt(sum + epsilon)
      tmp.setValue(EPSILON);
      tmp.addi(sum, 1.0f);
      tmp.sqrti();
      deriv.divi(tmp, -h.getLearningRate());
      tmp.free();
    }
  }

  @Override
  public void cleanup() {
    for (IMatrix m : mSquaredSums.values()) {
      m.free();
    }
    mSquaredSums.clear();
  }
}
