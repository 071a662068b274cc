/*
 * Receives FCM data messages announcing a ready ticket number and turns each into a
 * SygnalNumerka.gotowy call, using the stored CzuwanieNumerka watch token when the message matches
 * that watch and a prefixed key otherwise. The companion keeps the FCM token in the private "fcm"
 * preferences. onNewToken and przekazTokenCzuwaniu save it and then pass it to the watch server,
 * while tokenDoSprawdzenia returns a cached or freshly fetched token. Sending runs on a new thread
 * with up to three POST attempts five seconds apart, and each attempt rereads the watch first. A
 * process-wide volatile flag stops further blocking token fetches after one has failed.
 */
package pl.talvivel.klient

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Odbiór powiadomień push (FCM) o gotowym numerku.
 *
 * Payload w data: {typ: "numerek_gotowy", numer, gotoweAt, lokal, numerekId}.
 * Gdy numer i lokal zgadzaja sie z zapisanym czuwaniem, uzywany jest
 * token czuwania; w przeciwnym razie alarm bez meldunku.
 *
 * Token FCM jest pamietany w SharedPreferences; onNewToken odswieza
 * zapis (i wysyla serwerowi, gdy czuwanie juz trwa).
 */
class OdbiorFcm : FirebaseMessagingService() {

    override fun onMessageReceived(wiadomosc: RemoteMessage) {
        val dane = wiadomosc.data
        // Only numerek_gotowy messages are handled; any other typ, or a missing one, returns
        // without logging.
        if (dane["typ"] != TYP_NUMEREK_GOTOWY) return

        // toIntOrNull and toLongOrNull turn non-numeric text into null, so a numer of "12a" ends
        // in the skip branch below.
        val numer = dane["numer"]?.toIntOrNull()
        val gotoweAt = dane["gotoweAt"]?.toLongOrNull()
        // A missing lokal becomes an empty string, which must then equal the watch's lokal exactly
        // to match.
        val lokal = dane["lokal"] ?: ""
        if (numer == null || gotoweAt == null) {
            Log.w("talvivel", "fcm: numerek_gotowy bez numeru albo gotoweAt, pomijam")
            return
        }

        val czuwanie = CzuwanieNumerka.odczytajCzuwanie(this)
        // Both number and venue must agree: a watch for numer 12 at lokal "A" and a message for 12
        // at lokal "B" take the else branch.
        val token = if (czuwanie != null &&
            czuwanie.numer == numer &&
            czuwanie.lokal == lokal
        ) {
            czuwanie.token
        } else {
            Log.w(
                "talvivel",
                "fcm: numerek $numer nie pasuje do zapisanego czuwania " +
                    "(${czuwanie?.numer ?: "brak"}) - alarm bez meldunku"
            )
            // Klucz spoza czuwania: numerekId, a gdy go brak - lokal|numer.
            val numerekId = dane["numerekId"]
            // Example: with no numerekId, lokal "A" and numer 12, the key is
            // "fcm-bez-czuwania:A|12".
            PREFIKS_BEZ_CZUWANIA +
                (numerekId ?: "$lokal|$numer")
        }
        SygnalNumerka.gotowy(this, token, numer, lokal, "fcm", gotoweAt)
    }

    /**
     * The new token is always saved, but it is sent only while a watch exists; without a watch,
     * sending waits for a later przekazTokenCzuwaniu call.
     */
    override fun onNewToken(token: String) {
        zapiszToken(this, token)
        if (CzuwanieNumerka.odczytajCzuwanie(this) != null) {
            wyslijTokenDoSerwera(applicationContext, token)
        }
    }

    companion object {
        const val TYP_NUMEREK_GOTOWY = "numerek_gotowy"

        /** Prefiks klucza dla numerka spoza czuwania. */
        private const val PREFIKS_BEZ_CZUWANIA = "fcm-bez-czuwania:"

        /**
         * Catching Throwable rather than Exception means errors raised while looking up Firebase
         * apps also yield false instead of crashing.
         */
        fun firebaseDostepny(context: Context): Boolean = try {
            FirebaseApp.getApps(context).isNotEmpty()
        } catch (_: Throwable) {
            false
        }

        internal fun zapiszToken(context: Context, token: String) {
            prefs(context).edit().putString(KLUCZ_TOKEN, token).apply()
        }

        /**
         * Token do sprawdzenia: zapisany, a gdy go brak - pobrany od
         * Google z limitem [CZEKANIE_NA_TOKEN_S] sekund. Na watku glownym
         * nie czeka: token zapisze sie w tle, a zwracany jest null.
         */
        fun tokenDoSprawdzenia(context: Context): String? {
            // The cache is checked before the failure flag, so a saved token is still returned
            // after an earlier fetch in this process failed.
            if (!firebaseDostepny(context)) return null
            val zapisany = prefs(context).getString(KLUCZ_TOKEN, null)
            if (!zapisany.isNullOrBlank()) return zapisany
            if (tokenNiedostepnyWTymProcesie) return null
            return try {
                val zadanie = FirebaseMessaging.getInstance().token
                // Tasks.await throws on the main thread, so here the fetched token is only saved
                // by the listener, and a later call returns it from the cache.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    zadanie.addOnSuccessListener { token ->
                        if (!token.isNullOrBlank()) {
                            zapiszToken(context.applicationContext, token)
                        }
                    }
                    return null
                }
                // Blocks for at most three seconds; a timeout throws and lands in the catch, which
                // sets the flag.
                val pobrany = Tasks.await(
                    zadanie,
                    CZEKANIE_NA_TOKEN_S, TimeUnit.SECONDS
                )
                // A blank result counts as unavailable, just like an exception.
                if (pobrany.isNullOrBlank()) {
                    tokenNiedostepnyWTymProcesie = true
                    null
                } else {
                    zapiszToken(context, pobrany)
                    pobrany
                }
            } catch (e: Exception) {
                tokenNiedostepnyWTymProcesie = true
                Log.i(
                    "talvivel",
                    "fcm: token niedostepny (${e.message}) - kolejne sprawdzenia bez czekania"
                )
                null
            }
        }

        /**
         * Pobiera swiezy token, zapisuje go i wysyla serwerowi czuwania.
         * Gdy pobranie sie nie uda, wysyla ostatni zapamietany token.
         */
        fun przekazTokenCzuwaniu(context: Context) {
            if (!firebaseDostepny(context)) return
            val aplikacja = context.applicationContext
            try {
                // Both listeners run later, so this function returns before any token is fetched,
                // saved or sent.
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token ->
                        if (!token.isNullOrBlank()) {
                            zapiszToken(aplikacja, token)
                            wyslijTokenDoSerwera(aplikacja, token)
                        }
                    }
                    .addOnFailureListener { e ->
                        val zapisany = prefs(aplikacja).getString(KLUCZ_TOKEN, null)
                        Log.w("talvivel", "fcm: pobranie tokenu sie nie udalo (${e.message})")
                        if (!zapisany.isNullOrBlank()) {
                            wyslijTokenDoSerwera(aplikacja, zapisany)
                        }
                    }
            } catch (e: Exception) {
                Log.w("talvivel", "fcm: FirebaseMessaging niedostepny", e)
            }
        }

        internal fun wyslijTokenDoSerwera(context: Context, fcmToken: String) {
            // The network work runs on a plain thread, so callers, including the main thread,
            // return at once.
            Thread {
                repeat(PROBY_WYSYLKI) { proba ->
                    // Czuwanie mogl ktos skasowac miedzy probami.
                    val czuwanie = CzuwanieNumerka.odczytajCzuwanie(context) ?: return@Thread
                    if (wyslijRaz(czuwanie.adres, czuwanie.token, fcmToken)) return@Thread
                    // Sleeps only between attempts: three attempts give at most two 5-second
                    // waits, about 10 seconds plus the request times.
                    if (proba < PROBY_WYSYLKI - 1) {
                        try {
                            Thread.sleep(PONOWIENIE_WYSYLKI_MS)
                        } catch (_: InterruptedException) {
                            return@Thread
                        }
                    }
                }
                // Reached only when every attempt returned false; a missing watch, a success or an
                // interrupt returns earlier without this log.
                Log.w("talvivel", "fcm: serwer nie przyjal tokenu - numerek zadzwoni tylko przez czuwanie")
            }.start()
        }

        // 2xx, 404 i 400 - nie ponawiamy (true); inne kody i bledy - false.
        private fun wyslijRaz(adres: String, tokenSledzenia: String, fcmToken: String): Boolean {
            // A malformed address or a failure to open the connection returns false, so the caller
            // still retries it.
            val połączenie = try {
                val url = URL("$adres/api/numerki/sledz/$tokenSledzenia/sprawdzenie")
                (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Content-Type", "application/json")
                }
            } catch (_: Exception) {
                return false
            }
            return try {
                val cialo = JSONObject().put("fcmToken", fcmToken)
                połączenie.outputStream.use {
                    it.write(cialo.toString().toByteArray(Charsets.UTF_8))
                }
                val kod = połączenie.responseCode
                // Example: 500 gives false and the caller retries after five seconds, while 404
                // gives true and stops further attempts.
                kod in 200..299 || kod == 404 || kod == 400
            } catch (_: Exception) {
                false
            } finally {
                // Runs after both success and failure, including a write or response-code
                // exception.
                połączenie.disconnect()
            }
        }

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private const val PREFS = "fcm"
        private const val KLUCZ_TOKEN = "token"
        private const val PROBY_WYSYLKI = 3
        private const val PONOWIENIE_WYSYLKI_MS = 5_000L
        private const val CZEKANIE_NA_TOKEN_S = 3L

        // Po nieudanym pobraniu tokenu kolejne sprawdzenia w tym procesie
        // nie czekaja na Google.
        @Volatile
        private var tokenNiedostepnyWTymProcesie = false
    }
}
