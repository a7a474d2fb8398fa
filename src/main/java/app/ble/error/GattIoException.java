/*
 * Checked IOException subclass that only passes its detail message up; it cannot be subclassed.
 */
package app.ble.error;

import java.io.IOException;

public final class GattIoException extends IOException {
    public GattIoException(String detailMessage) {
        super(detailMessage);
    }
}
