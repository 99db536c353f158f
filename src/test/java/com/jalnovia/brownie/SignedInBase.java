package com.jalnovia.brownie;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/**
 * Base of the job tests that start from a signed-in account of the cloud stand-in's seed data:
 * the stand-ins come up before the Application, {@link #signIn()} goes from a fresh install to
 * the dashboard, and the device side (a bridge or switch reporting) writes into the account's tree.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInBase {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    protected static void signIn() {
        Host.signIn();
    }

    /** The seeded account's tree at the path ("cfg/app/bridges"...) as the cloud holds it now. */
    protected static Object tree(String path) {
        Object node = CloudServer.accountTree(Host.EMAIL);
        for (String name : path.split("/")) {
            if (node instanceof List && name.matches("\\d+")) {
                node = ((List<?>) node).get(Integer.parseInt(name));
            } else {
                node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
            }
        }
        return node;
    }

    /**
     * Taps the text as a finger does where the window shows it (on a pager, the page in view): a
     * list row by its list, else the nearest view that takes clicks.
     */
    protected static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    protected static void tap(View root, String text) {
        View view = shown(root, text, root.getRootView().getWidth());
        if (view == null) {
            throw new AssertionError("no " + text + " in " + root);
        }
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                break;
            }
        }
        Host.idle();
    }

    private static View shown(View view, String text, int width) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (!view.isShown() || at[0] >= width || at[0] + view.getWidth() <= 0) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text, width);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets a value in the account's tree, as the cloud does when a bridge or switch reports. */
    protected static void report(String path, Object value) {
        FirebaseDatabase.getInstance().getReferenceFromUrl(CloudServer.databaseUrl(Host.EMAIL) + "/" + path).setValue(value);
    }

    /** The text of the dialog shown last, or "" when none shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** Taps the right-hand (true) or left-hand action of the dialog shown last. */
    protected static void answerDialog(boolean right) {
        ShadowDialog.getLatestDialog().findViewById(right ? R.id.brownie_dialog_right_button
                : R.id.brownie_dialog_left_button).performClick();
        Host.idle();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
