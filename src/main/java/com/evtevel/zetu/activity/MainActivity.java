/*
 * Shows a scrolling list of stories read from an Atom-style feed for a sliding 60-day publication
 * window. It also provides an optional password lock screen, title search, snackbars for local
 * push broadcasts, banner ads, and a self-update flow that downloads an APK and installs it only
 * after a signature check. Window and lock state live in AppPreferences under keys such as cmin,
 * cmax, pubMin, pubMax, loading and lock. manipulateDates must run before getDataOnline, because
 * the feed query reads pubMin and pubMax. getDataOnline parses on a worker thread and hands the
 * result back to a main-thread Handler, which refills the shared list and sets the paging buttons.
 * initApp must have run before onResume touches the views, which is why both check the lock in the
 * same way.
 */
package com.evtevel.zetu.activity;

import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.evtevel.zetu.R;
import com.evtevel.zetu.adapter.DataAdapter;
import com.evtevel.zetu.helper.DbConnect;
import com.evtevel.zetu.helper.DividerItemDecoration;
import com.evtevel.zetu.mailer.MailSender;
import com.evtevel.zetu.model.Data;
import com.evtevel.zetu.updater.Availability;
import com.evtevel.zetu.updater.Update;
import com.evtevel.zetu.util.NotificationUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, DataAdapter.StoryAdapterListener{
    /**
     * Static, so every instance of the activity reads and writes the same store. It holds the
     * paging offsets, the date bounds, the loading and update flags, and the lock flag that
     * onDestroy sets and initApp clears.
     */
    static AppPreferences appPreferences;
    /**
     * The exact list handed to DataAdapter. It is always refilled in place with clear and addAll,
     * never reassigned, so the adapter keeps seeing the current rows.
     */
    private List<Data> datas = new ArrayList<>();
    private AdView mAdView;
    public static final String vpath = "http://updates.example/apps/st/app_zetu.json";
    RequestQueue requestQueue;
    DownloadManager mgr;
    //path for update
    public String apkpath = "";
    /**
     * Starts at 2, and every update test is "2 < apkversion". No update is offered until
     * getVersion stores a higher number from the server.
     */
    public int apkversion = 2;
    /**
     * Download id returned by DownloadManager.enqueue. The completion receiver uses it to find the
     * finished file.
     */
    long apkdownload = 0;
    /**
     * Completion receiver for the current update download. It is kept so that a later download or
     * onDestroy can unregister it.
     */
    BroadcastReceiver onComplete;
    protected SharedPreferences prefs;
    Availability availability;
    private Button next, prev;
    private Calendar cal;
    private FirebaseAnalytics mFirebaseAnalytics;
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DataAdapter mAdapter;
    private Snackbar snackbar;
    /**
     * Snapshot of the last successful load, used as the source for every search. It is replaced
     * after each successful fetch, so a filter typed earlier no longer applies to new data.
     */
    private List<Data> copydata = new ArrayList<>();
    private List<Data> filterdata = new ArrayList<>();
    /**
     * Text of the last push broadcast. showSnack(4) displays it and checks it for "zetu" when the
     * user taps Ok.
     */
    private String sms = "";
    private String m_Mail = "";

    //push notification broadcaster
    public BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * getting values from element and setting to variables
     * @param tag
     * @param e
     * @return
     */
    private static String getValue(String tag, Element e) {
        // Takes the first element with this tag and returns the value of its first child node. A
        // missing tag or an empty element throws, and inside getDataOnline that fails the whole
        // load rather than just one entry.
        NodeList nodeList = e.getElementsByTagName(tag).item(0).getChildNodes();
        Node n = nodeList.item(0);
        return n.getNodeValue();
    }

    /**
     * on create method
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mgr = (DownloadManager) getApplication().getSystemService(DOWNLOAD_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        appPreferences = new AppPreferences(getApplicationContext());
        //check if passsword is enabled
        if (prefs.getBoolean("enable_password", false) && appPreferences.getBoolean("lock", false)){
           passScreen();
        } else{
            initApp();
        }
    }

    /**
     * method to initialize slected screen password
     */
    public void passScreen(){
        setContentView(R.layout.pass_screen);
        final EditText pwd = findViewById(R.id.etPassword);
        Button login = findViewById(R.id.unlock);
        TextView forgot = findViewById(R.id.forgot);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty check comes first, so an empty entry never reaches the comparison. If
                // no password was ever saved, the code falls back to the default literal.
                if(pwd.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), "password should not be empty", Toast.LENGTH_SHORT).show();
                }else if (pwd.getText().toString().equals(prefs.getString("user_pass", "1234"))){
                    initApp();
                }else {
                    Toast.makeText(getApplicationContext(), "password incorrect retry!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //reset the password
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored address still equals the default literal, which means no email was
                // saved yet. The user is asked for one before a reset can be sent.
                if (prefs.getString("user_mail", "user@email.com").equals("user@email.com")){
                    Toast.makeText(getApplicationContext(), "enter your email to complete", Toast.LENGTH_SHORT).show();

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Email Address");

// Set up the input
                    final EditText input = new EditText(MainActivity.this);
// Specify the type of input expected, here an email address
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    builder.setView(input);

// Set up the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            m_Mail = input.getText().toString();
                            // Nothing is saved or sent unless the typed text matches Android's
                            // email pattern. Otherwise only a toast is shown.
                            if (Patterns.EMAIL_ADDRESS.matcher(m_Mail).matches()){
                                prefs.edit().putString("user_mail", m_Mail).apply();
                                // nextInt(9999) gives 0 to 9998, so the new password is a number
                                // from 1 to 9999. It is saved before MailSender is built, so if
                                // that throws, the new value is still in effect.
                                int pwd = new SecureRandom().nextInt(9999) + 1;
                                prefs.edit().putString("user_pass", String.valueOf(pwd)).apply();

                                String msg = "Hello user, kindly note your new password for Soma Story Zetu application \n PASSWORD: " + pwd;
                                try {
                                    //set mail
                                    new MailSender(MainActivity.this, "Password Reset", msg, m_Mail, "Sending Password", "Couldn't send password, check internet", "Password successfully sent", "");
                                }catch (Exception e){
                                    Toast.makeText(getApplicationContext(), "could not send new password to your email, check internet connection!", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                    FirebaseCrash.log("could not send new password to email");
                                }
                            }else {
                                Toast.makeText(getApplicationContext(), "please provide valid email", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }else {
                    // An address is already stored, so the new password is generated and mailed
                    // there with no prompt.
                    int pwd = new SecureRandom().nextInt(9999) + 1;

                    String msg = "Hello user, kindly note your new password for Soma Story Zetu application \n PASSWORD: " + pwd;
                    try {
                        //send new password to email
                        prefs.edit().putString("user_pass", String.valueOf(pwd)).apply();
                        new MailSender(MainActivity.this, "Password Reset", msg, prefs.getString("user_mail", "user@email.com"), "Sending Password", "Couldn't send password, check internet", "Password successfully sent", "");
                    }catch (Exception e){
                        Toast.makeText(getApplicationContext(), "could not send new password to your email, check internet connection!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        FirebaseCrash.log("could not send new password to email");
                    }
                }
            }
        });
    }

    /**
     * startup method
     */
    public void initApp(){
        // Builds the main screen. It runs from onCreate when unlocked, or after a correct password
        // on the lock screen.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinator);
        cal = Calendar.getInstance();
        // Clears the lock so that onResume and later calls stay on the main screen until onDestroy
        // or the lock menu item sets it again.
        appPreferences.put("lock", false);
        availability = new Availability(this);
        mAdView = findViewById(R.id.adView);

        prev = findViewById(R.id.prev);
        // Both paging buttons start hidden. The load handler in getDataOnline decides which ones
        // become visible.
        prev.setVisibility(View.GONE);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Moves the window 60 days toward the present or future. For example, offsets
                    // -60/0 become 0/60. The loading flag is reset to 1 so the marker test in the
                    // feed parser starts over.
                    appPreferences.put("cmin", appPreferences.getInt("cmin", -60) + 60);
                    appPreferences.put("cmax", appPreferences.getInt("cmax", 0) + 60);
                    appPreferences.put("loading", 1);
                    int min = appPreferences.getInt("cmin", -60);
                    if (next.getVisibility() == View.GONE){
                        next.setVisibility(View.VISIBLE);
                    }
                    swipeRefreshLayout.setRefreshing(true);
                    manipulateDates(min, appPreferences.getInt("cmax", 0));
                    getDataOnline();
                    //check min limit
                    String month = new SimpleDateFormat("MM").format(cal.getTime());
                    // Builds yyyyMM as an int from the Calendar captured when initApp ran. The
                    // year is concatenated with the zero-padded month.
                    int today = Integer.parseInt(cal.get(Calendar.YEAR)+month);
                    // Cuts "yyyy-MM" from the stored pubMax and drops the dash to get yyyyMM. If
                    // that month is the current month or later, prev is hidden. An empty pubMax
                    // throws here, and the catch below swallows it.
                    int pubMax = Integer.parseInt(appPreferences.getString("pubMax", "").substring(0, 7).replace("-", ""));
                    if (pubMax > today || pubMax == today){
                        prev.setVisibility(View.GONE);
                    }
                }catch (Exception d){d.printStackTrace();}
            }
        });

        next = findViewById(R.id.nxt);
        next.setVisibility(View.GONE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Moves the window 60 days back in time. For example, offsets -60/0 become
                    // -120/-60, and prev becomes visible so the user can return.
                    appPreferences.put("cmin", appPreferences.getInt("cmin", -60) - 60);
                    appPreferences.put("cmax", appPreferences.getInt("cmax", 0) - 60);
                    appPreferences.put("loading", 1);
                    int max = appPreferences.getInt("cmax", 0);
                    if (prev.getVisibility() == View.GONE){
                        prev.setVisibility(View.VISIBLE);
                    }
                    swipeRefreshLayout.setRefreshing(true);
                    manipulateDates(appPreferences.getInt("cmin", -60), max);
                    getDataOnline();

                }catch (Exception d){d.printStackTrace();}
            }
        });

        Button write = findViewById(R.id.writeb);
        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, WritePost.class);
                startActivity(intent);
            }
        });

        // Final because it is only wired up here. The adapter is bound to datas, which later loads
        // refill in place.
        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        mAdapter = new DataAdapter(this, datas, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        // Every initApp restarts at the newest window: the last 60 days up to today.
        appPreferences.put("cmin", -60);
        appPreferences.put("cmax", 0);
        manipulateDates(appPreferences.getInt("cmin", -60), appPreferences.getInt("cmax", 0));

        // Posting to the view runs the first fetch on the UI thread after layout, so setRefreshing
        // inside getDataOnline can show the spinner.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                manipulateDates(appPreferences.getInt("cmin", -60), appPreferences.getInt("cmax", 0));
                getDataOnline();
            }
        });

        //checking ads and initializing
        new Runnable() {
            @Override
            public void run() {
                if (availability.isOnline()){
                    prepareAds();
                }
            }
        }.run();

        //check updates
        startService(new Intent(this, Update.class));

        //push notification broadcast
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (Objects.equals(intent.getAction(), "pushNotification")){
                        // new push message is received
                        sms = intent.getStringExtra("message");
                        showSnack(4);
                    }
                }else {
                    if (intent.getAction().equals("pushNotification")) {
                        // new push message is received
                        sms = intent.getStringExtra("message");
                        showSnack(4);
                    }
                }

            }
        };
    }

    /**
     * function to check if the app can take advert and handling
     */
    private void prepareAds(){
        //deal with ads
        if (mAdView.getVisibility() == View.GONE){
            mAdView.setVisibility(View.VISIBLE);
        }
        MobileAds.initialize(this, getResources().getString(R.string.ad_footer));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats onCreate's lock test because the activity can come back to the foreground after
        // being locked. The rest assumes initApp has already built the views.
        if (prefs.getBoolean("enable_password", false) && appPreferences.getBoolean("lock", false)){
            passScreen();
        }else{
            // The update key reads 1 when it has never been set, so the first resume reloads the
            // default 60-day window. It is then cleared so later resumes keep the current page.
            if(appPreferences.getInt("update", 1) == 1) {
                swipeRefreshLayout.setRefreshing(true);
                manipulateDates(-60, 0);
                getDataOnline();
                appPreferences.put("update", 0);
            }

            //listening for push notifications
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("pushNotification"));

            //clearing notifications
            NotificationUtils.clearNotifications(getApplicationContext());

            //check updates
            new Runnable() {
                @Override
                public void run() {
                    if (availability.isOnline()){
                        // canUpdate limits this to once per day unless nothing was downloaded yet
                        // today. The callback runs only after a successful version fetch.
                        if (canUpdate()){
                            getVersion(new Runnable() {
                                @Override
                                public void run() {
                                    if (2 < apkversion){
                                        showSnack(8);
                                    }
                                }
                            });
                        }
                        prepareAds();
                    }else{
                        // With no connection the banner is hidden, and no update check is made.
                        mAdView.setVisibility(View.GONE);
                        FirebaseCrash.log("no internet connection");
                    }}
            }.run();

        }
    }

    /**
     * stop broadcast receiver on background
     */
    @Override
    protected void onPause() {
        // Must pair with the registration in onResume. The receiver is only meant to deliver while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * lock the app, unregister the download listener and stop the update requests on destroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Locks the app, so the next launch shows the password screen if a password is enabled in
        // settings.
        appPreferences.put("lock", true);
        if (onComplete != null) {
            // The download receiver is registered on the activity context, so it is removed here
            // together with the activity.
            unregisterReceiver(onComplete);
        }
        if (requestQueue != null) {
            // Cancels any pending version request so its callback does not run after the activity
            // is gone.
            requestQueue.stop();
        }
    }

    /**
     * handle date increments and decrements
     * @param cmini
     * @param cmaxi
     */
    private void manipulateDates(int cmini, int cmaxi){
        // Both arguments are day offsets from today. For example, -60/0 gives pubMin at midnight
        // 60 days ago and pubMax at 23:59:59 today, which makes the window inclusive at both ends.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal1 = Calendar.getInstance();
        cal1.add(Calendar.DAY_OF_YEAR, cmini);
        appPreferences.put("pubMin", s.format(new Date(cal1.getTimeInMillis()))+ "T00:00:00");

        Calendar cal2 = Calendar.getInstance();
        cal2.add(Calendar.DAY_OF_YEAR, cmaxi);
        appPreferences.put("pubMax", s.format(new Date(cal2.getTimeInMillis()))+ "T23:59:59");

    }

    /**
     * get data from online
     */
    private void getDataOnline(){
        // Turns the spinner on again because some callers, such as onRefresh and Retry, do not set
        // it themselves.
        swipeRefreshLayout.setRefreshing(true);

        // One Message per call. The worker thread fills arg1 and obj and sends it once: arg1 1
        // means success with the list in obj, and arg1 2 means failure.
        final Message msg = new Message();
        // The Handler is created on the calling UI thread, so handleMessage runs there and can
        // touch the adapter and views safely.
        final Handler handler = new Handler(new Handler.Callback() {
            @SuppressWarnings("unchecked")
            @Override
            public boolean handleMessage(Message message) {
                switch (message.arg1) {
                    case 1:
                        // Refilled in place because mAdapter holds this same list object.
                        datas.clear();
                        datas.addAll((List<Data>) message.obj);
                        mAdapter.notifyDataSetChanged();
                        // loading 2 means the parser found the first-part marker title, so there
                        // is nothing older and next is hidden. Otherwise next is shown.
                        if (next.getVisibility() == View.VISIBLE && appPreferences.getInt("loading", 1) == 2){
                            next.setVisibility(View.GONE);
                        }else if (next.getVisibility() == View.GONE) {
                            next.setVisibility(View.VISIBLE);
                        }
                        // cmin -60 means the newest window, so there is nothing newer to page to.
                        if (prev.getVisibility() == View.VISIBLE && appPreferences.getInt("cmin", -60) == -60){
                            prev.setVisibility(View.GONE);
                        }

                        // A successful load removes any indefinite snackbar still showing, such as
                        // the earlier connection error.
                        hideSnackBar();
                        // Snapshot taken after the refill, so searches filter the full result and
                        // not an earlier filtered view.
                        copydata = copyArray(datas);
                        break;
                    case 2:
                        showSnack(0);
                        break;
                    default:
                        break;
                }
                // Runs for both outcomes and for unknown codes, so the spinner always stops.
                swipeRefreshLayout.setRefreshing(false);
                return false;
            }
        });



        // Network access and XML parsing run off the UI thread. The result comes back only through
        // the Handler.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Lifts StrictMode checks for this worker thread only.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    // The request adds max-results=200, the pubMin and pubMax bounds, and
                    // orderby=published to the feed_url setting, or to the built-in feed when that
                    // setting is unset.
                    List<Data> stories = new ArrayList<>();

                    //checking the resources we need
                    URL url = new URL(prefs.getString("feed_url", "https://stories.example/atom.xml") + "?max-results=200&published-min=" + appPreferences.getString("pubMin", "") + "&published-max=" + appPreferences.getString("pubMax", "") + "&orderby=published");

                    //opening connection
                    URLConnection con = url.openConnection();
                    // Ten-second connect and read limits. A timeout throws into the catch below
                    // and is reported as failure code 2.
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    InputStream ris = con.getInputStream();

                    //reading xml from the stream
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc;
                    // The finally block closes the stream even when parsing throws.
                    try {
                        doc = dBuilder.parse(ris);
                    } finally {
                        ris.close();
                    }
                    Element element = doc.getDocumentElement();
                    // Merges adjacent text nodes, so getValue's first child holds the whole text
                    // of an element.
                    element.normalize();
                    NodeList nList = doc.getElementsByTagName("entry");

                    //pull out pictures from the stories
                    String imgRegex = "(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
                    // Captures the src value of an img tag, case-insensitive, with either single
                    // or double quotes.
                    Pattern p = Pattern.compile(imgRegex);

                    for (int i = 0; i < nList.getLength(); i++) {
                        Node node = nList.item(i);
                        // Skips anything that is not an element. getElementsByTagName normally
                        // returns only elements.
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element entry = (Element) node;
                            Data post = new Data();
                            //getting values
                            post.setId(Long.parseLong(getValue("id", entry).substring(51)));
                            post.setTitle(getValue("title", entry));
                            // Keeps only the first ten characters of the published value, which is
                            // its date part.
                            post.setTimestamp(getValue("published", entry).substring(0, 10).replace("T", ","));
                            // The first whitespace-separated word of the trimmed title becomes the
                            // initial.
                            post.setInitial(getValue("title", entry).trim().split("\\s+")[0]);
                            post.setStory(getValue("content", entry));

                            //remove html tags
                            String htmtxt;
                            // API 24 and later need the flags overload of fromHtml. Img tags are
                            // removed first, in both branches, so no image placeholder ends up in
                            // the plain text.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                htmtxt = Html.fromHtml(getValue("content", entry).replaceAll("<img.+?>", ""), Html.FROM_HTML_MODE_LEGACY).toString().trim();
                            } else {
                                htmtxt = Html.fromHtml(getValue("content", entry).replaceAll("<img.+?>", "")).toString().trim();
                            }

                            //substring html text
                            String hint;
                            // The list preview is the first 100 characters of the plain text.
                            // Shorter text is used whole.
                            if (htmtxt.length() > 100){
                                hint = htmtxt.substring(0, 100);
                            }else{hint = htmtxt;}

                            //get image
                            Matcher m = p.matcher(getValue("content", entry));
                            // find(0) resets the matcher and searches from the start. Only the
                            // first image is kept, and a post with no image keeps its default
                            // picture.
                            if (m.find(0)) {
                                String imgSrc = m.group(1);
                                post.setPicture(imgSrc);
                            }

                            //set text hint
                            post.setHint(hint);

                            // Each post gets a random color from the 400-shade array, or gray if
                            // that array is missing.
                            post.setColor(getRandomMaterialColor("400"));

                            //add to the array
                            stories.add(post);

                            //first part of the series reached, stop paging further
                            if (getValue("title", entry).contains("mkwe wangu ~ PART 1")){
                                appPreferences.put("loading", 2);
                            }

                        }
                    }
                    // The message is sent only after every entry is parsed. An exception in any
                    // entry sends failure code 2 instead, and the current list stays as it was.
                    msg.obj = stories;
                    msg.arg1 =1;
                    handler.sendMessage(msg);

                }catch (Exception e){
                    msg.arg1 = 2;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }});

        thread.start();
    }

    /**
     * Returns a random android material color
     *
     * @param typeColor ...
     * @return int
     */
    private int getRandomMaterialColor(String typeColor) {
        int returnColor = Color.GRAY;
        // Looks up an array resource named by adding typeColor to "mdcolor_". A missing resource
        // gives id 0, and the method then returns gray.
        int arrayId = getResources().getIdentifier("mdcolor_" + typeColor, "array", getPackageName());

        if (arrayId != 0) {
            TypedArray colors = getResources().obtainTypedArray(arrayId);
            // Math.random is below 1, so the index always lies between 0 and length minus 1.
            int index = (int) (Math.random() * colors.length());
            returnColor = colors.getColor(index, Color.GRAY);
            // Recycled after reading, since a TypedArray is meant to be used once.
            colors.recycle();
        }
        return returnColor;
    }

    /**
     * copying array for search purposes
     * @param dpost
     * @return
     */
    private List<Data> copyArray(List<Data> dpost){
        // Shallow copy: a new list holding the same Data objects. A read flag set on a shown row
        // is therefore also seen in copydata.
        List<Data> newOne = new ArrayList<>();
        newOne.addAll(dpost);

        return newOne;
    }

    /**
     * search method
     * @param dposts
     * @param search
     * @return
     */
    private List<Data> filterList(List<Data> dposts, String search){
        // Case-insensitive substring match on titles only. An empty search string matches every
        // post.
        List<Data> newOne = new ArrayList<>();

        for(Data p: dposts){
            if(p.getTitle().toLowerCase().contains(search.toLowerCase())){
                newOne.add(p);
            }
        }

        return newOne;
    }

    /**
     * item menu handling and creation
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Search config is attached only if the search service exists. The listener below works
        // either way.
        if(searchManager!=null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.requestFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filtering always starts from copydata, not the list on screen. For example, "ab"
                // after "a" still searches every loaded story.
                filterdata = filterList(copydata, s);
                datas.clear();
                datas.addAll(filterdata);
                mAdapter.notifyDataSetChanged();
                return false;
            }

            //filter while typing
            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the query restores the full loaded list instead of filtering with an
                // empty string.
                if (s.equals("")){
                    datas.clear();
                    datas.addAll(copydata);
                    mAdapter.notifyDataSetChanged();
                }else {
                    filterdata = filterList(copydata, s);
                    datas.clear();
                    datas.addAll(filterdata);
                    mAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        return true;
    }

    /**
     * item menu handling and creation
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_chat:
                Intent chat = new Intent(this, ChatForm.class);
                startActivity(chat);
                break;
            case R.id.action_home:
                //go to homepage
                if (appPreferences.getInt("cmin", -60) != -60){
                    swipeRefreshLayout.setRefreshing(true);
                    appPreferences.put("cmin", -60);
                    appPreferences.put("cmax", 0);
                    manipulateDates(-60, 0);
                    getDataOnline();
                    prev.setVisibility(View.GONE);
                }
                break;
            case R.id.action_lock:
                // Locking only works when a password is enabled. Otherwise code 7 tells the user
                // to turn it on.
                if (prefs.getBoolean("enable_password", false)){
                    //when selected app will go to lock screen
                    appPreferences.put("lock", true);
                    passScreen();
                }else {
                    showSnack(7);
                }

                break;
            case R.id.action_offline:
                if (prefs.getBoolean("read_offline", false)) {

                    // The offline screen opens only when the setting is on and the local database
                    // holds at least one story. Codes 6 and 5 cover the other cases.
                    if (new DbConnect(this).getStoriesCount() > 0) {
                        Intent off = new Intent(this, Offline.class);
                        startActivity(off);
                    } else {
                        showSnack(6);
                    }
                } else {
                    showSnack(5);
                }
                break;
            case R.id.action_post:
                Intent intent = new Intent(this, WritePost.class);
                startActivity(intent);
                break;
            // action with ID action_settings was selected
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.action_share:
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Soma zetu tamu za mapenzi na maisha kwa kudownload App ya " + getResources().getString(R.string.app_name) + " . Bonyeza hapa " + getResources().getString(R.string.share_url));
                startActivity(Intent.createChooser(sharingIntent, "Share Story"));
                showSnack(2);
                break;
            case R.id.action_update:
                // The manual check skips canUpdate, so it always contacts the server. Its callback
                // downloads right away instead of offering a snackbar.
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "checking update...", Toast.LENGTH_SHORT).show();
                        if (availability.isOnline()){
                            getVersion(new Runnable() {
                                @Override
                                public void run() {
                                    if (2 < apkversion){
                                        showSnack(9);
                                        downloadUpdate();
                                    }else{
                                        showSnack(10);
                                    }
                                }
                            });
                        }else{showSnack(11);}
                    }
                }.run();
                break;
            default:
                break;
        }

        // Every branch falls through to the superclass, which still gets the item, for example for
        // Up navigation.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // A swipe reloads the current window, because pubMin and pubMax are left as they are.
        getDataOnline();
    }

    @Override
    public void onIconClicked(int position) {
        // Tapping the icon behaves the same as tapping the row.
        onStoryRowClicked(position);
    }

    @Override
    public void onStoryRowClicked(int position) {
        // The position indexes datas as shown, which may be a filtered list. The same Data object
        // is also in copydata, so the read mark survives clearing the search.
        Data story = datas.get(position);
        // mark the story as read
        story.setRead(true);
        datas.set(position, story);
        // update list
        mAdapter.notifyDataSetChanged();
        //open story for reading
        Intent intent = new Intent(this, Reader.class);
        // The whole Data object goes in the extra "zetu", so Data must be Serializable or
        // Parcelable.
        intent.putExtra("zetu", story);
        startActivity(intent);
    }

    /**
     * displaying snackbar messages
     * @param code
     */
    @SuppressWarnings("deprecation")
    private void showSnack(int code){
        // The code picks the message. Codes 0, 4 and 8 stay until dismissed and are kept in
        // snackbar so their actions and hideSnackBar can dismiss them. The other codes are short
        // notices.
        if (code == 0){
            snackbar = Snackbar.make(coordinatorLayout, "Oops! check Internet connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Retry!", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry reloads the same date window, since nothing here changes the
                            // offsets.
                            snackbar.dismiss();
                            swipeRefreshLayout.setRefreshing(true);
                            showSnack(1);
                            getDataOnline();
                        }
                    });
            snackbar.show();
        }else if (code == 1){
            Snackbar.make(coordinatorLayout, "reloading stories", Snackbar.LENGTH_LONG).show();
        }else if (code == 2){
            Snackbar.make(coordinatorLayout, "sharing stories", Snackbar.LENGTH_LONG).show();
        }else if (code == 3){
            Snackbar.make(coordinatorLayout, "no suitable store found", Snackbar.LENGTH_LONG).show();
        }else if (code == 4){
            snackbar = Snackbar.make(coordinatorLayout, sms, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Ok!", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Ok reloads the list only when the push text contains "zetu". Any
                            // other message is just dismissed.
                            if (sms.contains("zetu")){
                                showSnack(1);
                                getDataOnline();
                            }else{
                                snackbar.dismiss();
                            }
                        }
                    });
            snackbar.show();
        }else if (code == 5){
            Snackbar.make(coordinatorLayout, "enable offline mode to read saved stories. \ngo to settings > read offline > enable", Snackbar.LENGTH_LONG).show();
        }else if(code == 6){
            Snackbar.make(coordinatorLayout, "no saved stories, save stories for offline access", Snackbar.LENGTH_LONG).show();
        }else if(code == 7){
            Snackbar.make(coordinatorLayout, "enable password in settings to lock", Snackbar.LENGTH_LONG).show();
        }else if(code == 8){
            snackbar = Snackbar.make(coordinatorLayout, "New version available", Snackbar.LENGTH_INDEFINITE).setAction("UPDATE!", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user accepts the update here, and the download starts right away.
                    snackbar.dismiss();
                    showSnack(9);
                    downloadUpdate();
                }
            });
            snackbar.show();
        }else if(code == 9){
            Snackbar.make(coordinatorLayout, "downloading update", Snackbar.LENGTH_SHORT).show();
        }else if(code == 10){
            Snackbar.make(coordinatorLayout, "great, you have the latest version", Snackbar.LENGTH_SHORT).show();
        }else if(code == 11){
            Snackbar.make(coordinatorLayout, "check internet connection!", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void hideSnackBar(){
        // Only the last indefinite snackbar is tracked, so short notices are left to time out on
        // their own.
        if (snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
        }
    }

    /**
     * get latest version of the app from the update server, then run onVersion
     */

    private void getVersion(final Runnable onVersion){
        // One queue is created lazily and reused for later checks. onDestroy stops it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        // The vpath setting can replace the built-in version URL.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                prefs.getString("vpath", vpath), null,
                new Response.Listener<JSONObject>() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The server's version and APK path are stored in fields that
                            // downloadUpdate and the callback's "2 < apkversion" test read
                            // afterwards.
                            apkversion = Integer.parseInt(response.getString("version"));
                            apkpath = response.getString("path");
                            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
                            Calendar cal = Calendar.getInstance();
                            // Records today's date as the last successful check, which canUpdate
                            // compares against.
                            appPreferences.put("update_version", s.format(new Date(cal.getTimeInMillis())));
                            // The callback runs only after a successful parse. A JSON or network
                            // error is only logged, and no snackbar appears.
                            onVersion.run();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Volley", "Error: " + error.getMessage());
            }
        });

// Adding request to request queue
        requestQueue.add(jsonObjReq);
    }

    /**
     * download update from repo
     */

    @SuppressWarnings("deprecation")
    private void downloadUpdate() {
        //recording that an update exist today!
        appPreferences.put("update_version_check",1);
        // Downloads from the path the last getVersion stored, so getVersion must have succeeded
        // first.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkpath));
        // Allowed on Wi-Fi or mobile data but not while roaming. The file goes to the public
        // Downloads folder as zetuapp.apk.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle("Story Zetu")
                .setDescription("New features and stories")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "zetuapp.apk");
        apkdownload = mgr.enqueue(request);

        // Any earlier receiver is removed first, so only one completion listener stays registered
        // at a time.
        if (onComplete != null) {
            unregisterReceiver(onComplete);
        }
        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // The installer is shown only after isSignedAsThisApp accepts the file behind the
                // stored download id.
                if (!isSignedAsThisApp(apkdownload)) {
                    return;
                }
                // Asks the system to open the downloaded file as an APK, which starts the package
                // installer.
                Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(mgr.getUriForDownloadedFile(apkdownload), "application/vnd.android.package-archive");
                startActivity(promptInstall);
            }
        };

        registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * check that the downloaded package is this app, signed with the same certificate
     */
    @SuppressWarnings("deprecation")
    private boolean isSignedAsThisApp(long downloadId) {
        // Looks up the download record by id. A missing cursor or an empty result means there is
        // nothing to verify.
        Cursor c = mgr.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            if (c == null || !c.moveToFirst()) {
                return false;
            }
            String local = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (local == null) {
                return false;
            }
            PackageManager pm = getPackageManager();
            // Reads the package name and signatures from the downloaded archive, and the
            // signatures of the installed app for comparison.
            PackageInfo archive = pm.getPackageArchiveInfo(Uri.parse(local).getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // All three must hold: the same package name, at least one signature, and signature
            // arrays equal element by element in the same order.
            return archive != null && getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info cannot be found, the file is rejected.
            return false;
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Allows a version check once per calendar day. If the last successful check was today, the
     * check is allowed only while no download has been started today; downloadUpdate sets that
     * flag to 1.
     */
    private boolean canUpdate(){
        boolean check = false;
        SimpleDateFormat sa = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cala = Calendar.getInstance();
        String tdate = sa.format(new Date(cala.getTimeInMillis()));

        // For example, after a check and a download today, the date matches and the flag is 1, so
        // this returns false.
        if (tdate.equals(appPreferences.getString("update_version", "")) && appPreferences.getInt("update_version_check", 0) == 0){
            check = true;
        }else if(!tdate.equals(appPreferences.getString("update_version", ""))){
            appPreferences.put("update_version_check", 0);
            check = true;
        }

        return check;
    }


}
