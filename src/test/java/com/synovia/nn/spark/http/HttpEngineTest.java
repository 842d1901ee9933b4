/*
 * Tests the HTTP parameter-server engine end to end on a local Spark context shared by the class,
 * and tests HttpParamServer on its own. The first test trains for three epochs and checks that the
 * cost fell, the parameters moved, the server was torn down with its port released, and evaluation
 * matches locally computed metrics. The second drives a running server with raw requests, in
 * order: an unknown request, one gradient update, a model fetch, and repeated evaluation metric
 * updates. It checks how updates are applied and how metrics are summed and drained.
 */
package com.synovia.nn.spark.http;

import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.pe.SparkDatasetLabeledPoint;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.SparkTests;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.http.beans.request.EvalMetricUpdateRequestBean;
import com.synovia.nn.spark.http.beans.request.ModelRequestBean;
import com.synovia.nn.spark.http.beans.request.TrainingUpdateRequestBean;
import com.synovia.nn.spark.http.beans.response.ModelResponseBean;
import com.synovia.nn.spark.http.jetty.HttpParamServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaSparkContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpEngineTest {
	private static final Logger LOG = LoggerFactory.getLogger(HttpEngineTest.class);
	/**
	 * Created once in start() and stopped in stop(), so both tests share one Spark context.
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
		return Adann.SparkEngine.newBuilder().setGpuId(-2).setParamServerAddress("http://127.0.0.1")
				.setFetchLag(2).setUpdateLag(2).setGradientAdjusterMode(Adann.GradientAdjusterMode.SGD).build();
	}

	private static HttpParamServer server(HttpEngine engine) throws Exception {
		// The private field mParamServer is read by reflection. Renaming that field makes these
		// tests fail with NoSuchFieldException.
		Field f = HttpEngine.class.getDeclaredField("mParamServer");
		f.setAccessible(true);
		return (HttpParamServer) f.get(engine);
	}

	private static Map<String, Adann.Matrix> params(Adann.ModelData model) {
		Map<String, Adann.Matrix> params = new HashMap<String, Adann.Matrix>();
		for (Adann.NamedMatrix m : model.getParameters().getParametersList()) {
			params.put(m.getName(), m.getMat());
		}
		return params;
	}

	@Test
	public void trainsAndEvaluatesThroughTheParamServer() throws Exception {
		SparkDatasetLabeledPoint dataset = SparkTests.dataset(sc, 2);
		// A one-element array lets the anonymous subclass below store the port where the test can
		// read it.
		final int[] port = {-1};
		HttpEngine engine = new HttpEngine() {
			@Override
			protected void updateTrainOp() {
				super.updateTrainOp();
				try {
					port[0] = server(this).getPort();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		// Batch size 4 and 3 epochs, so the cost series below must have three values.
		engine.initializeEngine(sc, engineConf(), SparkTests.trainOp(4, 3), SparkTests.EVAL_OP);
		Adann.ModelData start = SparkTests.model(0.05f);
		Adann.ModelData trained = engine.train(start, dataset);

		List<Float> cost = SparkTests.values(engine.getMetrics(), "train", Adann.Metrics.CROSS_ENTROPY);
		assertEquals(3, cost.size());
		// Only the last epoch is compared with the first, not every step.
		assertTrue(cost.toString(), cost.get(2) < cost.get(0));
		// Parameters are compared by name through map equality of the matrix protos, so at least
		// one value must have changed.
		assertNotEquals(params(start), params(trained));

		// the server is stopped and its port freed
		assertNull(server(engine));
		assertTrue(port[0] > 0);
		// Binding a new socket to the same loopback port succeeds only if the server released it.
		// Otherwise the constructor throws and the test fails.
		new ServerSocket(port[0], 1, InetAddress.getByName("127.0.0.1")).close();

		// Evaluation runs on the same engine after training. cleanup() must still leave no server
		// behind.
		SparkTests.assertTestMetrics(trained, dataset, engine.evaluate(trained, dataset));
		engine.cleanup();
		assertNull(server(engine));
	}

	@Test
	public void serverAppliesUpdatesGathersMetricsAndRejectsUnknownRequests() throws Exception {
		Adann.ModelData model = SparkTests.model(0.1f);
		// The server is built directly from the model, a one-epoch train op and the engine
		// configuration. start() must precede getPort().
		HttpParamServer server = new HttpParamServer(model, SparkTests.trainOp(4, 1), new SparkTrainConf(engineConf()));
		server.start();
		String url = String.format("http://127.0.0.1:%d/", server.getPort());
		try {
			try {
				// A plain string is no known request bean. The server answers HTTP 400, and
				// sendRequest surfaces that as an IOException whose message holds the status and
				// the reason.
				HttpUtils.sendRequest(url, "hello", LOG);
				fail();
			} catch (IOException ex) {
				assertTrue(ex.getMessage(), ex.getMessage().contains("400") && ex.getMessage().contains("Unknown request"));
			}

			// a derivative of ones is adjusted to the step -learning_rate and added
			Adann.ModelDerivatives.Builder derivs = Adann.ModelDerivatives.newBuilder();
			for (Adann.NamedMatrix p : model.getParameters().getParametersList()) {
				// Each matrix of ones has the same shape and value count as its parameter.
				Adann.Matrix.Builder ones = Adann.Matrix.newBuilder().addAllShape(p.getMat().getShapeList());
				for (int i = 0; i < p.getMat().getValuesCount(); i++) {
					ones.addValues(1f);
				}
				derivs.addDerivatives(Adann.NamedMatrix.newBuilder().setName(p.getName()).setMat(ones));
			}
			MetricAccumulator metrics = new MetricAccumulator("train");
			// The sum is value times count: 0.5 * 2 = 1.0, which is asserted further down.
			metrics.accumulate(Adann.Metrics.CROSS_ENTROPY, 0.5f, 2);
			// A training update with timestamp 0 gets no response body.
			assertNull(HttpUtils.sendRequest(url, new TrainingUpdateRequestBean(derivs.build(), metrics.toProto(), 0), LOG));
			ModelResponseBean resp = (ModelResponseBean) HttpUtils.sendRequest(url, new ModelRequestBean(), LOG);
			// After one applied update, the model's timestamp is 1.
			assertEquals(1, resp.mTimestamp);
			Map<String, Adann.Matrix> before = params(model);
			Map<String, Adann.Matrix> after = params(resp.mMessage.getMessage(Adann.ModelData.newBuilder()));
			assertEquals(before.keySet(), after.keySet());
			for (String k : before.keySet()) {
				for (int i = 0; i < before.get(k).getValuesCount(); i++) {
					// With SGD and learning rate 0.1, a derivative of 1 moves each value by -0.1;
					// for example, 0.3 becomes 0.2.
					assertEquals(k, before.get(k).getValues(i) - 0.1f, after.get(k).getValues(i), 1e-5);
				}
			}
			// The first read returns the summed training metrics, and the second read right after
			// finds none, so reading drains them.
			assertEquals(1.0, server.getTrainingMetricData().getMetrics(0).getSum(), 1e-6);
			assertEquals(0, server.getTrainingMetricData().getMetricsCount());

			// evaluation metrics are summed per dataset and handed over once
			MetricAccumulator val = new MetricAccumulator("validation");
			// Sum 0.25 * 4 = 1.0 over count 4. Sending it twice below makes count 8 and sum 2.0.
			val.accumulate(Adann.Metrics.CLASSIFICATION_ERROR, 0.25f, 4);
			HttpUtils.sendRequest(url, new EvalMetricUpdateRequestBean(val.toProto()), LOG);
			HttpUtils.sendRequest(url, new EvalMetricUpdateRequestBean(val.toProto()), LOG);
			// Asking for another dataset gives an empty result and does not disturb the validation
			// sums.
			assertEquals(0, server.getMetricAccumulatorData("test").getMetricsCount());
			Adann.MetricAccumulatorData got = server.getMetricAccumulatorData("validation");
			assertEquals("validation", got.getDataset());
			assertEquals(8, got.getMetrics(0).getCount());
			assertEquals(2.0, got.getMetrics(0).getSum(), 1e-6);
			// As with training metrics, a second read after a handover is empty.
			assertEquals(0, server.getMetricAccumulatorData("validation").getMetricsCount());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
