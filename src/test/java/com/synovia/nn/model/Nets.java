/*
 * Helpers for the model tests that build layer, edge and model protos, random inputs, one-hot
 * labels and batches. They also compute the cost, run a backward pass and check derivatives by
 * finite differences. Values go in as float[n][width * height * depth], one row per sample.
 * checkDerivatives perturbs each element of DerivativePair.mParam in place and recomputes the cost
 * through a fresh forward pass, so the check relies on mParam being the matrix the model uses. It
 * also restores each value before moving to the next.
 */
package com.synovia.nn.model;

import com.synovia.nn.cost.ICost;
import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.proto.Adann.Hyperparams.Nonlinearity;

import java.util.Collections;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Builders of small model descriptions and batches, and a finite-difference check, for the model
 * tests
 */
class Nets {
  /**
   * The dims are added in the order given, as width, height, depth.
   */
  static Adann.LayerData input(String name, String channel, int... dims) {
    Adann.InputLayerData.Builder in = Adann.InputLayerData.newBuilder().setChannel(channel);
    for (int d : dims) {
      in.addDimensions(d);
    }
    return Adann.LayerData.newBuilder().setName(name).setInput(in).build();
  }

  /**
   * Only the nonlinearity is set on the layer's hyperparameters.
   */
  static Adann.LayerData ff(String name, int dim, Nonlinearity nl) {
    return Adann.LayerData.newBuilder().setName(name)
        .setHyperparams(Adann.Hyperparams.newBuilder().setNonlinearity(nl))
        .setFeedforward(Adann.FeedforwardLayerData.newBuilder().setDimension(dim)).build();
  }

  /**
   * Returns a builder so callers can attach an edge type.
   */
  static Adann.EdgeData.Builder edge(String node1, String node2) {
    return Adann.EdgeData.newBuilder().setNode1(node1).setNode2(node2);
  }

  static Adann.EdgeData ffEdge(String node1, String node2) {
    return edge(node1, node2).setFeedforward(Adann.FeedforwardEdgeData.getDefaultInstance()).build();
  }

  static Adann.ModelData.Builder model(Adann.CostData.CostType cost) {
    // Every model starts with init sigma 0.5, learning rate 0.1 and labels read from channel "y".
    return Adann.ModelData.newBuilder().setName("m").setType(Adann.ModelData.ModelType.FEEDFORWARD)
        .setHyperParams(Adann.Hyperparams.newBuilder().setInitSigma(0.5f).setLearningRate(0.1f))
        .setCost(Adann.CostData.newBuilder().setType(cost).setLabelChannel("y"));
  }

  /**
   * Random values in [-1, 1) of the shape {width, height, depth, n}
   */
  static float[][] random(Random r, int[] shape) {
    // One row per sample of width * height * depth values.
    float[][] a = new float[shape[3]][shape[0] * shape[1] * shape[2]];
    for (float[] row : a) {
      for (int i = 0; i < row.length; i++) {
        // nextFloat lies in [0, 1), so 2x - 1 lies in [-1, 1).
        row[i] = 2 * r.nextFloat() - 1;
      }
    }
    return a;
  }

  /**
   * One-hot rows of classes values each, one per sample and step
   */
  static float[][] oneHot(Random r, int classes, int steps, int n) {
    float[][] a = new float[n][classes * steps];
    for (float[] row : a) {
      for (int t = 0; t < steps; t++) {
        // Steps are laid out one after another, each holding its classes; for 3 classes and 1
        // step, one of indices 0 to 2 is set.
        row[t * classes + r.nextInt(classes)] = 1;
      }
    }
    return a;
  }

  /**
   * A batch of channels given as name, shape, values, name, shape, values...
   */
  static DataBatchGpu batch(Object... channels) {
    DataBatchCpu cpu = new DataBatchCpu();
    // Arguments come in triples of name, shape and values, matching the casts.
    for (int i = 0; i < channels.length; i += 3) {
      cpu.add((String) channels[i], MatrixFactory.getFactory().createDataArray((float[][]) channels[i + 2],
          (int[]) channels[i + 1]));
    }
    // endAdd is called once, after every channel is added and before the batch is handed to
    // setData.
    cpu.endAdd();
    DataBatchGpu gpu = new DataBatchGpu();
    gpu.setData(cpu);
    return gpu;
  }

  static float cost(IModel model, DataBatchGpu batch) {
    ICost cost = model.getCost();
    MetricAccumulator acc = new MetricAccumulator("train");
    // Forward runs with training false; the metric is the cost's own, so the result is the scalar
    // the derivatives should be the gradient of.
    cost.computeMetrics(model.forward(batch, false), batch, Collections.singletonList(cost.getMetric()), acc, true);
    return acc.getAll().get(cost.getMetric());
  }

  static DerivativeSet backward(IModel model, DataBatchGpu batch) {
    // Forward runs with training true before collectDerivatives, which uses this pass; the cost's
    // bypass flag is passed on with its derivative.
    IMatrix output = model.forward(batch, true);
    ICost cost = model.getCost();
    return model.collectDerivatives(cost.getDerivative(output, batch), cost.bypassNonlinearity());
  }

  /**
   * Every derivative of the model matches the central difference of its cost on the batch
   */
  static void checkDerivatives(IModel model, DataBatchGpu batch) {
    DerivativeSet derivs = backward(model, batch);
    float eps = 1e-2f;
    float largest = 0;
    for (String k : derivs.keySet()) {
      IMatrix param = derivs.get(k).mParam;
      // The derivative is compared as a copy taken before any parameter is perturbed.
      IMatrix deriv = derivs.get(k).mNewDeriv.copy();
      assertTrue(k, param.sameDims(deriv, true));
      int[] s = param.shape();
      // Every element of all four dimensions is perturbed in turn.
      for (int n = 0; n < s[3]; n++) {
        for (int d = 0; d < s[2]; d++) {
          for (int h = 0; h < s[1]; h++) {
            for (int w = 0; w < s[0]; w++) {
              float v = param.getValue(w, h, d, n);
              param.setValue(w, h, d, n, v + eps);
              float plus = cost(model, batch);
              param.setValue(w, h, d, n, v - eps);
              float minus = cost(model, batch);
              // Restoring the value keeps one perturbation from leaking into the next element's
              // check.
              param.setValue(w, h, d, n, v);
              // Central difference with eps 0.01; the tolerance is 0.001 plus 2% of the expected
              // value, so an expected 0.5 allows an error up to 0.011.
              float expected = (plus - minus) / (2 * eps);
              largest = Math.max(largest, Math.abs(expected));
              assertEquals(k + " " + w + "," + h + "," + d + "," + n, expected, deriv.getValue(w, h, d, n),
                  1e-3 + 2e-2 * Math.abs(expected));
            }
          }
        }
      }
    }
    // At least one derivative must be clearly non-zero, so a model whose gradients all vanish
    // cannot pass.
    assertTrue(largest > 1e-2);
  }
}
