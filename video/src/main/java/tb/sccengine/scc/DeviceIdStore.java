/*
 * Gives each app install a stable identifier. The first call writes a random UUID to a file in the
 * app's private files directory, and later calls read it back. The value is cached in a static
 * field for the life of the process.
 */
package tb.sccengine.scc;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class DeviceIdStore {
    private static final String FILE_NAME = "INSTALLATION";
    private static String deviceId;
    
    /**
     * Synchronized so that two threads making the first call cannot both write a new UUID. Any I/O
     * failure is rethrown as an unchecked exception.
     */
    public synchronized static String getDeviceID(Context context) {
        if (deviceId == null) {
            File installation = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!installation.exists())
                    writeFile(installation);
                deviceId = readFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return deviceId;
    }

    private static String readFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }
    
    private static void writeFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
