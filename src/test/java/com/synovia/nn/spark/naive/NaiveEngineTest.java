/*
 * Tests NaiveEngine on the shared fixtures, the feature and label checks of
 * SparkDatasetLabeledPoint, and the pieces the naive engine combines results with. Those pieces
 * are NaiveTrainingWorker on empty partitions, MetricReducer, ModelDerivAccumulator and
 * SparkDerivativeSet. The engine test trains four epochs, expects the training cost to fall every
 * epoch, and checks evaluation against locally computed test metrics. The last test pins null as
 * the identity of both merges, shows that merging sums values, and shows that a derivative set
 * weights and copies what it accumulates.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.pe.SparkDatasetLabeledPoint;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.SparkTests;
import com.synovia.nn.spark.common.SparkDerivativeSet;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NaiveEngineTest {
	/**
	 * Created once in start() and stopped in stop(), so all tests share one Spark context.
	 */
	private static JavaSparkContext sc;

	@BeforeClass
	public static void start() {
		sc = SparkTests.context();
	}

	@AfterClass
	public static void stop() {
		sc.stop();
	}

	private static Adann.SparkEngine engineConf() {
		return Adann.SparkEngine.newBuilder().setGpuId(-2)
				.setGradientAdjusterMode(Adann.GradientAdjusterMode.SGD).build();
	}

	@Test
	public void trainsOnLabeledPointsAndEvaluatesTheTestSet() throws Exception {
		SparkDatasetLabeledPoint dataset = SparkTests.dataset(sc, 1);
		NaiveEngine engine = new NaiveEngine();
		engine.initializeEngine(sc, engineConf(), SparkTests.trainOp(4, 4), SparkTests.EVAL_OP);
		// Batch size 4 and 4 epochs, so every metric series below has four values.
		Adann.ModelData trained = engine.train(SparkTests.model(0.05f), dataset);

		// one update per epoch over all the data: the cost falls every epoch
		List<Float> cost = SparkTests.values(engine.getMetrics(), "train", Adann.Metrics.CROSS_ENTROPY);
		// There is one training cost value per epoch.
		assertEquals(4, cost.size());
		for (int i = 1; i < cost.size(); i++) {
			assertTrue(cost.toString(), cost.get(i) < cost.get(i - 1));
		}
		// Validation cost is also recorded once per epoch, although trainOp only lists training
		// metrics.
		assertEquals(4, SparkTests.values(engine.getMetrics(), "validation", Adann.Metrics.CROSS_ENTROPY).size());

		SparkTests.assertTestMetrics(trained, dataset, engine.evaluate(trained, dataset));
		engine.cleanup();
	}

	@Test
	public void labeledPointsFailOnBadFeaturesOrLabels() {
		// Each bad point pairs with the message at the same index. Three features are given where
		// 4 are expected, 0.5 is not an integer label, and 2 and -1 fall outside [0, 2) for 2
		// classes.
		LabeledPoint[] bad = {
				new LabeledPoint(1, Vectors.dense(1, 2, 3)),
				new LabeledPoint(0.5, Vectors.dense(1, 2, 3, 4)),
				new LabeledPoint(2, Vectors.dense(1, 2, 3, 4)),
				new LabeledPoint(-1, Vectors.dense(1, 2, 3, 4))};
		String[] messages = {"Got 3, expected 4", "expected an integer", "[0, 2)", "[0, 2)"};
		for (int i = 0; i < bad.length; i++) {
			// Only a training RDD is given. The other two are null, and getTestSet then returns
			// null.
			SparkDatasetLabeledPoint dataset = new SparkDatasetLabeledPoint(sc.parallelize(Arrays.asList(bad[i])),
					null, null, "x", "y", new int[]{4, 1, 1}, 2);
			assertNull(dataset.getTestSet());
			try {
				// The checks run lazily when the RDD is collected. Building the dataset must not
				// throw, since that call sits outside the try.
				dataset.getTrainingSet().collect();
				fail(bad[i].toString());
			} catch (Exception ex) {
				assertTrue(ex.getMessage(), ex.getMessage().contains(messages[i]));
			}
		}
	}

	@Test
	public void emptyPartitionAddsNothingAndMergesTakeNullAsIdentity() throws Exception {
		// a worker on an empty partition adds no derivatives and gives empty metrics
		SparkTrainConf conf = new SparkTrainConf(engineConf());
		// The accumulator starts at null, which ModelDerivAccumulator treats as empty.
		Accumulator<ProtobufMessageWrapper<Adann.ModelDerivatives>> acc = sc.accumulator(null, new ModelDerivAccumulator());
		// An empty list spread over 2 partitions still yields one metrics message per partition.
		List<ProtobufMessageWrapper<Adann.MetricAccumulatorData>> metrics = sc
				.parallelize(Collections.<DataBatchCpu>emptyList(), 2)
				.mapPartitions(new NaiveTrainingWorker(conf,
						sc.broadcast(new ProtobufMessageWrapper<Adann.ModelData>(SparkTests.model(0.1f))),
						sc.broadcast(new ProtobufMessageWrapper<Adann.TrainOperation>(SparkTests.trainOp(4, 1))), acc))
				.collect();
		// Both partitions report, even with no data.
		assertEquals(2, metrics.size());
		assertEquals(0, metrics.get(0).getMessage(Adann.MetricAccumulatorData.newBuilder()).getMetricsCount());
		assertEquals(0, acc.value().getMessage(Adann.ModelDerivatives.newBuilder()).getDerivativesCount());

		// null is the identity of both merges
		MetricAccumulator m = new MetricAccumulator("train");
		m.accumulate(Adann.Metrics.CROSS_ENTROPY, 0.5f, 2);
		ProtobufMessageWrapper<Adann.MetricAccumulatorData> mw = new ProtobufMessageWrapper<Adann.MetricAccumulatorData>(m.toProto());
		MetricReducer reducer = new MetricReducer();
		// The reducer returns the non-null argument itself, not a copy, as assertSame shows.
		assertSame(mw, reducer.call(null, mw));
		assertSame(mw, reducer.call(mw, null));
		assertNull(reducer.call(null, null));
		// Merging two sums of 1.0 gives 2.0.
		assertEquals(2.0, reducer.call(mw, mw).getMessage(Adann.MetricAccumulatorData.newBuilder()).getMetrics(0).getSum(), 1e-6);

		DerivativeSet d = new DerivativeSet();
		// The values {1, 2} are placed under shape {2, 1, 1, 1}, which getValue(1, 0, 0, 0) later
		// reads at index 1.
		IMatrix mat = MatrixFactory.getFactory().createMatrix(new float[][]{{1, 2}}, new int[]{2, 1, 1, 1});
		d.put("k", new DerivativePair(mat, null, null));
		ProtobufMessageWrapper<Adann.ModelDerivatives> dw = new ProtobufMessageWrapper<Adann.ModelDerivatives>(d.toProto());
		ModelDerivAccumulator derivAcc = new ModelDerivAccumulator();
		// zero() returns null whatever it is given, matching null as the identity.
		assertNull(derivAcc.zero(dw));
		assertSame(dw, derivAcc.addInPlace(null, dw));
		assertSame(dw, derivAcc.addAccumulator(dw, null));
		Adann.ModelDerivatives sum = derivAcc.addInPlace(dw, dw).getMessage(Adann.ModelDerivatives.newBuilder());
		// Adding {1, 2} to itself gives {2, 4}.
		assertEquals(Arrays.asList(2f, 4f), sum.getDerivatives(0).getMat().getValuesList());

		// a summing set owns weighted copies, and is empty and reusable after free
		SparkDerivativeSet s = new SparkDerivativeSet();
		// With weights 3 and 1, the value at index 1 becomes 2 * 3 + 2 * 1 = 8.
		s.accumulate(d, 3);
		s.accumulate(d, 1);
		// Zeroing the source after accumulating still leaves 8 to read, which shows the set holds
		// its own copies.
		mat.setValue(0f);
		assertEquals(8f, s.get("k").mNewDeriv.getValue(1, 0, 0, 0), 1e-6);
		s.free();
		// After free() the set holds no derivatives, so it can be reused.
		assertEquals(0, s.toProto().getDerivativesCount());
	}
}
