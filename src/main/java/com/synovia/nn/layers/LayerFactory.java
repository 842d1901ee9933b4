/*
 * Builds the layer class that matches which of the input, feedforward, cnn and rbm fields the
 * layer description sets.
 */
package com.synovia.nn.layers;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.apache.commons.lang3.NotImplementedException;

public class LayerFactory {
  public static ILayer create(Adann.LayerData layerData) {
    // The field number returned by checkOneOf chooses the class below.
    int i = ProtoUtil.checkOneOf(layerData, new int[] { Adann.LayerData.INPUT_FIELD_NUMBER, Adann.LayerData.FEEDFORWARD_FIELD_NUMBER,
        Adann.LayerData.CNN_FIELD_NUMBER, Adann.LayerData.RBM_FIELD_NUMBER });
    switch (i) {
      case Adann.LayerData.INPUT_FIELD_NUMBER:
        return new InputLayer(layerData);
      case Adann.LayerData.FEEDFORWARD_FIELD_NUMBER:
        return new FeedforwardLayer(layerData);
      case Adann.LayerData.CNN_FIELD_NUMBER:
        return new CnnLayer(layerData);
      case Adann.LayerData.RBM_FIELD_NUMBER:
        return new RbmLayer(layerData);
      // Reached when that number is none of the four cases; the message gives the field's full
      // proto name.
      default:
        throw new NotImplementedException("Unimplemented layer type: "
            + layerData.getDescriptorForType().findFieldByNumber(i).getFullName());
    }
  }
}
