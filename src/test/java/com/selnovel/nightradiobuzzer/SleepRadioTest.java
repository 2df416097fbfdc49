/*
 * Checks timed sleep playback and unlimited playback of an internet radio, started from the More
 * window, from the main screen's favourite button or directly on PlayerService, and stopped by a
 * timer, the notification, a button or a phone call. Before each test the radio list is replaced
 * by a single item, Local, whose stream list points at a StreamServer on this machine.
 * ShadowMediaPlayer is told that the stream lasts 600000 ms, ten minutes, so playback never stops
 * merely because the stream ended. Robolectric records service starts but does not run them, so
 * runStartedService hands the recorded intent to the bound service. idleFor moves the main
 * looper's clock ahead so that minute-long timers fire without real waiting.
 */
package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.media.AndroidMediaPlayer;
import com.selnovel.nightradiobuzzer.service.PlayerService;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SleepRadioTest {

    private final NBApplication app = (NBApplication) RuntimeEnvironment.getApplication();
    private final DataProvider dp = app.getDataProvider();
    private final PropertyProvider prefs = PropertyProvider.getProvider(app);
    /**
     * Created anew for each test in device() and closed in close().
     */
    private StreamServer server;
    private PlayerService service;

    @Before
    public void device() throws Exception {
        Device.newProcess();
        Device.network(ConnectivityManager.TYPE_WIFI);
        server = new StreamServer();
        server.playable(app, 600000);
        // All existing items are deleted first, so Local is the only entry and index 0 of
        // getRadioSleepItems in every test.
        for (RadioSleepItem r : dp.getRadioSleepItems()) dp.deleteRadioSleepItem(r.ID);
        RadioSleepItem local = new RadioSleepItem();
        local.Label = "Local";
        local.Stream = server.url("/radio.pls");
        local.StreamPlayer = 1;
        // One minute is the sleep limit that the tests pass with 61 s of looper time.
        local.Minutes = 1;
        dp.addNewRadioSleepItem(local);
        service = Device.bindPlayerService();
    }

    @After
    public void close() {
        server.close();
    }


    /** The system runs the start that the app asked for on the bound service. */
    private void runStartedService() throws InterruptedException {
        Intent start = null;
        // Tries up to 200 times with 10 ms sleeps, about 2 s. getNextStartedService removes each
        // intent it returns, so recorded starts without the RADIO_SLEEP_ITEM extra are consumed
        // and skipped.
        for (int i = 0; i < 200 && (start == null || !start.hasExtra("RADIO_SLEEP_ITEM")); i++) {
            Thread.sleep(10);
            start = shadowOf(app).getNextStartedService();
        }
        // Flags 0 and start id 1 are passed, the values the tests also use when they start the
        // service directly.
        service.onStartCommand(start, 0, 1);
    }

    private Button button(MoreActivity more, int id) {
        // The first child of contentHolder is the radio panel, and the buttons are searched for
        // inside that panel only, not in the whole window.
        return (Button) ((ViewGroup) more.findViewById(R.id.contentHolder)).getChildAt(0).findViewById(id);
    }

    /** The text is drawn whole on one line of its view. */
    private static boolean readable(TextView v) {
        // The drawn width of the first line is compared with the room between the view's paddings;
        // getLayout is non-null only after the view has been laid out.
        return v.getLayout() != null && v.getLayout().getLineCount() == 1 && v.getText().length() > 0
                && v.getLayout().getLineWidth(0) <= v.getWidth() - v.getTotalPaddingLeft() - v.getTotalPaddingRight();
    }

    /**
     * NATIVE graphics mode gives real text measurement, which readable needs to judge whether a
     * line fits.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moreWindowSleepPlaysWithTimerAndStopsByItself() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button sleep = button(more, R.id.button);
        Device.waitFor(sleep::isEnabled);
        // The sleep label carries the item's one minute.
        assertEquals(app.getString(R.string.lblSleepTemplate, 1), sleep.getText().toString());
        TextView station = (TextView) ((Spinner) more.findViewById(R.id.spData)).getSelectedView();
        assertEquals("Local", station.getText().toString());
        // The station name, the sleep button and the play button must each fit on one line of
        // their view.
        assertTrue(readable(station) && readable(sleep) && readable(button(more, R.id.button2)));
        sleep.performClick();
        runStartedService();
        Device.waitFor(service::isSleepModePlaying);
        Device.waitFor(() -> app.getString(R.string.lblStop).equals(sleep.getText().toString()));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Local", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.lblStop), n.actions[0].title.toString());

        // 61 s passes the one-minute timer while the 600 s stream is still running, so only the
        // timer can have stopped playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(service.isPlaying());
    }

    @Test
    public void playWithoutLimitStopsFromNotificationAndMoreWindow() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button play = button(more, R.id.button2);
        Device.waitFor(play::isEnabled);
        play.performClick();
        runStartedService();
        Device.waitFor(service::isPlaying);
        // Five minutes of looper time pass with no limit set; the stream lasts ten, so playback
        // must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(service.isPlaying());
        app.sendBroadcast(new Intent(PlayerService.STOP)); // what the notification's Stop sends
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());

        // The play button has to be enabled again after the broadcast stop before it can start a
        // new playback.
        Device.waitFor(() -> play.isEnabled());
        play.performClick();
        runStartedService();
        Device.waitFor(() -> service.isPlaying() && app.getString(R.string.lblStop).equals(play.getText().toString()));
        // A second click on the same button, now labelled Stop, must end playback.
        play.performClick();
        Device.waitFor(() -> !service.isPlaying());
    }

    @Test
    public void droppedStreamIsRestarted() throws Exception {
        // Registers the stream again at 3000 ms, replacing the ten minutes set in device(), as the
        // stop after 4 s of looper time shows.
        server.playable(app, 3000);
        service.onStartCommand(new Intent(app, PlayerService.class).putExtra("RADIO_SLEEP_ITEM", dp.getRadioSleepItems().get(0)), 0, 1);
        Device.waitFor(service::isPlaying);
        // The short real sleep lets the start finish on its own thread before the clock is moved.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(service.isPlaying());
        // four checks five seconds apart find it stopped; the fourth restarts it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16500));
        // The two jumps add up to 4000 + 16500 = 20500 ms, just past four five-second intervals of
        // 20000 ms, so playback must be running again.
        assertTrue(service.isPlaying());
    }

    @Test
    public void destroyedServiceLeavesNoTimerToStopTheNextPlayback() throws Exception {
        RadioSleepItem item = dp.getRadioSleepItems().get(0);
        service.onStartCommand(new Intent(app, PlayerService.class).putExtra("RADIO_SLEEP_ITEM", item), 0, 1);
        Device.waitFor(service::isSleepModePlaying);
        Thread.sleep(200); // the start finishes with its timer set
        // The first service is destroyed while its one-minute timer is still pending.
        service.onDestroy();
        PlayerService next = Device.bindPlayerService();
        // Minutes 0 starts the next playback without a limit, so a stop within the next 61 s could
        // only come from the destroyed service's timer.
        item.Minutes = 0;
        next.onStartCommand(new Intent(app, PlayerService.class).putExtra("RADIO_SLEEP_ITEM", item), 0, 1);
        Device.waitFor(next::isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(next.isPlaying());
    }

    @Test
    public void playerPreparesAgainAfterAFailedStart() throws Exception {
        // Works on the AndroidMediaPlayer singleton directly, without PlayerService.
        AndroidMediaPlayer player = AndroidMediaPlayer.getInstance(app);
        player.setLocation(server.url("/radio.pls"));
        assertTrue(player.start());
        // After a good start and a stop, the next start has to prepare the player again.
        player.stop();
        // As on a device, a call in the wrong state puts the player into its error state.
        shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getStaticField(AndroidMediaPlayer.class, "mPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        DataSource stream = DataSource.toDataSource(server.url("/stream.mp3"));
        // Registering an IOException for the stream URL makes the shadow player fail on that
        // source, so start must return false.
        ShadowMediaPlayer.addException(stream, new java.io.IOException("Network is unreachable"));
        assertFalse(player.start());
        ShadowMediaPlayer.resetStaticState(); // the network is back
        // resetStaticState clears every registered exception and media info, including the one
        // from device(), so the stream gets media info again before the retry.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(600000, 0));
        assertTrue(player.start());
    }

    @Test
    public void favouriteButtonPlaysStopsAndRefusesOffWifi() throws Exception {
        long fav = dp.getRadioSleepItems().get(0).ID;
        // Local is made the favourite before the main screen is built, and the favourite button
        // must then be visible.
        prefs.setProperty(R.string.PREF_FAV_SLEEP_ITEM_ID, fav);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View favButton = main.findViewById(R.id.ibLight);
        assertEquals(android.view.View.VISIBLE, favButton.getVisibility());

        // A long click plays the favourite without a limit; three minutes later it must still be
        // playing.
        favButton.performLongClick();
        runStartedService();
        Device.waitFor(() -> service.isPlaying() && favButton.isEnabled());
        assertEquals(app.getString(R.string.txtRadioStartedNoLimit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(service.isPlaying());
        // A short click while playing stops at once, before any looper idle.
        favButton.performClick();
        assertFalse(service.isPlaying());

        // A short click while stopped starts the favourite with its one-minute limit, and the
        // toast names that minute.
        favButton.performClick();
        runStartedService();
        Device.waitFor(() -> service.isPlaying() && favButton.isEnabled());
        assertEquals(app.getString(R.string.txtRadioWillPlayNext, 1), ShadowToast.getTextOfLatestToast());
        favButton.performClick();

        // On mobile data the click is refused with the no-Wi-Fi toast, and the queue of recorded
        // service starts must be empty, so neither this click nor the previous stop asked for one.
        Device.network(ConnectivityManager.TYPE_MOBILE);
        favButton.performClick();
        assertEquals(app.getString(R.string.txtNoWifiConnection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void callsPauseResumeAndStopPlayback() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        service.onStartCommand(new Intent(app, PlayerService.class).putExtra("RADIO_SLEEP_ITEM", dp.getRadioSleepItems().get(0)), 0, 1);
        Device.waitFor(service::isPlaying);
        Thread.sleep(200); // the start finishes before the call comes
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        // Ringing pauses playback at once.
        assertFalse(service.isPlaying());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
        // Going back to idle resumes playback.
        Device.waitFor(service::isPlaying);
        Thread.sleep(200);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        // A call that is answered, ringing then off-hook then idle, must leave playback stopped
        // instead of resuming it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
        // The 300 ms sleep and the idle give any resume from another thread time to post and run,
        // so the final false is not just an early read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moreWindowListsAlarmAndWarningsAndClosesWhenEmpty() throws Exception {
        // With no radio items left, the first panel of the More window is the alarm.
        for (RadioSleepItem r : dp.getRadioSleepItems()) dp.deleteRadioSleepItem(r.ID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ibErrors).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // These are stored before the More window is built from the intent, so the window it
        // builds includes the warnings they allow.
        prefs.setProperty(R.string.PREF_VISIBLE_NOTIFICATIONS, "1");
        prefs.setProperty(R.string.PREF_VISIBLE_NOTIFICATIONS_NOWIFI, true);
        prefs.setProperty(R.string.PREF_VISIBLE_NOTIFICATIONS_NOELE, true);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup holder = (ViewGroup) more.findViewById(R.id.contentHolder);
        // Three panels: the alarm, the no-Wi-Fi warning and the one tied to
        // PREF_VISIBLE_NOTIFICATIONS_NOELE.
        assertEquals(3, holder.getChildCount());
        assertEquals("BBC Radio 3 WorkDays alarm", ((TextView) holder.getChildAt(0).findViewById(R.id.tvMainText)).getText().toString());
        assertEquals(app.getString(R.string.txtNoWifiConnection), ((TextView) holder.getChildAt(1).findViewById(R.id.tvMainText)).getText().toString());
        assertTrue(readable((TextView) holder.getChildAt(0).findViewById(R.id.button)));

        // Each click on the first panel's button dismisses it and the next panel moves up: the
        // visible-notifications string becomes empty, then the no-Wi-Fi flag turns false, then the
        // last flag turns false, and with nothing left the window finishes.
        holder.getChildAt(0).findViewById(R.id.button).performClick();
        assertEquals("", prefs.getString(R.string.PREF_VISIBLE_NOTIFICATIONS, null));
        holder.getChildAt(0).findViewById(R.id.button).performClick();
        assertFalse(prefs.getBoolean(R.string.PREF_VISIBLE_NOTIFICATIONS_NOWIFI, true));
        assertFalse(more.isFinishing());
        holder.getChildAt(0).findViewById(R.id.button).performClick();
        assertFalse(prefs.getBoolean(R.string.PREF_VISIBLE_NOTIFICATIONS_NOELE, true));
        assertTrue(more.isFinishing());

        // Opened without the errors intent and with nothing to show, the window finishes at once
        // with the nothing-to-show toast.
        more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertTrue(more.isFinishing());
        assertEquals(app.getString(R.string.txtNothingToShow), ShadowToast.getTextOfLatestToast());
    }
}
