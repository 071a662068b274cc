/*
 * End-to-end test of the polling loop against a MockWebServer whose answers are switched through
 * two fields. One run starts a czuwanie through the page bridge and starts the service by hand. It
 * then walks the czuwanie through four stages: ready, with an alarm and a doreczone report; an
 * unchanged repeat; a withdrawal; and a 404 that ends it.
 */
package pl.talvivel.klient

import android.app.NotificationManager
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CzuwanieNumerkaTest {

    /** Stan numerka 12 na serwerze: null - nie jest gotowy, znany = false - 404. */
    @Volatile private var gotoweAt: Long? = 1_765_800_000_000
    @Volatile private var znany = true

    private val serwer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // An unknown numerek overrides everything else. A GET gets the numerek state, and any
            // other method, such as the report POST, gets a reply saying it is not stale.
            override fun dispatch(request: RecordedRequest) = when {
                !znany -> MockResponse().setResponseCode(404)
                request.method == "GET" -> MockResponse().setBody(
                    JSONObject().put("numer", 12).put("lokal", "Bistro").put("gotoweAt", gotoweAt ?: JSONObject.NULL).toString(),
                )
                else -> MockResponse().setBody("""{"nieaktualny":false}""")
            }
        }
    }

    @After
    fun zamknij() = serwer.shutdown()

    @Test
    fun czuwanieDzwoniMeldujeWycofujeIKonczySieNa404() {
        val aplikacja = RuntimeEnvironment.getApplication()
        val powiadomienia = shadowOf(aplikacja.getSystemService(NotificationManager::class.java))
        // The file's helpers note that there is no report at zero alarm volume, and this test
        // waits for the report.
        glosnyAlarm(aplikacja)
        val kontroler = Robolectric.buildActivity(MainActivity::class.java).setup()
        val most = most(kontroler.get())
        // Pausing sends the app to the background, and the ready numerek is then detected through
        // its notification.
        kontroler.pause()

        // trimEnd is needed because CzuwanieNumerka adds the slash before the API path itself.
        val adres = serwer.url("/").toString().trimEnd('/')
        most.zacznijCzuwanie("""{"token":"t-czuw","numer":12,"lokal":"Bistro","adres":"$adres"}""")
        // idle runs anything the bridge call posted to the main thread before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Android uruchamia usluge, o ktora prosi aplikacja.
        Robolectric.buildService(CzuwanieNumerka::class.java, shadowOf(aplikacja).nextStartedService)
            .create().startCommand(0, 1)

        // czekaj spins the main looper until the background poll's answer has been handled and the
        // alarm notification exists.
        czekaj { powiadomienia.getNotification(SygnalNumerka.idPowiadomienia(12)) != null }
        // The first request is the poll. substringBeforeLast drops the HTTP version from the
        // request line.
        assertEquals("GET /api/numerki/sledz/t-czuw", serwer.takeRequest().requestLine.substringBeforeLast(' '))
        // The second request is the delivery report, which carries droga "czuwanie" and echoes
        // back the server's gotoweAt.
        val meldunek = serwer.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/numerki/sledz/t-czuw/doreczone", meldunek.path)
        val cialo = JSONObject(meldunek.body.readUtf8())
        assertEquals("czuwanie", cialo.getString("droga"))
        assertEquals(1_765_800_000_000, cialo.getLong("gotoweAt"))

        // Kolejne pytanie z tym samym gotoweAt nie dzwoni drugi raz.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Advancing five seconds fires exactly one more poll. No report follows within 300 ms
        // because gotoweAt did not change.
        assertEquals("GET", serwer.takeRequest(5, TimeUnit.SECONDS)!!.method)
        assertNull(serwer.takeRequest(300, TimeUnit.MILLISECONDS))

        // With gotoweAt null after an alarm, the next poll withdraws the alarm and its
        // notification disappears.
        gotoweAt = null
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        czekaj { powiadomienia.getNotification(SygnalNumerka.idPowiadomienia(12)) == null }

        // A 404 makes the service clear the preferences and stop itself; nextStoppedService
        // confirms the stop.
        znany = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        czekaj { !CzuwanieNumerka.trwaCzuwanie(aplikacja) }
        assertNotNull(shadowOf(aplikacja).nextStoppedService)
        assertFalse(CzuwanieNumerka.trwaCzuwanie(aplikacja))
    }
}
