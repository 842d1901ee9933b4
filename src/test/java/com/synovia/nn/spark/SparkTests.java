/*
 * Shared fixtures for the Spark engine tests. They provide a local two-thread Spark context and a
 * seeded four-feature binary classification dataset held in three RDDs of 32, 16 and 16 points.
 * They also provide a 4-6-2 feedforward model initialized through ModelFactory, train operations,
 * and helpers that read metric series and check evaluation results. Callers create the context
 * first and pass it to dataset(). assertTestMetrics recomputes the test-set metrics on the driver
 * from the collected batches and compares them with what an engine reported.
 */
package com.synovia.nn.spark;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.pe.SparkDatasetLabeledPoint;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.proto.Adann.Hyperparams.Nonlinearity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;

import static org.junit.Assert.assertEquals;

/**
 * Local Spark, a small classification problem and a fully connected model for the Spark engine
 * tests
 */
public class SparkTests {
	/**
	 * Evaluation runs in batches of 8 with cross entropy and classification error.
	 * assertTestMetrics computes exactly this metric list, so the expected and reported key sets
	 * can match.
	 */
	public static final Adann.EvalOperation EVAL_OP = Adann.EvalOperation.newBuilder().setBatchSize(8)
			.addMetrics(Adann.Metrics.CROSS_ENTROPY).addMetrics(Adann.Metrics.CLASSIFICATION_ERROR).build();

	public static JavaSparkContext context() {
		// The driver is bound to the loopback address and the Spark web UI is switched off, so the
		// tests open no UI port.
		return new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("test")
				.set("spark.driver.host", "127.0.0.1").set("spark.ui.enabled", "false"));
	}

	/**
	 * Four features in [-1, 1); the class is whether the first two outweigh the last two.
	 */
	public static List<LabeledPoint> points(Random r, int n) {
		List<LabeledPoint> pts = new ArrayList<LabeledPoint>();
		for (int i = 0; i < n; i++) {
			double[] x = new double[4];
			for (int j = 0; j < 4; j++) {
				// nextDouble lies in [0, 1), so 2 * nextDouble - 1 lies in [-1, 1).
				x[j] = 2 * r.nextDouble() - 1;
			}
			// For example, x = {0.5, 0.2, -0.1, 0.3} gives 0.7 > 0.2, so the label is 1; a tie
			// gives 0.
			pts.add(new LabeledPoint(x[0] + x[1] > x[2] + x[3] ? 1 : 0, Vectors.dense(x)));
		}
		return pts;
	}

	public static SparkDatasetLabeledPoint dataset(JavaSparkContext sc, long seed) {
		// The three points() calls draw in order from this one Random. The same seed therefore
		// always gives the same three sets, while reordering the calls changes them all.
		Random r = new Random(seed);
		// Each RDD has 2 partitions. "x" and "y" match the model's input and label channels, {4,
		// 1, 1} matches the input layer's dimensions, and 2 is the class count, so labels must lie
		// in [0, 2).
		return new SparkDatasetLabeledPoint(sc.parallelize(points(r, 32), 2), sc.parallelize(points(r, 16), 2),
				sc.parallelize(points(r, 16), 2), "x", "y", new int[]{4, 1, 1}, 2);
	}

	/**
	 * 4 - 6 relu - 2 softmax with cross entropy, its parameters drawn from a fixed seed
	 */
	public static Adann.ModelData model(float learningRate) {
		// the CPU back end draws from jblas, which the factory's seed does not reach
		org.jblas.util.Random.seed(3);
		Adann.ModelData.Builder b = Adann.ModelData.newBuilder().setName("fc")
				.setType(Adann.ModelData.ModelType.FEEDFORWARD)
				.setHyperParams(Adann.Hyperparams.newBuilder().setInitSigma(0.5f).setLearningRate(learningRate))
				.setCost(Adann.CostData.newBuilder().setType(Adann.CostData.CostType.CROSS_ENTROPY).setLabelChannel("y"))
				.addLayers(Adann.LayerData.newBuilder().setName("in")
						.setInput(Adann.InputLayerData.newBuilder().setChannel("x").addDimensions(4).addDimensions(1).addDimensions(1)))
				.addLayers(layer("hidden", 6, Nonlinearity.RELU))
				.addLayers(layer("out", 2, Nonlinearity.SOFTMAX))
				.addEdges(edge("in", "hidden")).addEdges(edge("hidden", "out"));
		// Creating the model draws its parameters with initSigma 0.5. Its proto is taken as the
		// result and the model is freed, so only the returned ModelData outlives this call.
		IModel model = ModelFactory.create(b.build());
		Adann.ModelData data = model.toProto();
		model.free();
		return data;
	}

	private static Adann.LayerData layer(String name, int dim, Nonlinearity nl) {
		return Adann.LayerData.newBuilder().setName(name)
				.setHyperparams(Adann.Hyperparams.newBuilder().setNonlinearity(nl))
				.setFeedforward(Adann.FeedforwardLayerData.newBuilder().setDimension(dim)).build();
	}

	private static Adann.EdgeData edge(String node1, String node2) {
		// node1 and node2 are layer names and must match names given to addLayers, here "in",
		// "hidden" and "out".
		return Adann.EdgeData.newBuilder().setNode1(node1).setNode2(node2)
				.setFeedforward(Adann.FeedforwardEdgeData.getDefaultInstance()).build();
	}

	public static Adann.TrainOperation trainOp(long batchSize, long epochs) {
		// The fixed seed 7 makes the training order repeatable. Only cross entropy is tracked
		// during training.
		return Adann.TrainOperation.newBuilder().setRandomSeed(7).setEpochs(epochs)
				.setOptimizer(Adann.Optimizer.newBuilder().setBatchSize(batchSize).setSgd(Adann.SgdOptimizer.getDefaultInstance()))
				.addMetrics(Adann.Metrics.CROSS_ENTROPY).build();
	}

	/**
	 * The values of a metric of a dataset, by epoch
	 */
	public static List<Float> values(List<Adann.MetricData> metrics, String sDataset, Adann.Metrics metric) {
		// The first entry matching both dataset and metric wins. If none matches, the
		// AssertionError names what was missing, so the test fails clearly.
		for (Adann.MetricData m : metrics) {
			if (m.getDataset().equals(sDataset) && m.getMetricName().equals(metric.toString())) {
				return m.getValuesList();
			}
		}
		throw new AssertionError("No " + metric + " of " + sDataset);
	}

	/**
	 * The evaluation's metrics are those of the model computed here on the collected test data.
	 */
	public static void assertTestMetrics(Adann.ModelData modelData, SparkDatasetLabeledPoint dataset,
			MetricAccumulator evaluated) {
		IModel model = ModelFactory.create(modelData);
		MetricAccumulator expected = new MetricAccumulator("test");
		// collect() brings every test batch to the driver. Each batch is copied into a
		// DataBatchGpu and run forward with the false flag.
		for (DataBatchCpu cpu : dataset.getTestSet().collect()) {
			DataBatchGpu batch = new DataBatchGpu();
			batch.setData(cpu);
			// Metrics from every batch are summed into expected, in the same form an engine's
			// evaluation returns.
			model.getCost().computeMetrics(model.forward(batch, false), batch, EVAL_OP.getMetricsList(), expected, false);
		}
		// The model is freed before any assertion, so a failing assertion does not skip the free.
		model.free();
		assertEquals("test", evaluated.getDataset());
		Map<Adann.Metrics, Float> got = evaluated.getAll();
		// Comparing the key sets first catches metrics that are missing or extra. The loop below
		// only visits expected keys.
		assertEquals(expected.getAll().keySet(), got.keySet());
		for (Map.Entry<Adann.Metrics, Float> e : expected.getAll().entrySet()) {
			// The 1e-4 tolerance absorbs float rounding between the two computations.
			assertEquals(e.getKey().toString(), e.getValue(), got.get(e.getKey()), 1e-4);
		}
	}
}
