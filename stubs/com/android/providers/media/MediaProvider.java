// Stand-in for the device's media store provider (authority "media"): lists the image files
// under external storage and opens them. Registered by the start and the tests, as a device has
// it, not by the app's manifest.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    return true;
  }

  /** Image files in path order; a file's id is its place in this list, from 1. */
  private List<File> images() {
    List<File> found = new ArrayList<>();
    collect(Environment.getExternalStorageDirectory(), found);
    Collections.sort(found);
    return found;
  }

  private void collect(File dir, List<File> found) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      String name = f.getName().toLowerCase();
      if (f.isDirectory()) collect(f, found);
      else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) found.add(f);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Selection, its arguments, sort order and the uri are ignored here: every image under
    // external storage comes back in path order, unlike the real media store, which filters and
    // sorts by them.
    MatrixCursor cursor = new MatrixCursor(projection);
    List<File> files = images();
    for (int i = 0; i < files.size(); i++) {
      Object[] row = new Object[projection.length];
      for (int c = 0; c < projection.length; c++) {
        if (MediaStore.Images.Media._ID.equals(projection[c])) row[c] = i + 1;
        else if (MediaStore.Images.Media.DATA.equals(projection[c])) row[c] = files.get(i).getPath();
      }
      cursor.addRow(row);
    }
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    List<File> files = images();
    int id = (int) ContentUris.parseId(uri);
    if (id < 1 || id > files.size()) throw new FileNotFoundException(uri.toString());
    // The mode is ignored and the file always opens read-only.
    return ParcelFileDescriptor.open(files.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    // Null here, where the real media store gives the item's MIME type.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
