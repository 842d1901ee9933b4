package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.List;
import java.util.Map;

/**
 * A layer of a model: it sums what its incoming edges forward, and hands derivatives back to them.
 */
public interface ILayer {
  String getName();

  /**
   * Key of the layer's parameters and hyperparameters
   */
  String getKey();

  Adann.LayerData getLayerData();

  /**
   * The layer's own hyperparameters over the model's global ones
   */
  Adann.Hyperparams getHyperparams();

  float getDropout();

  /**
   * {width, height, depth} of one sample of the activations that the outgoing edges read
   */
  int[] getDimensions();

  List<IEdge> getIncomingEdges();

  List<IEdge> getOutgoingEdges();

  void addIncomingEdge(IEdge edge);

  void addOutgoingEdge(IEdge edge);

  void collectHyperparams(Map<String, Adann.Hyperparams> hyperparams);

  void initialize(Adann.Hyperparams globalHyperparams);

  void forward(boolean isTraining);

  IMatrix getActivations();

  void resetDerivatives();

  void accumulateDerivatives(IMatrix upperDeriv, boolean ignoreNonlinearity);

  void backward();

  void backward(IMatrix deriv);

  void collectDerivatives(DerivativeSet derivSet);

  void collectParameters(Map<String, Adann.Matrix> paramSet);

  void setParameters(Map<String, Adann.Matrix> paramSet);

  void updateParameters(DerivativeSet derivSet);

  void free();
}
