/*
 * Declares a network's lifecycle: set up by initialize or fromProto, forward passes that run the
 * whole net or stop at one layer, backward passes whose derivatives are gathered into
 * DerivativeSets, and updateParameters to apply them. SgdOptimizer pairs forward(batch, true) with
 * collectDerivatives(deriv, bypass), and pairs forward(batch, layer, true) with
 * collectDerivatives(layer) when it trains a single layer.
 */
package com.synovia.nn.model;

import com.synovia.nn.cost.ICost;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.proto.Adann;

import java.util.Map;

/**
 * A network of layers joined by edges, built from its protobuf description
 */
public interface IModel {
  String getName();

  /**
   * Hyperparameters by the key of each layer and edge parameter
   */
  Map<String, Adann.Hyperparams> getHyperparams();

  ICost getCost();

  void initialize();

  boolean validate();

  IMatrix forward(DataBatchGpu dataBatch, boolean isTraining);

  void forward(DataBatchGpu dataBatch, ILayer layer, boolean isTraining);

  void resetDerivatives();

  /**
   * In SgdOptimizer, the bypass flag comes from ICost.bypassNonlinearity.
   */
  void backward(IMatrix deriv, boolean bypassTopNonlinearity);

  DerivativeSet collectDerivatives(IMatrix deriv, boolean bypassTopNonlinearity);

  DerivativeSet collectDerivatives(ILayer layer);

  DerivativeSet collectDerivatives(ILayer layer, IMatrix deriv);

  void updateParameters(DerivativeSet derivSet);

  void trainModel(IDataset dataset, Adann.TrainOperation trainOp);

  Adann.Hyperparams.Nonlinearity getOutputNonlinearity();

  long getLastTrainingStep();

  Adann.ModelData toProto();

  void fromProto(Adann.ModelData modelData);

  Adann.ModelParameters getParameters();

  void setParameters(Adann.ModelParameters params);

  void setParameters(Map<String, Adann.Matrix> paramMap);

  void getActivations(String[] layers, Map<String, IMatrix> acts);

  void free();
}
