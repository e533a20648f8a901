/*
 * Stores small values in app-private files, using two formats. A boolean flag is serialized with
 * object streams into a named file that the caller chooses. The last connected device pair is kept
 * as two plain-text lines in a fixed file in the app's data directory. A single shared instance is
 * created once by init and fetched through getInstance. Callers must call init before getInstance,
 * or they get null.
 */
package com.philips.simplyshare.db;

import android.content.Context;

import android.util.Log;
import com.philips.simplyshare.util.OurLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileDB {

    private static final String TAG = "FileDB";

    /**
     * Set only by the first init call; later calls keep the first Context.
     */
    private static FileDB instance;

    private Context mContext;

    /**
     * File names callers can pass to saveFlagPass and isFlagPassed.
     */
    public static final String PassFileName = "isPass1.db";
    public static final String SettingFileName = "isSetting.db";
    //与上一个连接Speaker有关的文件存储区域:随时替换或覆盖
    public static final String LastConnectDevice = "devicePair.db";

    //关于存储上一个SpeakerSetup的Config:随时替换或覆盖
    public static final String SpeakerSetupFile = "SpeakerSetup.db";

    /**
     * The constructor is public, so callers can also build instances that bypass the shared one.
     */
    public FileDB(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Later calls do nothing, even when they pass a different Context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new FileDB(context);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static FileDB getInstance() {
        return instance;
    }

    /**
     * 持久化保存标识
     *
     * @param s  文件名
     * @param is 标识值
     */
    public void saveFlagPass(String s, boolean is) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any earlier contents, so the file only ever holds the latest
            // flag.
            fos = mContext.openFileOutput(s, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeBoolean(is);
            oos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Failures while closing are logged and swallowed, so callers are never told whether
            // the write succeeded.
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception e) {
                OurLog.e(TAG, e.toString());
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                OurLog.e(TAG, e.toString());
            }
        }
    }

    /**
     * 读出标识
     *
     * @param s 文件名
     * @return true or false
     */
    public boolean isFlagPassed(String s, boolean defaultValue) {
        // Any failure, such as the file not existing yet, falls through to return this default
        // unchanged.
        boolean nPass = defaultValue;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = mContext.openFileInput(s);
            ois = new ObjectInputStream(fis);
            // Reads the single boolean written by saveFlagPass; a file written in another format
            // throws and yields the default.
            nPass = ois.readBoolean();
        } catch (Exception e) {
            OurLog.e(TAG, "isFlagPassed>>>" + e.toString());
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception e) {
                OurLog.e(TAG, e.toString());
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                OurLog.e(TAG, e.toString());
            }
        }
        return nPass;
    }

    /**
     * Overwrites the stored pair. Each value must be free of line breaks, because
     * getLastDevicePair splits them by line.
     */
    public void saveLastDevicePair(String rBookmark, String sBookmark) {

        // The path is built from the data directory root rather than through openFileOutput, so
        // this file sits outside the area the flag files use.
        String filqPath = mContext.getApplicationInfo().dataDir + "/" + LastConnectDevice;
        File filePath = new File(filqPath);
        BufferedWriter bw = null;
        try {
            //如果文件不存在
            if (!filePath.exists()) {
                filePath.createNewFile();
            }
            // The false flag truncates the file, so only the newest pair remains.
            bw = new BufferedWriter(new FileWriter(filePath, false));
            bw.write(rBookmark);
            bw.newLine();
            bw.write(sBookmark);
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the pair as {rBookmark, sBookmark}, or null when the file is missing, has fewer than
     * two lines, or cannot be read.
     */
    public String[] getLastDevicePair() {
        String[] result = null;
        String filqPath = mContext.getApplicationInfo().dataDir + "/" + LastConnectDevice;
        File filePath = new File(filqPath);
        BufferedReader br = null;
        try {
            //如果文件不存在
            if (!filePath.exists()) {
                return null;
            }
            br = new BufferedReader(new FileReader(filePath));
            String rBookMark = br.readLine();
            String sBookmark = br.readLine();
            // Only a complete pair is returned; a file holding one line yields null rather than a
            // one-element array.
            if (rBookMark != null && sBookmark != null) {
                result = new String[2];
                result[0] = rBookMark;
                result[1] = sBookmark;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Deletes the stored pair only when both given values equal the stored ones, so an older
     * caller cannot clear a newer pair.
     */
    public void removeSavedLastDevicePair(String rBookmark, String sBookmark) {
        try {
            String[] pairs = this.getLastDevicePair();
            if (pairs != null && pairs.length == 2) {
                // Both array entries are non-null here, because getLastDevicePair only builds the
                // array from two non-null lines; null arguments simply compare unequal.
                boolean b = pairs[0].equals(rBookmark) && pairs[1].equals(sBookmark);
                if (b) {
                    //如果存有上一次配对登录的信息，则清除
                    String filqPath = mContext.getApplicationInfo().dataDir + "/" + LastConnectDevice;
                    File filePath = new File(filqPath);
                    filePath.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "removeSavedLastDevicePair>>>e=" + e.toString());
        }
    }
}
