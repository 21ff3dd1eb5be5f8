package com.bravifen.net;

/**
 * The first encoder in a chain gets the ProtobufPacket. The last must return a ChannelBuffer.
 */
public interface PacketEncoder {

    /**
     * return type must be an Array or a Object
     */
    public Object encode(Object o)throws Exception;
}
