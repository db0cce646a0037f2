/*
 * Server-side callback that exposes a listening channel and handles accept readiness without
 * receiving a key.
 */
package io.github.ixtedex.nutrient.nio.java;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

public interface ServerNioEventListener {

	ServerSocketChannel serverSocketChannel();

	void onAccept() throws IOException;
}
