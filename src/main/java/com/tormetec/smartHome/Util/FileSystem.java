package com.tormetec.smartHome.Util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialized objects kept as files in the app's folder on external storage (smartHome, the same
 * folder the scale uses for its pictures).
 */
public class FileSystem {

    /**
     * The folder is created when it is missing.
     */
    private static File getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(), "smartHome");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean exists(String fileName) {
        return new File(getDirectory(), fileName).exists();
    }

    /**
     * Returns null when the file cannot be read or does not hold a serialized object.
     */
    public static Object readAsObject(String fileName) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(new File(getDirectory(), fileName)));
            return in.readObject();
        } catch (Exception e) {
            LogUtil.t(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LogUtil.t(e);
                }
            }
        }
    }

    /**
     * Replaces the file with the serialized object. Returns false if it could not be written.
     */
    public static boolean writeAsObject(String fileName, Object obj) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(new File(getDirectory(), fileName)));
            out.writeObject(obj);
            out.flush();
            return true;
        } catch (Exception e) {
            LogUtil.t(e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    LogUtil.t(e);
                }
            }
        }
    }
}
