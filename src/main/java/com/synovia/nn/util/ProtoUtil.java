/*
 * Thin helpers over protobuf messages: they turn a message into bytes, merge bytes into a builder
 * the caller supplies, and test whether a field is set by looking up its number in the message
 * descriptor. checkOneOf uses hasField to require that exactly one of several alternative fields
 * is set, and returns that field's number so the caller can branch on it.
 */
package com.synovia.nn.util;

import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;

import java.io.IOException;

public class ProtoUtil {
  public static byte[] protoToBytes(Message msg) throws IOException {
    return msg.toByteArray();
  }

  public static Message.Builder bytesToProto(byte[] data, Message.Builder builder)
      throws InvalidProtocolBufferException {
    // mergeFrom adds to whatever the builder already holds, so a fresh builder is needed to get
    // back only the decoded message.
    return builder.mergeFrom(data);
  }

  /**
   * Whether the field with this number is set in the message.
   */
  public static boolean hasField(MessageOrBuilder msg, int fieldNumber) {
    Descriptors.FieldDescriptor field = msg.getDescriptorForType().findFieldByNumber(fieldNumber);
    // A number the message type does not define is a caller error, so it throws rather than
    // reading as unset.
    if (field == null) {
      throw new IllegalArgumentException(String.format("%s has no field number %d",
          msg.getDescriptorForType().getFullName(), fieldNumber));
    }
    // Repeated fields carry no presence flag, so one counts as set only when it holds at least one
    // element; for singular fields the message's own hasField decides.
    return field.isRepeated() ? msg.getRepeatedFieldCount(field) > 0 : msg.hasField(field);
  }

  /**
   * Returns the number of the one field among fieldNumbers that is set, and fails when none or
   * more than one is.
   */
  public static int checkOneOf(MessageOrBuilder msg, int[] fieldNumbers) {
    // Protobuf field numbers start at 1, so -1 can only mean that nothing has been found yet.
    int found = -1;
    for (int i : fieldNumbers) {
      if (hasField(msg, i)) {
        // A second set field throws at once and names both numbers. A set number listed twice in
        // fieldNumbers also throws here, because it is found set twice.
        if (found >= 0) {
          throw new IllegalArgumentException(String.format("Only one of fields %d and %d may be set in %s",
              found, i, msg.getDescriptorForType().getFullName()));
        }
        found = i;
      }
    }
    if (found < 0) {
      throw new IllegalArgumentException("None of the expected fields is set in "
          + msg.getDescriptorForType().getFullName());
    }
    return found;
  }
}
