/*
 * Runs the app's first start as a single Robolectric test. It starts the backend through
 * BackendStandIn, resolves the launcher activity from the package manager and builds it. It then
 * walks any welcome wizard page by page, grants whatever permissions the launcher asked for, and
 * checks that the login screen's two buttons have click listeners. Every line of output goes
 * through print, which writes only when the start property is true, so an ordinary run checks
 * silently. The runner and the picture step share the X86 and START flags, which are computed once
 * when the class loads.
 */
package it.garnotix.myapplication.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.garnotix.myapplication.HostApps;
import it.garnotix.myapplication.R;
import standin.backend.BackendStandIn;

/**
 * The README's start command ({@code mvn -q test -Dtest=StartApp -Dstart=true}): starts the
 * backend stand-in, launches the app's launcher activity the way the launcher of a phone does,
 * goes through the first start (welcome wizard, permissions granted) and prints what each screen
 * shows; on x86_64 it also draws the login screen to target/start-app.png. Its name keeps it out
 * of the plain {@code mvn test} run.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

    /**
     * True only when the JVM reports amd64 or x86_64 as its architecture; together with START it
     * decides both native graphics and the PNG.
     */
    private static final boolean X86 = Arrays.asList("amd64", "x86_64").contains(System.getProperty("os.arch"));
    /**
     * Boolean.getBoolean reads the system property named start, so the flag is true only for
     * -Dstart=true and false when the property is absent.
     */
    private static final boolean START = Boolean.getBoolean("start");

    /** Native graphics (GraphicsMode NATIVE) for the picture, only where its libraries exist. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(nativeGraphicsWherePossible(testClass));
        }

        /**
         * A static helper is needed because no statement may run before super(). It sets the
         * graphics-mode property as a side effect and returns the class unchanged.
         */
        private static Class<?> nativeGraphicsWherePossible(Class<?> testClass) {
            if (START && X86) System.setProperty("robolectric.graphicsMode", "NATIVE");
            return testClass;
        }
    }

    @Test
    public void start() throws Exception {
        BackendStandIn.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        HostApps.checkActivities(app);
        // getLaunchIntentForPackage returns null when no activity is declared as the launcher
        // entry, which is what the assertNotNull guards.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        print("launching " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible in one call, as a
        // tap on the launcher icon would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity login = controller.get();

        // An activity started by the login screen on its first run is taken as the wizard.
        // getNextStartedActivity also removes that intent from the shadow's queue.
        Intent wizard = shadowOf(login).getNextStartedActivity();
        if (wizard != null) {
            Activity pager = Robolectric.buildActivity(Class.forName(wizard.getComponent().getClassName()).asSubclass(Activity.class), wizard).setup().get();
            // The loop runs until the wizard finishes itself. Each tap on next plus an idle of the
            // main looper advances one page, and the page counter only numbers the printed titles.
            for (int page = 1; !pager.isFinishing(); page++) {
                printScreen("wizard, page " + page, pager);
                pager.findViewById(R.id.wizard_next_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Brings the login screen back to the foreground after the wizard has closed, so its
            // restart and resume callbacks run as they would on a device.
            controller.pause().stop().restart().start().resume();
        }
        // Runs only if the login screen requested permissions. They are granted on the shadow
        // application, and the result callback is then called directly with PERMISSION_GRANTED for
        // each entry.
        if (shadowOf(login).getLastRequestedPermission() != null) {
            String[] permissions = shadowOf(login).getLastRequestedPermission().requestedPermissions;
            print("permissions asked and granted: " + String.join(", ", permissions));
            shadowOf(app).grantPermissions(permissions);
            int[] granted = new int[permissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode, permissions, granted);
        }
        // Runs any work that the permission result posted to the main looper before the screen's
        // texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        printScreen("login screen", login);
        assertTrue(login.findViewById(R.id.activity_login_btn_enter).hasOnClickListeners());
        assertTrue(login.findViewById(R.id.activity_login_btn_register).hasOnClickListeners());
        // The screenshot.dir property overrides the output folder, which defaults to target.
        if (START && X86) picture(login, new File(System.getProperty("screenshot.dir", "target"), "start-app.png"));
    }

    private static void printScreen(String title, Activity activity) {
        print("--- " + title + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * The texts of the views on screen (shown and not scrolled away, like a pager's next page),
     * in layout order; buttons in brackets, empty fields with their hint.
     */
    private static void printTexts(View view) {
        // Prunes whole subtrees: a hidden view, or one with no visible rectangle such as a pager
        // page scrolled off, is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // An empty EditText that has a hint prints the hint in angle brackets; for example, a
            // hint of Email prints as <Email>.
            if (view instanceof EditText && text.length() == 0 && textView.getHint() != null) text = "<" + textView.getHint() + ">";
            if (text.length() > 0) {
                // Button is a TextView, so it reaches this branch. It prints as [text], followed
                // by (not active) when it is disabled or has no click listener.
                print(view instanceof Button ? "  [" + text + "]" + (view.isEnabled() && view.hasOnClickListeners() ? "" : " (not active)") : "  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order after their parent, which gives the layout order
            // of the printed lines.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the decor view's laid-out width and height, at ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("picture of the login screen: " + file);
    }

    private static void print(String line) {
        if (START) System.out.println(line);
    }
}
