package com.synovia.nn.layers;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;

import java.util.Arrays;
import java.util.Map;

/**
 * A layer whose activations are one data channel of the batch. It has no parameters and takes no
 * derivatives.
 */
public class InputLayer extends BaseLayer {
  private IMatrix mActivations;

  public InputLayer(Adann.LayerData layerData) {
    super(layerData);
    // missing trailing dimensions are 1
    mDimensions = new int[]{1, 1, 1};
    for (int i = 0; i < layerData.getInput().getDimensionsCount() && i < 3; i++) {
      mDimensions[i] = (int) layerData.getInput().getDimensions(i);
    }
  }

  @Override
  public String getKey() {
    return "layer:input:" + getName();
  }

  /**
   * Makes the batch's channel the activations. A channel holding as many values per sample as the
   * dimensions but in another shape (a flat row) is reshaped to them; any other channel (e.g.
   * sequences of another length) is taken as it is.
   */
  public void setData(DataBatchGpu dataBatch) {
    mActivations = dataBatch.getChannel(mLayerData.getInput().getChannel());
    int[] shape = mActivations.shape();
    if (mActivations.getSampleDim() == mDimensions[0] * mDimensions[1] * mDimensions[2]
        && !Arrays.equals(Arrays.copyOf(shape, 3), mDimensions)) {
      mActivations.reshape(new int[]{mDimensions[0], mDimensions[1], mDimensions[2], shape[3]});
    }
  }

  @Override
  public void forward(boolean isTraining) {
  }

  @Override
  public IMatrix getActivations() {
    return mActivations;
  }

  @Override
  public void resetDerivatives() {
  }

  @Override
  public void accumulateDerivatives(IMatrix upperDeriv, boolean ignoreNonlinearity) {
  }

  @Override
  public void backward() {
  }

  @Override
  public void backward(IMatrix deriv) {
  }

  @Override
  public void collectDerivatives(DerivativeSet derivSet) {
  }

  @Override
  public void collectParameters(Map<String, Adann.Matrix> paramSet) {
  }

  @Override
  public void setParameters(Map<String, Adann.Matrix> paramSet) {
  }

  @Override
  public void updateParameters(DerivativeSet derivSet) {
  }

  /**
   * The activations belong to the batch, which frees them
   */
  @Override
  public void free() {
    mActivations = null;
  }
}
