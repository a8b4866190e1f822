/*
 * Bundles a fixed list of files into a single zip archive, which zip() writes to the target path
 * given to the constructor. Each file's bytes are copied into its own entry through a 2048-byte
 * buffer, and any error is logged instead of thrown.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class Compress 
{
  private static final int BUFFER = 2048;

  private String[] _files;
  private String _zipFile;

  public Compress(String[] files, String zipFile) {
    _files = files;
    _zipFile = zipFile;
  }

  public void zip() {
   try  {
    BufferedInputStream origin = null;
    FileOutputStream dest = new FileOutputStream(_zipFile);
    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
    try {
    byte data[] = new byte[BUFFER];
   
    for(int i = 0; i < _files.length; i++) {
     ALog.v("Compress", "Adding: " + _files[i]);
     FileInputStream fi = new FileInputStream(_files[i]);
     origin = new BufferedInputStream(fi, BUFFER);
   
     // The entry name is the text after the last "/"; for example, "/x/y/photo.jpg" becomes
     // "photo.jpg". Two inputs with the same file name make putNextEntry throw, and zip() catches
     // and logs that.
     ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
     out.putNextEntry(entry);
     int count;
   
     while((count = origin.read(data, 0, BUFFER)) != -1) {
      out.write(data, 0, count);
     }
     
     origin.close();
    }
   
    out.close();
    } finally {
     try {
      if (origin != null) {
       origin.close();
      }
     } finally {
      out.close();
     }
    }
   } catch(Exception e) {
    ALog.e("TAG", "ERROR = " + e.getMessage());
   }
  }

}
