package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.proto.Adann;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What every layer shares: its description, its edges, its dimensions and its hyperparameters.
 */
public abstract class BaseLayer implements ILayer {
  protected Adann.LayerData mLayerData;
  protected List<IEdge> mIncomingEdges = new ArrayList<IEdge>();
  protected List<IEdge> mOutgoingEdges = new ArrayList<IEdge>();
  /**
   * {width, height, depth} of one sample of the activations
   */
  protected int[] mDimensions;
  private Adann.Hyperparams mHyperparams;

  public BaseLayer(Adann.LayerData layerData) {
    mLayerData = layerData;
  }

  public String getName() {
    return mLayerData.getName();
  }

  public Adann.LayerData getLayerData() {
    return mLayerData;
  }

  /**
   * The layer's own hyperparameters merged over the global ones given to initialize; before
   * initialize, the layer's own alone.
   */
  public Adann.Hyperparams getHyperparams() {
    return mHyperparams != null ? mHyperparams : mLayerData.getHyperparams();
  }

  public float getDropout() {
    return mLayerData.getDropout();
  }

  public int[] getDimensions() {
    return mDimensions;
  }

  public List<IEdge> getIncomingEdges() {
    return mIncomingEdges;
  }

  public List<IEdge> getOutgoingEdges() {
    return mOutgoingEdges;
  }

  public void addIncomingEdge(IEdge edge) {
    mIncomingEdges.add(edge);
  }

  public void addOutgoingEdge(IEdge edge) {
    mOutgoingEdges.add(edge);
  }

  public void collectHyperparams(Map<String, Adann.Hyperparams> hyperparams) {
    hyperparams.put(getKey(), getHyperparams());
  }

  public void initialize(Adann.Hyperparams globalHyperparams) {
    mHyperparams = Adann.Hyperparams.newBuilder(globalHyperparams).mergeFrom(mLayerData.getHyperparams()).build();
  }
}
