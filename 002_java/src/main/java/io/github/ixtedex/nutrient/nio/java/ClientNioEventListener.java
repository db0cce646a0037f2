/*
 * Client-side callbacks that expose a socket channel and handle write-ready and read-ready
 * selection keys.
 */
package io.github.ixtedex.nutrient.nio.java;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public interface ClientNioEventListener {

	SocketChannel socketChannel();
	
	void onWrite(SelectionKey key) throws IOException;
	void onRead(SelectionKey key) throws IOException ;
}
