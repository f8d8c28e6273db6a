/*
 * Checks two small helpers. Both suppressor classes must attach the closing exception to the cause
 * and reject a null cause. A one-slot SynchronizedPool must keep exactly one released object.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.exception.SuppressionCompat;
import app.pool.SynchronizedPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KotlinCopiesTest {

    @Test
    public void bothSuppressorsAddTheSuppressedException() {
        // The same assertions run on both implementations, so the two must behave alike.
        for (ThrowableSuppressor suppressor : new ThrowableSuppressor[] {new ThrowableSuppressor(), new SuppressionCompat()}) {
            Exception cause = new Exception("cause");
            Exception closing = new IllegalStateException("close");
            suppressor.addSuppressed(cause, closing);
            assertArrayEquals(new Throwable[] {closing}, cause.getSuppressed());
            assertThrows(NullPointerException.class, () -> suppressor.addSuppressed(null, closing));
        }
    }

    @Test
    public void synchronizedPoolHandsBackReleasedInstancesUpToItsSize() {
        SynchronizedPool pool = new SynchronizedPool(1);
        Object first = new Object();
        assertTrue(pool.release(first));
        // The pool already holds one object, so a second release is refused with false.
        assertFalse(pool.release(new Object()));
        assertSame(first, pool.acquire());
        // Once the only object is taken, acquire returns null instead of making a new one.
        assertNull(pool.acquire());
    }
}
