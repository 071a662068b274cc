/*
 * Exposes methods to a WebView's JavaScript that report and repair the conditions the ready-number
 * alarm depends on, test the alarm signal, and start or stop waiting mode. sprawdz returns a JSON
 * object of booleans, one per condition, and napraw takes one of those keys and opens the matching
 * system settings screen, falling back to the app details screen. JavaScript calls arrive off the
 * main thread, so every action except sprawdz is posted to the main looper through glowny.
 */
package pl.talvivel.klient

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * Most wolany z JavaScriptu ekranu numerkow na [SygnalNumerka]/[CzuwanieNumerka].
 * Wolania przychodza spoza watku glownego, wiec akcje ida na watek glowny.
 */
class MostNumerka(private val activity: MainActivity) {

    /**
     * Main-looper handler used to move JavaScript calls onto the main thread, and to schedule the
     * end of the test signal.
     */
    private val glowny = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun sprawdz(): String {
        // Each key is true when its condition is satisfied, e.g. an alarm volume of 0 gives
        // glosnoscAlarmu false; this runs directly on the calling thread without posting.
        return JSONObject().apply {
            put("powiadomienia", powiadomieniaWlaczone())
            put("pelnyEkran", pelnyEkranMozliwy())
            put("bateria", bateriaBezOptymalizacji())
            put("glosnoscAlarmu", glosnoscAlarmuWlaczona())
            put("nieprzeszkadzac", nieprzeszkadzacWylaczony())
            // Czy znany jest juz token FCM.
            put("fcm", OdbiorFcm.tokenDoSprawdzenia(kontekst()) != null)
        }.toString()
    }

    private fun kontekst(): Context = activity

    private fun menedzerPowiadomien() =
        kontekst().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * False if notifications are off for the whole app or, on API 26 and up, if either channel is
     * set to IMPORTANCE_NONE; a channel that is still null after creation does not make it false.
     */
    private fun powiadomieniaWlaczone(): Boolean {
        val nm = menedzerPowiadomien()
        if (!nm.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Samo areNotificationsEnabled() nie wystarcza: kanal moze byc wylaczony osobno.
            // Najpierw upewnij sie, ze oba kanaly istnieja, potem sprawdz ich waznosc.
            SygnalNumerka.upewnijSieKanalIstnieje(kontekst())
            SygnalNumerka.upewnijSieKanalAktywnosciIstnieje(kontekst())
            val kanalGotowy = nm.getNotificationChannel(SygnalNumerka.KANAL_GOTOWY)
            val kanalAktywnosci = nm.getNotificationChannel(SygnalNumerka.KANAL_GOTOWY_AKTYWNOSC)
            if (kanalGotowy != null && kanalGotowy.importance == NotificationManager.IMPORTANCE_NONE) return false
            if (kanalAktywnosci != null && kanalAktywnosci.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    private fun pelnyEkranMozliwy(): Boolean {
        // On API 34 and up this reflects whether the user allows the app to use full-screen
        // intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return menedzerPowiadomien().canUseFullScreenIntent()
        }
        // poniżej Androida 14 nie ma osobnego uprawnienia - traktujemy jako dostępne
        return true
    }

    private fun bateriaBezOptymalizacji(): Boolean {
        val pm = kontekst().getSystemService(Context.POWER_SERVICE) as PowerManager
        // True only when the app is exempt from battery optimizations.
        return pm.isIgnoringBatteryOptimizations(kontekst().packageName)
    }

    private fun glosnoscAlarmuWlaczona(): Boolean {
        val am = kontekst().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only the alarm stream is checked, since the alarm sound plays with alarm usage; ringer
        // and media volume do not matter here.
        return am.getStreamVolume(AudioManager.STREAM_ALARM) > 0
    }

    private fun nieprzeszkadzacWylaczony(): Boolean {
        val nm = menedzerPowiadomien()
        // Only the ALL filter (Do Not Disturb off) or an unknown filter count as off; priority,
        // alarms-only and none all give false.
        return when (nm.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_ALL -> true
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> true
            else -> false
        }
    }

    /**
     * Krótki test sygnału: dźwięk alarmu i wibracja przez 2 sekundy.
     */
    @JavascriptInterface
    fun sprawdzSygnal() {
        glowny.post { odtworzTestowoDwieSekundy() }
    }

    /**
     * Uses the same sound resource, alarm attributes and vibration pattern as the alarm, and stops
     * both after 2000 ms; if the sound fails, vibration still runs and the delayed block still
     * releases the player.
     */
    private fun odtworzTestowoDwieSekundy() {
        val mp = MediaPlayer()
        try {
            val afd = kontekst().resources.openRawResourceFd(R.raw.alarm_numerka)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            mp.isLooping = true
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            Log.w("talvivel", "sprawdzenie sygnalu: nie udalo sie odtworzyc dzwieku", e)
        }
        val wibrator = pobierzWibrator(kontekst())
        wibrujWzorem(wibrator, true)
        glowny.postDelayed({
            try {
                // isPlaying and stop sit in one try, so an exception from a player that never
                // started does not skip release and cancel.
                if (mp.isPlaying) mp.stop()
            } catch (_: Exception) {
            }
            mp.release()
            wibrator.cancel()
        }, 2000)
    }

    @JavascriptInterface
    fun napraw(pole: String) {
        glowny.post { otworzUstawienia(pole) }
    }

    private fun otworzUstawienia(pole: String) {
        // The keys match the ones produced by sprawdz; any other key, including fcm, opens the app
        // details screen.
        when (pole) {
            "powiadomienia" -> {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, kontekst().packageName)
                uruchomLubUstawieniaAplikacji(intent)
            }
            "pelnyEkran" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    uruchomLubUstawieniaAplikacji(
                        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:${kontekst().packageName}")),
                    )
                } else {
                    otworzUstawieniaAplikacji()
                }
            }
            "bateria" -> {
                // Asks the system directly to exempt this package from battery optimizations
                // rather than opening a list.
                uruchomLubUstawieniaAplikacji(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${kontekst().packageName}")),
                )
            }
            "nieprzeszkadzac" -> {
                uruchomZenLubDzwiek()
            }
            "glosnoscAlarmu" -> {
                uruchomLubUstawieniaAplikacji(Intent(Settings.ACTION_SOUND_SETTINGS))
            }
            else -> otworzUstawieniaAplikacji()
        }
    }

    /**
     * Próbujemy konkretnego ekranu ustawień, a przy jego braku otwieramy
     * szczegóły aplikacji.
     */
    private fun uruchomLubUstawieniaAplikacji(intencja: Intent) {
        // Only ActivityNotFoundException leads to the app details fallback; other exceptions are
        // not caught here.
        try {
            kontekst().startActivity(intencja.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            otworzUstawieniaAplikacji()
        }
    }

    /**
     * Tries the priority Do Not Disturb screen first, then sound settings, and finally app details
     * through uruchomLubUstawieniaAplikacji.
     */
    private fun uruchomZenLubDzwiek() {
        try {
            kontekst().startActivity(
                Intent(Settings.ACTION_ZEN_MODE_PRIORITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: ActivityNotFoundException) {
            uruchomLubUstawieniaAplikacji(Intent(Settings.ACTION_SOUND_SETTINGS))
        }
    }

    /**
     * Last fallback; if even app details cannot be opened, nothing opens and only a log line is
     * written.
     */
    private fun otworzUstawieniaAplikacji() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${kontekst().packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            kontekst().startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Log.w("talvivel", "napraw: brak zadnego ekranu ustawien na tym urzadzeniu")
        }
    }

    /**
     * Startuje czuwanie numerka z danych JSON (token, numer, lokal, adres) i przekazuje
     * czuwaniu token FCM.
     */
    @JavascriptInterface
    fun zacznijCzuwanie(json: String) {
        // A missing or wrongly typed field throws from getString or getInt and is logged; in that
        // case przekazTokenCzuwaniu is not called either, since it comes after zacznij.
        glowny.post {
            try {
                val j = JSONObject(json)
                CzuwanieNumerka.zacznij(
                    kontekst(),
                    j.getString("token"),
                    j.getInt("numer"),
                    j.getString("lokal"),
                    j.getString("adres"),
                )
                OdbiorFcm.przekazTokenCzuwaniu(kontekst())
            } catch (e: Exception) {
                Log.w("talvivel", "zacznijCzuwanie: niepoprawny json z web/client", e)
            }
        }
    }

    @JavascriptInterface
    fun zakonczCzuwanie() {
        // Posted like the other actions, so it runs in order after any zacznijCzuwanie already
        // queued.
        glowny.post { CzuwanieNumerka.zakoncz(kontekst()) }
    }
}
