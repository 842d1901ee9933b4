/*
 * Trains small models end to end and checks that they learn. A feedforward chain is stepped by
 * hand through an IOptimizer, an SGD adjuster and updateParameters, and its test metrics must
 * drop. A DBN chain is trained through trainModel with an iterator over fixed batches, and each
 * RBM layer's reconstruction error must drop under the trained parameters. A final test expects
 * the optimizer factory to reject an optimizer without a method. Both learning tests seed jblas
 * and java.util.Random so the data and training repeat.
 */
package com.synovia.nn.optimization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.proto.Adann.Hyperparams.Nonlinearity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class OptimizerTest {
  private static final IMatrix.TransposeMode NONE = IMatrix.TransposeMode.TRANSPOSE_MODE_NONE;

  private static Adann.LayerData layer(String name, int dim, Nonlinearity nl, boolean rbm) {
    Adann.LayerData.Builder b = Adann.LayerData.newBuilder().setName(name)
        .setHyperparams(Adann.Hyperparams.newBuilder().setNonlinearity(nl));
    // The flag chooses an RBM or a feedforward layer of the same size.
    return (rbm ? b.setRbm(Adann.RbmLayerData.newBuilder().setDimension(dim))
        : b.setFeedforward(Adann.FeedforwardLayerData.newBuilder().setDimension(dim))).build();
  }

  /** A model with input x of dims[0] and a chain of layers of the other dims joined by feedforward edges */
  private static IModel chain(Adann.ModelData.ModelType type, Adann.CostData.CostType cost, Nonlinearity... nl) {
    // x has 6 inputs, then h1 has 4 units and h2 has 3.
    int[] dims = {6, 4, 3};
    boolean rbm = type == Adann.ModelData.ModelType.DBN;
    Adann.ModelData.Builder m = Adann.ModelData.newBuilder().setName("m").setType(type)
        .setCost(Adann.CostData.newBuilder().setType(cost).setLabelChannel("y")).setHyperParams(Adann.Hyperparams.newBuilder().setInitSigma(0.3f).setLearningRate(0.1f).setMomentum(0.5f))
        .addLayers(Adann.LayerData.newBuilder().setName("x").setInput(Adann.InputLayerData.newBuilder().setChannel("x").addDimensions(6)));
    for (int i = 1; i < dims.length; i++) {
      // The last feedforward layer gets 2 units, one per class; in a DBN every layer keeps its
      // size from dims.
      m.addLayers(layer("h" + i, rbm || i < dims.length - 1 ? dims[i] : 2, nl[i - 1], rbm));
      m.addEdges(Adann.EdgeData.newBuilder().setNode1(i == 1 ? "x" : "h" + (i - 1)).setNode2("h" + i)
          .setFeedforward(Adann.FeedforwardEdgeData.getDefaultInstance()));
    }
    return ModelFactory.create(m.build());
  }

  /** Batches of 8 samples: x is one of two noisy binary patterns, y its one-hot class */
  private static List<DataBatchGpu> data(Random r) {
    List<DataBatchGpu> batches = new ArrayList<DataBatchGpu>();
    for (int b = 0; b < 5; b++) {
      float[][] x = new float[8][6];
      float[][] y = new float[8][2];
      for (int n = 0; n < 8; n++) {
        int c = r.nextInt(2);
        y[n][c] = 1;
        for (int i = 0; i < 6; i++) {
          // Relational operators bind before == and ^, so class 0 lights inputs 0 to 2 and class 1
          // inputs 3 to 5, with each bit flipped with probability 0.1.
          x[n][i] = (i < 3) == (c == 0) ^ r.nextFloat() < 0.1f ? 1 : 0;
        }
      }
      DataBatchCpu cpu = new DataBatchCpu();
      cpu.add("x", MatrixFactory.getFactory().createDataArray(x, new int[] {6, 1, 1, 8}));
      cpu.add("y", MatrixFactory.getFactory().createDataArray(y, new int[] {2, 1, 1, 8}));
      DataBatchGpu gpu = new DataBatchGpu();
      gpu.setData(cpu);
      batches.add(gpu);
    }
    return batches;
  }

  private static MetricAccumulator evaluate(IModel model, List<DataBatchGpu> batches) {
    MetricAccumulator acc = new MetricAccumulator("test");
    for (DataBatchGpu batch : batches) {
      model.getCost().computeMetrics(model.forward(batch, false), batch,
          Arrays.asList(Adann.Metrics.CROSS_ENTROPY, Adann.Metrics.CLASSIFICATION_ERROR), acc, false);
    }
    return acc;
  }

  @Test
  public void fullyConnectedNetLearnsThroughTheOptimizer() {
    org.jblas.util.Random.seed(3);
    List<DataBatchGpu> batches = data(new Random(3));
    IModel model = chain(Adann.ModelData.ModelType.FEEDFORWARD, Adann.CostData.CostType.CROSS_ENTROPY,
        Nonlinearity.TANH, Nonlinearity.SOFTMAX);
    IOptimizer optimizer = OptimizerFactory.create(Adann.Optimizer.newBuilder()
        .setSgd(Adann.SgdOptimizer.getDefaultInstance()).build());
    IAdjuster adjuster = AdjusterFactory.create(Adann.GradientAdjusterMode.SGD);
    Map<Adann.Metrics, Float> before = evaluate(model, batches).getAll();
    MetricAccumulator train = new MetricAccumulator("train");
    // 20 passes over the 5 batches, 100 steps, cycling through the batches in order.
    for (int it = 0; it < 20 * batches.size(); it++) {
      // The training metric for each batch is recorded into train.
      DerivativeSet derivs = optimizer.forwardAndBackward(model, batches.get(it % batches.size()), train);
      // The adjuster receives the step index alongside the model's hyperparameters.
      adjuster.adjust(derivs, model.getHyperparams(), it);
      model.updateParameters(derivs);
    }
    Map<Adann.Metrics, Float> after = evaluate(model, batches).getAll();
    // Cross-entropy on the same batches must at least halve.
    assertTrue(after.get(Adann.Metrics.CROSS_ENTROPY) < before.get(Adann.Metrics.CROSS_ENTROPY) / 2);
    assertTrue(after.get(Adann.Metrics.CLASSIFICATION_ERROR) < before.get(Adann.Metrics.CLASSIFICATION_ERROR));
    // Training records only the cost's own metric, cross-entropy.
    assertEquals(1, train.getAll().size());
    assertTrue(train.getAll().containsKey(Adann.Metrics.CROSS_ENTROPY));
  }

  private static Map<String, Adann.Matrix> params(IModel model) {
    Map<String, Adann.Matrix> p = new HashMap<String, Adann.Matrix>();
    for (Adann.NamedMatrix m : model.getParameters().getParametersList()) {
      p.put(m.getName(), m.getMat());
    }
    return p;
  }

  /** Mean squared error of the RBM's reconstruction of its input v under the parameters p */
  private static float reconstructionError(IMatrix v, Map<String, Adann.Matrix> p, String below, String layer) {
    // The weights are keyed by edge, the hidden bias by "layer:rbm:<layer>" and the visible bias
    // by the same key with ":visible".
    IMatrix w = MatrixFactory.getFactory().createMatrix(p.get("edge:feedforward:" + below + ":" + layer));
    IMatrix h = MatrixFactory.getFactory().createMatrix(new int[] {1, 1, 1, 1});
    IMatrix r = MatrixFactory.getFactory().createMatrix(new int[] {1, 1, 1, 1});
    // Up pass h = logistic(v W + hidden bias), then down pass r = logistic(h W^T + visible bias);
    // h and r are the destinations of mult.
    v.mult(w, NONE, h);
    h.addBiasi(MatrixFactory.getFactory().createMatrix(p.get("layer:rbm:" + layer)));
    h.logistici();
    h.mult(w, IMatrix.TransposeMode.TRANSPOSE_MODE_OTHER, r);
    r.addBiasi(MatrixFactory.getFactory().createMatrix(p.get("layer:rbm:" + layer + ":visible")));
    r.logistici();
    // The error is between the reconstruction and the input v itself.
    return r.meanSquareError(v);
  }

  @Test
  public void dbnTrainingLowersEachLayersReconstructionError() {
    org.jblas.util.Random.seed(5);
    final List<DataBatchGpu> batches = data(new Random(5));
    // The input rows are kept to check that forward reports x unchanged.
    float[][] x0 = batches.get(0).getChannel("x").toArray();
    IModel model = chain(Adann.ModelData.ModelType.DBN, Adann.CostData.CostType.MEAN_SQUARE_ERROR,
        Nonlinearity.SIGMOID, Nonlinearity.SIGMOID);
    Map<String, Adann.Matrix> initial = params(model);
    // Serves the five batches in order and returns null at the end of each epoch; reset rewinds,
    // and the other settings are ignored.
    final IDataIterator it = new IDataIterator() {
      int mNext = 0;
      public void setBatchSize(long batchSize) { }
      public void setAutoLoop(boolean autoLoop) { }
      public void setShuffle(boolean shuffle) { }
      public void reset() { mNext = 0; }
      public DataBatchGpu next() { return mNext < batches.size() ? batches.get(mNext++) : null; }
      public DataBatchCpu nextCpu() { return null; }
      public void free() { }
    };
    model.trainModel(new IDataset() {
      public IDataIterator getTrainingData() { return it; }
      // Only training data is supplied.
      public IDataIterator getValidationData() { return null; }
      public IDataIterator getTestData() { return null; }
    }, Adann.TrainOperation.newBuilder().setEpochs(40).setOptimizer(Adann.Optimizer.newBuilder()
        .setBatchSize(8).setAdjusterMode(Adann.GradientAdjusterMode.ADAGRAD)
        .setSgd(Adann.SgdOptimizer.getDefaultInstance())).build());

    Map<String, Adann.Matrix> trained = params(model);
    // Training keeps the same set of parameter names.
    assertEquals(initial.keySet(), trained.keySet());
    Map<String, IMatrix> acts = new HashMap<String, IMatrix>();
    model.forward(batches.get(0), false);
    model.getActivations(new String[] {"x", "h1"}, acts);
    // The input layer's activation must equal the batch's x.
    assertArrayEquals(x0, acts.get("x").toArray());
    for (String[] l : new String[][] {{"x", "h1"}, {"h1", "h2"}}) {
      // Both errors for a layer use the same activations from the trained model's forward pass, so
      // only the parameters differ.
      float was = reconstructionError(acts.get(l[0]), initial, l[0], l[1]);
      float is = reconstructionError(acts.get(l[0]), trained, l[0], l[1]);
      // Training must cut each layer's reconstruction error by at least 30%.
      assertTrue(l[1] + ": " + was + " -> " + is, is < 0.7f * was);
    }
  }

  @Test
  public void optimizerWithoutMethodFails() {
    // A batch size is set but no method such as sgd.
    Adann.Optimizer noMethod = Adann.Optimizer.newBuilder().setBatchSize(4).build();
    assertThrows(IllegalArgumentException.class, () -> OptimizerFactory.create(noMethod));
  }
}
