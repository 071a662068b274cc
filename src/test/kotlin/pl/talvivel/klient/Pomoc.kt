/*
 * Shared helpers for the Robolectric tests. They provide a wait loop for answers arriving from
 * other threads, walkers that list a screen's views and texts in depth-first order, and a getter
 * for the page bridge. They also set up background state, alarm volume and the shadow MediaPlayer.
 */
package pl.talvivel.klient

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Obsluguje watek glowny, az warunek sie spelni (odpowiedzi z sieci przychodza z innych watkow). */
fun czekaj(warunek: () -> Boolean) {
    // Zegar Robolectric stoi, wiec liczymy proby: 500 po 20 ms.
    repeat(500) {
        // Each pass runs everything posted to the main looper, including answers that background
        // threads posted since the last pass.
        shadowOf(Looper.getMainLooper()).idle()
        if (warunek()) return
        // A real sleep gives network threads time to work. 500 passes of 20 ms come to about 10 s
        // before the final assertion fails.
        Thread.sleep(20)
    }
    // One last check after the final pass, which fails the test with the message if the condition
    // still does not hold.
    assertTrue("warunek nie spelnil sie w 10 s", warunek())
}

/** Widok, ktory pokazuje ekran. */
fun ekran(activity: Activity): View = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

/** Widok i wszystkie pod nim, w kolejnosci. */
fun widoki(widok: View): List<View> =
    listOf(widok) + if (widok is ViewGroup) (0 until widok.childCount).flatMap { widoki(widok.getChildAt(it)) } else emptyList()

/** Teksty widokow ekranu, w kolejnosci. */
fun teksty(widok: View): List<String> = widoki(widok).filterIsInstance<TextView>().map { it.text.toString() }

/** Widok z danym tekstem. */
fun zTekstem(widok: View, tekst: String): View? =
    widoki(widok).firstOrNull { it is TextView && it.text.toString() == tekst }

/** Most TalvivelNumerek, ktory aplikacja dala stronie w WebView ekranu. */
fun most(activity: Activity): MostNumerka =
    shadowOf(ekran(activity) as WebView).getJavascriptInterface("TalvivelNumerek") as MostNumerka

/** Aplikacja schodzi z ekranu: alarm nie moze go sam przejac. */
fun aplikacjaWTle() {
    // Sets up a new MainActivity and pauses it, the state the tests use for an app out of view.
    Robolectric.buildActivity(MainActivity::class.java).setup().pause()
}

/** Telefon z glosnym alarmem (Robolectric zaczyna od zera, a wtedy nie ma meldunku). */
fun glosnyAlarm(context: Context) {
    // Sets the alarm stream to volume 5, passing no flags.
    context.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
}

/**
 * Zastepczy MediaPlayer Robolectric musi znac dlugosc dzwieku. Krotki dzwiek w petli zawiesza go po
 * kilkunastu obiegach, wiec dostaje dlugosc wieksza niz trwa kazdy alarm: do petli nie dochodzi.
 */
fun dzwiekRobolectric() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
