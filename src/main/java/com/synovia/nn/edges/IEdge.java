package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.Map;

/**
 * An edge from node1 to node2. All its parameters stand under its one key.
 */
public interface IEdge {
  String getKey();

  ILayer getNode1();

  ILayer getNode2();

  Adann.EdgeData getEdgeData();

  Adann.Hyperparams getHyperparams();

  void initialize(Adann.Hyperparams globalHyperparams);

  /**
   * {width, height, depth} of one sample of what forward gives, or null when the edge can't tell
   */
  int[] computeOutputShape();

  /**
   * node1's activations carried to node2's input
   */
  IMatrix forward();

  /**
   * Takes the derivative at node2's input, computes the edge's own derivatives and hands node1 its
   * share through accumulateDerivatives.
   */
  void backward(IMatrix deriv);

  void collectDerivatives(DerivativeSet derivSet);

  void collectParameters(Map<String, Adann.Matrix> paramSet);

  void setParameters(Map<String, Adann.Matrix> paramSet);

  void updateParameters(DerivativeSet derivSet);

  void free();
}
