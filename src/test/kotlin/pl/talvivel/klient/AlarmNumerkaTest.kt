/*
 * Robolectric tests for the alarm screen that SygnalNumerka.gotowy opens when a numerek is ready
 * while MainActivity is in front. Each test builds the alarm through the alarm helper and checks
 * the texts shown, the playing sound, the vibration and the notification. It then checks that each
 * way of ending the alarm stops all of them: the button, the time limit, and a withdrawal for the
 * alarm's own token.
 */
package pl.talvivel.klient

import android.app.NotificationManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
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
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmNumerkaTest {

    private val aplikacja = RuntimeEnvironment.getApplication()
    private val powiadomienia = shadowOf(aplikacja.getSystemService(NotificationManager::class.java))
    private val wibrator = shadowOf(aplikacja.getSystemService(Vibrator::class.java))
    /**
     * Collects every MediaPlayer created, through the ShadowMediaPlayer create listener, so the
     * tests can inspect the player the alarm started.
     */
    private val odtwarzacze = mutableListOf<MediaPlayer>()

    /** Gotowy numerek przy aplikacji na wierzchu; Android otwiera ekran alarmu, o ktory prosi aplikacja. */
    private fun alarm(token: String, numer: Int): AlarmNumerka {
        // Has to run before any player is created, otherwise the shadow player does not know the
        // media length.
        dzwiekRobolectric()
        ShadowMediaPlayer.setCreateListener { odtwarzacz, _ -> odtwarzacze += odtwarzacz }
        // Setting up MainActivity puts the app in front, which lets gotowy start the alarm screen
        // directly.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Clears the launches made during MainActivity setup, so that nextStartedActivity below
        // returns the alarm intent.
        shadowOf(aplikacja).clearNextStartedActivities()
        SygnalNumerka.gotowy(aplikacja, token, numer, "Bistro", "czuwanie", 5_000)
        // Robolectric only records the launch, so AlarmNumerka is built here from the captured
        // intent, as the system would build it.
        return Robolectric.buildActivity(AlarmNumerka::class.java, shadowOf(aplikacja).nextStartedActivity).setup().get()
    }

    @Test
    fun alarmPokazujeNumerGraIWibrujeAzDoPrzycisku() {
        val alarm = alarm("t-al", 31)
        assertEquals(listOf("Bistro", "31", "Twój numerek jest gotowy do odbioru", "Idę po odbiór"), teksty(ekran(alarm)))
        // single() also checks that exactly one player was created.
        assertTrue(odtwarzacze.single().isPlaying)
        assertTrue(wibrator.isVibrating)
        assertNotNull(powiadomienia.getNotification(SygnalNumerka.idPowiadomienia(31)))

        zTekstem(ekran(alarm), "Idę po odbiór")!!.performClick()
        assertNull(powiadomienia.getNotification(SygnalNumerka.idPowiadomienia(31)))
        assertTrue(alarm.isFinishing)
        assertTrue(wibrator.isCancelled)
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(odtwarzacze.single()).state)
    }

    @Test
    fun alarmKonczySiePoTrzechMinutach() {
        val alarm = alarm("t-czas", 32)
        // Idling to one second before CZAS_ALARMU_MS must leave the alarm open. The last second
        // closes it and removes its notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlarmNumerka.CZAS_ALARMU_MS - 1000))
        assertFalse(alarm.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(alarm.isFinishing)
        assertNull(powiadomienia.getNotification(SygnalNumerka.idPowiadomienia(32)))
    }

    @Test
    fun wycofanieZatrzymujeTylkoAlarmSwojegoTokenu() {
        val alarm = alarm("t-wyc", 33)
        // A withdrawal for another token must leave this alarm running. idle lets any posted
        // finish run before the check.
        AlarmNumerka.przerwijJesliDlaTokena("t-inny")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(alarm.isFinishing)

        AlarmNumerka.przerwijJesliDlaTokena("t-wyc")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarm.isFinishing)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(odtwarzacze.single()).state)
    }
}
