/*
 * Robolectric tests of MostNumerka, taken from the WebView under the name TalvivelNumerek and
 * called just as page JavaScript would call it. They cover the self-check JSON, the short test
 * signal, opening a settings screen for a named check with a fallback, and starting and ending a
 * czuwanie from a JSON string. Bridge calls are followed by idle so that work they post to the
 * main thread has run before the checks.
 */
package pl.talvivel.klient

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MostNumerkaTest {

    /**
     * Each test gets a freshly set up activity, and the bridge comes from its WebView.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /** Most tak, jak widzi go strona. */
    private val most = most(activity)
    private val aplikacja = shadowOf(activity.application)

    init {
        // Drops the activities launched during setup, so nextStartedActivity sees only what a
        // bridge call starts.
        aplikacja.clearNextStartedActivities()
    }

    @After
    fun sprzataj() = CzuwanieNumerka.zakoncz(activity)

    @Test
    fun sprawdzOdpowiadaJsonemSzesciuKontroli() {
        val wynik = JSONObject(most.sprawdz())
        // The key set has to match these six names exactly, with nothing extra.
        assertEquals(
            setOf("powiadomienia", "pelnyEkran", "bateria", "glosnoscAlarmu", "nieprzeszkadzac", "fcm"),
            wynik.keys().asSequence().toSet(),
        )
        // Bez konfiguracji Firebase nie ma tokenu.
        assertFalse(wynik.getBoolean("fcm"))
        assertTrue(wynik.getBoolean("powiadomienia"))
    }

    @Test
    fun sprawdzSygnalGraIWibrujeDwieSekundy() {
        val odtwarzacze = mutableListOf<MediaPlayer>()
        dzwiekRobolectric()
        ShadowMediaPlayer.setCreateListener { odtwarzacz, _ -> odtwarzacze += odtwarzacz }
        val wibrator = shadowOf(activity.getSystemService(Vibrator::class.java))

        most.sprawdzSygnal()
        shadowOf(Looper.getMainLooper()).idle()
        // single() also checks that the signal created exactly one player.
        assertTrue(odtwarzacze.single().isPlaying)
        assertTrue(wibrator.isVibrating)

        // After two seconds the sound must be released and the vibration cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(odtwarzacze.single()).state)
        assertTrue(wibrator.isCancelled)
    }

    @Test
    fun naprawOtwieraEkranUstawienZZapasowymiSzczegolamiAplikacji() {
        // A known check name opens its own settings screen, addressed to this package.
        most.napraw("powiadomienia")
        shadowOf(Looper.getMainLooper()).idle()
        val powiadomienia = aplikacja.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, powiadomienia.action)
        assertEquals("pl.talvivel.klient", powiadomienia.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // An unknown name falls back to the app details screen.
        most.napraw("cos_nieznanego")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, aplikacja.nextStartedActivity.action)

        // Telefon bez ekranu dzwieku: zostaja szczegoly aplikacji.
        aplikacja.checkActivities(true)
        // With checkActivities on, starting an intent that has no registered handler fails. Only
        // app details is registered here, so the alarm-volume screen cannot open and the bridge
        // has to fall back.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:pl.talvivel.klient")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Szczegoly" } },
        )
        most.napraw("glosnoscAlarmu")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, aplikacja.nextStartedActivity.action)
    }

    @Test
    fun zacznijCzuwanieZapisujeIUruchamiaAZakonczKonczy() {
        // JSON without a token saves nothing and starts no service.
        most.zacznijCzuwanie("""{"numer":12,"lokal":"Bistro","adres":"http://127.0.0.1:9"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CzuwanieNumerka.trwaCzuwanie(activity))
        assertNull(aplikacja.nextStartedService)

        most.zacznijCzuwanie("""{"token":"t-most","numer":12,"lokal":"Bistro","adres":"http://127.0.0.1:9"}""")
        shadowOf(Looper.getMainLooper()).idle()
        // The four JSON fields are stored in the preferences unchanged.
        assertEquals(
            CzuwanieNumerka.Czuwanie("t-most", 12, "Bistro", "http://127.0.0.1:9"),
            CzuwanieNumerka.odczytajCzuwanie(activity),
        )
        assertEquals(CzuwanieNumerka::class.java.name, aplikacja.nextStartedService.component?.className)

        // Ending clears the preferences and stops the service.
        most.zakonczCzuwanie()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CzuwanieNumerka.trwaCzuwanie(activity))
        assertEquals(CzuwanieNumerka::class.java.name, aplikacja.nextStoppedService.component?.className)
    }
}
