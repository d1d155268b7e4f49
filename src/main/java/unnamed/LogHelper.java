/*
 * Writes diagnostics as text files into the directory that BallisticModel.externalWorkDir returns
 * for the static appContext. logMessage and logException build a timestamped line and hand it to
 * appendLog. appendLog trims log.txt once it passes 400 KB. saveCameraParams writes a flattened
 * parameter string once per file name, and sendLogEmail shares log.txt and camera_params.txt
 * through a FileProvider.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/////////////////////////////////////////////////////////////

public final class LogHelper {
    public static Context appContext;

    /**
     * sendLogEmail names camera_params.txt by literal, so changing this field alone does not
     * change which file is attached.
     */
    public static String cameraParamsFileName = "camera_params.txt";
    public static String cameraParamsBackupFileName = "camera_params2.txt";

    /////////////////////////////////////////////////////////

    public static void sendLogEmail( final Activity activity ) {
        final Context context = activity;
        final File workDir = BallisticModel.externalWorkDir( appContext );
        final File file1 = new File( workDir, "log.txt" );
        final File file2 = new File( workDir, "camera_params.txt" );
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        final Uri uri1 = FileProvider.getUriForFile( activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file1 );
        final Uri uri2 = FileProvider.getUriForFile( activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file2 );

        final ArrayList<Uri> uris = new ArrayList<>();
        uris.add( uri1 );
        uris.add( uri2 );

        final Intent intent = new Intent( Intent.ACTION_SEND_MULTIPLE );
        intent.setType( "text/plain" );

        // If the package lookup fails, the subject falls back to an empty name and code 0, giving
        // "Assist Log  0".
        String versionName = "";
        int versionCode = 0;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }
        catch ( final PackageManager.NameNotFoundException err ) {
        }

        intent.putExtra( Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" } );
        intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
        intent.putExtra( Intent.EXTRA_SUBJECT, String.format( "Assist Log %s %d", versionName, versionCode ) );
        final String extraText = InstallationIdProvider.getInstallationId( context );
        intent.putExtra( Intent.EXTRA_TEXT, extraText );

        context.startActivity( Intent.createChooser( intent, "Send email..." ) );
    }

    /////////////////////////////////////////////////////////

    public static void saveCameraParams( final Camera.Parameters parameters, final String filename ) {
        final File workDir = BallisticModel.externalWorkDir( appContext );
        final File file = new File( workDir, filename );
        // An existing file is never overwritten, so only the first parameters saved under a given
        // name are kept.
        if ( !file.exists() ) {
            final String text = parameters.flatten();
            try {
                file.createNewFile();
                final BufferedWriter buf = new BufferedWriter( new FileWriter( file ) );
                buf.append( text );
                buf.newLine();
                buf.close();
            }
            catch ( final IOException e ) {
                e.printStackTrace();
            }
        }

    }

    /////////////////////////////////////////////////////////

    // Copies the blocks of source that lie past offset into dest; copy errors are swallowed.
    private static void copyFromOffset( final File source, final File dest, final long offset )
            throws IOException {
        final InputStream in = new FileInputStream( source );
        try {
            final OutputStream out = new FileOutputStream( dest );
            try {
                // n counts whole 1024-byte blocks, not bytes read. With offset 215040, the first
                // 210 blocks are skipped and block 211 onward is written.
                long n = 0;
                final int BUFFER_SIZE = 1024;
                final byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ( ( len = in.read( buf ) ) > 0 ) {
                    n += BUFFER_SIZE;
                    if ( n > offset ) {
                        out.write( buf, 0, len );
                    }
                }
            }
            catch ( final Exception e ) {
            }
            finally {
                out.close();
            }
        }
        catch ( final Exception e ) {
            // If dest cannot be opened, the method returns quietly, and the finally block still
            // closes the input.
            return;
        }
        finally {
            in.close();
        }
    }

    /////////////////////////////////////////////////////////

    public static void logException( final Exception e ) {
        final String errString = Log.getStackTraceString( e );
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
        // Z adds the zone offset after the milliseconds.
        final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd    HH:mm:ss.SSSZ" );
        final String stamp = sdf.format( Calendar.getInstance().getTime() );
        final String s = String.format( "Exception at : %s  %s", stamp, errString );
        appendLog( s );
    }

    /////////////////////////////////////////////////////////

    private static void appendLog( final String text ) {
        final File workDir = BallisticModel.externalWorkDir( appContext );
        final File logFile = new File( workDir, "log.txt" );
        // A failed create is only printed, because FileWriter below creates the file itself or
        // throws into the catch.
        if ( !logFile.exists() ) {
            try {
                logFile.createNewFile();
            }
            catch ( final IOException e ) {
                e.printStackTrace();
            }
        }
        try {
            final long fileSize = logFile.length();
            // Example: at 460800 bytes the offset is 460800 - 204800 = 256000, so blocks 251 to
            // 450, the last 200 KB, are copied back.
            if ( fileSize > 400L * 1024L ) {
                final File backFile = new File( workDir, "log2.txt" );
                // The rename frees the name log.txt so that copyFromOffset can write a fresh file
                // there; the backup is deleted afterwards.
                logFile.renameTo( backFile );

                LogHelper.copyFromOffset( backFile, logFile, fileSize - 200L * 1024L );
                backFile.delete();
            }
            // Append mode keeps the earlier lines, or the trimmed tail, in place.
            final BufferedWriter buf = new BufferedWriter( new FileWriter( logFile, true ) );
            buf.append( text );
            buf.newLine();
            buf.close();
        }
        catch ( final IOException e ) {
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////

    public static void logMessage( final String method, final String message ) {
        final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd    HH:mm:ss.SSSZ" );
        final String stamp = sdf.format( Calendar.getInstance().getTime() );
        final String s = String.format( "%s     %s  %s", stamp, method, message );
        appendLog( s );
    }
}

/////////////////////////////////////////////////////////////
