/*
 * Builds an edge from an edge proto by taking whichever of four kinds (CNN, feedforward, LSTM or
 * wire) is set and passing the proto and both layers to that edge class.
 */
package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.apache.commons.lang3.NotImplementedException;

public class EdgeFactory {
  public static IEdge create(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    // The returned field number chooses the case below, so it must be one of the four listed here.
    int i = ProtoUtil.checkOneOf(edgeData, new int[] { Adann.EdgeData.CNN_FIELD_NUMBER, Adann.EdgeData.FEEDFORWARD_FIELD_NUMBER,
        Adann.EdgeData.LSTM_FIELD_NUMBER, Adann.EdgeData.WIRE_FIELD_NUMBER });
    switch (i) {
      case Adann.EdgeData.FEEDFORWARD_FIELD_NUMBER:
        return new FeedforwardEdge(edgeData, node1, node2);
      case Adann.EdgeData.CNN_FIELD_NUMBER:
        return new CnnEdge(edgeData, node1, node2);
      case Adann.EdgeData.LSTM_FIELD_NUMBER:
        return new LstmEdge(edgeData, node1, node2);
      case Adann.EdgeData.WIRE_FIELD_NUMBER:
        return new WireEdge(edgeData, node1, node2);
      // Reached for any other returned number; the message names that field through the proto
      // descriptor.
      default:
        throw new NotImplementedException("Unimplemented edge type: "
            + edgeData.getDescriptorForType().findFieldByNumber(i).getFullName());
    }
  }

}
