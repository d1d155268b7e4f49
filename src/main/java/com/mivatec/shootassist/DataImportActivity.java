/*
 * Imports a file opened from another app. handleIntent2 runs on each onResume and onNewIntent,
 * accepts only ACTION_VIEW, and picks a handler by the suffix of the file's display name. Profiles
 * (.apra) go through ZipHelper.unzipProfile2, while reticles (.aret) and bullet bases (.db) are
 * copied into the model's custom folders under a free name. A work folder archive (.awda) replaces
 * the work folder after the user confirms, using UnzipTask off the UI thread. The other branches
 * finish at once; the archive branch finishes from the dialog's cancel button or when the task
 * ends.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import unnamed.BallisticModel;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.NameRankPair;
import unnamed.ZipHelper;

public class DataImportActivity extends Activity {

    BallisticModel settings;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.logMessage("DataImportActivity","onCreate()");
        super.onCreate(savedInstanceState);
        
        // Set the Activity Layout
        setContentView(R.layout.activity_data_import);
        settings = BallisticModel.getInstance(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogHelper.logMessage("DataImportActivity","onNewIntent()");
        super.onNewIntent(intent);
        // onNewIntent handles the intent it is given, while onResume handles getIntent(); both go
        // through the same dispatcher.
        handleIntent2(intent);
    }

    @Override
    public void onResume() {
        LogHelper.logMessage("DataImportActivity","onResume()");
        super.onResume();
        handleIntent2(getIntent());
    }

    private void handleIntent2(Intent i) {
        LogHelper.logMessage("DataImportActivity", "handleIntent()");

        try {
            // A null intent simply ends the activity.
            if (i == null) {
                LogHelper.logMessage("DataImportActivity","Intent is null");
                finish();
                return;
            }

            String action = i.getAction();

            if (action.equals(Intent.ACTION_VIEW)) {
                final Uri uri = i.getData();
                // The handler is chosen only by the display name's suffix, not by MIME type or
                // file content.
                String fileName = displayNameOf(uri);
                getContentResolver().getType(uri);
                String reticleName;

                // The profile archive is unpacked synchronously on the UI thread; the id it
                // returns is shown in the toast, and the model's profile name list is reloaded.
                if(fileName.endsWith(".apra")) { // case : a custom ballistic profile
                    String profileId = ZipHelper.unzipProfile2(uri, getContentResolver(), settings);
                    Toast.makeText(this, String.format("%s:\n%s", getString(R.string.message_profile_imported), profileId), Toast.LENGTH_LONG).show();

                    if(settings!=null)
                        settings.loadBallisticProfileNames();

                    finish();
                }
                else if(fileName.endsWith(".awda")) { // case : a work dir archive
                    final View dialogView = getLayoutInflater().inflate(R.layout.dialog_import_work_dir, null);
                    final Dialog d = new Dialog(this, R.style.CustomDialog);
                    d.setContentView(dialogView);

                    Button acceptButton = dialogView.findViewById(R.id.dialog_delete_profile_yes_button);
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.cancel();
                            // Extraction runs in UnzipTask, whose onPostExecute finishes the
                            // activity.
                            new UnzipTask().execute(uri);
                        }
                    });

                    Button cancelButton = dialogView.findViewById(R.id.dialog_delete_profile_no_button);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.cancel();
                            DataImportActivity.this.finish();
                        }
                    });

                    Window w = d.getWindow();
                    w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    w.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams lp = w.getAttributes();
                    lp.x = 0;
                    // With Gravity.BOTTOM, y is the offset up from the bottom edge; with dpiScale
                    // 2.0 the dialog sits 400 px above it.
                    lp.y = (int) (settings.dpiScale * 200.0f);
                    w.setAttributes(lp);
                    d.show();
                }
                else if(fileName.endsWith(".aret")) { // case : a custom reticle

                    reticleName = importScope2(uri);

                    Toast.makeText(this, String.format("%s:\n%s", getString(R.string.message_scope_imported), reticleName), Toast.LENGTH_LONG).show();

                    if (settings != null) {
                        // The reticle list is rebuilt from getReticleList so the new file appears,
                        // then the active reticle is set again from the stored name and line
                        // width.
                        settings.reticleEntries.clear();
                        settings.reticleEntries.addAll(settings.getReticleList());
                        settings.setActiveReticle2(new NameRankPair(settings.staticSettings.reticleName, settings.staticSettings.lineWidth));
                    }

                    finish();
                }
                else if(fileName.endsWith(".db")) { // case : a custom bullet base
                    // The name shown is the one actually written, which may carry a -N suffix.
                    String bulletBaseName = importBulletBase2(uri);
                    Toast.makeText(this, String.format("%s:\n%s", "Bullet base imported", bulletBaseName), Toast.LENGTH_LONG).show();
                    finish();
                }
                else  {
                    Toast.makeText(this, getString(R.string.message_import_file_type_not_support), Toast.LENGTH_LONG).show();
                    LogHelper.logMessage("DataImportActivity", "Unsupported file type : "+fileName);
                    finish();
                }
            }
            else
            {
                LogHelper.logMessage("DataImportActivity","Wrong action type");
                finish();
            }
        }
        catch(Exception e)
        {
            // Any exception thrown on this thread, including from the synchronous profile, reticle
            // and bullet base imports, is logged and ends the activity.
            LogHelper.logMessage("DataImportActivity","Error in import");
            LogHelper.logException(e);
            finish();
        }
    }

    /**
     * Copies the URI's stream into customReticlesDir under its display name, picks a numbered name
     * when that one is taken, and returns the name actually written.
     */
    private String importScope2(Uri uri) throws IOException {
        LogHelper.logMessage("DataImportActivity", String.format("importScope(), uri: %s", uri.toString()));

        InputStream is = getContentResolver().openInputStream(uri);
        String filename = displayNameOf(uri);
        File customFile = new File(settings.customReticlesDir, filename);
        String s;

        // E.g. if mil.aret exists, mil-2.aret, mil-3.aret and so on are tried in order; if every
        // name up to mil-9999.aret exists, the loop ends and the last one tried is written over.
        if (customFile.exists())  // file already exists, pick a numbered name
        {
            String base = customFile.getName();
            base = base.replace(".aret", "");
            for (int i = 2; i < 10000; i++) {
                s = String.format(Locale.ENGLISH, "%s-%d%s", base, i, ".aret");
                customFile = new File(settings.customReticlesDir, s);
                if (!customFile.exists()) {
                    break;
                }
            }
        }

        BallisticModel.copyStream(is, new FileOutputStream(customFile));

        return customFile.getName();
    }

    /**
     * Works like importScope2 but targets customBulletsDir; a second bullets.db is stored as
     * bullets-2.db.
     */
    private String importBulletBase2(Uri uri) throws IOException {
        LogHelper.logMessage("DataImportActivity", String.format("importBulletBase(), uri: %s", uri.toString()));

        InputStream is = getContentResolver().openInputStream(uri);
        String filename = displayNameOf(uri);
        File customFile = new File(settings.customBulletsDir, filename);
        String s;

        if (customFile.exists())  // file already exists, pick a numbered name
        {
            String base = customFile.getName();
            base = base.replace(".db", "");
            for (int i = 2; i < 10000; i++) {
                s = String.format(Locale.ENGLISH, "%s-%d%s", base, i, ".db");
                customFile = new File(settings.customBulletsDir, s);
                if (!customFile.exists())
                    break;
            }
        }

        BallisticModel.copyStream(is, new FileOutputStream(customFile));

        return customFile.getName();
    }

    /**
     * For content URIs the provider's DISPLAY_NAME column is used; for other schemes, or when no
     * name is returned, the URI path is used instead.
     */
    private String displayNameOf(Uri sourceUri)
    {
        String ret = null;

        if (sourceUri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(sourceUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    ret = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (ret == null) {
            ret = sourceUri.getPath();
        }
        // Only the last part of the name is kept, so an imported file stays in its folder.
        int cut = ret.lastIndexOf('/');
        // E.g. a path /storage/x/mil.aret yields mil.aret; a name without '/' is kept whole.
        if (cut != -1) {
            ret = ret.substring(cut + 1);
        }

        return ret;
    }

    /**
     * doInBackground runs on a worker thread and sets imported only when extraction completes
     * without an exception; onPostExecute, back on the UI thread, reads it to choose the toast.
     */
    final class UnzipTask extends AsyncTask<Uri, Void, Void> {

        private boolean imported;

        @Override
        protected Void doInBackground(Uri... params) {
            return unzipWorkDir2(params);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            Toast.makeText(DataImportActivity.this, getString(R.string.message_workdir_import_begin), Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(Void unused) {
            Toast.makeText(DataImportActivity.this, getString(imported ? R.string.message_workdir_imported : R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG).show();

            if (settings != null) {
                settings.loadBallisticProfileNames();
                // The profile list is reloaded from disk and its first name made active, whether
                // or not the import succeeded.
                settings.setActiveBallisticProfile2(settings.profileNames.get(0));
            }

            DataImportActivity.this.finish();
        }

        @Override
        protected void onProgressUpdate(Void... unused) {}


        private Void unzipWorkDir2(Uri... params) {
            ZipInputStream zipIn;
            try{
                Uri uri = params[0];
                ContentResolver cr = getContentResolver();
                BallisticModel model = settings;

                LogHelper.logMessage("ZipHelper", String.format("unzipWorkDir(), uri: %s", uri.toString()));

                // The archive is read through once before the work folder is deleted, so an empty,
                // corrupt or unreadable one fails here and the folder stays.
                ZipInputStream checkIn = new ZipInputStream(new BufferedInputStream(cr.openInputStream(uri)));
                try {
                    byte[] checkBuffer = new byte[8192];
                    if (checkIn.getNextEntry() == null)
                        throw new ZipException("No entries in " + uri);
                    do {
                        while (checkIn.read(checkBuffer) != -1) { }
                    } while (checkIn.getNextEntry() != null);
                } finally {
                    checkIn.close();
                }

                // The check pass used up the first stream, so the URI is opened again for the
                // actual extraction.
                InputStream is = cr.openInputStream(uri);
                zipIn = new ZipInputStream(new BufferedInputStream(is));

                // Entries are extracted into the parent of workDir, and the old workDir is deleted
                // first, so files missing from the archive do not survive the import.
                File targetDir = new File(model.workDir.getParent(), "");

                model.deleteRecursive2(model.workDir);

                try {
                    ZipEntry zipEntry;
                    int count;
                    byte[] buffer = new byte[8192];
                    // The trailing separator makes the prefix test exact: with target /data/app,
                    // an entry resolving to /data/app2/x does not pass.
                    String targetDirPrefix = targetDir.getCanonicalPath() + File.separator;

                    while ((zipEntry = zipIn.getNextEntry()) != null) {
                        File zipEntryOutFile = new File(targetDir, zipEntry.getName());
                        // skip entries that would land outside the target directory
                        if (!zipEntryOutFile.getCanonicalPath().startsWith(targetDirPrefix))
                            continue;
                        // A directory entry creates itself and a file entry creates its parent
                        // folders, so archives without separate directory entries still extract.
                        File zipEntryOutFileParent = (zipEntry.isDirectory() ? zipEntryOutFile : zipEntryOutFile.getParentFile());
                        if (!zipEntryOutFileParent.isDirectory() && !zipEntryOutFileParent.mkdirs()) {
                            throw new FileNotFoundException("Failed to ensure directory: " + zipEntryOutFileParent.getAbsolutePath());
                        }

                        if(zipEntry.isDirectory())
                            continue;

                        FileOutputStream fileOutputStream = new FileOutputStream(zipEntryOutFile);
                        try {
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // this loop copies exactly one entry into its file.
                            while ((count = zipIn.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, count);
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                    }
                } finally {
                    zipIn.close();
                }
                imported = true;
            }
            catch (Exception e)
            {
                // On any failure imported stays false, so onPostExecute shows the failure message
                // instead of the success one.
                LogHelper.logException(e);
            }

            return null;
        }
    }
}
