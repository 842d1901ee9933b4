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
 * Restricted Boltzmann machine of binary units over its one (feedforward) incoming edge, whose
 * weights it uses: the activations are the hidden probabilities, the logistic of the edge's output
 * plus the hidden bias; the visible bias reconstructs the edge's node1. backward() gives the
 * contrastive divergence (CD-1) derivatives of the weights and both biases, averaged over the
 * samples, with the sign of a cost to lower. It takes no derivatives from the layers above.
 */
public class RbmLayer extends BaseLayer {
  private IMatrix mActivations;
  private IMatrix mBias;
  private IMatrix mDerivBias;
  private IMatrix mDerivBiasOld;
  private IMatrix mVisibleBias;
  private IMatrix mDerivVisibleBias;
  private IMatrix mDerivVisibleBiasOld;
  // the reconstruction, the hidden units, and the weights' negative phase
  private IMatrix mVisible;
  private IMatrix mHidden;
  private IMatrix mNegative;

  public RbmLayer(Adann.LayerData layerData) {
    super(layerData);
    mDimensions = new int[]{(int) layerData.getRbm().getDimension(), 1, 1};
  }

  @Override
  public String getKey() {
    return "layer:rbm:" + getName();
  }

  private String getVisibleKey() {
    return getKey() + ":visible";
  }

  @Override
  public void collectHyperparams(Map<String, Adann.Hyperparams> hyperparams) {
    super.collectHyperparams(hyperparams);
    hyperparams.put(getVisibleKey(), getHyperparams());
  }

  @Override
  public void initialize(Adann.Hyperparams globalHyperparams) {
    super.initialize(globalHyperparams);
    if (mIncomingEdges.size() != 1) {
      throw new IllegalArgumentException(String.format("RBM layer %s needs exactly one incoming edge", getName()));
    }
    free();
    mBias = ModelUtil.initialize(mDimensions[0], 1, 1, 1, getHyperparams(), 0.0f, 0.0f);
    mVisibleBias = ModelUtil.initialize(mIncomingEdges.get(0).getNode1().getDimensions()[0], 1, 1, 1,
        getHyperparams(), 0.0f, 0.0f);
  }

  @Override
  public void forward(boolean isTraining) {
    IMatrix act = mIncomingEdges.get(0).forward();
    mActivations = ModelUtil.ensureShape(mActivations, act.shape());
    act.copyTo(mActivations);
    mActivations.addBiasi(mBias);
    mActivations.logistici();
  }

  /**
   * CD-1 from the activations of the last forward: the data term v0, h0 less the term of the
   * reconstruction v1 = logistic(sample(h0) W^T + visible bias), h1 = logistic(v1 W + bias)
   */
  @Override
  public void backward() {
    IEdge edge = mIncomingEdges.get(0);
    IMatrix v0 = edge.getNode1().getActivations();
    float scale = 1.0f / v0.getSampleCount();

    // the edge's weight derivative becomes -v0^T h0 / n
    mHidden = ModelUtil.ensureShape(mHidden, mActivations.shape());
    mActivations.copyTo(mHidden);
    mHidden.multi(-scale);
    edge.backward(mHidden);
    DerivativeSet edgeDerivs = new DerivativeSet();
    edge.collectDerivatives(edgeDerivs);
    DerivativePair weights = edgeDerivs.get(edge.getKey());

    mActivations.copyTo(mHidden);
    mHidden.randBernoullii();
    mVisible = ModelUtil.ensureShape(mVisible, v0.shape());
    mHidden.mult(weights.mParam, IMatrix.TransposeMode.TRANSPOSE_MODE_OTHER, mVisible);
    mVisible.addBiasi(mVisibleBias);
    mVisible.logistici();
    mVisible.mult(weights.mParam, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, mHidden);
    mHidden.addBiasi(mBias);
    mHidden.logistici();

    // and then adds v1^T h1 / n
    mNegative = ModelUtil.ensureShape(mNegative, weights.mNewDeriv.shape());
    mVisible.mult(mHidden, IMatrix.TransposeMode.TRANSPOSE_MODE_THIS, mNegative);
    weights.mNewDeriv.addi(mNegative, scale);

    // the biases: (h1 - h0) and (v1 - v0) summed over the samples, / n
    mDerivBias = zerosIfNull(mDerivBias, mBias);
    mDerivBiasOld = zerosIfNull(mDerivBiasOld, mBias);
    mDerivVisibleBias = zerosIfNull(mDerivVisibleBias, mVisibleBias);
    mDerivVisibleBiasOld = zerosIfNull(mDerivVisibleBiasOld, mVisibleBias);
    mDerivBias.copyTo(mDerivBiasOld);
    mHidden.addi(mActivations, -1.0f);
    mHidden.sum(new boolean[]{false, false, true, true}, mDerivBias);
    mDerivBias.multi(scale);
    mDerivVisibleBias.copyTo(mDerivVisibleBiasOld);
    mVisible.addi(v0, -1.0f);
    mVisible.sum(new boolean[]{false, false, true, true}, mDerivVisibleBias);
    mDerivVisibleBias.multi(scale);
  }

  private static IMatrix zerosIfNull(IMatrix m, IMatrix param) {
    return m != null ? m : MatrixFactory.getFactory().createMatrix(param.shape(), 0.0f);
  }

  @Override
  public void backward(IMatrix deriv) {
    throw new NotImplementedException("Unimplemented method, should not be called");
  }

  @Override
  public IMatrix getActivations() {
    return mActivations;
  }

  @Override
  public void resetDerivatives() {
  }

  /**
   * The layer learns from its own objective alone, so derivatives from above are dropped
   */
  @Override
  public void accumulateDerivatives(IMatrix upperDeriv, boolean ignoreNonlinearity) {
  }

  /**
   * Both biases and the incoming edge's weights
   */
  @Override
  public void collectDerivatives(DerivativeSet derivSet) {
    derivSet.put(getKey(), new DerivativePair(mDerivBias, mDerivBiasOld, mBias));
    derivSet.put(getVisibleKey(), new DerivativePair(mDerivVisibleBias, mDerivVisibleBiasOld, mVisibleBias));
    mIncomingEdges.get(0).collectDerivatives(derivSet);
  }

  @Override
  public void collectParameters(Map<String, Adann.Matrix> paramSet) {
    paramSet.put(getKey(), mBias.toProto());
    paramSet.put(getVisibleKey(), mVisibleBias.toProto());
  }

  @Override
  public void setParameters(Map<String, Adann.Matrix> paramSet) {
    if (!paramSet.containsKey(getKey()) || !paramSet.containsKey(getVisibleKey())) {
      throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + getKey());
    }
    free();
    mBias = MatrixFactory.getFactory().createMatrix(paramSet.get(getKey()));
    mVisibleBias = MatrixFactory.getFactory().createMatrix(paramSet.get(getVisibleKey()));
  }

  /**
   * Adds the set's (already adjusted) bias derivatives to the biases
   */
  @Override
  public void updateParameters(DerivativeSet derivSet) {
    mDerivBias = update(derivSet, getKey(), mDerivBias, mBias);
    mDerivVisibleBias = update(derivSet, getVisibleKey(), mDerivVisibleBias, mVisibleBias);
  }

  private static IMatrix update(DerivativeSet derivSet, String k, IMatrix deriv, IMatrix param) {
    if (!derivSet.containsKey(k)) {
      throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
    }
    DerivativePair derivPair = derivSet.get(k);
    if (deriv != derivPair.mNewDeriv) {
      deriv = ModelUtil.ensureShape(deriv, derivPair.mNewDeriv.shape());
      derivPair.mNewDeriv.copyTo(deriv);
    }
    param.addi(deriv, 1.0f);
    return deriv;
  }

  @Override
  public void free() {
    mActivations = ModelUtil.ensureFreed(mActivations);
    mBias = ModelUtil.ensureFreed(mBias);
    mDerivBias = ModelUtil.ensureFreed(mDerivBias);
    mDerivBiasOld = ModelUtil.ensureFreed(mDerivBiasOld);
    mVisibleBias = ModelUtil.ensureFreed(mVisibleBias);
    mDerivVisibleBias = ModelUtil.ensureFreed(mDerivVisibleBias);
    mDerivVisibleBiasOld = ModelUtil.ensureFreed(mDerivVisibleBiasOld);
    mVisible = ModelUtil.ensureFreed(mVisible);
    mHidden = ModelUtil.ensureFreed(mHidden);
    mNegative = ModelUtil.ensureFreed(mNegative);
  }
}
