package com.synovia.nn.spark.http.jetty;

import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.http.beans.request.EvalMetricUpdateRequestBean;
import com.synovia.nn.spark.http.beans.request.EvalOpRequestBean;
import com.synovia.nn.spark.http.beans.request.ModelRequestBean;
import com.synovia.nn.spark.http.beans.request.TrainOpRequestBean;
import com.synovia.nn.spark.http.beans.request.TrainingUpdateRequestBean;
import com.synovia.nn.spark.http.beans.response.EvalOpResponseBean;
import com.synovia.nn.spark.http.beans.response.ModelResponseBean;
import com.synovia.nn.spark.http.beans.response.TrainOpResponseBean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parameter server of the HTTP engine. It holds the model and the operations, hands them to the
 * workers, applies the derivatives they post and gathers the metrics they report. Requests and
 * answers are Java-serialized beans (see HttpUtils).
 */
public class HttpParamServer {

	private static final Logger LOG = LoggerFactory.getLogger(HttpParamServer.class);

	private IModel mModel;

	private Map<String, Adann.Hyperparams> mHyperparams;

	private IAdjuster mGradAdjuster;

	private Adann.TrainOperation mTrainOp;

	private Adann.EvalOperation mEvalOp;

	/**
	 * Host the server binds, taken from the configured address
	 */
	private String mHost;

	private Server mServer;

	private int mPort = -1;

	/**
	 * Number of updates applied to the model, handed out with it
	 */
	private long mTimestamp = 0;

	/**
	 * The adjuster's iteration is the base iteration plus the updates applied since it was set.
	 */
	private long mBaseIteration = 0;

	private long mUpdatesSinceBase = 0;

	private MetricAccumulator mTrainingMetrics = new MetricAccumulator("train");

	/**
	 * Evaluation metrics by dataset name
	 */
	private Map<String, MetricAccumulator> mEvalMetrics = new HashMap<String, MetricAccumulator>();

	public HttpParamServer(Adann.ModelData modelData, Adann.TrainOperation trainOp, SparkTrainConf sparkTrainConf) {
		mHost = URI.create(sparkTrainConf.getParamServerAddress()).getHost();
		if (mHost == null) {
			throw new IllegalArgumentException("Invalid parameter server address, expected e.g. http://127.0.0.1: "
					+ sparkTrainConf.getParamServerAddress());
		}
		mModel = ModelFactory.create(modelData);
		mHyperparams = mModel.getHyperparams();
		mTrainOp = trainOp;
		mGradAdjuster = AdjusterFactory.create(sparkTrainConf.getGradientAdjusterMode());
		mGradAdjuster.setState(sparkTrainConf.getGradientAdjusterState());
	}

	/**
	 * Binds a free port on the configured host and starts answering
	 */
	public void start() throws Exception {
		mServer = new Server();
		ServerConnector connector = new ServerConnector(mServer);
		connector.setHost(mHost);
		connector.setPort(0);
		mServer.addConnector(connector);
		mServer.setHandler(new RequestHandler());
		mServer.start();
		mPort = connector.getLocalPort();
		LOG.info(String.format("Parameter server listening on %s:%d", mHost, mPort));
	}

	/**
	 * Stops answering, frees the port and releases the model: take its data before.
	 */
	public void stop() throws Exception {
		if (mServer != null) {
			mServer.stop();
			mServer = null;
		}
		synchronized (this) {
			mModel.free();
			mGradAdjuster.cleanup();
		}
	}

	public int getPort() {
		return mPort;
	}

	public synchronized void updateEvalOp(Adann.EvalOperation evalOp) {
		mEvalOp = evalOp;
	}

	public synchronized void updateTrainOp(Adann.TrainOperation trainOp) {
		mTrainOp = trainOp;
	}

	public synchronized void setBaseIteration(long iteration) {
		mBaseIteration = iteration;
		mUpdatesSinceBase = 0;
	}

	/**
	 * Hands over the training metrics reported since the last call, and clears them
	 */
	public synchronized Adann.MetricAccumulatorData getTrainingMetricData() {
		Adann.MetricAccumulatorData data = mTrainingMetrics.toProto();
		mTrainingMetrics.reset();
		return data;
	}

	/**
	 * Hands over the evaluation metrics of the dataset reported since the last call, and clears them
	 */
	public synchronized Adann.MetricAccumulatorData getMetricAccumulatorData(String sDataset) {
		MetricAccumulator metricAccumulator = mEvalMetrics.remove(sDataset);
		return metricAccumulator == null ? new MetricAccumulator(sDataset).toProto() : metricAccumulator.toProto();
	}

	public synchronized Adann.ModelData getModelData() {
		return mModel.toProto();
	}

	/**
	 * The answer bean of a request; updates are answered with null. An unknown request throws
	 * IllegalArgumentException.
	 */
	private synchronized Serializable answer(Object requestBean) {
		if (requestBean instanceof ModelRequestBean) {
			return new ModelResponseBean(mModel.toProto(), mTimestamp);
		} else if (requestBean instanceof TrainOpRequestBean) {
			return new TrainOpResponseBean(mTrainOp);
		} else if (requestBean instanceof EvalOpRequestBean) {
			if (mEvalOp == null) {
				throw new IllegalStateException("No eval operation set");
			}
			return new EvalOpResponseBean(mEvalOp);
		} else if (requestBean instanceof TrainingUpdateRequestBean) {
			TrainingUpdateRequestBean update = (TrainingUpdateRequestBean) requestBean;
			DerivativeSet derivSet = new DerivativeSet();
			derivSet.fromProto(update.mDerivatives.getMessage(Adann.ModelDerivatives.newBuilder()));
			LOG.debug(String.format("Update on model %d, current model %d", update.mTimestamp, mTimestamp));
			mGradAdjuster.adjust(derivSet, mHyperparams, mBaseIteration + mUpdatesSinceBase);
			mModel.updateParameters(derivSet);
			derivSet.free();
			mTimestamp++;
			mUpdatesSinceBase++;
			mTrainingMetrics.accumulate(new MetricAccumulator(update.mMetrics.getMessage(Adann.MetricAccumulatorData.newBuilder())));
			return null;
		} else if (requestBean instanceof EvalMetricUpdateRequestBean) {
			MetricAccumulator metrics = new MetricAccumulator(((EvalMetricUpdateRequestBean) requestBean).mMetrics
					.getMessage(Adann.MetricAccumulatorData.newBuilder()));
			MetricAccumulator datasetMetrics = mEvalMetrics.get(metrics.getDataset());
			if (datasetMetrics == null) {
				datasetMetrics = new MetricAccumulator(metrics.getDataset());
				mEvalMetrics.put(metrics.getDataset(), datasetMetrics);
			}
			datasetMetrics.accumulate(metrics);
			return null;
		}
		throw new IllegalArgumentException("Unknown request: "
				+ (requestBean == null ? "null" : requestBean.getClass().getName()));
	}

	/**
	 * Reads the request bean from the body and writes the answer bean; a failure answers an error
	 * status with its message.
	 */
	private class RequestHandler extends AbstractHandler {
		@Override
		public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
				throws IOException {
			baseRequest.setHandled(true);
			Serializable responseBean;
			try {
				Object requestBean = new ObjectInputStream(request.getInputStream()).readObject();
				responseBean = answer(requestBean);
			} catch (IllegalArgumentException | IOException | ClassNotFoundException ex) {
				sendError(response, HttpServletResponse.SC_BAD_REQUEST, ex);
				return;
			} catch (RuntimeException ex) {
				LOG.error("Parameter server failed to answer", ex);
				sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
				return;
			}
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/octet-stream");
			ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
			out.writeObject(responseBean);
			out.flush();
		}

		private void sendError(HttpServletResponse response, int status, Exception ex) throws IOException {
			response.setStatus(status);
			response.setContentType("text/plain");
			response.getWriter().write(ex.toString());
		}
	}
}
