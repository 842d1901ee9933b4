package com.synovia.nn.util;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Helpers that layers and edges share: parameter initialization, buffers and nonlinearities
 */
public class ModelUtil {
  /**
   * A new {width, height, depth, samples} matrix whose values are drawn from a Gaussian of standard
   * deviation sigmaScale * init_sigma around the constant mean. A zero standard deviation (e.g.
   * sigmaScale 0, or no init_sigma) gives the constant alone.
   */
  public static IMatrix initialize(int width, int height, int depth, int samples,
      Adann.Hyperparams hyperparams, float sigmaScale, float mean) {
    int[] shape = new int[]{width, height, depth, samples};
    IMatrix m = MatrixFactory.getFactory().createMatrix(shape, mean);
    float sigma = sigmaScale * hyperparams.getInitSigma();
    if (sigma > 0) {
      IMatrix noise = MatrixFactory.getFactory().createMatrix(shape);
      noise.randGaussian(sigma);
      m.addi(noise, 1.0f);
      noise.free();
    }
    return m;
  }

  /**
   * Returns m resized to shape, or a new matrix of that shape when m is null. Values are not kept.
   */
  public static IMatrix ensureShape(IMatrix m, int[] shape) {
    if (m == null) {
      return MatrixFactory.getFactory().createMatrix(shape);
    }
    m.resize(shape);
    return m;
  }

  /**
   * Frees m if it exists; returns null for the caller to store
   */
  public static IMatrix ensureFreed(IMatrix m) {
    if (m != null) {
      m.free();
    }
    return null;
  }

  public static void applyNonlinearity(IMatrix m, Adann.Hyperparams hyperparams) {
    switch (hyperparams.getNonlinearity()) {
      case LINEAR:
        break;
      case RELU:
        m.relui();
        break;
      case ELU:
        m.elui(hyperparams.getEluAlpha());
        break;
      case SIGMOID:
        m.logistici();
        break;
      case TANH:
        m.tanhi();
        break;
      case SOFTMAX:
        m.softmaxi();
        break;
      default:
        throw new NotImplementedException("Not implemented nonlinearity: " + hyperparams.getNonlinearity());
    }
  }

  /**
   * Multiplies deriv in place by the derivative of the nonlinearity at the activations acts (its
   * outputs)
   */
  public static void applyNonlinearityDeriv(IMatrix acts, Adann.Hyperparams hyperparams, IMatrix deriv) {
    switch (hyperparams.getNonlinearity()) {
      case LINEAR:
        break;
      case RELU:
        deriv.reluDerivi(acts);
        break;
      case ELU:
        deriv.eluDerivi(acts, hyperparams.getEluAlpha());
        break;
      case SIGMOID:
        deriv.logisticDerivi(acts);
        break;
      case TANH:
        deriv.tanhDerivi(acts);
        break;
      case SOFTMAX:
        softmaxDeriv(acts, deriv);
        break;
      default:
        throw new NotImplementedException("Not implemented nonlinearity: " + hyperparams.getNonlinearity());
    }
  }

  /**
   * Softmax runs over the width x height values of each depth slice, so per slice and sample
   * deriv becomes acts * (deriv - sum(deriv * acts)).
   */
  private static void softmaxDeriv(IMatrix acts, IMatrix deriv) {
    int n = acts.getSampleCount();
    int size = acts.getWidth() * acts.getHeight();
    IMatrix ones = MatrixFactory.getFactory().createMatrix(new int[]{size, 1, 1, 1}, 1.0f);
    IMatrix sum = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, n});
    IMatrix spread = MatrixFactory.getFactory().createMatrix(new int[]{size, 1, 1, n});
    for (int d = 0; d < acts.getDepth(); d++) {
      IMatrix a = acts.getSliceDepth(d);
      IMatrix g = deriv.getSliceDepth(d);
      IMatrix ga = g.copy();
      ga.multi(a);
      ga.sum(new boolean[]{true, true, true, false}, sum);
      // the outer product with ones repeats each sample's sum over the slice
      sum.mult(ones, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, spread);
      g.addi(spread, -1.0f);
      g.multi(a);
      deriv.setSliceDepth(g, d);
      a.free();
      g.free();
      ga.free();
    }
    ones.free();
    sum.free();
    spread.free();
  }
}
