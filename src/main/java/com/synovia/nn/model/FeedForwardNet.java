/*
 * Builds a layer graph from a model protobuf and trains it end to end with backpropagation.
 * fromProto creates and validates the graph, initializes it, builds the cost and loads saved
 * parameters. forward runs every layer in topological order and returns the last layer's
 * activations. collectDerivatives resets derivatives, seeds the output layer, runs backward from
 * last layer to first, then gathers derivatives from all layers and edges for updateParameters to
 * apply. Layer-wise forward, per-layer collectDerivatives and trainModel throw.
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
import com.synovia.nn.proto.Adann;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedForwardNet extends BaseModel {
	private static final Logger LOG = LoggerFactory.getLogger(FeedForwardNet.class);

	/**
	 * Layers that LayerFactory built as InputLayer; forward hands each of them the batch.
	 */
	private List<ILayer> mInputLayers;
	/**
	 * Copy of the message given to fromProto; supplies the name, global hyperparameters and last
	 * training step, and the fields toProto keeps.
	 */
	private Adann.ModelData mModelData;
	private ICost mCost;

	public FeedForwardNet(Adann.ModelData modelData) {
		fromProto(modelData);
	}


	public String getName() {
		return mModelData.getName();
	}

	/**
	 * Edge entries go in after layer entries, so an edge key equal to a layer key wins.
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
	 * A model without input layers still runs, with only a warning; matrix caches are cleared
	 * before loading the batch, before the layer pass and after it.
	 */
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
	 * Not implemented for FeedForwardNet
	 */
	public void forward(DataBatchGpu dataBatch, ILayer layer, boolean isTraining) {
		throw new NotImplementedException("Unimplemented method, should not be called");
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
	 * Assumes that each layer's backward method calls accumulateDerivatives on its parent layers
	 */
	public void backward(IMatrix deriv, boolean bypassTopNonlinearity) {
		// Resetting first stops derivatives from an earlier call adding into this one.
		resetDerivatives();
		mLayerList.get(mLayerList.size() - 1).accumulateDerivatives(deriv, bypassTopNonlinearity);
		// Reverse topological order runs each layer's backward only after every layer it feeds has
		// already passed its derivatives down to it.
		for (int i = mLayerList.size() - 1; i >= 0; i--) {
			mLayerList.get(i).backward();
		}
	}
	
	/**
	 * Gathered right after backward, so the set holds only the derivatives produced by this deriv.
	 */
	public DerivativeSet collectDerivatives(IMatrix deriv, boolean bypassTopNonlinearity) {
		backward(deriv, bypassTopNonlinearity);
		DerivativeSet derivSet = new DerivativeSet();
		for (ILayer l : mLayerList) {
			l.collectDerivatives(derivSet);
		}

		for (IEdge e : mEdges) {
			e.collectDerivatives(derivSet);
		}
		
		return derivSet;
	}
	
	public DerivativeSet collectDerivatives(ILayer layer) {
		throw new NotImplementedException("Unimplemented method, should not be called");
	}
	
	public DerivativeSet collectDerivatives(ILayer layer, IMatrix deriv) {
		throw new NotImplementedException("Unimplemented method, should not be called");
	}

	/**
	 * Each layer and edge reads its own entries from the set produced by collectDerivatives.
	 */
	public void updateParameters(DerivativeSet derivSet) {
		for (ILayer l : mLayerList) {
			l.updateParameters(derivSet);
		}

		for (IEdge e : mEdges) {
			e.updateParameters(derivSet);
		}
	}
	
	public void trainModel(IDataset dataset, Adann.TrainOperation trainOp) {
		throw new NotImplementedException("Unimplemented method, should not be called");
	}
	
	public Adann.Hyperparams.Nonlinearity getOutputNonlinearity() {
		// Reads the last layer in topological order, so validate must already have filled
		// mLayerList.
		return mLayerList.get(mLayerList.size() - 1).getHyperparams().getNonlinearity();
	}
	
	public long getLastTrainingStep() {
		return mModelData.getLastTrainingStep();
	}

	public Adann.ModelData toProto() {
		// Copies the stored message so its other fields survive, then replaces layers, edges and
		// parameters with the live state, with layers in topological order.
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
		// On the first call, from the constructor, mLayerList and mEdges are null and free skips
		// them; later calls release the previous graph.
		free();

		mInputLayers = new ArrayList<ILayer>();
		mLayers = new ArrayList<ILayer>();
		mEdges = new ArrayList<IEdge>();
		mModelData = Adann.ModelData.newBuilder(modelData).build();

		List<String> layerNames = new ArrayList<String>();
		for (Adann.LayerData layerData : modelData.getLayersList()) {
			// Unique names are required because edges and getLayer find layers by name.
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
			// Both ends must name a declared layer, so getLayer below never returns null.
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

		// Loaded after initialize, so saved values overwrite freshly initialized ones.
		if (modelData.hasParameters()) {
			setParameters(modelData.getParameters());
		}
	}

	/**
	 * Layers and edges share one map, so a duplicate name keeps the later entry; the output order
	 * is HashMap iteration order.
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
	 * Each layer and edge receives the whole map and takes only its own entries.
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
