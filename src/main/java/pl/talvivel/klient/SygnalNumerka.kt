package pl.talvivel.klient

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sygnał „numerek gotowy do odbioru". Tworzy kanały powiadomień, pokazuje
 * powiadomienie alarmu (z pełnym ekranem [AlarmNumerka], gdy się da) i melduje
 * serwerowi doręczenie.
 * Zapisy w SharedPreferences [PREFS]:
 *  - `gotowe_at:<token>` – ostatni gotoweAt, dla którego token dzwonił; ponowny
 *    alarm tylko przy nowszym gotoweAt,
 *  - `cykl:<lokalSerwera>|<numer>|<gotoweAt>` – ten sam cykl gotowości nie
 *    dzwoni drugi raz.
 */
object SygnalNumerka {

    /** Kanał powiadomienia bez pełnego ekranu – z własnym dźwiękiem i wibracją. */
    const val KANAL_GOTOWY = "numerek_gotowy"
    /** Kanał powiadomienia towarzyszącego pełnoekranowemu alarmowi – bez dźwięku i wibracji. */
    const val KANAL_GOTOWY_AKTYWNOSC = "numerek_gotowy_aktywnosc"

    private const val PREFS = "ostatni_alarm_numerka"
    private const val PREFIKS_GOTOWE_AT = "gotowe_at:"
    /** Prefiks zapisanych cykli gotowości. */
    private const val PREFIKS_CYKL = "cykl:"
    /** Limit zapisanych cykli, żeby prefs nie rosły bez końca. */
    private const val LIMIT_CYKLI = 20
    /** Wzorzec wibracji kanału [KANAL_GOTOWY]. */
    private val WZORZEC_WIBRACJI = longArrayOf(0, 220, 90, 220, 90, 420)

    /** Klucze starego formatu zapisu, sprzątane przy każdym alarmie. */
    private val KLUCZE_SPRZED_FCM = listOf("token", "gotowe_at", "droga")

    /** Baza id powiadomień alarmu – jedno powiadomienie na numer. */
    private const val ID_POWIADOMIENIA_BAZA = 5000

    /** Doba w ms – po tym czasie wpisy `gotowe_at:<token>` są usuwane. */
    private const val DOBA_MS = 86_400_000L

    /** Godzina w ms – po tym czasie wpisy `cykl:` są usuwane. */
    private const val GODZINA_MS = 3_600_000L

    /** Przerwa między próbami meldunku doręczenia. */
    private const val PONOWIENIE_MELDUNKU_MS = 5_000L

    /** Łączny czas prób meldunku doręczenia. */
    private const val CZAS_MELDUNKU_MS = 120_000L

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Klucz dedupe meldunku – para (token, gotoweAt). */
    private fun kluczDedupe(token: String, gotoweAt: Long): String = "$token|$gotoweAt"

    /** Kanał używany, gdy [mozePrzejacAktywnosc] zwraca false – dźwięk i wibracja
     *  pochodzą z samego kanału. */
    fun upewnijSieKanalIstnieje(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is never recreated. The user's later changes to its sound or
        // importance are kept, and changes to these settings here do not reach devices where the
        // channel already exists.
        if (nm.getNotificationChannel(KANAL_GOTOWY) != null) return
        val dzwiek = Uri.parse("android.resource://${context.packageName}/${R.raw.alarm_numerka}")
        val atrybutyDzwieku = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val kanal = NotificationChannel(
            KANAL_GOTOWY,
            "Numerek gotowy do odbioru",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alarm, gdy kuchnia oznaczy Twój numerek jako gotowy"
            enableVibration(true)
            vibrationPattern = WZORZEC_WIBRACJI
            setSound(dzwiek, atrybutyDzwieku)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(kanal)
    }

    /** Kanał dla ścieżki z pełnoekranowym alarmem – wysoka ważność, ale bez
     *  własnego dźwięku i wibracji, bo te daje ekran alarmu. */
    fun upewnijSieKanalAktywnosciIstnieje(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(KANAL_GOTOWY_AKTYWNOSC) != null) return
        val kanal = NotificationChannel(
            KANAL_GOTOWY_AKTYWNOSC,
            "Numerek gotowy (dźwięk gra ekran alarmu)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Powiadomienie do pełnoekranowego alarmu — bez własnego " +
                "dźwięku/wibracji, żeby nie nakładały się na te z ekranu alarmu"
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(kanal)
    }

    /** Powód, dla którego system wyciszy ton alarmu, albo null, gdy nic go nie tnie. */
    fun powodCiszyAlarmu(context: Context): String? {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (am.getStreamVolume(AudioManager.STREAM_ALARM) <= 0) return "glosnosc alarmu na zero"
        if (am.isStreamMute(AudioManager.STREAM_ALARM)) return "strumien alarmu wyciszony"
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val filtr = nm.currentInterruptionFilter
        if (filtr == NotificationManager.INTERRUPTION_FILTER_NONE) return "tryb Calkowita cisza"
        if (filtr == NotificationManager.INTERRUPTION_FILTER_PRIORITY &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // W trybie „Tylko priorytetowe" alarm gra tylko, gdy polityka przepuszcza alarmy.
            val polityka = try { nm.getNotificationPolicy() } catch (e: Exception) {
                Log.i("talvivel", "alarm numerka: nie da sie odczytac polityki Nie przeszkadzac (${e.message})")
                null
            }
            // An unreadable policy is treated as silencing, so no delivery report is sent.
            if (polityka == null) return "Tylko priorytetowe, nieczytelna polityka"
            if ((polityka.priorityCategories and
                NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS) == 0
            ) return "Tylko priorytetowe bez alarmow"
        }
        return null
    }

    /**
     * Czy otworzyć pełnoekranowy ekran alarmu: zawsze przed Androidem 10 i gdy
     * aplikacja jest na pierwszym planie, poza tym tylko na zablokowanym ekranie
     * z dozwolonym pełnym ekranem.
     */
    private fun mozePrzejacAktywnosc(context: Context): Boolean {
        // Before Android 10 there were no limits on starting activities from the background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        if (MainActivity.jestNaPierwszymPlanie()) return true
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // A missing KeyguardManager counts as unlocked, so no full screen.
        val zablokowany = km?.isKeyguardLocked ?: false
        return zablokowany && pelnyEkranDozwolony(context)
    }

    private fun pelnyEkranDozwolony(context: Context): Boolean {
        // canUseFullScreenIntent exists only from Android 14. Before that, the full-screen
        // permission is granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return nm.canUseFullScreenIntent()
    }

    /** Czy ten token kiedyś już zaalarmował (dowolny gotoweAt). */
    fun byloZaalarmowane(context: Context, token: String): Boolean =
        prefs(context).contains(PREFIKS_GOTOWE_AT + token)

    /**
     * Both this lock and synchronized(this) in zglosJednorazowo use the singleton's monitor. The
     * dedupe checks and the write at the end of the edit run as one step, so two deliveries of the
     * same alarm arriving together cannot both get past the checks.
     */
    @Synchronized
    fun gotowy(
        context: Context, numerekId: String, numer: Int, lokal: String, droga: String,
        gotoweAt: Long, lokalSerwera: String = lokal,
    ) {
        val p = prefs(context)
        // Dedupe cyklu gotowości: ten sam lokal serwera, numer i gotoweAt dzwoni tylko raz.
        val kluczCyklu = PREFIKS_CYKL + "$lokalSerwera|$numer|$gotoweAt"
        if (p.contains(kluczCyklu)) {
            Log.i("talvivel", "alarm numerka ($droga): ten cykl gotowosci juz dzwonil, pomijam")
            return
        }
        // Dedupe po tokenie: ponowny alarm tylko dla nowszego gotoweAt.
        val kluczTokenu = PREFIKS_GOTOWE_AT + numerekId
        if (p.contains(kluczTokenu)) {
            val zapisany = p.getLong(kluczTokenu, Long.MIN_VALUE)
            // An equal gotoweAt is the same alarm arriving by another route, so it is skipped
            // without a log entry.
            if (gotoweAt == zapisany) return
            if (gotoweAt < zapisany) {
                Log.i("talvivel", "alarm numerka ($droga): gotoweAt starszy niz ostatni alarm tego tokenu, pomijam")
                return
            }
        }
        // Rotacja zapisów: tokeny starsze niż doba, cykle starsze niż godzina.
        val teraz = System.currentTimeMillis()
        p.edit().apply {
            val granicaTokenow = teraz - DOBA_MS
            val granicaCykli = teraz - GODZINA_MS
            val zyweCykle = ArrayList<Pair<String, Long>>()
            // Token entries store gotoweAt, so they expire when gotoweAt is more than a day before
            // now. Cycle entries expire one hour after they rang.
            for ((klucz, wartosc) in p.all) {
                // The old-format keys may not hold a Long, so they are skipped here and removed
                // unconditionally further down. The old "gotowe_at" key has no colon, so the token
                // prefix never matches it.
                if (wartosc !is Long) continue
                when {
                    klucz.startsWith(PREFIKS_GOTOWE_AT) && wartosc < granicaTokenow ->
                        remove(klucz)
                    klucz.startsWith(PREFIKS_CYKL) ->
                        if (wartosc < granicaCykli) remove(klucz)
                        else zyweCykle.add(klucz to wartosc)
                }
            }
            // Zostaje najwyżej LIMIT_CYKLI - 1 najnowszych cykli, plus zapisywany teraz.
            zyweCykle.sortedByDescending { it.second }
                .drop(LIMIT_CYKLI - 1)
                .forEach { remove(it.first) }
            KLUCZE_SPRZED_FCM.forEach { remove(it) }
        }.putLong(kluczTokenu, gotoweAt).putLong(kluczCyklu, teraz).apply()
        upewnijSieKanalIstnieje(context)
        val przejmieAktywnosc = mozePrzejacAktywnosc(context)
        pokazPowiadomienieAlarmu(context, numerekId, numer, lokal, droga, gotoweAt, przejmieAktywnosc)

        if (przejmieAktywnosc) {
            // Na tej ścieżce meldunek nie idzie stąd.
        } else if (mozliwyMeldunekBezPelnegoEkranu(context)) {
            zglosJednorazowo(context, numerekId, droga, gotoweAt)
        } else Log.w(
            "talvivel",
            "alarm numerka: warunki powiadomien nie pozwalaja zadzwonic, bez meldunku",
        )
    }

    /**
     * Czy samo powiadomienie (bez pełnego ekranu) ma szansę zadzwonić – tylko
     * wtedy wolno zameldować doręczenie.
     */
    private fun mozliwyMeldunekBezPelnegoEkranu(context: Context): Boolean {
        // Without channels the conditions below cannot be checked, so there is no report before
        // Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!nm.areNotificationsEnabled()) return false
        val kanal = nm.getNotificationChannel(KANAL_GOTOWY) ?: return false
        // Below IMPORTANCE_DEFAULT the channel plays no sound.
        if (kanal.importance < NotificationManager.IMPORTANCE_DEFAULT) return false
        // A null sound means the channel was silenced after creation.
        if (kanal.sound == null) return false
        val powod = powodCiszyAlarmu(context)
        if (powod != null) {
            Log.i("talvivel", "alarm numerka (heads-up): $powod")
            return false
        }
        return true
    }

    private fun pokazPowiadomienieAlarmu(
        context: Context, token: String, numer: Int, lokal: String,
        droga: String, gotoweAt: Long, otworzAktywnosc: Boolean,
    ) {
        val intent = Intent(context, AlarmNumerka::class.java).apply {
            putExtra(AlarmNumerka.DODATEK_NUMER, numer)
            putExtra(AlarmNumerka.DODATEK_LOKAL, lokal)
            putExtra(AlarmNumerka.DODATEK_TOKEN, token)
            putExtra(AlarmNumerka.DODATEK_DROGA, droga)
            putExtra(AlarmNumerka.DODATEK_GOTOWE_AT, gotoweAt)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val flagi = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // For numer 12 the id is 5012. The same value is the PendingIntent request code, so each
        // number gets its own intent, and a repeat for the same number replaces its extras
        // (FLAG_UPDATE_CURRENT).
        val id = idPowiadomienia(numer)
        val fullScreen = PendingIntent.getActivity(context, id, intent, flagi)

        val kanal = if (otworzAktywnosc) {
            upewnijSieKanalAktywnosciIstnieje(context)
            KANAL_GOTOWY_AKTYWNOSC
        } else {
            upewnijSieKanalIstnieje(context)
            KANAL_GOTOWY
        }
        @Suppress("DEPRECATION") // przed Androidem 8 nie ma kanałów
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, kanal)
        else
            Notification.Builder(context).setPriority(Notification.PRIORITY_MAX)

        builder
            .setContentTitle("Numer $numer gotowy do odbioru")
            .setContentText(lokal)
            .setSmallIcon(context.applicationInfo.icon)
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(fullScreen)
            .setAutoCancel(true)
            .setOnlyAlertOnce(otworzAktywnosc)
        if (otworzAktywnosc) builder.setFullScreenIntent(fullScreen, true)

        // Powiadomienie znika samo po 3 minutach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setTimeoutAfter(AlarmNumerka.CZAS_ALARMU_MS)

        val notif = builder.build()
        if (!otworzAktywnosc) {
            // Bez ekranu alarmu dźwięk kanału powtarza się, aż użytkownik zareaguje.
            notif.flags = notif.flags or Notification.FLAG_INSISTENT
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(id, notif)

        // The full-screen intent opens the alarm on a locked screen. This direct start covers the
        // foreground and pre-Android-10 cases, where the system may show only a heads-up instead.
        if (otworzAktywnosc) context.startActivity(intent)
    }

    /** Id powiadomienia alarmu dla numeru. */
    fun idPowiadomienia(numer: Int): Int = ID_POWIADOMIENIA_BAZA + numer

    /** Usuwa powiadomienie alarmu dla numeru. */
    fun anulujPowiadomienie(context: Context, numer: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(idPowiadomienia(numer))
    }

    /** Gotowość cofnięta: usuwa powiadomienie i przerywa ekran alarmu tego tokenu. */
    fun wycofano(context: Context, token: String, numer: Int) {
        anulujPowiadomienie(context, numer)
        AlarmNumerka.przerwijJesliDlaTokena(token)
    }

    /**
     * Meldunek doręczenia wysyłany po starcie dźwięku alarmu.
     */
    fun zglosPoStarcieDzwieku(context: Context, token: String, droga: String, gotoweAt: Long) {
        zglosJednorazowo(context, token, droga, gotoweAt)
    }

    /**
     * Uruchamia meldunek najwyżej raz dla pary (token, gotoweAt), i tylko gdy
     * token ma czuwanie.
     */
    private fun zglosJednorazowo(context: Context, token: String, droga: String, gotoweAt: Long) {
        // This runs before the dedupe key is claimed, so a token without a watch does not use up
        // the slot for a later call.
        val url = CzuwanieNumerka.adresDlaTokena(context, token)
        if (url == null) {
            Log.w("talvivel", "meldunek doreczenia ($droga): brak czuwania dla tego tokenu - bez meldunku")
            return
        }
        val klucz = kluczDedupe(token, gotoweAt)
        synchronized(this) {
            // Only the most recent pair is remembered. A sequence A, B, A starts a report for A
            // twice.
            if (klucz == zmeldowanyKlucz) return
            zmeldowanyKlucz = klucz
        }
        // The thread may run for two minutes, so it gets the application context rather than the
        // caller's.
        uruchomMeldunek(context.applicationContext, token, droga, gotoweAt)
    }

    private fun uruchomMeldunek(context: Context, token: String, droga: String, gotoweAt: Long) {
        // Wake lock trzyma nieco dłużej niż trwają próby.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talvivel:meldunek_numerka")
        // 120 s of attempts plus 10 s margin gives 130 s. The finally block releases the lock
        // earlier when the attempts end sooner.
        wakeLock.acquire(CZAS_MELDUNKU_MS + 10_000L)
        Thread {
            try {
                val deadline = System.currentTimeMillis() + CZAS_MELDUNKU_MS
                // With instant failures and 5 s pauses, that gives about 24 attempts before the
                // deadline. A slow request reduces the count.
                while (System.currentTimeMillis() < deadline) {
                    when (zglosDoreczenie(context, token, droga, gotoweAt)) {
                        WynikProbyMeldunku.PRZYJETY, WynikProbyMeldunku.BEZ_MELDUNKU -> return@Thread
                        WynikProbyMeldunku.PONOW -> try {
                            Thread.sleep(PONOWIENIE_MELDUNKU_MS)
                        } catch (e: InterruptedException) {
                            return@Thread
                        }
                    }
                }
                Log.w("talvivel", "meldunek doreczenia numerka: brak potwierdzenia przez 2 minuty")
            } finally {
                if (wakeLock.isHeld) wakeLock.release()
            }
        }.start()
    }

    /**
     * Jedna próba meldunku doręczenia (POST do serwera czuwania).
     */
    private fun zglosDoreczenie(
        context: Context, token: String, droga: String, gotoweAt: Long,
    ): WynikProbyMeldunku {
        // Adres czytany przy każdej próbie – czuwanie mogło w międzyczasie zniknąć.
        val url = CzuwanieNumerka.adresDlaTokena(context, token) ?: run {
            // The watch is looked up again on every attempt, so one removed mid-retry stops the
            // loop.
            Log.w("talvivel", "meldunek doreczenia: czuwanie tego tokenu juz nie istnieje - koniec prob, bez meldunku")
            return WynikProbyMeldunku.BEZ_MELDUNKU
        }
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$url/api/numerki/sledz/$token/doreczone")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 35_000
                setRequestProperty("Content-Type", "application/json")
            }
            val cialo = JSONObject()
                .put("droga", droga)
                .put("gotoweAt", gotoweAt)
                .toString()
                .toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(cialo) }
            // Any 2xx without "nieaktualny" is accepted. 400 and 404 are final. Every other code,
            // including 3xx and 5xx, is retried.
            when (val code = conn.responseCode) {
                in 200..299 -> {
                    // Serwer może uznać meldunek za nieaktualny – wtedy koniec prób.
                    val odp = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    if (odp.optBoolean("nieaktualny", false)) {
                        Log.i("talvivel", "meldunek doreczenia: serwer uznal go za nieaktualny (Cofnij?) - koniec prob")
                        WynikProbyMeldunku.BEZ_MELDUNKU
                    } else WynikProbyMeldunku.PRZYJETY
                }
                // 400 and 404 end the attempts without a report; only other non-2xx codes are
                // retried.
                400, 404 -> {
                    Log.w("talvivel", "meldunek doreczenia: serwer odpowiedzial $code - koniec prob, bez meldunku")
                    WynikProbyMeldunku.BEZ_MELDUNKU
                }
                else -> WynikProbyMeldunku.PONOW
            }
        } catch (e: Exception) {
            // Błąd sieci – kolejna próba.
            WynikProbyMeldunku.PONOW
        } finally {
            conn?.disconnect()
        }
    }

    /** Klucz (token, gotoweAt) ostatnio uruchomionego meldunku. */
    @Volatile
    private var zmeldowanyKlucz: String? = null

    /** Wynik jednej próby meldunku doręczenia. */
    private enum class WynikProbyMeldunku { PRZYJETY, BEZ_MELDUNKU, PONOW }
}
