/*
 * Shows a full-screen alarm over the lock screen when an order number is ready, with a looping
 * sound on the alarm stream and looping vibration until the guest presses the button or
 * CZAS_ALARMU_MS passes. onCreate and onNewIntent both pass the launching intent to
 * uruchomAlarmZIntencji, which reads its extras, builds the layout, starts sound and vibration and
 * arms the timeout. zwolnijZasoby is the shared teardown used by the timeout, the button, a
 * restart and onDestroy. The companion holds a weak reference to the live activity, so
 * przerwijJesliDlaTokena can stop the alarm from another thread when the token matches.
 */
package pl.talvivel.klient

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Alternating off and on durations in milliseconds, starting with a zero delay; both the
 * VibrationEffect and the raw-array path read this same array.
 */
private val WZORZEC_WIBRACJI = longArrayOf(0, 220, 90, 220, 90, 420)

/**
 * From API 31 the default vibrator comes from VibratorManager, on older versions from the
 * deprecated VIBRATOR_SERVICE; callers look it up on every use rather than keeping it.
 */
fun pobierzWibrator(context: Context): Vibrator {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        vm.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
}

/** Wibruje wzorem alarmu: w petli do cancel() albo raz. */
fun wibrujWzorem(v: Vibrator, wPetli: Boolean) {
    // Repeat index 0 loops the whole pattern until cancel(), -1 plays it once. With
    // WZORZEC_WIBRACJI that is buzzes of 220, 220 and 420 ms separated by 90 ms gaps, a 1040 ms cycle.
    val powtorzenie = if (wPetli) 0 else -1
    val efekt = VibrationEffect.createWaveform(WZORZEC_WIBRACJI, powtorzenie)
    // API 33 and up tags the effect with alarm usage through VibrationAttributes, API 26 to 32
    // pass alarm usage as AudioAttributes, and lower levels use the raw pattern and repeat-index
    // overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        v.vibrate(
            efekt,
            VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_ALARM).build(),
        )
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        @Suppress("DEPRECATION")
        v.vibrate(efekt, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
    } else {
        @Suppress("DEPRECATION")
        v.vibrate(WZORZEC_WIBRACJI, powtorzenie)
    }
}

/**
 * Pelnoekranowy alarm "twoj numerek jest gotowy do odbioru", widoczny tez nad ekranem
 * blokady. Trwa do potwierdzenia przez goscia ("Ide po odbior") lub do uplywu
 * [CZAS_ALARMU_MS].
 */
class AlarmNumerka : Activity() {

    /**
     * Main-looper handler that owns the timeout, so the timeout and the cross-thread stop both run
     * their teardown on the main thread.
     */
    private val obslugaCzasu = Handler(Looper.getMainLooper())
    /**
     * Set in zagrajDzwiek and cleared to null by zwolnijZasoby, so a second teardown finds nothing
     * to release.
     */
    private var odtwarzacz: MediaPlayer? = null
    /**
     * Used by zakoncz to cancel the notification that belongs to this number.
     */
    private var numerAlarmu: Int = 0
    /**
     * Compared with the caller's token in przerwijJesliDlaTokena.
     */
    private var tokenAlarmu: String? = null

    /**
     * One shared Runnable instance, so removeCallbacks can find the pending timeout and drop it
     * before it is re-posted or on teardown.
     */
    private val zatrzymajPoCzasie = Runnable { zakoncz() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pokaz nad ekranem blokady, wlacz ekran i trzymaj go wlaczonego.
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        // From API 27 the activity methods are set as well as the deprecated window flags; below
        // that, the flags alone show the alarm over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Registers this instance before the alarm starts, so a cross-thread stop can reach it.
        biezacy = WeakReference(this)
        uruchomAlarmZIntencji(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls return the newest alarm and not the
        // first.
        setIntent(intent)
        biezacy = WeakReference(this)
        // Stops the previous sound, vibration and timeout first, so a second alarm does not leave
        // the first MediaPlayer running.
        zwolnijZasoby()
        uruchomAlarmZIntencji(intent)
    }

    private fun uruchomAlarmZIntencji(intencja: Intent) {
        // A missing number gives 0, a missing place an empty label, and a missing path defaults to
        // "czuwanie".
        val numer = intencja.getIntExtra(DODATEK_NUMER, 0)
        val lokal = intencja.getStringExtra(DODATEK_LOKAL).orEmpty()
        val token = intencja.getStringExtra(DODATEK_TOKEN)
        val droga = intencja.getStringExtra(DODATEK_DROGA) ?: "czuwanie"
        // hasExtra tells an absent ready time (null, which suppresses the delivery report) apart
        // from an explicit 0.
        val gotoweAt = if (intencja.hasExtra(DODATEK_GOTOWE_AT)) {
            intencja.getLongExtra(DODATEK_GOTOWE_AT, 0L)
        } else {
            null
        }
        numerAlarmu = numer
        tokenAlarmu = token

        pokazUklad(numer, lokal)

        zagrajDzwiek(token, droga, gotoweAt)
        wibrujWzorem(pobierzWibrator(this), true)

        // Keeps only one timeout pending; e.g. a new alarm at minute two restarts the full three
        // minutes instead of closing at minute three.
        obslugaCzasu.removeCallbacks(zatrzymajPoCzasie)
        // Alarm wylacza sie sam po CZAS_ALARMU_MS.
        obslugaCzasu.postDelayed(zatrzymajPoCzasie, CZAS_ALARMU_MS)
    }

    private fun pokazUklad(numer: Int, lokal: String) {
        // 24 dp in pixels; e.g. at density 2.0 this is 48 px, giving 144 px top padding and 24 px
        // vertical padding on the button.
        val maly = (24 * resources.displayMetrics.density).toInt()
        val uklad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#22006B"))
            setPadding(maly, maly * 3, maly, maly)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        uklad.addView(
            TextView(this).apply {
                text = lokal
                setTextColor(Color.parseColor("#A9B5DE"))
                textSize = 18f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            },
        )
        uklad.addView(
            TextView(this).apply {
                text = numer.toString()
                setTextColor(Color.WHITE)
                textSize = 96f
                gravity = Gravity.CENTER
                setPadding(0, maly, 0, maly)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            },
        )
        uklad.addView(
            TextView(this).apply {
                text = "Twój numerek jest gotowy do odbioru"
                setTextColor(Color.WHITE)
                textSize = 17f
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, maly * 2)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            },
        )
        uklad.addView(
            Button(this).apply {
                text = "Idę po odbiór"
                setPadding(0, maly / 2, 0, maly / 2)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setOnClickListener { zakoncz() }
            },
        )
        setContentView(uklad)
    }

    /**
     * Odtwarza w petli dzwiek alarmu na strumieniu alarmowym i, gdy to mozliwe,
     * melduje doreczenie sygnalu.
     */
    private fun zagrajDzwiek(token: String?, droga: String, gotoweAt: Long?) {
        // A failure while opening, preparing or starting the sound is only logged, so the alarm
        // continues with the screen and vibration, and the delivery report inside the same try is
        // skipped.
        try {
            odtwarzacz = MediaPlayer().apply {
                val afd = resources.openRawResourceFd(R.raw.alarm_numerka)
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                isLooping = true
                prepare()
                start()
            }
            // Meldunek doreczenia tylko gdy intencja niesie token i gotoweAt, a alarm
            // nie jest wyciszony; bez tokena nic nie logujemy.
            val powodCiszy = SygnalNumerka.powodCiszyAlarmu(this)
            // With a token, a ready time and no silence reason, delivery is reported; e.g. a token
            // with gotoweAt null logs the missing ready time even if the alarm is also silenced,
            // and a token with a silence reason logs that reason.
            when {
                token != null && gotoweAt != null && powodCiszy == null ->
                    SygnalNumerka.zglosPoStarcieDzwieku(this, token, droga, gotoweAt)
                token != null -> {
                    val powod = if (gotoweAt == null) "brak gotoweAt w intencji" else powodCiszy
                    Log.i("talvivel", "alarm numerka: $powod, bez meldunku doreczenia")
                }
            }
        } catch (e: Exception) {
            Log.w("talvivel", "alarm numerka: nie udalo sie odtworzyc dzwieku", e)
        }
    }

    /**
     * Can be called repeatedly: it drops the timeout, stops and releases the player, and cancels
     * vibration; only exceptions from stop and cancel are swallowed.
     */
    private fun zwolnijZasoby() {
        obslugaCzasu.removeCallbacks(zatrzymajPoCzasie)
        val mp = odtwarzacz
        if (mp != null) {
            try {
                mp.stop()
            } catch (_: Exception) {
            }
            mp.release()
        }
        odtwarzacz = null
        try {
            pobierzWibrator(this).cancel()
        } catch (_: Exception) {
        }
    }

    private fun zakoncz() {
        // Zdejmuje powiadomienie numerka, zwalnia dzwiek i wibracje, zamyka ekran.
        SygnalNumerka.anulujPowiadomienie(this, numerAlarmu)
        zwolnijZasoby()
        // The isFinishing check stops a second call, e.g. a button press racing the timeout, from
        // calling finish again.
        if (!isFinishing) finish()
    }

    /**
     * Zamyka alarm z dowolnego watku - praca idzie na watek glowny.
     */
    private fun przerwijZDrugiegoWatku() {
        // Unlike zakoncz, this path does not cancel the notification, only the sound, vibration,
        // timeout and screen.
        obslugaCzasu.post {
            zwolnijZasoby()
            if (!isFinishing) finish()
        }
    }

    override fun onDestroy() {
        // Clears the registry only if it still points to this instance, so a newer alarm's
        // reference is not wiped by an older activity being destroyed.
        if (biezacy?.get() === this) biezacy = null
        zwolnijZasoby()
        super.onDestroy()
    }

    companion object {
        /**
         * 3 * 60 * 1000 = 180000 ms, three minutes.
         */
        const val CZAS_ALARMU_MS = 3 * 60 * 1000L

        // Klucze dodatkow intencji uruchamiajacej alarm.
        const val DODATEK_NUMER = "numer"
        const val DODATEK_LOKAL = "lokal"
        const val DODATEK_TOKEN = "token"
        const val DODATEK_DROGA = "droga"
        const val DODATEK_GOTOWE_AT = "gotoweAt"

        /**
         * Written on the main thread and read from any thread; the weak reference does not keep a
         * destroyed activity alive.
         */
        @Volatile
        private var biezacy: WeakReference<AlarmNumerka>? = null

        /**
         * Przerywa biezacy alarm, jesli gra dla podanego tokena.
         */
        fun przerwijJesliDlaTokena(token: String) {
            // Does nothing when no alarm is registered, the activity has been collected, or the
            // token differs; e.g. an alarm for token A is not stopped by a call for token B.
            biezacy?.get()?.takeIf { it.tokenAlarmu == token }?.przerwijZDrugiegoWatku()
        }

    }
}
