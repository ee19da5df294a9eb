/*
 * Turns one raw chunk read from USB into zero or more frames.
 */
package com.dorsaza.communication;

import java.util.List;

public interface CumulativeProtocolDecoder {

	List<Frame> decode(byte [] b);
}
