package com.jalnovia.brownie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.garnelix.lip.standin.SignInServer;
import com.jalnovia.standin.cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Android host's part for the start and the tests: the stand-ins brought up, activities
 * launched as Android launches them (with results handed back to the one that asked), a browser
 * that follows the sign-in pages, the splash video's end; each screen's visible text printed
 * and, with -Dscreens, a PNG of it under target/screens/.
 */
public final class Host {

    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "password123";
    private static final String BROWSER = "org.example.browser";

    private static boolean standInsUp;
    private static int screenCount;
    private static final List<Started> stack = new ArrayList<>();

    private static final class Started {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        final Intent intent;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, Activity parent, Intent intent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private Host() {
    }

    /** Starts the cloud and sign-in stand-ins, once per test JVM: call it from @BeforeClass. */
    public static void up() {
        if (!standInsUp) {
            try {
                SignInServer.start(0);
                CloudServer.start(CloudServer.DEFAULT_PORT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            standInsUp = true;
        }
    }

    private static void installBrowser() {
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches an activity as the launcher would, on top of whatever runs. */
    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        installBrowser();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Started(controller, top(), intent, -1));
        controller.setup();
        idle();
        screen(controller.get());
        return controller.get();
    }

    /** The activity on top of the host's stack, or null. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Like idleUntil, but lets the given milliseconds pass and settles the activities each round. */
    public static void settleUntil(String what, long step, BooleanSupplier condition) {
        idleUntil(what, () -> {
            pass(step);
            settle();
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper until the condition holds, letting worker threads and servers answer. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does what Android does with the activities started so far: opens each (or hands it to the
     * running one for a single-task/top activity), sends browser intents to the browser, closes
     * finished activities and hands their results back. Returns the activity on top.
     */
    public static Activity settle() {
        return settleAs(EMAIL, PASSWORD);
    }

    /** Settles until an activity of the type runs (on top or under another), and returns it. */
    public static <T extends Activity> T awaitRunning(Class<T> type) {
        idleUntil(type.getSimpleName(), () -> {
            settle();
            return stack.stream().anyMatch(s -> type.isInstance(s.controller.get()));
        });
        return stack.stream().map(s -> s.controller.get()).filter(type::isInstance).map(type::cast)
                .findFirst().get();
    }

    /** Settles, then waits until an activity of the type is on top, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T await(Class<T> type) {
        idleUntil(type.getSimpleName(), () -> type.isInstance(settle()));
        return (T) top();
    }

    private static void open(Intent intent) {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(app().getPackageManager());
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            System.out.println("[host] no app handles " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Started running = stack.get(i);
            if (type.isInstance(running.controller.get()) && reuses(running.controller.get(), intent)) {
                for (int j = stack.size() - 1; j > i && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; j--) {
                    stack.remove(j).controller.pause().stop().destroy();
                }
                if (i != stack.size() - 1) {
                    stack.add(stack.remove(i));
                }
                running.controller.newIntent(intent);
                running.controller.resume();
                idle();
                screen(running.controller.get());
                return;
            }
        }
        Activity parent = top();
        if (parent != null) {
            stack.get(stack.size() - 1).controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Started(controller, parent, intent, requestCodeOf(intent)));
        controller.setup();
        idle();
        screen(controller.get());
    }

    /** The request code the intent was started with (-1 for a plain start). */
    private static int requestCodeOf(Intent intent) {
        if (top() == null) {
            return -1;
        }
        ShadowActivity shadow = shadowOf(top());
        for (ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult(); started != null;
             started = shadow.getNextStartedActivityForResult()) {
            if (started.intent == intent) {
                return started.requestCode;
            }
        }
        return -1;
    }

    private static boolean reuses(Activity running, Intent intent) {
        int mode;
        try {
            mode = app().getPackageManager().getActivityInfo(running.getComponentName(), 0).launchMode;
        } catch (Exception e) {
            mode = 0;
        }
        return mode != 0 || (intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0;
    }

    private static boolean closeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Started started = stack.get(i);
            Activity activity = started.controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            stack.remove(i);
            changed = true;
            if (!activity.isDestroyed()) {
                started.controller.pause().stop().destroy();
            }
            ShadowActivity shadow = shadowOf(activity);
            if (started.requestCode >= 0 && started.parent != null && !started.parent.isDestroyed()) {
                shadowOf(started.parent).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (i == stack.size() && !stack.isEmpty()) {
                stack.get(stack.size() - 1).controller.resume();
                idle();
                screen(top());
            }
        }
        return changed;
    }

    /** Ends the splash video, as the media player does when it has played. */
    public static void endSplashVideo(Activity splash) {
        VideoView video = find(splash.getWindow().getDecorView(), VideoView.class);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The browser: loads the page, signs in on a sign-in form with the seeded account and follows
     * redirects; a redirect to an app scheme goes back to the app as a VIEW intent.
     */
    public static void browse(String url) {
        browseAs(url, EMAIL, PASSWORD, true);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The text a person sees on the activity's window. */
    public static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Prints the screen's text and, with -Dscreens, writes a PNG of it under target/screens/. */
    public static void screen(Activity activity) {
        if (activity == null) {
            return;
        }
        String name = activity.getClass().getSimpleName();
        System.out.println("[screen] " + name + ": " + text(activity));
        if (System.getProperty("screens") == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++screenCount, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs in from a fresh install the way a person does (see AppStart): the splash, onboarding,
     * get started and log in with the seeded account, then back out of the first-run coaching.
     * Returns the dashboard, on top.
     */
    public static com.jalnovia.brownie.ui.dashboard.DashBoardActivity signIn() {
        endSplashVideo(launch(com.jalnovia.brownie.ui.SplashActivity.class));
        Activity onboarding = await(com.jalnovia.brownie.ui.onboarding.OnboardingActivity.class);
        androidx.viewpager.widget.ViewPager pager = find(onboarding.getWindow().getDecorView(),
                androidx.viewpager.widget.ViewPager.class);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        onboarding.findViewById(R.id.next_container).performClick();
        await(com.jalnovia.brownie.ui.appStart.GetStartedActivity.class)
                .findViewById(R.id.get_started_login).performClick();
        awaitRunning(com.jalnovia.brownie.ui.dashboard.DashBoardActivity.class);
        if (top() instanceof com.jalnovia.brownie.ui.coaching.CoachingIntroActivity) {
            top().onBackPressed();
        }
        return await(com.jalnovia.brownie.ui.dashboard.DashBoardActivity.class);
    }

    /**
     * Touches the middle of the view through its window, as a finger does: "sp" a tap, "dp" a
     * double tap, "lp" a long press; then lets the gesture's timeouts pass.
     */
    public static void press(View view, String press) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        for (int tap = press.equals("dp") ? 2 : 1; tap > 0; tap--) {
            long down = android.os.SystemClock.uptimeMillis();
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            pass(press.equals("lp") ? android.view.ViewConfiguration.getLongPressTimeout() + 100 : 50);
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_UP, x, y, 0));
            pass(50);
        }
        pass(android.view.ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /**
     * Draws a finger across the middle of the view through its window, from one share of its
     * width to another in ten moves, first held for a long press when asked; then lets a second
     * pass.
     */
    public static void swipe(View view, float from, float to, boolean hold) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN,
                at[0] + view.getWidth() * from, y, 0));
        pass(hold ? android.view.ViewConfiguration.getLongPressTimeout() + 100 : 20);
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, at[0] + view.getWidth() * (from + (to - from) * step / 10), y, 0));
            pass(16);
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, at[0] + view.getWidth() * to, y, 0));
        pass(1000);
    }

    /** Lets the main looper's clock run on by the given time. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The address and the text of the last page that the browser of {@link #settleAs} loaded. */
    public static String lastUrl;
    public static String lastPage;

    /**
     * Settles as settle() does, but the browser fills the sign-in or sign-up page's form with the
     * given account, once a page: a refused form stays shown (its text in {@link #lastPage}).
     */
    public static Activity settleAs(String email, String password) {
        for (int round = 0; round < 50; round++) {
            idle();
            boolean changed = closeFinished();
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null) {
                Uri data = intent.getData();
                if (intent.getComponent() == null && data != null && data.getScheme() != null
                        && data.getScheme().startsWith("http")) {
                    browseAs(data.toString(), email, password, true);
                } else {
                    open(intent);
                }
                changed = true;
            }
            if (!changed) {
                return top();
            }
        }
        throw new AssertionError("activities kept starting");
    }

    private static void browseAs(String url, String email, String password, boolean fill) {
        System.out.println("[browser] " + url);
        lastUrl = url;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            answerAs(connection, email, password, fill);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void answerAs(HttpURLConnection connection, String email, String password, boolean fill)
            throws IOException {
        int code = connection.getResponseCode();
        if (code / 100 == 3) {
            String location = connection.getHeaderField("Location");
            if (location.startsWith("http") || location.startsWith("/")) {
                browseAs(new URL(connection.getURL(), location).toString(), email, password, fill);
            } else {
                System.out.println("[browser] back to the app: " + location);
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE));
            }
            return;
        }
        String page = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        lastPage = page.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">(.*?)</form>", Pattern.DOTALL).matcher(page);
        if (!fill || !form.find() || !form.group(2).contains("name=\"password\"")) {
            System.out.println("[browser] page: " + lastPage);
            return;
        }
        StringBuilder body = new StringBuilder();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(form.group(2));
        while (hidden.find()) {
            body.append(hidden.group(1)).append('=')
                    .append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8")).append('&');
        }
        body.append("email=").append(URLEncoder.encode(email, "UTF-8"))
                .append("&password=").append(URLEncoder.encode(password, "UTF-8"));
        System.out.println("[browser] fills the form as " + email);
        HttpURLConnection post = (HttpURLConnection) new URL(connection.getURL(), form.group(1)).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        post.setInstanceFollowRedirects(false);
        answerAs(post, email, password, false);
    }

    /**
     * The phone's part for the bridge setup screens: Bluetooth and network location on, and the
     * Bluetooth and location permissions that they ask for granted.
     */
    public static void bluetoothOn() {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(android.location.LocationManager.class))
                .setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
    }
}
