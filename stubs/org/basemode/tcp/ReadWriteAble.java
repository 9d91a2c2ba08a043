package org.basemode.tcp;

import java.io.Serializable;

/**
 * Stand-in for the outside library org.basemode.tcp: marks an object that the sockets of
 * org.basemode.tcp.socket carry; its fields marked {@link SerializationAble} travel.
 */
public interface ReadWriteAble extends Serializable {
}
