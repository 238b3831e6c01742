/*
 * Drives MainActivity end to end through Robolectric against real local servers. A JDK HttpServer
 * on a free loopback port serves the Atom feed from the /atom.xml resource and a JSON version
 * answer, and GreenMail receives SMTP on a dynamic port. setUp points the feed_url, vpath and
 * mail_server preferences at these servers, so the app's feed, update and mail code make real
 * network calls. Background threads run for real while the paused main looper is advanced by hand,
 * so tests poll with waitFor instead of assuming a step has finished. The static feed, version and
 * held let a test change the server's answers between steps.
 */
package com.evtevel.zetu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evtevel.zetu.R;
import com.evtevel.zetu.model.Data;
import com.evtevel.zetu.updater.Update;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * each feature from MainActivity's start, against a feed and update server and an SMTP server on loopback
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static HttpServer server;
    static String base;
    /**
     * volatile because server threads read these while the test thread changes them between steps.
     */
    static volatile String feed, version;
    /**
     * Feed requests wait on this latch: a count of 0 lets them through, and a test sets a count of
     * 1 to keep a load open until it calls countDown.
     */
    static volatile CountDownLatch held = new CountDownLatch(0);
    /**
     * Query strings of feed requests in arrival order; thread-safe because handler threads add to
     * it while tests read it.
     */
    static final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * A fresh server for each test, started in setUp and stopped in tearDown.
     */
    GreenMail mail;
    Application app;
    SharedPreferences prefs;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 asks the system for a free port, which is then read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = "";
            // Feed requests record their query and may block on held; any path other than these
            // two gets an empty body and so a 404.
            if (path.equals("/atom.xml")) {
                queries.add(ex.getRequestURI().getQuery());
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                body = feed;
            } else if (path.equals("/app.json")) {
                body = "{\"version\":\"" + version + "\",\"path\":\"" + base + "/zetu.apk\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body becomes a 404 with length -1, meaning no body;
            // unreadableFeedOffersRetry relies on this failure.
            ex.sendResponseHeaders(bytes.length == 0 ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        // A cached thread pool, so a feed request held on the latch cannot block the version
        // request or a second feed request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Before
    public void setUp() {
        InputStream in = MainActivityTest.class.getResourceAsStream("/atom.xml");
        // Reset before every test because some tests rewrite feed; version 2 is the answer under
        // which no update is offered.
        feed = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        version = "2";
        queries.clear();
        // A dynamic port avoids clashes with the fixed SMTP test port.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit is synchronous, so the activity created next already sees these servers.
        prefs.edit().putString("feed_url", base + "/atom.xml").putString("vpath", base + "/app.json")
                .putString("mail_server", "127.0.0.1:" + mail.getSmtp().getPort()).commit();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    /**
     * Alternates advancing the main looper by 20 ms with a real 20 ms sleep, so background threads
     * and the callbacks they post both make progress. After 500 rounds, about 10 seconds, it stops
     * and the final assert fails.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    static RecyclerView list(MainActivity a) {
        return a.findViewById(R.id.recycler_view);
    }

    /**
     * Loaded means the adapter shows the feed's 3 entries, at least one feed query has arrived and
     * refreshing has stopped; checking only the count could pass on a list left over from before.
     */
    static MainActivity loaded(final MainActivity a) throws Exception {
        waitFor(() -> list(a) != null && list(a).getAdapter().getItemCount() == 3 && !queries.isEmpty()
                && !((android.support.v4.widget.SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        return a;
    }

    /**
     * The search box is the action view of the toolbar's search menu item.
     */
    static SearchView search(MainActivity a) {
        return (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Runs pending main-thread work first, then returns the text of the last snackbar found in the
     * coordinator, or null when none is showing.
     */
    static String snack(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        String text = null;
        ViewGroup coordinator = a.findViewById(R.id.coordinator);
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            TextView t = coordinator.getChildAt(i).findViewById(android.support.design.R.id.snackbar_text);
            if (t != null) text = t.getText().toString();
        }
        return text;
    }

    static void clickSnackAction(MainActivity a) {
        ViewGroup coordinator = a.findViewById(R.id.coordinator);
        // Uses the coordinator's last child, so call it only while a snackbar with an action is
        // showing.
        coordinator.getChildAt(coordinator.getChildCount() - 1).findViewById(android.support.design.R.id.snackbar_action).performClick();
    }

    /**
     * Today shifted by offset days as yyyy-MM-dd, matching the date bounds in feed queries; for
     * example day(-60) is sixty days back.
     */
    static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Intent next() {
        // Pops the next intent the app started, so each call consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listsTheFeedAndOpensAStory() throws Exception {
        MainActivity a = loaded(start());
        // The first page asks for up to 200 posts published from midnight day(-60) to the end of
        // today, ordered by publish date.
        assertEquals("max-results=200&published-min=" + day(-60) + "T00:00:00&published-max=" + day(0)
                + "T23:59:59&orderby=published", queries.get(0));
        RecyclerView rv = list(a);
        // Lays the list out by hand so its row views exist to inspect.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 1600);
        View row = rv.getChildAt(0);
        assertEquals("Safari ya Mombasa", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("S", ((TextView) row.findViewById(R.id.icon)).getText().toString());
        assertEquals("2026-12-01", ((TextView) row.findViewById(R.id.timestamp)).getText().toString());
        String hint = ((TextView) row.findViewById(R.id.hint)).getText().toString();
        // Hints are cut to exactly 100 characters from the start of the story text.
        assertEquals(100, hint.length());
        assertTrue(hint.startsWith("Tulianza safari"));

        // An icon tap goes through onIconClicked and must open Reader just as a row tap does.
        row.findViewById(R.id.icon).performClick();
        Intent read = next();
        Data story = (Data) read.getSerializableExtra("zetu");
        assertEquals(Reader.class.getName(), read.getComponent().getClassName());
        assertEquals(101, story.getId());
        assertEquals("http://127.0.0.1:8000/a.png", story.getPicture());
        // The main list marks a story read before passing it on.
        assertTrue(story.isRead());
        Reader reader = Robolectric.buildActivity(Reader.class, read).setup().get();
        // Reader renders the HTML body, so its plain text contains the story words.
        assertTrue(((TextView) reader.findViewById(R.id.rstory)).getText().toString().contains("pwani"));
    }

    @Test
    public void unreadableFeedOffersRetry() throws Exception {
        // /missing answers 404, so the first load fails and a snackbar offers a retry.
        prefs.edit().putString("feed_url", base + "/missing").commit();
        final MainActivity a = start();
        waitFor(() -> "Oops! check Internet connection".equals(snack(a)));
        prefs.edit().putString("feed_url", base + "/atom.xml").commit();
        // Retry reloads from feed_url as it stands now, so restoring it first lets the load
        // succeed.
        clickSnackAction(a);
        loaded(a);
    }

    @Test
    public void aLoadChangesTheListOnlyOnTheMainThread() throws Exception {
        MainActivity a = loaded(start());
        SearchView search = search(a);
        // Filters the list to one row; the coming refresh must not replace it from the load
        // thread.
        search.setQuery("BARUA", false);
        // Holds the next feed response so the load is still in flight after the looper has been
        // idled.
        held = new CountDownLatch(1);
        a.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        held.countDown();
        // the load is done once its answer waits for the main thread; till that runs, the list stays as shown
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Waits in real time until the load posts its result, without running that result.
            Thread.sleep(10);
        }
        // Still 1: the answer is queued on the main looper but not yet applied.
        assertEquals(1, list(a).getAdapter().getItemCount());
        loaded(a);
    }

    @Test
    public void pagesBackUntilPartOneAndHome() throws Exception {
        MainActivity a = loaded(start());
        View nxt = a.findViewById(R.id.nxt), prev = a.findViewById(R.id.prev);
        // Previous is hidden on the first page.
        assertEquals(View.GONE, prev.getVisibility());
        // Renames an entry so the older page holds a "PART 1" title, which is expected to hide
        // next.
        feed = feed.replace("Usiku wa giza", "mkwe wangu ~ PART 1");
        queries.clear();
        nxt.performClick();
        loaded(a);
        // Next moves the window back 60 days, from day(-120) to day(-60).
        assertTrue(queries.get(0).contains("published-min=" + day(-120) + "T00:00:00&published-max=" + day(-60)));
        assertEquals(View.GONE, nxt.getVisibility());
        assertEquals(View.VISIBLE, prev.getVisibility());

        queries.clear();
        // Home goes back to the newest 60-day window and hides previous again.
        shadowOf(a).clickMenuItem(R.id.action_home);
        loaded(a);
        assertTrue(queries.get(0).contains("published-min=" + day(-60) + "T00:00:00&published-max=" + day(0)));
        assertEquals(View.GONE, prev.getVisibility());
    }

    @Test
    public void searchFiltersByTitle() throws Exception {
        MainActivity a = loaded(start());
        SearchView search = search(a);
        search.setQuery("BARUA", false);
        // An upper-case query still finds one title, so matching ignores case.
        assertEquals(1, list(a).getAdapter().getItemCount());
        // An empty query restores all 3 rows.
        search.setQuery("", false);
        assertEquals(3, list(a).getAdapter().getItemCount());
        // Submitting filters as well; "ya" matches one title only.
        search.setQuery("ya", true);
        assertEquals(1, list(a).getAdapter().getItemCount());
    }

    @Test
    public void lockAsksForThePassword() throws Exception {
        MainActivity a = loaded(start());
        shadowOf(a).clickMenuItem(R.id.action_lock);
        // With enable_password off, the lock only explains how to turn it on.
        assertEquals("enable password in settings to lock", snack(a));

        prefs.edit().putBoolean("enable_password", true).commit();
        // With it on, a password screen is shown, and it stays until the right password is
        // entered.
        shadowOf(a).clickMenuItem(R.id.action_lock);
        EditText pwd = a.findViewById(R.id.etPassword);
        a.findViewById(R.id.unlock).performClick();
        // An empty password is refused before it is compared.
        assertEquals("password should not be empty", ShadowToast.getTextOfLatestToast());
        pwd.setText("4321");
        a.findViewById(R.id.unlock).performClick();
        assertEquals("password incorrect retry!", ShadowToast.getTextOfLatestToast());
        pwd.setText("1234");
        a.findViewById(R.id.unlock).performClick();
        loaded(a);

        // With enable_password still on, a newly started activity opens on the password screen.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNotNull(start().findViewById(R.id.etPassword));
    }

    /**
     * Types into the custom view of the latest AlertDialog, presses its positive button and runs
     * the resulting main-thread work.
     */
    EditText dialogInput(String typed) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        input.setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return input;
    }

    @Test
    public void forgotPasswordMailsANewOne() throws Exception {
        prefs.edit().putBoolean("enable_password", true).commit();
        MainActivity a = loaded(start());
        shadowOf(a).clickMenuItem(R.id.action_lock);
        a.findViewById(R.id.forgot).performClick();
        // An invalid address is refused with a toast and user_mail keeps its default.
        dialogInput("not an address");
        assertEquals("please provide valid email", ShadowToast.getTextOfLatestToast());
        assertEquals("user@email.com", prefs.getString("user_mail", "user@email.com"));

        a.findViewById(R.id.forgot).performClick();
        // A valid address is saved and the password is mailed to it.
        dialogInput("reader@mail.example");
        waitFor(() -> mail.getReceivedMessages().length == 1);
        assertEquals("reader@mail.example", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // The body carries the stored user_pass.
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("PASSWORD: " + prefs.getString("user_pass", "")));
        waitFor(() -> "Password successfully sent".equals(ShadowToast.getTextOfLatestToast()));

        // A second tap mails again without asking, using the address saved before.
        a.findViewById(R.id.forgot).performClick();
        waitFor(() -> mail.getReceivedMessages().length == 2);
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[1]).contains("PASSWORD: " + prefs.getString("user_pass", "")));
    }

    @Test
    public void offlineListsStoriesRead() throws Exception {
        MainActivity a = loaded(start());
        shadowOf(a).clickMenuItem(R.id.action_offline);
        // The offline menu refuses while read_offline is off, and also when nothing is saved yet.
        assertTrue(snack(a).startsWith("enable offline mode"));
        prefs.edit().putBoolean("read_offline", true).commit();
        shadowOf(a).clickMenuItem(R.id.action_offline);
        assertTrue(snack(a).startsWith("no saved stories"));

        // Opening Reader with the setting on saves the story at position 1.
        a.onStoryRowClicked(1);
        Robolectric.buildActivity(Reader.class, next()).setup();
        shadowOf(a).clickMenuItem(R.id.action_offline);
        Intent offline = next();
        assertEquals(Offline.class.getName(), offline.getComponent().getClassName());
        Offline o = Robolectric.buildActivity(Offline.class, offline).setup().get();
        // The offline list reopens that saved story in Reader with its full HTML body.
        o.onStoryRowClicked(0);
        Reader reader = Robolectric.buildActivity(Reader.class, next()).setup().get();
        assertEquals("Barua kwa mama", ((TextView) reader.findViewById(R.id.rtitle)).getText().toString());
        assertTrue(((TextView) reader.findViewById(R.id.rstory)).getText().toString().contains("mjini"));
    }

    void fill(WritePost form, String first, String second) {
        ((EditText) form.findViewById(R.id.first)).setText(first);
        ((EditText) form.findViewById(R.id.second)).setText(second);
        // Fills both fields of a form and taps send.
        form.findViewById(R.id.send).performClick();
    }

    @Test
    public void writePostAndChatAreMailed() throws Exception {
        MainActivity a = loaded(start());
        a.findViewById(R.id.writeb).performClick();
        WritePost post = Robolectric.buildActivity(WritePost.class, next()).setup().get();
        // An empty second field is refused before any mail is sent.
        fill(post, "Safari", "");
        assertEquals("fill in all fields", ShadowToast.getTextOfLatestToast());
        fill(post, "Safari", "Hadithi yangu");
        waitFor(() -> mail.getReceivedMessages().length == 1);
        // The subject is the form's prefix followed by the first field.
        assertEquals("New story: Safari", mail.getReceivedMessages()[0].getSubject());
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("Hadithi yangu"));

        shadowOf(a).clickMenuItem(R.id.action_chat);
        Intent chat = next();
        assertEquals(ChatForm.class.getName(), chat.getComponent().getClassName());
        // ChatForm goes through the same send path with its own subject prefix.
        fill(Robolectric.buildActivity(ChatForm.class, chat).setup().get(), "Juma", "Habari");
        waitFor(() -> mail.getReceivedMessages().length == 2);
        assertEquals("Chat from Juma", mail.getReceivedMessages()[1].getSubject());
        // Both forms mail the app's own address.
        assertEquals(app.getString(R.string.app_mail), mail.getReceivedMessages()[1].getAllRecipients()[0].toString());
    }

    @Test
    public void settingsAndShare() throws Exception {
        MainActivity a = loaded(start());
        shadowOf(a).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next()).setup().get();
        // These keys must exist on the settings screen, since other screens read them.
        for (String key : new String[]{"enable_password", "user_pass", "user_mail", "read_offline"}) {
            assertNotNull(settings.findPreference(key));
        }
        shadowOf(a).clickMenuItem(R.id.action_share);
        // Share starts a chooser; the text of the wrapped intent ends with share_url.
        Intent shared = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.share_url)));
    }

    @Test
    public void updateIsOfferedWhenTheServerHasANewerVersion() throws Exception {
        version = "3";
        // the list stays loading, so that nothing hides the offer made on resume
        held = new CountDownLatch(1);
        final MainActivity a = start();
        // Version 3 at start makes the app offer the update in a snackbar.
        waitFor(() -> "New version available".equals(snack(a)));
        held.countDown();
        loaded(a);
        // With version 2 the update menu reports the app as current.
        version = "2";
        shadowOf(a).clickMenuItem(R.id.action_update);
        waitFor(() -> "great, you have the latest version".equals(snack(a)));
        // Kept to check that a second update check reuses the same Volley queue.
        RequestQueue queue = a.requestQueue;
        version = "3";
        shadowOf(a).clickMenuItem(R.id.action_update);
        waitFor(() -> "downloading update".equals(snack(a)));
        assertSame(queue, a.requestQueue);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download request uses the path field of the version JSON.
        assertEquals(base + "/zetu.apk", shadowOf(shadowOf(dm).getRequest(a.apkdownload)).getUri().toString());
    }

    @Test
    public void offlineHidesAdsAndUpdates() throws Exception {
        // With no active network the ad view must hide and the update check must refuse, while the
        // loopback feed still loads.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = loaded(start());
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_update);
        assertEquals("check internet connection!", snack(a));
    }

    @Test
    public void updateServiceTellsTheListOrNotifies() throws Exception {
        version = "3";
        // the support library's broadcast manager outlives each test's application: start with a fresh one
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = loaded(c.get());
        Intent service;
        // Skips other services the activity started until reaching the Update intent.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!new ComponentName(app, Update.class).equals(service.getComponent()));
        // While the activity is resumed, the broadcast reaches it and a snackbar naming zetu
        // appears.
        Robolectric.buildService(Update.class, service).create().startCommand(0, 1);
        waitFor(() -> snack(a) != null && snack(a).contains("zetu"));
        queries.clear();
        // The snackbar's action reloads the feed.
        clickSnackAction(a);
        loaded(a);

        // Once paused, the activity no longer takes the broadcast, so Update posts a notification
        // instead.
        c.pause();
        Robolectric.buildService(Update.class, service).create().startCommand(0, 2);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);
        c.resume();
        // Resuming clears that notification.
        assertEquals(0, shadowOf(nm).size());
    }
}
