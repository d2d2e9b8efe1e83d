/*
 * Implementers release the resources they hold in dealloc once their owner is done with them.
 */
package com.belratix.base;

/**
 * A view that holds resources (images, listeners, animations) to let go of when its owner drops
 * it.
 */
public interface Deallocable {
	public void dealloc();
}
