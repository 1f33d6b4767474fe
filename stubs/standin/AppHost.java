/*
 * STAND-IN: the Android system's part around the app under Robolectric, and no more: it starts
 * the launcher activity and each activity the app asks for, answers the permission prompt
 * (refusing what it is told to) and the request to turn Bluetooth on as a user does, finishes and
 * resumes activities as the back stack does, runs the main looper in real time, and reads out what
 * the screen shows.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradeto.obdtool.Opening_Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    /** How many permission prompts the user refuses before granting. */
    public int refusals;
    /** Permissions the user refuses at every prompt. */
    public final Set<String> refused = new HashSet<>();

    /** Starts the app from its launcher activity. */
    public AppHost launch() {
        stack.add(Robolectric.buildActivity(Opening_Activity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper in real time for the given milliseconds, doing the system's part. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            system();
        } while (System.currentTimeMillis() < end);
    }

    private void system() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    boolean grant = refusals <= 0 && !refused.contains(request.requestedPermissions[i]);
                    results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
                }
                refusals--;
                c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
                continue;
            }
            if (intent.getComponent() == null) continue; // the permission prompt, answered above
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                if (top() != null && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
                stack.add(Robolectric.buildActivity(cls, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            if (wasTop) c.pause();
            c.stop().destroy();
            stack.remove(i);
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** Presses Back on the top activity. */
    public void back() {
        top().onBackPressed();
        run(50);
    }

    /** Taps a view of the top activity or the shown dialog. */
    public void tap(View view) {
        view.performClick();
        run(50);
    }

    /** The texts that the top activity, a shown dialog and the latest toast show, in order. */
    public List<String> screen() {
        List<String> texts = new ArrayList<>();
        if (top() != null) collect(top().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        if (ShadowToast.getLatestToast() != null) texts.add("toast: " + ShadowToast.getTextOfLatestToast());
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
