/*
 * Runs an example from start to end in local Spark: it loads a model from a text-format protobuf
 * resource, builds train and eval operations, makes random training, validation and test RDDs,
 * trains with NaiveEngine, and prints the metrics per epoch and on the test set. The Spark context
 * is stopped in the finally block, even when a step throws.
 */
package com.synovia.nn.spark;

import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.pe.SparkDatasetLabeledPoint;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.naive.NaiveEngine;
import com.google.protobuf.TextFormat;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;

/**
 * Example: trains the model described in example-model.pbtxt with the naive Spark engine in local
 * mode on a small labelled data set, evaluates it and prints the metrics.
 */
public class SparkExample {
	public static void main(String[] args) throws Exception {
		Adann.ModelData.Builder modelBuilder = Adann.ModelData.newBuilder();
		// getResourceAsStream resolves the name relative to this class's package, and
		// try-with-resources closes the reader once TextFormat.merge has filled the builder.
		try (Reader reader = new InputStreamReader(SparkExample.class.getResourceAsStream("example-model.pbtxt"),
				StandardCharsets.UTF_8)) {
			TextFormat.merge(reader, modelBuilder);
		}
		// Twenty epochs of plain SGD with batches of 64 track cross entropy and classification
		// error; seed 1 is handed to MatrixFactory by initializeEngine.
		Adann.TrainOperation trainOp = Adann.TrainOperation.newBuilder().setRandomSeed(1).setEpochs(20)
				.setOptimizer(Adann.Optimizer.newBuilder().setBatchSize(64).setSgd(Adann.SgdOptimizer.getDefaultInstance()))
				.addMetrics(Adann.Metrics.CROSS_ENTROPY).addMetrics(Adann.Metrics.CLASSIFICATION_ERROR).build();
		Adann.EvalOperation evalOp = Adann.EvalOperation.newBuilder().setBatchSize(16)
				.addMetrics(Adann.Metrics.CROSS_ENTROPY).addMetrics(Adann.Metrics.CLASSIFICATION_ERROR).build();

		// Two local worker threads and no web UI; setLogLevel then keeps only Spark's warnings and
		// errors in the log.
		JavaSparkContext sc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("example")
				.set("spark.ui.enabled", "false"));
		sc.setLogLevel("WARN");
		try {
			// One seeded Random draws the three sets in order, 512 training, 128 validation and
			// 128 test points, so every run gets the same data.
			Random random = new Random(1);
			SparkDatasetLabeledPoint dataset = new SparkDatasetLabeledPoint(points(sc, random, 512),
					points(sc, random, 128), points(sc, random, 128), "features", "label", new int[] {4, 1, 1}, 2);

			NaiveEngine engine = new NaiveEngine();
			// GPU id -2 runs on CPU; a GPU id tries CUDA first and falls back to CPU where it fails.
			engine.initializeEngine(sc, Adann.SparkEngine.newBuilder().setGpuId(-2).build(), trainOp, evalOp);
			// Each MetricData printed carries its dataset name, its metric name and its list of
			// values.
			Adann.ModelData trained = engine.train(modelBuilder.build(), dataset);
			for (Adann.MetricData m : engine.getMetrics()) {
				System.out.println(m.getDataset() + " - " + m.getMetricName() + " by epoch: " + m.getValuesList());
			}
			// evaluate builds a new model from the trained data and reports the eval op's metrics
			// on the test set only.
			MetricAccumulator testMetrics = engine.evaluate(trained, dataset);
			for (Map.Entry<Adann.Metrics, Float> e : testMetrics.getAll().entrySet()) {
				System.out.println("test - " + e.getKey() + ": " + e.getValue());
			}
			// cleanup runs only when training and evaluation both return; only sc.stop sits in the
			// finally block.
			engine.cleanup();
		} finally {
			sc.stop();
		}
	}

	/**
	 * Points of four features in [-1, 1), labelled 1 where the first two outweigh the last two
	 */
	private static JavaRDD<LabeledPoint> points(JavaSparkContext sc, Random random, int n) {
		List<LabeledPoint> points = new ArrayList<LabeledPoint>();
		for (int i = 0; i < n; i++) {
			double[] x = new double[4];
			for (int j = 0; j < x.length; j++) {
				// Maps nextDouble's range [0, 1) onto [-1, 1); for example 0.25 becomes -0.5.
				x[j] = 2 * random.nextDouble() - 1;
			}
			// For x = (0.5, 0.2, -0.1, 0.3) the sums are 0.7 and 0.2, so the label is 1; equal
			// sums get label 0.
			points.add(new LabeledPoint(x[0] + x[1] > x[2] + x[3] ? 1 : 0, Vectors.dense(x)));
		}
		// The points are split into two partitions.
		return sc.parallelize(points, 2);
	}
}
