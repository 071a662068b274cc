/*
 * Runs a foreground service that keeps asking the server about one saved numerek and passes each
 * answer to SygnalNumerka. The companion functions own the saved state: zacznij writes token,
 * numer, lokal and adres into private SharedPreferences and starts the service, zakoncz clears
 * them and stops it, and every other path reads them back through odczytajCzuwanie. The loop runs
 * on the main looper. onStartCommand posts zapytaj once, sprawdzStan fetches on a new thread, and
 * obsluzStan handles the answer on the main thread and schedules the next poll. The aktywna flag,
 * cleared in onDestroy, ends the loop at the next answer.
 */
package pl.talvivel.klient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Czuwanie numerka: usluga pierwszoplanowa, ktora co [PRZERWA_MS] pyta serwer o stan
 * zapisanego numerka. Gotowy numerek dzwoni przez [SygnalNumerka], cofnieta gotowosc
 * zdejmuje alarm, a numerek nieznany serwerowi konczy czuwanie.
 * Czuwanie (token, numer, lokal, adres) jest zapisane w SharedPreferences [PREFS].
 */
class CzuwanieNumerka : Service() {

    /**
     * The polling steps and their rescheduling all run through this main-looper Handler, so
     * aktywna and the zapytaj callbacks are touched from the main thread.
     */
    private val glowny = Handler(Looper.getMainLooper())
    /**
     * Stays true from the first start until onDestroy. It keeps a second onStartCommand from
     * starting a second polling chain, and it makes answers that arrive after destruction drop out
     * without rescheduling.
     */
    private var aktywna = false
    /**
     * A single shared Runnable instance, so removeCallbacks in onDestroy can cancel a poll that is
     * waiting out its delay.
     */
    private val zapytaj = Runnable { sprawdzStan() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With nothing saved, for example after zakoncz cleared the preferences, the service stops
        // at once and asks not to be recreated.
        val czuwanie = odczytajCzuwanie(this)
        if (czuwanie == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Called on every start, so the notification always shows the numer and lokal saved at
        // that moment.
        startForeground(ID_POWIADOMIENIA, powiadomienie(czuwanie))
        // Trwajace pytania czytaja zapis na nowo, wiec ponowny start ich nie dubluje.
        if (!aktywna) {
            aktywna = true
            glowny.post(zapytaj)
        }
        // START_STICKY lets the system restart a killed service; the restarted service reads the
        // saved czuwanie again from preferences.
        return START_STICKY
    }

    override fun onDestroy() {
        aktywna = false
        // This cancels only a poll that is still waiting. A request already running on its
        // background thread still completes, and obsluzStan then returns early because aktywna is
        // false.
        glowny.removeCallbacks(zapytaj)
        super.onDestroy()
    }

    private fun powiadomienie(czuwanie: Czuwanie): Notification {
        @Suppress("DEPRECATION") // przed Androidem 8 nie ma kanałów
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a channel is required. Creating it again with the same id on every
            // start does not add a second channel.
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(KANAL, "Czuwanie numerka", NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, KANAL)
        } else {
            Notification.Builder(this)
        }
        return builder
            .setContentTitle("Czekam na numer ${czuwanie.numer}")
            .setContentText(czuwanie.lokal)
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .build()
    }

    /** Pyta serwer w tle; odpowiedz obsluguje watek glowny. */
    private fun sprawdzStan() {
        // The saved state is read again on every tick. A replaced czuwanie takes effect on the
        // next poll, and a cleared one ends the chain because nothing is posted again.
        val czuwanie = odczytajCzuwanie(this) ?: return
        // Network I/O may not run on the main thread, so the request runs on a fresh thread and
        // only the result is posted back.
        Thread {
            val odpowiedz = pobierzStan(czuwanie)
            glowny.post { obsluzStan(czuwanie, odpowiedz) }
        }.start()
    }

    private fun obsluzStan(czuwanie: Czuwanie, odpowiedz: Pair<Int, JSONObject?>?) {
        // After onDestroy the answer is ignored and no new poll is scheduled.
        if (!aktywna) return
        // Odpowiedz dla czuwania, ktore w miedzyczasie zastapiono, nie liczy sie.
        if (odczytajCzuwanie(this) == czuwanie) {
            // A null answer, meaning pobierzStan caught an exception, becomes code 0 with no body.
            // It then falls into the empty branch and is retried after PRZERWA_MS.
            val (kod, stan) = odpowiedz ?: (0 to null)
            // A 404 clears the preferences and stops the service; returning here skips the
            // reschedule.
            if (kod == 404) {
                Log.i("talvivel", "czuwanie: serwer nie zna numerka ${czuwanie.numer} - koniec czuwania")
                zakoncz(this)
                return
            }
            if (stan == null) {
                // Blad sieci albo inny kod niz 200.
            } else if (!stan.isNull("gotoweAt")) {
                SygnalNumerka.gotowy(
                    this, czuwanie.token, czuwanie.numer, czuwanie.lokal, "czuwanie",
                    stan.getLong("gotoweAt"), lokalSerwera = stan.optString("lokal", czuwanie.lokal),
                )
            } else if (SygnalNumerka.byloZaalarmowane(this, czuwanie.token)) {
                // Kuchnia cofnela gotowosc, o ktorej juz dzwonilismy.
                SygnalNumerka.wycofano(this, czuwanie.token, czuwanie.numer)
            }
        }
        // Kolejne pytanie za chwile, tez po bledzie.
        glowny.postDelayed(zapytaj, PRZERWA_MS)
    }

    /** Kod odpowiedzi i stan numerka (tylko przy 200), albo null przy bledzie sieci. */
    private fun pobierzStan(czuwanie: Czuwanie): Pair<Int, JSONObject?>? {
        // Declared outside try so that finally can disconnect even when reading the response
        // throws.
        var conn: HttpURLConnection? = null
        return try {
            // adres is joined with a literal slash, so it has to be saved without a trailing one;
            // the tests trim it before calling zacznij.
            conn = (URL("${czuwanie.adres}/api/numerki/sledz/${czuwanie.token}")
                .openConnection() as HttpURLConnection).apply {
                // One poll can take at most about 10 s to connect plus 15 s to read. A timeout
                // lands in the catch and the loop retries.
                connectTimeout = 10_000
                readTimeout = 15_000
            }
            // responseCode returns 4xx and 5xx codes without throwing, so 404 and 500 come back as
            // codes rather than exceptions.
            val kod = conn.responseCode
            val stan = if (kod == 200) {
                // Only a 200 reads the body. A body that is not valid JSON throws, and the poll
                // then counts as a network error.
                JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            } else {
                null
            }
            kod to stan
        } catch (e: Exception) {
            Log.i("talvivel", "czuwanie: brak odpowiedzi serwera (${e.message})")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Zapisane czuwanie numerka. */
    data class Czuwanie(val token: String, val numer: Int, val lokal: String, val adres: String)

    companion object {
        /**
         * This single preferences file holds the whole czuwanie, which is why zakoncz can clear
         * all of it.
         */
        private const val PREFS = "czuwanie_numerka"
        private const val KANAL = "czuwanie_numerka"
        /** Id powiadomienia uslugi, ponizej id powiadomien alarmu (5000 + numer). */
        private const val ID_POWIADOMIENIA = 4000
        /** Przerwa miedzy pytaniami, ta sama co przy ponowieniach meldunku. */
        private const val PRZERWA_MS = 5_000L

        private fun prefs(context: Context) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun zacznij(context: Context, token: String, numer: Int, lokal: String, adres: String) {
            // Overwrites any earlier czuwanie. apply writes to disk later but updates the
            // in-memory preferences at once, so the service started next already reads the new
            // values.
            prefs(context).edit()
                .putString("token", token)
                .putInt("numer", numer)
                .putString("lokal", lokal)
                .putString("adres", adres)
                .apply()
            uruchom(context)
        }

        fun zakoncz(context: Context) {
            // Clearing happens first, so a poll already in flight finds no matching czuwanie and
            // obsluzStan drops its result.
            prefs(context).edit().clear().apply()
            context.stopService(Intent(context, CzuwanieNumerka::class.java))
        }

        /**
         * Whether a czuwanie exists is decided by the token alone.
         */
        fun trwaCzuwanie(context: Context): Boolean = odczytajCzuwanie(context) != null

        /** Uruchamia zapisane czuwanie. */
        fun uruchom(context: Context) {
            val intencja = Intent(context, CzuwanieNumerka::class.java)
            // From Android 8 a service that calls startForeground has to be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intencja)
            } else {
                context.startService(intencja)
            }
        }

        fun odczytajCzuwanie(context: Context): Czuwanie? {
            val p = prefs(context)
            // A missing token means there is no czuwanie. The other fields fall back to 0 and
            // empty strings.
            val token = p.getString("token", null) ?: return null
            return Czuwanie(
                token,
                p.getInt("numer", 0),
                p.getString("lokal", null).orEmpty(),
                p.getString("adres", null).orEmpty(),
            )
        }

        /** Adres serwera czuwania, tylko gdy czuwanie jest dla tego tokenu. */
        fun adresDlaTokena(context: Context, token: String): String? =
            odczytajCzuwanie(context)?.takeIf { it.token == token }?.adres
    }
}
