/*
 * Copies bundled assets to the file system and reads asset files as text through the context's
 * AssetManager. copyAssetDir walks the asset tree recursively: an entry that lists no children is
 * copied as a file by copyAssetFile, and an entry with children becomes a directory. It reports
 * true only when every directory and file succeeded. I/O errors are caught and returned as false
 * or an empty string.
 */
package app.aiui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtil {





    /**
     * Creates missing parent directories, then streams the asset in 1 KB blocks, overwriting any
     * existing file. Returns false on any IOException.
     */
    public static boolean copyAssetFile(Context context,String assetFileName, String destination){

            Log.i("FucUtil", "copyAssetFile begin:"+assetFileName+"->"+destination);
        try (InputStream is =  context.getAssets().open(assetFileName)) {
            Log.i("FucUtil", "打开文件"+assetFileName);
            File destFile = new File(destination);
            if(!destFile.getParentFile().exists()){
                Log.i("FucUtil", "创建父目录"+destFile.getParentFile().mkdirs()+" for "+destination);
            }
            try (FileOutputStream fos = new FileOutputStream(destFile)) {
                Log.i("FucUtil", "打开或创建文件"+destination);
                byte [] buf = new byte[1024];
                int len = 0;
                while ((len = is.read(buf))!=-1){
                    fos.write(buf,0,len);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean copyAssetDir(Context context,String srcFolderName,String destFolderName){
        boolean result = false;
        try {
            String fileList[] = context.getAssets().list(srcFolderName);
            if (fileList == null) return result;

            // An empty asset directory also lists zero entries, so it takes this file path as
            // well.
            if (fileList.length == 0){
                result = copyAssetFile(context, srcFolderName, destFolderName);
            }else{
                File file = new File(destFolderName);
                // A directory left by an earlier copy counts as made.
                result = file.mkdirs() || file.isDirectory();
                Log.i("FucUtil", "创建目录"+result+"->"+destFolderName);
                for (String name:fileList){
                    boolean tempResult = copyAssetDir(context,srcFolderName+File.separator+name,destFolderName+File.separator+name);
                    // The child is copied before the results are combined, so every child is still
                    // attempted after a failure; one false keeps the result false.
                    result = result & tempResult;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sizes the read by available() and decodes it with the given charset. Any exception,
     * including an unknown charset, returns "".
     */
    public static String readAssetText(Context context, String textPath, String charsetName){
        String text = "";
        try (InputStream is = context.getAssets().open(textPath)) {
            int fileSize = is.available();
            byte[] buffer = new byte[fileSize];
            is.read(buffer, 0, fileSize);
            text = new String(buffer, charsetName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

}
