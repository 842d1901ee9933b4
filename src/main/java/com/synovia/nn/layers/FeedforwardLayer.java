/*
 * Forward sums the outputs of the incoming edges, adds the bias, applies the nonlinearity and then
 * dropout. A training step must call resetDerivatives, then accumulateDerivatives once per upper
 * contributor, then backward(). Backward masks the summed derivative, takes it through the
 * nonlinearity, hands it to every incoming edge and sums it into the bias derivative.
 * collectDerivatives exposes the new and old bias derivatives with the bias. updateParameters then
 * adds the adjusted derivative to the bias.
 */
package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Fully connected layer: the sum of its incoming edges plus one bias per unit, through its
 * nonlinearity, with optional dropout. Activations are {dimension, 1, 1, n}, or {dimension, 1, T, n}
 * over sequences of T steps, where every step shares the bias.
 */
public class FeedforwardLayer extends BaseLayer {
  private IMatrix mActivations;
  private IMatrix mDeriv;
  private IMatrix mBias = null;
  private IMatrix mDerivBias;
  /**
   * The previous backward's bias derivative, copied out just before each new sum.
   */
  private IMatrix mDerivBiasOld;
  /**
   * 1 where a unit was kept in the last training forward, 0 where it was dropped.
   */
  private IMatrix mDropoutMask;
  /**
   * When true, the next accumulateDerivatives overwrites mDeriv instead of adding to it.
   */
  private boolean mResetedDeriv = true;
  /**
   * Fixed by the first accumulateDerivatives after a reset; every later call must pass the same
   * flag.
   */
  private boolean mIgnoreNonlinearity = false;

  public FeedforwardLayer(Adann.LayerData layerData) {
    super(layerData);
    mDimensions = new int[]{(int) layerData.getFeedforward().getDimension(), 1, 1};
  }

  @Override
  public String getKey() {
    return "layer:feedforward:" + getName();
  }

  @Override
  public void initialize(Adann.Hyperparams globalHyperparams) {
    super.initialize(globalHyperparams);
    // Re-initializing drops every matrix from an earlier run, so the bias starts fresh and the
    // buffers regrow on the next forward.
    free();
    mBias = ModelUtil.initialize(mDimensions[0], 1, 1, 1, getHyperparams(), 1.0f, 0.0f);
  }

  @Override
  public void forward(boolean isTraining) {
    // The first edge's output fixes the shape and is copied; the others are added to it.
    boolean initialized = false;
    for (IEdge e : mIncomingEdges) {
      IMatrix act = e.forward();
      // Only width and height are checked, so the depth (sequence steps) and sample count may
      // vary, e.g. {dimension, 1, T, n}.
      if (act.getWidth() != mDimensions[0] || act.getHeight() != 1) {
        throw new IllegalArgumentException(String.format("Invalid input from edge %s", e.getKey()));
      }
      if (!initialized) {
        mActivations = ModelUtil.ensureShape(mActivations, act.shape());
        act.copyTo(mActivations);
        initialized = true;
      } else {
        mActivations.addi(act, 1.0f);
      }
    }
    // The {dimension, 1, 1, 1} bias is added to every step and sample.
    mActivations.addBiasi(mBias);
    ModelUtil.applyNonlinearity(mActivations, getHyperparams());

    float dropoutRate = getDropout();
    if (dropoutRate > 0) {
      if (isTraining) {
        // units whose uniform draw exceeds the rate are kept; backward reuses the mask
        mDropoutMask = ModelUtil.ensureShape(mDropoutMask, mActivations.shape());
        mDropoutMask.randUniform(0.0f, 1.0f);
        mDropoutMask.greaterThani(dropoutRate);
        mActivations.multi(mDropoutMask);
      } else {
        // At evaluation each unit is scaled by its keep probability: a rate of 0.2 gives ×0.8, the
        // mean of training's 0/1 mask.
        mActivations.multi(1.0f - dropoutRate);
      }
    }
  }

  @Override
  public void backward() {
    // must call accumulateDerivatives() before calling backward()
    if (!mDeriv.sameDims(mActivations, true)) {
      throw new IllegalArgumentException(String.format("Inconsistent dims between mActivations and deriv in layer %s",
          getName()));
    }
    if (getDropout() > 0) {
      // Units dropped in forward get a zero derivative.
      mDeriv.multi(mDropoutMask);
    }
    if (!mIgnoreNonlinearity) {
      // Skipped when the contributors asked to ignore the nonlinearity; the derivative is taken
      // from the stored activations.
      ModelUtil.applyNonlinearityDeriv(mActivations, getHyperparams(), mDeriv);
    }

    // Every incoming edge receives the same derivative and passes its own share to its node1.
    for (IEdge e : mIncomingEdges) {
      e.backward(mDeriv);
    }

    if (mDerivBias == null) {
      mDerivBias = MatrixFactory.getFactory().createMatrix(mBias.shape(), 0.0f);
    }
    if (mDerivBiasOld == null) {
      mDerivBiasOld = MatrixFactory.getFactory().createMatrix(mDerivBias.shape(), 0.0f);
    }
    // The old value is kept so the pair handed out by collectDerivatives holds both the new and
    // the previous derivative.
    mDerivBias.copyTo(mDerivBiasOld);
    // sum over the samples and the sequence steps
    mDeriv.sum(new boolean[]{false, false, true, true}, mDerivBias);
  }

  @Override
  public void backward(IMatrix deriv) {
    // This layer takes its derivative through accumulateDerivatives followed by backward()
    // instead.
    throw new NotImplementedException("Unimplemented method, should not be called");
  }

  @Override
  public IMatrix getActivations() {
    return mActivations;
  }

  @Override
  public void resetDerivatives() {
    // mDeriv is left as it is; the flag only makes the next accumulate overwrite it.
    mResetedDeriv = true;
  }

  @Override
  public void accumulateDerivatives(IMatrix upperDeriv, boolean ignoreNonlinearity) {
    if (mResetedDeriv) {
      // With two contributors giving d1 and d2, mDeriv ends as d1 + d2; mixed ignoreNonlinearity
      // flags throw after the sum.
      mDeriv = ModelUtil.ensureShape(mDeriv, upperDeriv.shape());
      upperDeriv.copyTo(mDeriv);
      mIgnoreNonlinearity = ignoreNonlinearity;
      mResetedDeriv = false;
    } else {
      mDeriv.addi(upperDeriv, 1.0f);
      if (mIgnoreNonlinearity != ignoreNonlinearity) {
        throw new IllegalArgumentException("Inconsistent in ignoring the " + "nonlinearity");
      }
    }
  }

  @Override
  public void collectDerivatives(DerivativeSet derivSet) {
    derivSet.put(getKey(), new DerivativePair(mDerivBias, mDerivBiasOld, mBias));
  }

  @Override
  public void collectParameters(Map<String, Adann.Matrix> paramSet) {
    paramSet.put(getKey(), mBias.toProto());
  }

  @Override
  public void setParameters(Map<String, Adann.Matrix> paramSet) {
    String k = getKey();
    if (!paramSet.containsKey(k)) {
      throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
    }
    // Frees every buffer, derivatives included, before the stored bias replaces the current one.
    free();
    mBias = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
  }

  @Override
  public void updateParameters(DerivativeSet derivSet) {
    String k = getKey();
    if (!derivSet.containsKey(k)) {
      throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
    }
    DerivativePair derivPair = derivSet.get(k);
    // When the set holds this layer's own derivative matrix, adjusted in place, it is used
    // directly; otherwise its values are copied in first.
    if (mDerivBias != derivPair.mNewDeriv) {
      if (mDerivBias == null) {
        mDerivBias = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
      }
      derivPair.mNewDeriv.copyTo(mDerivBias);
    }
    // The bias grows by the adjusted derivative, so the adjuster decides step sign and size.
    mBias.addi(mDerivBias, 1.0f);
  }

  @Override
  public void free() {
    mActivations = ModelUtil.ensureFreed(mActivations);
    mDeriv = ModelUtil.ensureFreed(mDeriv);
    mBias = ModelUtil.ensureFreed(mBias);
    mDerivBias = ModelUtil.ensureFreed(mDerivBias);
    mDerivBiasOld = ModelUtil.ensureFreed(mDerivBiasOld);
    mDropoutMask = ModelUtil.ensureFreed(mDropoutMask);
  }
}
