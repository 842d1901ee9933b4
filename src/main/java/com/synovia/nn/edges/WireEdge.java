/*
 * The matrix forward returns is node1's own activation matrix, not a copy, so any in-place change
 * to it reaches node1; backward passes ignoreNonlinearity false, so node1 still applies its
 * nonlinearity's derivative.
 */
package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.Map;

/**
 * Hands node1's activations to node2 unchanged, and node2's derivative back. No parameters.
 */
public class WireEdge extends BaseEdge {
  public WireEdge(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    super(edgeData, node1, node2);
  }

  @Override
  protected String getType() {
    return "wire";
  }

  /**
   * One sample keeps node1's shape, since forward changes nothing.
   */
  public int[] computeOutputShape() {
    return mNode1.getDimensions();
  }

  public IMatrix forward() {
    return mNode1.getActivations();
  }

  public void backward(IMatrix deriv) {
    mNode1.accumulateDerivatives(deriv, false);
  }

  /**
   * The edge owns no parameters under its key, so there is nothing to collect, set or update.
   */
  @Override
  public void collectDerivatives(DerivativeSet derivSet) {
  }

  @Override
  public void collectParameters(Map<String, Adann.Matrix> paramSet) {
  }

  @Override
  public void setParameters(Map<String, Adann.Matrix> paramSet) {
  }

  @Override
  public void updateParameters(DerivativeSet derivSet) {
  }
}
