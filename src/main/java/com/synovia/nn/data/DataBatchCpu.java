package com.synovia.nn.data;

import com.synovia.nn.math.IDataArray;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A batch of samples on the host, one data array per named channel, each with one row per sample.
 * Spark ships it between tasks.
 */
public class DataBatchCpu implements Serializable {
  private static final long serialVersionUID = -2349815618930826043L;

  private Map<String, IDataArray> mChannels = new LinkedHashMap<String, IDataArray>();

  /**
   * Starts a new set of channels, dropping the previous ones.
   */
  public void beginAdd() {
    mChannels = new LinkedHashMap<String, IDataArray>();
  }

  public void add(String sChannel, IDataArray data) {
    mChannels.put(sChannel, data);
  }

  /**
   * Ends adding: every channel must hold the same number of samples.
   */
  public void endAdd() {
    int nRows = -1;
    for (Map.Entry<String, IDataArray> e : mChannels.entrySet()) {
      if (nRows >= 0 && e.getValue().getRows() != nRows) {
        throw new IllegalArgumentException(String.format("Channel %s has %d samples, expected %d",
            e.getKey(), e.getValue().getRows(), nRows));
      }
      nRows = e.getValue().getRows();
    }
  }

  public Set<String> getChannels() {
    return mChannels.keySet();
  }

  public IDataArray getChannel(String sChannel) {
    return mChannels.get(sChannel);
  }
}
