/*
 * Gives the models a shared layer graph. mLayers and mEdges hold what a subclass built, and
 * validate orders the layers with Kahn's topological sort into mLayerList, which the subclasses
 * then walk for each pass. free releases what mLayerList and mEdges hold. getActivations looks
 * layers up by name to read their current outputs.
 */
package com.synovia.nn.model;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Base class for models
 */
public abstract class BaseModel implements IModel {
	protected List<ILayer> mLayers;
	protected List<IEdge> mEdges;
	/**
	 * Filled by validate in an order where each layer comes after every layer feeding it; stays
	 * null until validate first runs.
	 */
	protected List<ILayer> mLayerList;

	public boolean validate() {

		// kahn's algorithm for topological sort
		mLayerList = new ArrayList<ILayer>();
		Queue<ILayer> notVisited = new LinkedList<ILayer>();
		List<IEdge> removedEdges = new ArrayList<IEdge>();

		// find the input layers and add them to the notVisited list
		for (ILayer l : mLayers) {
			// Layers with no incoming edges seed the queue; a layer with neither incoming nor
			// outgoing edges is rejected before any sorting.
			if (l.getIncomingEdges().size() == 0) {
				// handle orphan situation
				if (l.getOutgoingEdges().size() == 0) {
					throw new IllegalArgumentException(String.format(
							"Found an orphan layer named %s. Please either connect " +
							"it with some edges, or remove it from the protobuf file.", l.getName()));
				}
				notVisited.add(l);
			}
		}

		// ordering of the layers
		while (notVisited.size() > 0) {
			ILayer l = notVisited.remove();
			mLayerList.add(l);

			for (IEdge e : l.getOutgoingEdges()) {
				// remove the edge
				boolean found = false;
				// Edges are compared by identity, which keeps removedEdges free of duplicates so
				// its size counts distinct edges.
				for (IEdge e2 : removedEdges) {
					if (e2 == e) {
						found = true;
						break;
					}
				}
				if (!found) {
					removedEdges.add(e);
				}

				// if all edges of m has been removed, then add it to notVisited
				ILayer m = e.getNode2();
				boolean allRemoved = true;
				// A successor is queued only once all its incoming edges are marked removed; a
				// layer fed by A and B waits until both A and B have been taken from the queue.
				for (IEdge e2 : m.getIncomingEdges()) {
					found = false;
					for (IEdge e3 : removedEdges) {
						if (e3 == e2) {
							found = true;
							break;
						}
					}
					if (!found) {
						allRemoved = false;
						break;
					}
				}
				if (allRemoved) {
					notVisited.add(m);
				}
			}
		}

		// Edges on a cycle are never marked removed, so fewer edges than mEdges holds are counted
		// and the result is false.
		return (removedEdges.size() >= mEdges.size());
	}

	/**
	 * Only layers that validate placed in mLayerList are freed, because this walks mLayerList
	 * rather than mLayers.
	 */
	public void free() {
		if (mLayerList != null) {
			for (ILayer l : mLayerList) {
				l.free();
			}
			mLayerList.clear();
		}
		
		if (mEdges != null) {
			for (IEdge e : mEdges) {
				e.free();
			}
			mEdges.clear();
		}
	}
	
	public void getActivations(String[] layers, Map<String, IMatrix> acts) throws IllegalArgumentException {
		for (String layerName : layers) {
			ILayer layer = getLayer(layerName);
			if (layer == null)
				throw new IllegalArgumentException("Couldn't find layer with name: " + layerName);
			acts.put(layerName, layer.getActivations());
		}
	}
	
	/**
	 * Returns the first layer whose name equals sLayerName exactly, or null when none matches.
	 */
	protected ILayer getLayer(final String sLayerName) {
		return Iterables.find(mLayers, new Predicate<ILayer>(){
			@Override
			public boolean apply(ILayer iLayer) {
				return (iLayer.getName().equals(sLayerName));
			}
		}, null);
	}
}
