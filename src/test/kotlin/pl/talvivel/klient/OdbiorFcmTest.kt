/*
 * Robolectric tests of OdbiorFcm, the Firebase messaging service, fed RemoteMessage objects built
 * in the test. They check which messages ring, and which key each alarm is recorded under
 * depending on whether a matching czuwanie is saved. They also check that a new FCM token is sent
 * to the server only while a czuwanie is saved.
 */
package pl.talvivel.klient

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OdbiorFcmTest {

    private val aplikacja = RuntimeEnvironment.getApplication()
    private val powiadomienia = shadowOf(aplikacja.getSystemService(NotificationManager::class.java))
    /** Tak jak host: Android tworzy usluge i podaje jej wiadomosc. */
    private val odbior = Robolectric.buildService(OdbiorFcm::class.java).create().get()

    /**
     * Builds a message that carries only the given data pairs.
     */
    private fun wiadomosc(vararg dane: Pair<String, String>) =
        RemoteMessage.Builder("talvivel@fcm").apply { dane.forEach { (k, v) -> addData(k, v) } }.build()

    /**
     * Tests may save a czuwanie, and this clears it afterwards.
     */
    @After
    fun sprzataj() = CzuwanieNumerka.zakoncz(aplikacja)

    @Test
    fun numerekGotowyDzwoniAInneWiadomosciNie() {
        odbior.onMessageReceived(wiadomosc("typ" to "numerek_gotowy", "numer" to "41", "gotoweAt" to "4000", "lokal" to "Bistro"))
        assertNotNull(powiadomienia.getNotification(SygnalNumerka.idPowiadomienia(41)))

        // A message without numer, or with any typ other than numerek_gotowy, must add no
        // notification, so only the first one remains.
        odbior.onMessageReceived(wiadomosc("typ" to "numerek_gotowy", "gotoweAt" to "4001", "lokal" to "Bistro"))
        odbior.onMessageReceived(wiadomosc("typ" to "promocja", "numer" to "42", "gotoweAt" to "4002", "lokal" to "Bistro"))
        assertEquals(1, powiadomienia.size())
    }

    @Test
    fun kluczAlarmuToTokenCzuwaniaAlboNumerekIdAlboLokalINumer() {
        // A saved czuwanie with the same numer and lokal makes the alarm use the czuwanie's token
        // as its key.
        CzuwanieNumerka.zacznij(aplikacja, "t-fcm", 51, "Bistro", "http://127.0.0.1:9")
        odbior.onMessageReceived(wiadomosc("typ" to "numerek_gotowy", "numer" to "51", "gotoweAt" to "5100", "lokal" to "Bistro"))
        assertTrue(SygnalNumerka.byloZaalarmowane(aplikacja, "t-fcm"))

        // Ten sam numer w innym lokalu nie jest numerkiem czuwania.
        odbior.onMessageReceived(wiadomosc("typ" to "numerek_gotowy", "numer" to "51", "gotoweAt" to "5200", "lokal" to "Bar", "numerekId" to "n-51"))
        assertTrue(SygnalNumerka.byloZaalarmowane(aplikacja, "fcm-bez-czuwania:n-51"))

        // Without numerekId the key falls back to lokal and numer joined by a pipe, for example
        // Bar and 53 give Bar|53.
        odbior.onMessageReceived(wiadomosc("typ" to "numerek_gotowy", "numer" to "53", "gotoweAt" to "5300", "lokal" to "Bar"))
        assertTrue(SygnalNumerka.byloZaalarmowane(aplikacja, "fcm-bez-czuwania:Bar|53"))
    }

    @Test
    fun nowyTokenIdzieDoSerweraTylkoPrzyCzuwaniu() {
        val serwer = MockWebServer()
        // One queued response for the single request the test expects.
        serwer.enqueue(MockResponse())
        // With no czuwanie saved, this token is sent nowhere.
        odbior.onNewToken("fcm-1")
        CzuwanieNumerka.zacznij(aplikacja, "t-tok", 61, "Bistro", serwer.url("/").toString().trimEnd('/'))
        odbior.onNewToken("fcm-2")

        // The POST goes to the czuwanie's sprawdzenie path and carries the new token under
        // fcmToken.
        val sprawdzenie = serwer.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /api/numerki/sledz/t-tok/sprawdzenie", sprawdzenie.requestLine.substringBeforeLast(' '))
        assertEquals("fcm-2", JSONObject(sprawdzenie.body.readUtf8()).getString("fcmToken"))
        // No second request may arrive within 300 ms.
        assertNull(serwer.takeRequest(300, TimeUnit.MILLISECONDS))
        assertFalse(serwer.requestCount > 1)
        serwer.shutdown()
    }
}
