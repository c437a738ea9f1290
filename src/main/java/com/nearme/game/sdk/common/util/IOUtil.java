/*
 * Turns an object into Java-serialization bytes, such as an ApiRequest's params. It returns null
 * when writing fails, for example when the object graph holds a field that is not serializable.
 */
package com.nearme.game.sdk.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class IOUtil {
    /** Java serialization of an object, null when it fails */
    public static byte[] ObjectToByte(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Read only after try-with-resources has closed the stream, so all buffered object data
        // has reached bos.
        return bos.toByteArray();
    }
}
