package com.eldaro.launcher;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host support: Robolectric's createPipe is a plain file, and detachFd needs Android's libcore.
 * Here a pipe is a named FIFO and detachFd hands over the descriptor's number, as on Android, so
 * PythonServer's log pipe carries the server's lines. Registered in robolectric.properties.
 */
@Implements(ParcelFileDescriptor.class)
public class PipeShadow extends ShadowParcelFileDescriptor {
    private static final List<PipeShadow> detached = new ArrayList<>();
    private static int count;

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(RuntimeEnvironment.getTempDirectory().create("pipes").toFile(), "pipe" + count++);
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) throw new IOException("mkfifo failed");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // The writer first: opening a FIFO to read waits until it has one.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        return new ParcelFileDescriptor[] {read, write};
    }

    @Implementation
    protected int detachFd() {
        detached.add(this); // the descriptor now belongs to whoever took its number
        return getFd();
    }
}
