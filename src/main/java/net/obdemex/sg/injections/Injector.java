/*
 * Keeps one Dagger object graph in a static field, so init must run before inject; inject fills
 * the target's injected fields from that graph and returns the same target.
 */
package net.obdemex.sg.injections;

import android.app.Application;

import dagger.ObjectGraph;

/** Holds the application's object graph; built once in Application.onCreate. */
public final class Injector {

	private static ObjectGraph graph;

	private Injector() {
	}

	public static void init(Object rootModule, Application application) {
		graph = ObjectGraph.create(rootModule);
	}

	public static <T> T inject(T target) {
		return graph.inject(target);
	}
}
