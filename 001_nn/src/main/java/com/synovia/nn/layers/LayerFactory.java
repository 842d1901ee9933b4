package com.synovia.nn.layers;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.apache.commons.lang3.NotImplementedException;

public class LayerFactory {
  public static ILayer create(Adann.LayerData layerData) {
    // field numbers of the layer type oneof: 20 input, 21 feedforward, 22 cnn, 23 rbm
    int i = ProtoUtil.checkOneOf(layerData, new int[] { 20, 21, 22, 23 });
    switch (i) {
      case 20:
        return new InputLayer(layerData);
      case 21:
        return new FeedforwardLayer(layerData);
      case 22:
        return new CnnLayer(layerData);
      case 23:
        return new RbmLayer(layerData);
      default:
        throw new NotImplementedException("Unimplemented layer type: "
            + layerData.getDescriptorForType().findFieldByNumber(i).getFullName());
    }
  }
}
