/*
 * Starts a Unity il2cpp game from a writable copy of its native library and metadata in the app's
 * files directory. onCreate must run first: it sets m_Activity and passes the files directory to
 * native code. It then either initializes from the existing library copy, or first copies
 * libil2cpp_.so from the installed app and global-metadata.dat from the assets. onDownLoadFile
 * repeats the native init after newer files have been placed at the same paths. Each init is
 * followed by the finish callback.
 */
package com.garrivio.cssx;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HotFixPlugin {

    private Activity m_Activity ;

    //完成回调
    private HotFixOnFinish m_onFinish;

    /**
     * The callback given here runs after every native init and whenever OnFinish is called.
     */
    HotFixPlugin(HotFixOnFinish onFinish)
    {
        m_onFinish = onFinish ;
    }

    public void onCreate(final Activity activity ) {
        m_Activity = activity;

        //设置路径
        initAndroidConfigPath() ;

        String inPathLib  = getSoPath();
        String inPathMeta = getMetaPath();

        // Only the library is checked; its presence is taken to mean the metadata copy exists too.
        if(FileExist(inPathLib)) {
            //已经存在，只需要初始化即可
            initSoAndMetaFileWhenUpdate(inPathLib, inPathMeta);
        }
        else {
            //本地没有lib库 ， 从base 拷贝
            Log.d("YY", inPathLib + "  not exist") ;
            copyFromApkBase() ;
        }
    }

    /**
     * Relies on onCreate having set m_Activity, since both paths come from its files directory.
     */
    public void onDownLoadFile() {
        String inPathLib  = getSoPath();
        String inPathMeta = getMetaPath();

        //初始化so and meta.dat
        initSoAndMetaFileWhenUpdate(inPathLib,inPathMeta) ;

    }

    private void initAndroidConfigPath() {
        String dirPath = m_Activity.getApplication().getApplicationContext().getFilesDir().getPath() ;
        InitConfigPath(dirPath) ;
    }

    private void copyFromApkBase(){

        // The cast relies on Unity's class loader being a PathClassLoader; findLibrary maps the
        // name "il2cpp_" to the full path of libil2cpp_.so inside the installed app.
        PathClassLoader pathClassLoader = (PathClassLoader) UnityPlayer.class.getClassLoader();

        String soPath    = pathClassLoader.findLibrary("il2cpp_");  //  libil2cpp_.so
        String soPathto = getSoPath();
        String metaPath = getMetaPath();

        FileExist(soPath);

        if(!FileExist(soPathto)) {
            try {
                fileCopy(soPath  , soPathto );
            }
            catch (Exception exception){
                // A failed copy is logged and its partial file removed, so the next start copies
                // again; the native init below then finds no library.
                Log.e("YY", "copy " + soPath + " failed", exception);
                new File(soPathto).delete();
            }
        }

        if(!FileExist(metaPath)){

            String dat =  "bin/Data/Managed/Metadata/global-metadata.dat" ;
            // try-with-resources closes the asset stream, which fileCopyFromStream leaves open.
            try (InputStream inStream = m_Activity.getApplicationContext().getResources().getAssets().open(dat)) {
                fileCopyFromStream(inStream , metaPath) ;
            }
            catch (Exception exception){
                // onCreate checks only the library, so it goes too and the next start copies both.
                Log.e("YY", "copy " + dat + " failed", exception);
                new File(metaPath).delete();
                new File(soPathto).delete();
            }
        }

        //初始化so and meta.dat
        initSoAndMetaFileWhenUpdate(soPathto,metaPath ) ;
    }

    /**
     * OnFinish runs once the native call returns, whatever int it returned.
     */
    private void initSoAndMetaFileWhenUpdate(String libSo_path,String metadataFile ) {
        InitJl2CppAndMeta(libSo_path, metadataFile);

        m_onFinish.OnFinish();
    }

    public void OnFinish() {
        m_onFinish.OnFinish();
        return ;
    }

    /**
     * exists() is true for directories as well as files.
     */
    Boolean FileExist(String file) {
        Boolean result = false ;

        File cacheFile = new File(file);

        if(cacheFile.exists())
        {
            result = true ;
        }

        return result ;
    }

    public String getSoPath() {
        return m_Activity.getApplicationContext().getFilesDir().getPath()+"/libil2cpp_.so" ;
    }

    public String getMetaPath() {
        return m_Activity.getApplicationContext().getFilesDir().getPath()+"/global-metadata.dat" ;
    }

    public static native void InitConfigPath(String path) ;

    public static native int InitJl2CppAndMeta(String libSo_path,String metadataFile) ;

    public static native int getArchAbi() ;

    static {
        // Runs when the class loads, so every native method below is bound before onCreate can
        // call it; a missing library makes class loading fail.
        System.loadLibrary("il2cpp");
    }

    /***
     * 复制单个文件
     * @param srcPath String 原文件路径
     * @param dstPath String 复制后路径
     * @return boolean
     */
    public static boolean fileCopy(String srcPath,String dstPath)
            throws IOException {
        // Any existing target is deleted, then bytes are copied in 1024-byte chunks. A 2500-byte
        // file takes reads of 1024, 1024 and 452, then -1 ends the loop. Failures surface as
        // IOException, so true is the only return value.
        File copyFile = new File(dstPath) ;
        if(!copyFile.getParentFile().exists())
        {
            Log.d("YY", dstPath +" parent dir not exist,create it ") ;
            copyFile.getParentFile().mkdirs();
        }

        if(copyFile.exists())
        {
                Log.d("YY", dstPath +" exist,delete it ") ;
                copyFile.delete() ;
        }

        try (FileInputStream in = new FileInputStream(new File(srcPath));
             FileOutputStream out = new FileOutputStream(copyFile)) {
            byte[] bt = new byte[1024];
            int c;
            while ((c = in.read(bt)) != -1) {
                out.write(bt, 0, c);
            }
        }
        return true;
    }

    /***
     * 从输入流复制到单个文件
     * @param inStream InputStream 输入流
     * @param dstPath String 复制后路径
     * @return boolean
     */
    public static boolean fileCopyFromStream(InputStream inStream,String dstPath)
            throws IOException {

        File copyFile = new File(dstPath) ;
        if(!copyFile.getParentFile().exists())
        {
            Log.d("YY", dstPath +" parent dir not exist,create it ") ;
            copyFile.getParentFile().mkdirs();
        }

        if(copyFile.exists())
        {
            Log.d("YY", dstPath +" exist,delete it ") ;
            copyFile.delete() ;
        }

        int c;
        byte[] bt = new byte[1024];
        // Only the output stream is closed here; the caller owns inStream.
        try (FileOutputStream out = new FileOutputStream(copyFile)) {
            while ((c = inStream.read(bt)) != -1) {
                out.write(bt, 0, c);
            }
        }
        return true;
    }
}
