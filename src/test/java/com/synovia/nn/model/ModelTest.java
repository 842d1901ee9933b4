/*
 * Runs models built by ModelFactory end to end. The tests cover graph validation and ordering,
 * saving and restoring through protos, a gradient step, finite-difference derivative checks for
 * feedforward, convolutional, LSTM and wire edges, and dropout. Before each test both the jblas
 * generator and mRandom are reseeded, so the random batches and the draws made while building
 * models repeat from run to run. Descriptions, batches, the cost, backward passes and the
 * derivative check come from Nets. diamond() is the valid graph that the first three tests start
 * from; they either use it as is or add one fault to it.
 */
package com.synovia.nn.model;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.proto.Adann.CnnLayerData.PoolingMode;
import com.synovia.nn.proto.Adann.CostData.CostType;
import com.synovia.nn.proto.Adann.Hyperparams.Nonlinearity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.Before;
import org.junit.Test;

import static com.synovia.nn.model.Nets.*;
import static org.junit.Assert.*;

public class ModelTest {
  private Random mRandom;

  @Before
  public void seed() {
    // Seeding both generators makes each test's random draws repeat.
    org.jblas.util.Random.seed(7);
    mRandom = new Random(7);
  }

  /**
   * in -> a, in -> b, a -> out, b -> out, listed out of order; out gets softmax from the global
   * hyperparameters
   */
  private static Adann.ModelData.Builder diamond() {
    // Layers and edges are listed out of topological order, and out's hyperparameters are cleared,
    // so its SOFTMAX must come from the global hyperparameters set below.
    Adann.ModelData.Builder m = model(CostType.CROSS_ENTROPY)
        .addLayers(ff("out", 3, Nonlinearity.SOFTMAX).toBuilder().clearHyperparams())
        .addLayers(ff("b", 4, Nonlinearity.RELU)).addLayers(ff("a", 2, Nonlinearity.TANH))
        .addLayers(input("in", "x", 5))
        .addEdges(ffEdge("a", "out")).addEdges(ffEdge("in", "a")).addEdges(ffEdge("b", "out"))
        .addEdges(ffEdge("in", "b"));
    m.getHyperParamsBuilder().setNonlinearity(Nonlinearity.SOFTMAX);
    return m;
  }

  private DataBatchGpu diamondBatch(int n) {
    // x has 5 features and y is one-hot over 3 classes, with a single step per sample.
    return batch("x", new int[]{5, 1, 1, n}, random(mRandom, new int[]{5, 1, 1, n}), "y", new int[]{3, 1, 1, n},
        oneHot(mRandom, 3, 1, n));
  }

  private static List<String> layerNames(IModel model) {
    List<String> names = new ArrayList<String>();
    for (Adann.LayerData l : model.toProto().getLayersList()) {
      names.add(l.getName());
    }
    return names;
  }

  private static void assertFails(Class<? extends Throwable> type, String message, final Adann.ModelData m) {
    // assertThrows returns the thrown exception, so the expected text only has to appear somewhere
    // in its message.
    Throwable t = assertThrows(type, () -> ModelFactory.create(m));
    assertTrue(t.getMessage(), t.getMessage().contains(message));
  }

  @Test
  public void buildsInTopologicalOrderAndRejectsBadDescriptions() {
    IModel model = ModelFactory.create(diamond().build());
    assertTrue(model instanceof FeedForwardNet);
    assertTrue(model.validate());
    List<String> names = layerNames(model);
    // Only the ends are fixed by the edges; a and b may come in either order between them.
    assertEquals("in", names.get(0));
    assertEquals("out", names.get(3));
    assertEquals(Nonlinearity.SOFTMAX, model.getOutputNonlinearity());

    // Each case adds one fault to an otherwise valid diamond and expects a specific message.
    assertFails(IllegalArgumentException.class, "Duplicated layer name: a",
        diamond().addLayers(ff("a", 2, Nonlinearity.TANH)).build());
    assertFails(IllegalArgumentException.class, "orphan layer named c",
        diamond().addLayers(ff("c", 2, Nonlinearity.TANH)).build());
    assertFails(IllegalArgumentException.class, "Invalid node names for edge: a - c",
        diamond().addEdges(ffEdge("a", "c")).build());
    // edge() alone sets no edge type, so the description has no edge kind.
    assertFails(IllegalArgumentException.class, "None of the expected fields is set in adann.EdgeData",
        diamond().addEdges(edge("a", "b")).build());
    assertFails(IllegalArgumentException.class, "None of the expected fields is set in adann.LayerData",
        diamond().addLayers(Adann.LayerData.newBuilder().setName("c")).build());
    // Replacing the global hyperparameters drops SOFTMAX, leaving out, whose own hyperparameters
    // were cleared, without it under the cross-entropy cost.
    assertFails(IllegalArgumentException.class, "needs a SOFTMAX output",
        diamond().setHyperParams(Adann.Hyperparams.newBuilder().setInitSigma(0.5f)).build());
    assertFails(NotImplementedException.class, "Not implemented model type: RNN",
        diamond().setType(Adann.ModelData.ModelType.RNN).build());
  }

  @Test
  public void savesAndRestores() {
    IModel model = ModelFactory.create(diamond().build());
    DataBatchGpu batch = diamondBatch(4);
    float[][] out = model.forward(batch, false).toArray();
    Map<String, IMatrix> acts = new HashMap<String, IMatrix>();
    model.getActivations(new String[]{"a"}, acts);
    float[][] a = acts.get("a").toArray();

    // Restoring from toProto must reproduce the outputs and activations exactly, so the proto
    // carries both structure and parameter values.
    IModel restored = ModelFactory.create(model.toProto());
    assertArrayEquals(out, restored.forward(batch, false).toArray());
    // The same map is reused; the call must overwrite the entry for "a" with the restored model's
    // activations.
    restored.getActivations(new String[]{"a"}, acts);
    assertArrayEquals(a, acts.get("a").toArray());
    // There is no layer named "c".
    assertThrows(IllegalArgumentException.class, () -> restored.getActivations(new String[]{"c"}, acts));

    // Hyperparameters are keyed "layer:<kind>:<name>" or "edge:<kind>:<from>:<to>"; out's own were
    // cleared, so SOFTMAX and the 0.1 learning rate come from the global set given by model().
    Adann.Hyperparams out3 = restored.getHyperparams().get("layer:feedforward:out");
    assertEquals(Nonlinearity.SOFTMAX, out3.getNonlinearity());
    assertEquals(0.1f, out3.getLearningRate(), 0);
    assertEquals(Nonlinearity.TANH, restored.getHyperparams().get("layer:feedforward:a").getNonlinearity());
    assertTrue(restored.getHyperparams().containsKey("edge:feedforward:in:a"));

    Adann.ModelParameters.Builder params = model.getParameters().toBuilder();
    // 7 matches one weight matrix per edge plus one bias per non-input layer: 4 + 3.
    assertEquals(7, params.getParametersCount());
    params.removeParameters(0);
    // With one matrix removed, setParameters must report the one it cannot find rather than leave
    // it unchanged.
    Throwable t = assertThrows(IllegalArgumentException.class, () -> restored.setParameters(params.build()));
    assertTrue(t.getMessage().startsWith("Couldn't find parameters"));
  }

  @Test
  public void fullyConnectedStepLowersTheCostAndMatchesFiniteDifferences() {
    IModel model = ModelFactory.create(diamond().build());
    DataBatchGpu batch = diamondBatch(8);
    float before = cost(model, batch);
    DerivativeSet derivs = backward(model, batch);
    for (String k : derivs.keySet()) {
      // Scaling the derivatives by -0.5 before updateParameters turns them into a descent step of
      // rate 0.5, which the next assertion requires to lower the cost.
      derivs.get(k).mNewDeriv.multi(-0.5f);
    }
    model.updateParameters(derivs);
    assertTrue(cost(model, batch) < before - 1e-3);

    // A fresh model is used so the derivatives are checked at the initial parameters, not after
    // the step.
    checkDerivatives(ModelFactory.create(diamond().build()), diamondBatch(3));
    // every nonlinearity's derivative, under the mean square error, and the Bernoulli cost
    for (Nonlinearity nl : Nonlinearity.values()) {
      // Each nonlinearity sits in both the hidden and the output layer, so its derivative is
      // checked under the mean square error.
      Adann.ModelData.Builder m = model(CostType.MEAN_SQUARE_ERROR).addLayers(input("in", "x", 5))
          .addLayers(ff("a", 4, nl)).addLayers(ff("out", 3, nl)).addEdges(ffEdge("in", "a"))
          .addEdges(ffEdge("a", "out"));
      // eluAlpha is set to 0.7 so any nonlinearity that reads it is checked with a value other
      // than the default.
      m.getHyperParamsBuilder().setEluAlpha(0.7f);
      checkDerivatives(ModelFactory.create(m.build()), diamondBatch(3));
      if (nl == Nonlinearity.SIGMOID) {
        // The Bernoulli cost is paired only with the sigmoid output.
        m.getCostBuilder().setType(CostType.NEGATIVE_BERNOULLI_LOG_LIKELIHOOD);
        checkDerivatives(ModelFactory.create(m.build()), diamondBatch(3));
      }
    }
  }

  private static Adann.ModelData cnn(PoolingMode pooling, float dropout) {
    // 2 x 2 pooling with stride 2 halves each spatial side.
    Adann.CnnLayerData.Builder conv = Adann.CnnLayerData.newBuilder().setPoolingMode(pooling).setHeight(2)
        .setWidth(2).setStrideH(2).setStrideW(2).setFlatten(true);
    // Input is 4 x 4 with depth 2; the 3 x 3 edge with padding 1 and stride 1 keeps 4 x 4 over 3
    // filters, and pooling leaves 2 x 2 x 3 = 12 values, flattened for out.
    return model(CostType.CROSS_ENTROPY).addLayers(input("in", "x", 4, 4, 2))
        .addLayers(Adann.LayerData.newBuilder().setName("conv").setDropout(dropout).setCnn(conv)
            .setHyperparams(Adann.Hyperparams.newBuilder().setNonlinearity(Nonlinearity.TANH)))
        .addLayers(ff("out", 3, Nonlinearity.SOFTMAX))
        .addEdges(edge("in", "conv").setCnn(Adann.CnnEdgeData.newBuilder().setDepth(3).setHeight(3).setWidth(3)
            .setPadH(1).setPadW(1).setStrideH(1).setStrideW(1)))
        .addEdges(ffEdge("conv", "out")).build();
  }

  private DataBatchGpu cnnBatch(int n) {
    return batch("x", new int[]{4, 4, 2, n}, random(mRandom, new int[]{4, 4, 2, n}), "y", new int[]{3, 1, 1, n},
        oneHot(mRandom, 3, 1, n));
  }

  @Test
  public void convolutionWithMaxAndAveragePoolingMatchesFiniteDifferences() {
    for (PoolingMode pooling : new PoolingMode[]{PoolingMode.POOL_MAX, PoolingMode.POOL_AVG}) {
      IModel model = ModelFactory.create(cnn(pooling, 0));
      DataBatchGpu batch = cnnBatch(2);
      // The output has 3 classes for each of the 2 samples.
      assertArrayEquals(new int[]{3, 1, 1, 2}, model.forward(batch, false).shape());
      // Both pooling modes must pass the derivative check.
      checkDerivatives(model, batch);
    }
  }

  @Test
  public void convolutionDropsOutWhileTrainingAndScalesOtherwise() {
    // A dropout rate of 0.5 makes kept units differ from evaluation by a factor of 2.
    IModel model = ModelFactory.create(cnn(PoolingMode.POOL_MAX, 0.5f));
    DataBatchGpu batch = cnnBatch(3);
    Map<String, IMatrix> acts = new HashMap<String, IMatrix>();
    // The evaluation pass, with training false, gives the reference activations.
    model.forward(batch, false);
    model.getActivations(new String[]{"conv"}, acts);
    float[][] scaled = acts.get("conv").toArray();
    // backward runs forward with training true, so the activations read after it are the
    // dropped-out ones.
    DerivativeSet derivs = backward(model, batch);
    model.getActivations(new String[]{"conv"}, acts);
    // flattened: 2 x 2 pooled x 3 filters
    assertArrayEquals(new int[]{12, 1, 1, 3}, acts.get("conv").shape());
    float[][] dropped = acts.get("conv").toArray();
    int zeros = 0;
    for (int n = 0; n < 3; n++) {
      for (int i = 0; i < 12; i++) {
        if (dropped[n][i] == 0) {
          zeros++;
        } else {
          // Each kept unit equals twice its evaluation value, the factor 1 / (1 - 0.5).
          assertEquals(2 * scaled[n][i], dropped[n][i], 1e-6);
        }
      }
    }
    // 3 samples x 12 units = 36, of which about 18 should be zero; the bounds are loose so a
    // seeded draw cannot fail them by chance.
    assertTrue(zeros > 6 && zeros < 30);
    // The edge derivative holds a 3 x 3 kernel over 2 input planes for each of 3 filters; the
    // layer has one bias per filter.
    assertArrayEquals(new int[]{3, 3, 2, 3}, derivs.get("edge:cnn:in:conv").mNewDeriv.shape());
    assertArrayEquals(new int[]{1, 1, 3, 1}, derivs.get("layer:cnn:conv").mNewDeriv.shape());
  }

  @Test
  public void lstmOverFlaggedSequencesMatchesFiniteDifferences() {
    // The cost reads labels from y and per-step flags from f, and the in to h edge is an LSTM.
    Adann.ModelData m = model(CostType.CROSS_ENTROPY).setCost(Adann.CostData.newBuilder()
        .setType(CostType.CROSS_ENTROPY).setLabelChannel("y").setFlagChannel("f"))
        .addLayers(input("in", "x", 2, 1, 3)).addLayers(ff("h", 3, Nonlinearity.LINEAR))
        .addLayers(ff("out", 2, Nonlinearity.SOFTMAX))
        .addEdges(edge("in", "h").setLstm(Adann.LstmEdgeData.getDefaultInstance()))
        .addEdges(ffEdge("h", "out")).build();
    IModel model = ModelFactory.create(m);
    // the second sequence ends after two steps
    DataBatchGpu batch = batch("x", new int[]{2, 1, 3, 2}, random(mRandom, new int[]{2, 1, 3, 2}),
        "y", new int[]{2, 1, 3, 2}, oneHot(mRandom, 2, 3, 2), "f", new int[]{1, 1, 3, 2},
        new float[][]{{1, 1, 1}, {1, 1, 0}});
    // The output keeps one value per class, step and sequence.
    assertArrayEquals(new int[]{2, 1, 3, 2}, model.forward(batch, false).shape());
    // one matrix: 4 gates x 3 units, rows for 2 inputs, 3 states and the bias
    assertArrayEquals(new int[]{12, 1, 1, 6}, backward(model, batch).get("edge:lstm:in:h").mParam.shape());
    checkDerivatives(model, batch);

    // evaluation, as the engines call it (isTraining false), takes the flags as training does
    List<Adann.Metrics> metrics = Arrays.asList(Adann.Metrics.CROSS_ENTROPY, Adann.Metrics.CLASSIFICATION_ERROR);
    MetricAccumulator train = new MetricAccumulator("train");
    MetricAccumulator eval = new MetricAccumulator("test");
    IMatrix output = model.forward(batch, false);
    // Training and evaluation metrics are computed on the same output.
    model.getCost().computeMetrics(output, batch, metrics, train, true);
    model.getCost().computeMetrics(output, batch, metrics, eval, false);
    // Equal metrics show that evaluation also drops the unflagged step.
    assertEquals(train.getAll(), eval.getAll());
  }

  @Test
  public void wireHandsActivationsAndDerivativesThrough() {
    // The a to b edge is a wire, which carries no weights.
    Adann.ModelData m = model(CostType.MEAN_SQUARE_ERROR).addLayers(input("in", "x", 5))
        .addLayers(ff("a", 3, Nonlinearity.LINEAR)).addLayers(ff("b", 3, Nonlinearity.LINEAR))
        .addEdges(ffEdge("in", "a")).addEdges(edge("a", "b").setWire(Adann.WireEdgeData.getDefaultInstance()))
        .build();
    IModel model = ModelFactory.create(m);
    DataBatchGpu batch = batch("x", new int[]{5, 1, 1, 2}, random(mRandom, new int[]{5, 1, 1, 2}),
        "y", new int[]{3, 1, 1, 2}, random(mRandom, new int[]{3, 1, 1, 2}));
    DerivativeSet derivs = backward(model, batch);
    Map<String, IMatrix> acts = new HashMap<String, IMatrix>();
    model.getActivations(new String[]{"a", "b"}, acts);
    // Row 0 of b's bias parameter, one value per unit.
    float[] biasB = derivs.get("layer:feedforward:b").mParam.toArray()[0];
    for (int n = 0; n < 2; n++) {
      for (int i = 0; i < 3; i++) {
        // The wire hands a through unchanged and b is linear, so b = a + its bias, sample by
        // sample.
        assertEquals(acts.get("a").getValue(i, 0, 0, n) + biasB[i], acts.get("b").getValue(i, 0, 0, n), 1e-6);
      }
    }
    // both layers are linear, so their bias derivatives are the one derivative
    assertTrue(Arrays.equals(derivs.get("layer:feedforward:b").mNewDeriv.toArray()[0],
        derivs.get("layer:feedforward:a").mNewDeriv.toArray()[0]));
    // Only the in to a weights and the two biases count; the wire adds no parameters.
    assertEquals(3, model.getParameters().getParametersCount());
  }
}
