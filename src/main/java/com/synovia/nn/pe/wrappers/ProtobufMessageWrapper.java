package com.synovia.nn.pe.wrappers;

import com.synovia.nn.util.ProtoUtil;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Wrappers to serialize Protobuf Message in Spark PE
 */
public class ProtobufMessageWrapper<T extends Message> implements Serializable {
  private static final long serialVersionUID = -1083528688505124318L;
  private byte[] mBinaryData;
  /**
   * Only mBinaryData is serialized. After deserialization this is null until getMessage rebuilds
   * it.
   */
  private transient T mMessage;

  public ProtobufMessageWrapper(T msg) {
    try {
      // The bytes are taken once here, so the wrapper always ships this snapshot.
      mMessage = (T)msg.toBuilder().build(); // defensive copy
      mBinaryData = ProtoUtil.protoToBytes(mMessage);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  /**
   * T is erased at compile time. Need to pass in the builder from some context for deserialization.
   * Note: we cannot create a generic V extends Builder because the builder must be derived from T.
   */
  public T getMessage(Message.Builder builder) {
    // The builder is used only when no cached message exists. Later calls return the cache and
    // ignore it.
    if (mMessage == null) {
      try {
        mMessage = (T)ProtoUtil.bytesToProto(mBinaryData, builder).build();
      } catch (InvalidProtocolBufferException ipe) {
        throw new RuntimeException(ipe);
      }
    }
    return mMessage;
  }

  private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
    aInputStream.defaultReadObject();
  }

  private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
    aOutputStream.defaultWriteObject();
  }
}
