package com.bravifen.net;

/**
 * The first decoder in a chain gets the ChannelBuffer. Return null when there is not yet enough
 * input.
 */
public interface PacketDecoder {

    /**
     * return type must be an Array or a Object
     */
    public Object decode(Object o) throws Exception;
}
