package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.Map;

/**
 * What every edge shares: its description, its two layers, its hyperparameters, and its one
 * parameter matrix mParam with the derivative mDeriv and the previous derivative mDerivOld, all
 * under the edge's key. Subclasses create mParam in initialize.
 */
public abstract class BaseEdge implements IEdge {
  protected Adann.EdgeData mEdgeData;
  protected ILayer mNode1;
  protected ILayer mNode2;
  protected IMatrix mParam;
  protected IMatrix mDeriv;
  protected IMatrix mDerivOld;
  private Adann.Hyperparams mHyperparams;

  /**
   * Registers the edge as node1's outgoing and node2's incoming edge
   */
  public BaseEdge(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    mEdgeData = edgeData;
    mNode1 = node1;
    mNode2 = node2;
    node1.addOutgoingEdge(this);
    node2.addIncomingEdge(this);
  }

  /**
   * The edge type in the key, e.g. "feedforward"
   */
  protected abstract String getType();

  public String getKey() {
    return "edge:" + getType() + ":" + mNode1.getName() + ":" + mNode2.getName();
  }

  public ILayer getNode1() {
    return mNode1;
  }

  public ILayer getNode2() {
    return mNode2;
  }

  public Adann.EdgeData getEdgeData() {
    return mEdgeData;
  }

  /**
   * The edge's own hyperparameters merged over the global ones given to initialize
   */
  public Adann.Hyperparams getHyperparams() {
    return mHyperparams != null ? mHyperparams : mEdgeData.getHyperparams();
  }

  public void initialize(Adann.Hyperparams globalHyperparams) {
    mHyperparams = Adann.Hyperparams.newBuilder(globalHyperparams).mergeFrom(mEdgeData.getHyperparams()).build();
    free();
  }

  /**
   * Keeps the derivative of the previous backward as the old one and gives mDeriv zeroed, in the
   * shape of the parameter, for backward to fill.
   */
  protected void beginDerivative() {
    if (mDeriv == null) {
      mDeriv = MatrixFactory.getFactory().createMatrix(mParam.shape(), 0.0f);
    }
    if (mDerivOld == null) {
      mDerivOld = MatrixFactory.getFactory().createMatrix(mDeriv.shape(), 0.0f);
    }
    mDeriv.copyTo(mDerivOld);
    mDeriv.setValue(0.0f);
  }

  public void collectDerivatives(DerivativeSet derivSet) {
    derivSet.put(getKey(), new DerivativePair(mDeriv, mDerivOld, mParam));
  }

  public void collectParameters(Map<String, Adann.Matrix> paramSet) {
    paramSet.put(getKey(), mParam.toProto());
  }

  public void setParameters(Map<String, Adann.Matrix> paramSet) {
    String k = getKey();
    if (!paramSet.containsKey(k)) {
      throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
    }
    free();
    mParam = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
  }

  /**
   * Adds the set's (already adjusted) derivative to the parameter
   */
  public void updateParameters(DerivativeSet derivSet) {
    String k = getKey();
    if (!derivSet.containsKey(k)) {
      throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
    }
    DerivativePair derivPair = derivSet.get(k);
    if (mDeriv != derivPair.mNewDeriv) {
      if (mDeriv == null) {
        mDeriv = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
      }
      derivPair.mNewDeriv.copyTo(mDeriv);
    }
    mParam.addi(mDeriv, 1.0f);
  }

  public void free() {
    mParam = ModelUtil.ensureFreed(mParam);
    mDeriv = ModelUtil.ensureFreed(mDeriv);
    mDerivOld = ModelUtil.ensureFreed(mDerivOld);
  }
}
