/*
 * Robolectric tests of SygnalNumerka.gotowy. They check when it takes over the screen with the
 * alarm, when it only posts a notification, how it ignores repeats of the same ready cycle, and
 * how it reports delivery to the server and retries. pelnyEkranDozwolony swaps
 * NotificationManager's static service for a proxy through reflection. The @After method puts null
 * back, so later tests get the default service again.
 */
package pl.talvivel.klient

import android.app.INotificationManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SygnalNumerkaTest {

    private val aplikacja = RuntimeEnvironment.getApplication()
    private val powiadomienia = shadowOf(aplikacja.getSystemService(NotificationManager::class.java))
    private val uruchomione = shadowOf(aplikacja)

    /**
     * True only when the next started activity is AlarmNumerka. Reading it also consumes that
     * entry.
     */
    private fun ekranAlarmu() = uruchomione.nextStartedActivity?.component?.className == AlarmNumerka::class.java.name

    /** Android 14+: czy uzytkownik pozwala na pelny ekran (Robolectric odpowiada zawsze "nie"). */
    private fun pelnyEkranDozwolony() {
        // The proxy answers only canUseFullScreenIntent, and answers true. Any other call throws
        // with the method's name, so an unexpected use shows up at once.
        val usluga = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationManager::class.java)) { _, metoda, _ ->
            if (metoda.name == "canUseFullScreenIntent") true else throw UnsupportedOperationException(metoda.name)
        }
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", usluga)
    }

    @Test
    fun dzwoniRazNaCyklIPrzejmujeEkranTylkoGdyWolno() {
        // A set-up MainActivity puts the app in front.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        uruchomione.clearNextStartedActivities()
        SygnalNumerka.gotowy(aplikacja, "t-a", 21, "Bistro", "czuwanie", 2_000)
        assertTrue("aplikacja na wierzchu: ekran alarmu", ekranAlarmu())

        // Ten sam cykl (tez inna droga) ani starszy gotoweAt tokenu nie dzwonia.
        SygnalNumerka.anulujPowiadomienie(aplikacja, 21)
        SygnalNumerka.gotowy(aplikacja, "t-a", 21, "Bistro", "czuwanie", 2_000)
        SygnalNumerka.gotowy(aplikacja, "fcm-bez-czuwania:Bistro|21", 21, "Bistro", "fcm", 2_000)
        SygnalNumerka.gotowy(aplikacja, "t-a", 21, "Bistro", "czuwanie", 1_000)
        // Zero notifications and no started activity show that none of the three calls rang.
        assertEquals(0, powiadomienia.size())
        assertNull(uruchomione.nextStartedActivity)

        aplikacjaWTle()
        uruchomione.clearNextStartedActivities()
        // A locked keyguard plus full-screen permission let the alarm screen open even while the
        // app is in the background.
        shadowOf(aplikacja.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        pelnyEkranDozwolony()
        SygnalNumerka.gotowy(aplikacja, "t-b", 22, "Bistro", "czuwanie", 2_000)
        assertTrue("zablokowany ekran z pelnym ekranem: ekran alarmu", ekranAlarmu())

        shadowOf(aplikacja.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        // Unlocked and in the background: only a notification is posted, and FLAG_INSISTENT makes
        // its sound repeat until the user responds.
        SygnalNumerka.gotowy(aplikacja, "t-c", 23, "Bistro", "czuwanie", 2_000)
        assertNull(uruchomione.nextStartedActivity)
        val powiadomienie = powiadomienia.getNotification(SygnalNumerka.idPowiadomienia(23))
        assertTrue(powiadomienie.flags and Notification.FLAG_INSISTENT != 0)
    }

    @After
    fun przywroc() = ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", null)

    @Test
    fun meldunekPrzyjetyKonczonyAlbo500Ponawiany() {
        // gotoweAt 1..5 dostaje: 200, nieaktualny, 400, 404, a 5 najpierw 500, potem 200.
        val proby = java.util.concurrent.ConcurrentHashMap<Long, Int>()
        val serwer = MockWebServer()
        serwer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The report body's gotoweAt picks the scripted answer. proby counts attempts per
                // value across server threads.
                val gotoweAt = JSONObject(request.body.readUtf8()).getLong("gotoweAt")
                // merge returns the updated count: 1 on the first attempt for a value, 2 on the
                // second.
                val proba = proby.merge(gotoweAt, 1, Int::plus)!!
                return when {
                    gotoweAt == 2L -> MockResponse().setBody("""{"nieaktualny":true}""")
                    gotoweAt == 3L -> MockResponse().setResponseCode(400)
                    gotoweAt == 4L -> MockResponse().setResponseCode(404)
                    gotoweAt == 5L && proba == 1 -> MockResponse().setResponseCode(500)
                    else -> MockResponse().setBody("""{"nieaktualny":false}""")
                }
            }
        }
        // A non-zero alarm volume is needed for any report to be sent.
        glosnyAlarm(aplikacja)
        // Sends the app to the background before the alarms are raised.
        aplikacjaWTle()
        CzuwanieNumerka.zacznij(aplikacja, "t-m", 30, "Bistro", serwer.url("/").toString().trimEnd('/'))

        // Token bez czuwania nie melduje.
        SygnalNumerka.gotowy(aplikacja, "t-obcy", 29, "Bistro", "fcm", 9)
        // Five cycles for t-m. t-obcy above has no matching czuwanie and reports nothing.
        for (gotoweAt in 1L..5L) SygnalNumerka.gotowy(aplikacja, "t-m", 30, "Bistro", "czuwanie", gotoweAt)

        // Six requests are expected: one for each gotoweAt plus the retry of 5 after its 500. The
        // stale answer, the 400 and the 404 are not retried.
        repeat(6) { serwer.takeRequest(10, TimeUnit.SECONDS)!! }
        // An extra wait catches any unexpected further retry before the counts are compared.
        Thread.sleep(500)
        assertEquals(mapOf(1L to 1, 2L to 1, 3L to 1, 4L to 1, 5L to 2), proby.toMap())
        assertEquals(6, serwer.requestCount)
        CzuwanieNumerka.zakoncz(aplikacja)
        serwer.shutdown()
    }
}
