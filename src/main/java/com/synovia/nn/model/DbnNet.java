/*
 * Builds a layer graph from a model protobuf and trains it one layer at a time. fromProto creates
 * layers and edges, checks the graph with validate, initializes everything, builds the cost and
 * then loads any saved parameters. The forward methods feed the batch into each input layer and
 * run the layers in topological order, with one able to stop at a given layer. trainModel fits a
 * fresh optimizer to each non-input layer in turn, and the per-layer collectDerivatives overloads
 * serve that layer-wise step. Whole-model backward, whole-model collectDerivatives and
 * updateParameters throw.
 */
package com.synovia.nn.model;

import com.synovia.nn.cost.CostFactory;
import com.synovia.nn.cost.ICost;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.edges.EdgeFactory;
import com.synovia.nn.edges.IEdge;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.layers.InputLayer;
import com.synovia.nn.layers.LayerFactory;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.optimization.IOptimizer;
import com.synovia.nn.optimization.OptimizerFactory;
import com.synovia.nn.proto.Adann;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbnNet extends BaseModel {
	private static final Logger LOG = LoggerFactory.getLogger(DbnNet.class);

	/**
	 * Layers that LayerFactory built as InputLayer; both forward methods hand each of them the
	 * batch.
	 */
	private List<ILayer> mInputLayers;
	/**
	 * Copy of the message given to fromProto; supplies the name, global hyperparameters and last
	 * training step, and the fields toProto carries over.
	 */
	private Adann.ModelData mModelData;
	private ICost mCost;

	public DbnNet(Adann.ModelData modelData) {
		fromProto(modelData);
	}

	public String getName() {
		return mModelData.getName();
	}

	/**
	 * Layers add their own entries first and edges go in under their keys afterwards, so an edge
	 * key equal to a layer key overwrites it.
	 */
	public Map<String, Adann.Hyperparams> getHyperparams() {
		Map<String, Adann.Hyperparams> hyperparams = new HashMap<String, Adann.Hyperparams>();
		for (ILayer l : mLayerList) {
			l.collectHyperparams(hyperparams);
		}
		for (IEdge e : mEdges) {
			hyperparams.put(e.getKey(), e.getHyperparams());
		}
		return hyperparams;
	}

	public ICost getCost() {
		return mCost;
	}

	public void initialize() {
		for (ILayer l : mLayerList) {
			l.initialize(mModelData.getHyperParams());
		}

		for (IEdge e : mEdges) {
			e.initialize(mModelData.getHyperParams());
		}
	}

	/**
	 * Runs layers in topological order up to and including the given layer; if layer is null or
	 * not in mLayerList, every layer runs.
	 */
	public void forward(DataBatchGpu dataBatch, ILayer layer, boolean isTraining) {
		if (mInputLayers.size() == 0) {
			LOG.warn("There is no input layer in this model. Input data will not be used");
		}

		MatrixFactory.getFactory().clearCaches();
		for (ILayer inputLayer : mInputLayers) {
			((InputLayer) inputLayer).setData(dataBatch);
		}

		MatrixFactory.getFactory().clearCaches();
		for (ILayer l : mLayerList) {
			l.forward(isTraining);
			if (l.equals(layer))
				break;
		}
		MatrixFactory.getFactory().clearCaches();
	}

	public IMatrix forward(DataBatchGpu dataBatch, boolean isTraining) {
		if (mInputLayers.size() == 0) {
			LOG.warn("There is no input layer in this model. Input data will not be used");
		}

		MatrixFactory.getFactory().clearCaches();
		for (ILayer inputLayer : mInputLayers) {
			((InputLayer) inputLayer).setData(dataBatch);
		}

		MatrixFactory.getFactory().clearCaches();
		for (ILayer layer : mLayerList) {
			layer.forward(isTraining);
		}
		MatrixFactory.getFactory().clearCaches();
		// The last layer in topological order is treated as the model's output.
		return mLayerList.get(mLayerList.size() - 1).getActivations();
	}

	/**
	 * Resets the accumulated derivatives of all layers
	 */
	public void resetDerivatives() {
		for (ILayer l : mLayerList) {
			l.resetDerivatives();
		}
	}
	
	/**
	 * Not implemented for DbnNet
	 */
	public void backward(IMatrix deriv, boolean bypassTopNonlinearity) {
		throw new NotImplementedException("Unimplemented method, should not be called");
	}
	
	@Override
	public void trainModel(IDataset dataset, Adann.TrainOperation trainOp) {
		// Each non-input layer gets its own optimizer instance, and fit is called in topological
		// order, so a layer is fitted only after every layer that feeds it.
		resetDerivatives();

		MatrixFactory.getFactory().clearCaches();
		for (ILayer layer : mLayerList) {
			// not call backprop on each input layer, only the hidden layers
			if (!(layer instanceof InputLayer)) {
				IOptimizer optimizer = OptimizerFactory.create(trainOp.getOptimizer());
				optimizer.fit(this, layer, dataset, trainOp);
			}
		}
		MatrixFactory.getFactory().clearCaches();
	}
	
	public DerivativeSet collectDerivatives(IMatrix deriv, boolean bypassTopNonlinearity) {
		throw new NotImplementedException("Unimplemented method, should not be called");
	}
	
	/**
	 * Backpropagates the given derivative through this one layer only and gathers just that
	 * layer's derivatives into a new set.
	 */
	public DerivativeSet collectDerivatives(ILayer layer, IMatrix deriv) {
		layer.backward(deriv);
		DerivativeSet derivSet = new DerivativeSet();
		layer.collectDerivatives(derivSet);
		return derivSet;
	}
	
	/**
	 * Like the overload above, but the layer's backward runs without a derivative passed in.
	 */
	public DerivativeSet collectDerivatives(ILayer layer) {
		layer.backward();
		DerivativeSet derivSet = new DerivativeSet();
		layer.collectDerivatives(derivSet);
		return derivSet;
	}
	
	public void updateParameters(DerivativeSet derivSet) {
		throw new NotImplementedException("Unimplemented method, should not be called");
	}
	
	public Adann.Hyperparams.Nonlinearity getOutputNonlinearity() {
		// Reads the last layer in topological order, so mLayerList must already be filled by
		// validate.
		return mLayerList.get(mLayerList.size() - 1).getHyperparams().getNonlinearity();
	}
	
	public long getLastTrainingStep() {
		return mModelData.getLastTrainingStep();
	}

	public Adann.ModelData toProto() {
		// Starts from the stored message so its other fields carry over, then replaces layers,
		// edges and parameters with the current state; layers are written in topological order.
		Adann.ModelData.Builder ret = Adann.ModelData.newBuilder(mModelData);
		ret.clearEdges().clearLayers().clearParameters();
		for (ILayer l : mLayerList) {
			ret.addLayers(Adann.LayerData.newBuilder(l.getLayerData()).build());
		}
		for (IEdge e : mEdges) {
			ret.addEdges(Adann.EdgeData.newBuilder(e.getEdgeData()).build());
		}
		ret.setParameters(getParameters());

		return ret.build();
	}

	public void fromProto(Adann.ModelData modelData) {
		// Releases the layers and edges of any earlier graph; on the call from the constructor
		// mLayerList and mEdges are still null and free skips them.
		free();

		mInputLayers = new ArrayList<ILayer>();
		mLayers = new ArrayList<ILayer>();
		mEdges = new ArrayList<IEdge>();
		mModelData = Adann.ModelData.newBuilder(modelData).build();

		List<String> layerNames = new ArrayList<String>();
		for (Adann.LayerData layerData : modelData.getLayersList()) {
			// Names must be unique because edges and getLayer resolve layers by name.
			if (Iterables.contains(layerNames, layerData.getName())) {
				throw new IllegalArgumentException("Duplicated layer name: " + layerData.getName());
			}
			layerNames.add(layerData.getName());
			ILayer layer = LayerFactory.create(layerData);
			mLayers.add(layer);
			if (layer instanceof InputLayer) {
				mInputLayers.add(layer);
			}
		}

		for (Adann.EdgeData edgeData : modelData.getEdgesList()) {
			// Both ends must name a declared layer, so getLayer below always finds one.
			if (!Iterables.contains(layerNames, edgeData.getNode1())
					|| !Iterables.contains(layerNames, edgeData.getNode2())) {
				throw new IllegalArgumentException("Invalid node names for edge: " + edgeData.getNode1() +
						" - " + edgeData.getNode2());
			}
			ILayer node1 = getLayer(edgeData.getNode1());
			ILayer node2 = getLayer(edgeData.getNode2());
			IEdge edge = EdgeFactory.create(edgeData, node1, node2);
			mEdges.add(edge);
		}

		// Layers on a cycle would be left out of mLayerList, and so of every pass.
		if (!validate()) {
			throw new IllegalArgumentException("The layers and edges form a cycle");
		}

		// Must follow validate(), which fills mLayerList for getOutputNonlinearity, and initialize(),
		// which merges the global hyperparameters into the output layer's nonlinearity.
		initialize();
		mCost = CostFactory.create(modelData.getCost(), getOutputNonlinearity());

		// Saved parameters are loaded only after initialize, so they replace freshly initialized
		// values.
		if (modelData.hasParameters()) {
			setParameters(modelData.getParameters());
		}
	}

	/**
	 * Layers and edges write into one map, so a later entry with the same name replaces an earlier
	 * one; output order follows HashMap iteration.
	 */
	public Adann.ModelParameters getParameters() {
		Map<String, Adann.Matrix> paramMap = new HashMap<String, Adann.Matrix>();
		for (ILayer l : mLayerList) {
			l.collectParameters(paramMap);
		}

		for (IEdge e : mEdges) {
			e.collectParameters(paramMap);
		}

		Adann.ModelParameters.Builder paramsBuilder = Adann.ModelParameters.newBuilder();
		for (String k : paramMap.keySet()) {
			paramsBuilder.addParameters(Adann.NamedMatrix.newBuilder().setName(k)
					.setMat(paramMap.get(k)));
		}

		return paramsBuilder.build();
	}

	public void setParameters(Adann.ModelParameters params) {
		Map<String, Adann.Matrix> paramMap = new HashMap<String, Adann.Matrix>();
		for (Adann.NamedMatrix entry : params.getParametersList()) {
			paramMap.put(entry.getName(), entry.getMat());
		}

		setParameters(paramMap);
	}

	/**
	 * Each layer and edge is given the whole map and picks out its own entries.
	 */
	public void setParameters(Map<String, Adann.Matrix> paramMap) {
		for (ILayer l : mLayerList) {
			l.setParameters(paramMap);
		}

		for (IEdge e : mEdges) {
			e.setParameters(paramMap);
		}
	}
	
}
