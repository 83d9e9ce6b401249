/*
 * Stand-in (stubs/): bridge between Jakarta Slide 2.1 and commons-transaction 1.1.
 * Slide 2.1 was built against commons-transaction 1.0, which no registry serves; it calls
 * MultiLevelLock.release(Object) returning void, where 1.1 declares it returning boolean.
 * This is the 1.1 interface plus a default void release(Object) that calls the boolean one.
 * Java source can't declare both, so the void one is written as relVoid (same length) and the
 * build renames it to release in the class file (stubs/pom.xml). Loaded from Slide's
 * WEB-INF/classes, before the 1.1 jar's copy.
 */
package org.apache.commons.transaction.locking;

public interface MultiLevelLock {

	boolean acquire(Object ownerId, int targetLockLevel, boolean wait, boolean reentrant, long timeoutMSecs)
			throws InterruptedException;

	boolean release(Object ownerId);

	int getLockLevel(Object ownerId);

	// renamed to release(Object) returning void at build time
	default void relVoid(Object ownerId) {
		release(ownerId);
	}
}
