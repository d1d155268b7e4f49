/*
 * Bound or started service that speaks the current sight correction aloud in Russian through
 * TextToSpeech. onCreate registers it in the shared model's activityStack and onDestroy removes
 * it; as a Refreshable, its onReset reads drop and windage at the target distance from the model's
 * first cache entry, converts them to the units chosen by uttUdrlUnits, turns the signs into
 * direction words and queues the phrase. Both onBind and onStartCommand reset that cache entry and
 * replace the speech engine, while onUnbind and onDestroy shut it down.
 */
package com.mivatec.shootassist.Services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.mivatec.shootassist.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import unnamed.BallisticMath;
import unnamed.BallisticModel;
import unnamed.LogHelper;
import unnamed.NotificationHelper;
import unnamed.PointF;
import unnamed.Refreshable;
import unnamed.TrajectoryData;
import unnamed.Units;

public class UtteranceService extends Service implements Refreshable {
    /**
     * Indexed by uttUdrlUnits, so the order must match the switch in onReset: markers, minutes,
     * mrad, clicks, centimetres.
     */
    public String[] unitNames = new String[]{"маркер", "минут", "мрад", "клик", "сантиметр"};
    TextToSpeech tts;
    BallisticModel state;
    private final String tag = "UtteranceService";
    /**
     * LocalBinder adds no methods, so a bound client gets only the connection.
     */
    private final IBinder binder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.logMessage(tag, "OnBind()");
        state = BallisticModel.getInstance(null);
        state.targetCache[0][0] = new TrajectoryData();
        state.updateBaseCache();
        // Any earlier engine is stopped and shut down first, so only the newest instance keeps
        // speaking.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tts = new TextToSpeech(UtteranceService.this, new TextToSpeech.OnInitListener() {
            @Override
            public final void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // A missing or unsupported Russian voice is only logged here; the engine is
                    // kept.
                    int result = tts.setLanguage(new Locale("ru"));
                    if (result == TextToSpeech.LANG_MISSING_DATA ||
                            result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        LogHelper.logMessage(tag, "This Language is not supported");
                    }
                } else {
                    LogHelper.logMessage(tag, "Could not initialize TextToSpeech.");
                }
            }
        });
        return binder;
    }

    public final class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        LogHelper.logMessage(tag, "OnCreate()");

        state = BallisticModel.getInstance(null);
        // Registration needs activityStack to already exist in the model; ControlService also
        // waits for it before handling commands.
        state.activityStack.add(this);
    }

    @Override
    public void onDestroy()
    {
        LogHelper.logMessage(tag, "onDestroy()");
        state.activityStack.remove(this);
        if (tts != null) {
            tts.shutdown();
        }
    }

    /**
     * English formatting keeps the decimal separator a dot; then the sign becomes a direction,
     * positive to the word for down and negative to the word for up, e.g. 2.34 gives "вниз 2.3".
     */
    private static String formatSignedValue(float value)
    {
        String result = String.format(Locale.ENGLISH, "%+.1f", value).replace("-", "вверх ").replace("+", "вниз ");
        return result;
    }

    /**
     * Trims whole numbers and reads the decimal dot as a joining word, e.g. "вниз 2.0 клик"
     * becomes "вниз 2 клик" and "вверх 1.5 мрад" becomes "вверх 1 и 5 мрад". In marker units a
     * zero windage such as "вниз 1 ,вправо 0 маркер" collapses to "вниз 1 маркер", and any NaN is
     * replaced by a word.
     */
    private static String toSpeechText(String input)
    {
        String result = input.replace(".0", "")
                .replace(",вправо 0 маркер", "маркер")
                .replace(",влево 0 маркер", "маркер")
                .replace(".", " и ").replace("NaN", "ошибка");

        return result;
    }

    @Override
    public final void onReset() {
        LogHelper.logMessage(tag,"refresh()");
        // The cache is rebuilt only when the model marks it stale.
        if (!state.cacheUpToDate) {
            state.updateBaseCache();
        }

        // Both values are treated as minutes of angle: case 1 takes them unchanged and case 2
        // divides by 3.4377, the minutes in a milliradian, so 6.9 minutes becomes about 2.0 mrad.
        double angleElev = BallisticMath.getDrop(state.targetCache[0][0], state.targetDistance);
        double angleWind = BallisticMath.getWindage(state.targetCache[0][0], state.targetDistance);

        float elevation = Float.NaN;
        float windage = Float.NaN;

        switch (state.uttUdrlUnits) {
            case 1: // minutes
                elevation = (float) angleElev;
                windage = (float) angleWind;
                break;
            case 2: // mrad
                elevation = (float) angleElev / 3.4377F;
                windage = (float) angleWind / 3.4377F;
                break;
            case 3: // clicks
                // Elevation is negated and rounded to whole clicks while windage keeps its
                // fraction; e.g. angleElev -2.6 with a click value of 0.25 gives -10.4, rounded to
                // -10 and negated to 10.
                elevation = -Math.round((float) (angleElev / state.verticalClickValue));
                windage = (float) ((double) angleWind / state.horizontalClickValue);
                break;
            case 4: // centimetres
                // The offset is target distance times the sine of the angle from dropToAngle,
                // times 100, divided by Units.cmPerInch.
                elevation = (float) ((double) state.targetDistance * Math.sin(BallisticMath.dropToAngle(angleElev)) * 100 / Units.cmPerInch);
                windage = (float) ((double) state.targetDistance * Math.sin(BallisticMath.dropToAngle(angleWind)) * 100 / Units.cmPerInch);
                break;
            case 0: // markers
                elevation = state.getElevationMarkerIndex(state.targetDistance, state.targetCache[0][0]);
                windage = state.getWindageMarkerIndex(state.targetDistance, state.targetCache[0][0]);
                break;
        }

        // Windage travels as x and elevation as y, and both are read straight back.
        PointF szPoint = new PointF(windage, elevation);

        float elev = szPoint.yValue;
        float wind = szPoint.xValue;
        // Without horizontal correction only elevation and the unit are spoken.
        String wusic = "";
        // The unit name follows uttUdrlUnits, the units the values above are computed in.
        if (!state.pronounceHorizontalCorrection) {
            wusic = "";
            wusic += String.format(Locale.ENGLISH, "%s %s", formatSignedValue(elev), unitNames[state.uttUdrlUnits]);
        } else {
            // The wind sign maps to a direction: negative becomes the left word and positive the
            // right word, e.g. -0.4 gives "влево 0.4".
            wusic += String.format(Locale.ENGLISH, "%s ,%s %s",
                    formatSignedValue(elev),
                    String.format(Locale.ENGLISH, "%+.1f", wind).replace("-", "влево ").replace("+", "вправо "),
                    unitNames[state.uttUdrlUnits]);
        }
        wusic = toSpeechText(wusic);
        wusic += toSpeechText("");
        HashMap<String, String> myHashAlarm = new HashMap<String, String>(2);
        // Each phrase gets a fresh random utterance id and plays on the music stream.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UUID.randomUUID().toString());
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        tts.setSpeechRate((float) 1.0);
        // QUEUE_ADD lets a new phrase wait behind one still being spoken instead of cutting it
        // off.
        tts.speak(wusic, TextToSpeech.QUEUE_ADD, myHashAlarm);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.logMessage(tag, "onStartCommand()");

        // The foreground notification uses id 345, so repeated start commands update the same
        // notification.
        NotificationHelper.showForegroundNotification(UtteranceService.this,345, R.drawable.utterance,getString(R.string.notification_utt_running),"");
        // The engine is recreated on every start command and also in onBind. onUnbind shuts down
        // whichever instance is current. The fresh cache entry is computed at once, as the scope
        // view does, since onReset recomputes it only after an input has changed.
        state.targetCache[0][0] = new TrajectoryData();
        state.updateBaseCache();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tts = new TextToSpeech(UtteranceService.this, new TextToSpeech.OnInitListener() {
            @Override
            public final void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(new Locale("ru"));

                    if (result == TextToSpeech.LANG_MISSING_DATA ||
                            result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        LogHelper.logMessage(tag, "This Language is not supported");
                    }

                } else {
                    LogHelper.logMessage(tag, "Could not initialize TextToSpeech.");

                    Toast.makeText(UtteranceService.this, getResources().getText(R.string.utterance_couldnot_start), Toast.LENGTH_SHORT).show();
                    // If the engine fails to start, the user is told and the service stops itself.
                    stopSelf();
                }
            }
        });

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.logMessage(tag, "onUnbind()");
        // tts is expected to be set here, since onBind creates it before any unbind.
        tts.stop();
        tts.shutdown();
        return super.onUnbind(intent);
    }
}
