package com.synovia.nn.data.common;

import java.util.List;

public class DataUtil {
  /**
   * Reads at most n dimensions of a channel's proto into n ints, padding missing trailing ones with
   * 1: with n = 3, {784} gives {784, 1, 1} and an empty list {1, 1, 1}.
   */
  public static int[] readProtoDataDimensions(List<Long> dims, int n, String channelName) {
    if (dims.size() > n) {
      throw new IllegalArgumentException(String.format("Channel %s has %d dimensions, at most %d allowed",
          channelName, dims.size(), n));
    }

    int[] ret = new int[n];
    for (int i = 0; i < n; i++) {
      long d = i < dims.size() ? dims.get(i) : 1;
      if (d <= 0 || d > Integer.MAX_VALUE) {
        throw new IllegalArgumentException(String.format("Invalid dimension %d of channel %s", d, channelName));
      }
      ret[i] = (int) d;
    }
    return ret;
  }
}
