/*
 * Checks the SGD and ADAGRAD adjusters on sets holding the single parameter "w" under learning
 * rate 0.5 and momentum 0.9. step wraps a derivative and an optional old step in a DerivativePair.
 * It adjusts the set in place and returns the new derivative, so the expected arrays are the
 * adjusted steps. ADAGRAD keeps squared sums across calls, seeded by setState and dropped by
 * cleanup, so the order of its calls matters.
 */
package com.synovia.nn.optimization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.proto.Adann;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class AdjusterTest {
  /**
   * Only "w" has hyperparameters; adjusting any other key must throw.
   */
  private static final Map<String, Adann.Hyperparams> HP = Collections.singletonMap("w",
      Adann.Hyperparams.newBuilder().setLearningRate(0.5f).setMomentum(0.9f).build());

  private static IMatrix m(float a, float b) {
    // A 2 x 1 x 1 x 1 matrix holding one sample's two values.
    return MatrixFactory.getFactory().createMatrix(new float[][] {{a, b}}, new int[] {2, 1, 1, 1});
  }

  /** Adjusts a set holding the one key "w" and gives the step */
  private static float[] step(IAdjuster adjuster, IMatrix deriv, IMatrix old) {
    DerivativeSet set = new DerivativeSet();
    set.put("w", new DerivativePair(deriv, old, null));
    adjuster.adjust(set, HP, 0);
    return set.get("w").mNewDeriv.toArray()[0];
  }

  @Test
  public void sgdScalesByLearningRateAndAddsMomentumOfOldStep() {
    IAdjuster sgd = AdjusterFactory.create(Adann.GradientAdjusterMode.SGD);
    // -0.5 * 1 + 0.9 * 0.5 = -0.05 and -0.5 * -2 + 0.9 * -1 = 0.1: the gradient scaled by -rate
    // plus momentum times the old step.
    assertArrayEquals(new float[] {-0.5f + 0.45f, 1f - 0.9f}, step(sgd, m(1, -2), m(0.5f, -1)), 1e-6f);
    // a set read from a message has no old derivative
    assertArrayEquals(new float[] {-0.5f, 1f}, step(sgd, m(1, -2), null), 1e-6f);

    DerivativeSet unknown = new DerivativeSet();
    unknown.put("other", new DerivativePair(m(1, 1), null, null));
    // The key "other" has no hyperparameters in HP.
    assertThrows(IllegalArgumentException.class, () -> sgd.adjust(unknown, HP, 0));
  }

  @Test
  public void adagradDividesBySquaredSumsKeptAsState() {
    IAdjuster adagrad = AdjusterFactory.create(Adann.GradientAdjusterMode.ADAGRAD);
    // The state seeds the squared sums for "w" with 3 and 0.
    adagrad.setState(Adann.GradientAdjusterState.newBuilder().addValues(
        Adann.NamedMatrix.newBuilder().setName("w").setMat(m(3, 0).toProto())).build());
    // sums 3+1, 0+4; momentum and the old derivative play no part
    assertArrayEquals(new float[] {-0.25f, -0.5f}, step(adagrad, m(1, 2), m(9, 9)), 1e-5f);
    // sums 4+9, 4+0
    assertArrayEquals(new float[] {-1.5f / (float) Math.sqrt(13), 0f}, step(adagrad, m(3, 0), null), 1e-5f);

    // After cleanup the sums restart from the new squares alone, so every entry becomes -0.5 * g /
    // |g|, that is -0.5 for both positive gradients.
    adagrad.cleanup();
    assertArrayEquals(new float[] {-0.5f, -0.5f}, step(adagrad, m(1, 2), null), 1e-5f);
  }
}
