/*
 * End-to-end tests of engines built by EngineFactory from a LocalEngine config. Each test writes a
 * seeded HDF5 file, wraps it in an Hdf5Dataset that serves as training, validation and test data,
 * and builds a three-layer model proto. It then trains and reads back the recorded metrics and
 * evaluation results. A feedforward classifier must lower its cross-entropy and classification
 * error, a DBN of RBM layers must lower its mean square error, and an RNN model type must be
 * refused with NotImplementedException.
 */
package com.synovia.nn.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.synovia.nn.data.IDataset;
import com.synovia.nn.data.hdf5.Hdf5Dataset;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.proto.Adann.HDF5Database.HDF5DataChannel;
import com.synovia.nn.proto.Adann.Hyperparams.Nonlinearity;
import com.synovia.nn.proto.Adann.Metrics;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalEngineTest {
  @ClassRule
  public static TemporaryFolder sFolder = new TemporaryFolder();

  /**
   * 40 samples in one file serving as training, validation and test data: x is one of two noisy
   * binary patterns, y its class; ones and one are all ones.
   */
  private static IDataset dataset(String x, String y, HDF5DataChannel.DataType yType) throws Exception {
    File file = new File(sFolder.getRoot(), "engine.h5");
    // The file is written on the first call only, and later calls reuse it with other channel
    // names.
    if (!file.exists()) {
      // The fixed seed makes the data, and so the outcome of training, the same on every run.
      Random r = new Random(7);
      float[][] xs = new float[40][4];
      float[][] ones = new float[40][4];
      float[] one = new float[40];
      int[] ys = new int[40];
      for (int n = 0; n < 40; n++) {
        ys[n] = r.nextInt(2);
        for (int i = 0; i < 4; i++) {
          // Java binds == before ^, so class 0 sets the first two elements and class 1 the last
          // two, and each bit flips with probability 0.1. Class 0 without flips gives {1, 1, 0,
          // 0}.
          xs[n][i] = (i < 2) == (ys[n] == 0) ^ r.nextFloat() < 0.1f ? 1 : 0;
          ones[n][i] = 1;
        }
        one[n] = 1;
      }
      try (WritableHdfFile out = HdfFile.write(file.toPath())) {
        out.putDataset("x", xs);
        out.putDataset("y", ys);
        out.putDataset("ones", ones);
        out.putDataset("one", one);
      }
    }
    // The y label channel has dimension 2, one per class; the one target has dimension 1 and is
    // read as float.
    return new Hdf5Dataset(Adann.HDF5Database.newBuilder().setTrainingFile(file.getPath())
        .setValidationFile(file.getPath()).setTestFile(file.getPath())
        .addChannels(HDF5DataChannel.newBuilder().setName(x).addDimensions(4))
        .addChannels(HDF5DataChannel.newBuilder().setName(y).addDimensions(y.equals("y") ? 2 : 1).setType(yType))
        .build());
  }

  /** x (4) -> h (3) -> out, joined by feedforward edges; DBN layers are RBMs */
  private static Adann.ModelData model(Adann.ModelData.ModelType type, String x, String y, int outDim,
      Adann.CostData.CostType cost, Nonlinearity nl) {
    Adann.ModelData.Builder m = Adann.ModelData.newBuilder().setName("m").setType(type)
        .setHyperParams(Adann.Hyperparams.newBuilder().setInitSigma(0.3f).setLearningRate(0.1f))
        .setCost(Adann.CostData.newBuilder().setType(cost).setLabelChannel(y))
        .addLayers(Adann.LayerData.newBuilder().setName("x").setInput(Adann.InputLayerData.newBuilder()
            .setChannel(x).addDimensions(4)));
    String[] names = {"x", "h", "out"};
    for (int i = 1; i < 3; i++) {
      // The hidden layer h is SIGMOID for a DBN and TANH otherwise; only the output layer takes
      // the nonlinearity nl.
      Adann.LayerData.Builder l = Adann.LayerData.newBuilder().setName(names[i])
          .setHyperparams(Adann.Hyperparams.newBuilder().setNonlinearity(i == 2 ? nl
              : type == Adann.ModelData.ModelType.DBN ? Nonlinearity.SIGMOID : Nonlinearity.TANH));
      long dim = i == 1 ? 3 : outDim;
      if (type == Adann.ModelData.ModelType.DBN) {
        l.setRbm(Adann.RbmLayerData.newBuilder().setDimension(dim));
      } else {
        l.setFeedforward(Adann.FeedforwardLayerData.newBuilder().setDimension(dim));
      }
      // Each pass adds the layer and a feedforward edge from the previous layer, giving the chain
      // x to h to out.
      m.addLayers(l).addEdges(Adann.EdgeData.newBuilder().setNode1(names[i - 1]).setNode2(names[i])
          .setFeedforward(Adann.FeedforwardEdgeData.getDefaultInstance()));
    }
    return m.build();
  }

  private static final Adann.EvalOperation EVAL_OP = Adann.EvalOperation.newBuilder().setBatchSize(16)
      .addMetrics(Metrics.CLASSIFICATION_ERROR).build();

  private static Adann.TrainOperation trainOp(Metrics metric) {
    // Training runs 15 epochs of SGD with batch size 8 and random seed 3, and records the one
    // metric given.
    return Adann.TrainOperation.newBuilder().setEpochs(15).setRandomSeed(3).addMetrics(metric)
        .setOptimizer(Adann.Optimizer.newBuilder().setBatchSize(8).setSgd(Adann.SgdOptimizer.getDefaultInstance()))
        .build();
  }

  /** The metric of the dataset has n values, the last well below the first */
  private static void assertFalls(List<Adann.MetricData> metrics, String dataset, Metrics metric, int n) {
    for (Adann.MetricData m : metrics) {
      if (m.getDataset().equals(dataset) && m.getMetricName().equals(metric.toString())) {
        assertEquals(n, m.getValuesCount());
        // The metric counts as falling when the last value is below 80% of the first. For example,
        // a first cross-entropy of 0.7 needs a last value under 0.56.
        assertTrue(m.toString(), m.getValues(n - 1) < 0.8f * m.getValues(0));
        return;
      }
    }
    // When no entry matches the dataset and metric, the assertion fails and lists every metric
    // that was recorded.
    throw new AssertionError(dataset + " " + metric + " missing from " + metrics);
  }

  @Test
  public void feedforwardEngineTrainsAndEvaluates() throws Exception {
    IDataset dataset = dataset("x", "y", HDF5DataChannel.DataType.INT);
    Adann.ModelData untrained = model(Adann.ModelData.ModelType.FEEDFORWARD, "x", "y", 2,
        Adann.CostData.CostType.CROSS_ENTROPY, Nonlinearity.SOFTMAX);
    IEngine engine = EngineFactory.create(untrained, Adann.LocalEngine.getDefaultInstance(),
        trainOp(Metrics.CROSS_ENTROPY), EVAL_OP);
    Adann.ModelData trained = engine.train(untrained, dataset);
    // The feedforward engine records one value per epoch for both training and validation, so
    // there are 15.
    assertFalls(engine.getMetrics(), "train", Metrics.CROSS_ENTROPY, 15);
    assertFalls(engine.getMetrics(), "validation", Metrics.CROSS_ENTROPY, 15);

    // Both models are evaluated by the same engine, so classification error on the test data is
    // compared before and after training.
    MetricAccumulator before = engine.evaluate(untrained, dataset);
    MetricAccumulator after = engine.evaluate(trained, dataset);
    assertEquals("test", after.getDataset());
    assertEquals(Collections.singleton(Metrics.CLASSIFICATION_ERROR), after.getAll().keySet());
    assertTrue(after.getAll().get(Metrics.CLASSIFICATION_ERROR) < before.getAll().get(Metrics.CLASSIFICATION_ERROR));
  }

  @Test
  public void dbnEngineTrainsLayerByLayer() throws Exception {
    // On all-ones data CD-1 raises the weights and biases, so the top unit's probability nears one.
    IDataset dataset = dataset("ones", "one", HDF5DataChannel.DataType.FLOAT);
    Adann.ModelData untrained = model(Adann.ModelData.ModelType.DBN, "ones", "one", 1,
        Adann.CostData.CostType.MEAN_SQUARE_ERROR, Nonlinearity.SIGMOID);
    IEngine engine = EngineFactory.create(untrained, Adann.LocalEngine.getDefaultInstance(),
        trainOp(Metrics.MEAN_SQUARE_ERROR), EVAL_OP);
    engine.train(untrained, dataset);
    // The DBN run expects 2 values per dataset rather than one per epoch; the model has two RBM
    // layers, h and out.
    assertFalls(engine.getMetrics(), "train", Metrics.MEAN_SQUARE_ERROR, 2);
    assertFalls(engine.getMetrics(), "validation", Metrics.MEAN_SQUARE_ERROR, 2);
  }

  @Test
  public void modelTypeWithoutEngineFails() {
    // The model sets only its type, so the refusal comes from EngineFactory.create before any
    // layer or cost is read.
    Adann.ModelData rnn = Adann.ModelData.newBuilder().setType(Adann.ModelData.ModelType.RNN).build();
    assertThrows(NotImplementedException.class, () -> EngineFactory.create(rnn,
        Adann.LocalEngine.getDefaultInstance(), trainOp(Metrics.CROSS_ENTROPY), EVAL_OP));
  }
}
