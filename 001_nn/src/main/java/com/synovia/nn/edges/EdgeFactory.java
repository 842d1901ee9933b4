package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.apache.commons.lang3.NotImplementedException;

public class EdgeFactory {
  public static IEdge create(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    // field numbers of the edge type oneof: 20 feedforward, 21 cnn, 22 lstm, 23 wire
    int i = ProtoUtil.checkOneOf(edgeData, new int[] { 21, 20, 22, 23 });
    switch (i) {
      case 20:
        return new FeedforwardEdge(edgeData, node1, node2);
      case 21:
        return new CnnEdge(edgeData, node1, node2);
      case 22:
        return new LstmEdge(edgeData, node1, node2);
      case 23:
        return new WireEdge(edgeData, node1, node2);
      default:
        throw new NotImplementedException("Unimplemented edge type: "
            + edgeData.getDescriptorForType().findFieldByNumber(i).getFullName());
    }
  }

}
