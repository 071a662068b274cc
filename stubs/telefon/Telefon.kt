/*
 * Steps Robolectric's clock half a second at a time, hands the service and alarm starts it records
 * to built controllers, prints what changes on screen and in notifications, and stops once the
 * watch service has run and ended or czas seconds pass.
 */
package pl.talvivel.klient

import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * The phone for the start command: runs the app in its host, Robolectric, as a phone would. It
 * launches MainActivity, plays the page's part through the bridge TalvivelNumerek (Robolectric's
 * WebView runs no page), starts what the app asks Android to start, and prints what the phone shows
 * until the watch ends or the time limit passes. Run it by name (README); the test command does not.
 *
 *   -Dtoken=.. -Dnumer=.. -Dlokal=.. -Dadres=http://127.0.0.1:PORT  [-Dczas=600 seconds]
 */
@RunWith(RobolectricTestRunner::class)
class Telefon {

    private val aplikacja = RuntimeEnvironment.getApplication()
    private val android = shadowOf(aplikacja)
    private var glowna: ActivityController<MainActivity>? = null
    private var alarm: ActivityController<AlarmNumerka>? = null
    private var czuwanie: ServiceController<CzuwanieNumerka>? = null
    private var pokazane = ""

    @Test
    fun telefon() {
        // Ustawienia telefonu: dzwiek alarmu slychac, a Robolectric zna dlugosc tonu.
        dzwiekRobolectric()
        glosnyAlarm(aplikacja)

        glowna = Robolectric.buildActivity(MainActivity::class.java).setup()
        val strona = ekran(glowna!!.get()) as WebView
        // Strona (grana tutaj) zaladowala sie.
        shadowOf(strona).webViewClient.onPageFinished(strona, shadowOf(strona).lastLoadedUrl)
        val most = most(glowna!!.get())
        println("strona: sprawdz() = " + most.sprawdz())
        val zlecenie = org.json.JSONObject()
            .put("token", System.getProperty("token"))
            .put("numer", System.getProperty("numer").toInt())
            .put("lokal", System.getProperty("lokal"))
            .put("adres", System.getProperty("adres"))
        println("strona: zacznijCzuwanie($zlecenie)")
        most.zacznijCzuwanie(zlecenie.toString())

        val koniec = System.getProperty("czas", "600").toLong() * 2
        var czuwalo = false
        for (krok in 0 until koniec) {
            // Zegar Robolectric idzie z zegarem sciennym, po pol sekundy.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            uruchomZlecone()
            pokaz()
            czuwalo = czuwalo || CzuwanieNumerka.trwaCzuwanie(aplikacja)
            if (czuwalo && !CzuwanieNumerka.trwaCzuwanie(aplikacja)) {
                println("czuwanie skonczone")
                return
            }
        }
        println("koniec czasu")
    }

    /** Android's part: the services and screens that the app asked for. */
    private fun uruchomZlecone() {
        while (true) {
            val intencja = android.nextStartedService ?: break
            if (czuwanie == null) czuwanie = Robolectric.buildService(CzuwanieNumerka::class.java, intencja).create()
            // Each start gets startId 1, unlike Android, which gives every start request a new id.
            czuwanie!!.withIntent(intencja).startCommand(0, 1)
        }
        while (android.nextStoppedService != null) {
            czuwanie?.destroy()
            czuwanie = null
        }
        while (true) {
            val intencja = android.nextStartedActivity ?: break
            // Other activities are only printed, where Android would open them.
            if (intencja.component?.className != AlarmNumerka::class.java.name) {
                println("android: ${intencja.action ?: intencja} (pominiete)")
            } else if (alarm != null) {
                alarm!!.newIntent(intencja)
            } else {
                glowna!!.pause()
                alarm = Robolectric.buildActivity(AlarmNumerka::class.java, intencja).setup()
            }
        }
        if (alarm?.get()?.isFinishing == true) {
            alarm!!.pause().stop().destroy()
            alarm = null
            glowna!!.resume()
        }
    }

    /** Prints the screen and the notifications when they change. */
    private fun pokaz() {
        val widok = ekran(alarm?.get() ?: glowna!!.get())
        val napisy = if (widok is WebView) listOf("WebView " + shadowOf(widok).lastLoadedUrl) else teksty(widok)
        val nm = aplikacja.getSystemService(NotificationManager::class.java)!!
        val powiadomienia = nm.activeNotifications.map {
            "${it.id}: " + it.notification.extras.getCharSequence("android.title") +
                " | " + it.notification.extras.getCharSequence("android.text")
        }
        val teraz = "ekran: " + napisy.joinToString(" | ") + "\npowiadomienia: " + powiadomienia.ifEmpty { listOf("brak") }
        if (teraz != pokazane) println(teraz)
        pokazane = teraz
    }
}
