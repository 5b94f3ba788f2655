/*
 * The start: a stand-in for the phone around the app, since no Android device is here. Robolectric
 * opens MainActivity from the manifest, with Bluetooth on and no permission granted yet. User
 * actions come from standard input, one per line, until the input ends; after each, it prints what
 * the screen shows, then any open dialog, a new toast, and the system prompt the app opened. The
 * monitors are the stand-ins of Monitor.java.
 *   mvn -q test-compile exec:java < session.txt
 */
package tech.valsanor.co2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Phone {
  private final Map<String, Monitor> monitors = new LinkedHashMap<>();
  private ActivityController<MainActivity> controller;
  Activity activity;
  /** The open system prompt: a permission request, turning Bluetooth on, or a monitor's pairing. */
  private Object prompt;
  private ShadowActivity.PermissionsRequest asked;
  private int toasts;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Phone.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void session() throws IOException {
    System.out.println(open());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) continue;
      System.out.println("> " + line.trim());
      System.out.println(act(line.trim()));
    }
  }

  /** Switches Bluetooth on and opens the app; returns the screen. */
  public String open() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    return launch();
  }

  private String launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    asked = null;
    return screen();
  }

  /** Carries out one user action and returns what the screen then shows. */
  public String act(String line) {
    String[] words = line.split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    String said;
    try {
      said = perform(words[0], rest, rest.split("\\s+"));
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
      said = "cannot read: " + line;
    }
    String screen = screen();
    return said == null ? screen : said + "\n" + screen;
  }

  /** Returns what the phone says of the action, or null when it just happened. */
  private String perform(String verb, String rest, String[] args) {
    switch (verb) {
      case "monitor":
        if (monitors.containsKey(args[0])) return "there is a monitor " + args[0] + " already";
        monitors.put(args[0], new Monitor(args[0], Integer.parseInt(args[1]), args[2],
            String.format("C0:2A:00:00:00:%02X", monitors.size() + 1)));
        return null;
      case "reading":
      case "away":
      case "near":
      case "network": {
        Monitor monitor = monitors.get(args[0]);
        if (monitor == null) return "no monitor is called " + args[0];
        if (verb.equals("reading")) monitor.report(rest.substring(args[0].length()).trim());
        else if (verb.equals("away")) monitor.away();
        else if (verb.equals("near")) monitor.near();
        else monitor.network(args[1], Integer.parseInt(args[2]), args[3]);
        return null;
      }
      case "pin":
        if (!(prompt instanceof Monitor)) return "no pairing dialog is open";
        Monitor pairing = (Monitor) prompt;
        prompt = null;
        pairing.pair(args[0]);
        return null;
      case "tap":
        return tap(rest);
      case "type":
        return type(rest);
      case "allow":
      case "deny":
        return answer(verb.equals("allow"));
      case "bluetooth":
        return bluetooth(rest);
      case "wait":
        shadowOf(Looper.getMainLooper())
            .idleFor(Duration.ofMillis(Math.round(Double.parseDouble(rest) * 1000)));
        return null;
      case "restart":
        AlertDialog dialog = openDialog();
        if (dialog != null) dialog.dismiss();
        prompt = null;
        controller.pause().stop().destroy();
        launch();
        return null;
      case "shot":
        return shot(rest);
      default:
        return "unknown action: " + verb;
    }
  }

  private String tap(String text) {
    AlertDialog dialog = openDialog();
    if (dialog != null) {
      // Only the positive and negative buttons are tried here, so a neutral button, which an
      // AlertDialog can also carry, can never be tapped, and screen() prints only these two.
      for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
        Button button = dialog.getButton(which);
        if (button != null && button.getText().toString().startsWith(text)) {
          button.performClick();
          return null;
        }
      }
      return "no dialog button starts with " + text;
    }
    for (View view : views()) {
      if (view instanceof Button && ((Button) view).getText().toString().startsWith(text)) {
        if (!view.isEnabled()) return text + " is disabled";
        view.performClick();
        return null;
      }
    }
    return "nothing to tap starts with " + text;
  }

  private String type(String field) {
    int split = field.indexOf('=');
    if (split < 0) return "type HINT=TEXT";
    String hint = field.substring(0, split);
    for (View view : views()) {
      EditText edit = view instanceof EditText ? (EditText) view : null;
      if (edit != null && edit.getHint() != null && edit.getHint().toString().startsWith(hint)) {
        if (!edit.isEnabled()) return hint + " is disabled";
        edit.setText(field.substring(split + 1));
        return null;
      }
    }
    return "no field's hint starts with " + hint;
  }

  private String answer(boolean yes) {
    Object open = prompt;
    prompt = null;
    if (open instanceof ShadowActivity.PermissionsRequest) {
      ShadowActivity.PermissionsRequest request = (ShadowActivity.PermissionsRequest) open;
      int[] results = new int[request.requestedPermissions.length];
      // allow grants every requested permission together, leaving each result at 0,
      // PERMISSION_GRANTED, and deny refuses them all, so no mixed answer can be given.
      if (yes) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
      else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
      // Delivered as the system does, which also ends the activity's pending request.
      shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
          request.requestCode, Activity.RESULT_OK, new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
              .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
              .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    } else if (open instanceof ShadowActivity.IntentForResult) {
      if (yes) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
      shadowOf(activity).receiveResult(((ShadowActivity.IntentForResult) open).intent,
          yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    } else if (open instanceof Monitor) {
      prompt = yes ? open : null;
      if (yes) return "enter the code: pin CODE";
      ((Monitor) open).pair(null);
    } else {
      return "no system prompt is open";
    }
    return null;
  }

  private String bluetooth(String state) {
    switch (state) {
      case "on":
      case "off":
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state.equals("on"));
        // Links drop when the radio goes off.
        if (state.equals("off")) monitors.values().forEach(Monitor::drop);
        return null;
      case "none":
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        return "this phone has no Bluetooth LE from the next restart";
      default:
        return "bluetooth on, off or none";
    }
  }

  private String shot(String file) {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      return "saved " + file;
    } catch (IOException e) {
      return "cannot save " + file + ": " + e.getMessage();
    }
  }

  private AlertDialog openDialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** Lets what is due now run, and notes a system prompt that the app opened. */
  private void settle() {
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity shadow = shadowOf(activity);
    if (shadow.getLastRequestedPermission() != asked) prompt = asked = shadow.getLastRequestedPermission();
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    if (started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction()))
      prompt = started;
    for (Monitor monitor : monitors.values()) if (monitor.pairing && prompt == null) prompt = monitor;
  }

  /** The visible views in order, then any open dialog, a new toast and the open prompt. */
  public String screen() {
    settle();
    StringBuilder out = new StringBuilder();
    for (View view : views()) {
      String text = describe(view);
      if (text.isEmpty()) continue;
      out.append(text.replace("\n", " / "));
      if (!view.isEnabled()) out.append(" [disabled]");
      if (view instanceof CheckBox && ((CheckBox) view).isChecked()) out.append(" [x]");
      out.append('\n');
    }
    AlertDialog dialog = openDialog();
    if (dialog != null) {
      out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" / ")
          .append(shadowOf(dialog).getMessage()).append(" / buttons: ")
          .append(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()).append(", ")
          .append(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()).append('\n');
    }
    // Only the latest toast's text is printed, even when several toasts were shown since the last
    // screen.
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    if (prompt instanceof ShadowActivity.PermissionsRequest) {
      out.append("prompt: allow ")
          .append(String.join(", ", ((ShadowActivity.PermissionsRequest) prompt).requestedPermissions))
          .append("? (allow / deny)\n");
    } else if (prompt instanceof ShadowActivity.IntentForResult) {
      out.append("prompt: turn Bluetooth on? (allow / deny)\n");
    } else if (prompt instanceof Monitor) {
      out.append("prompt: pair with ").append(((Monitor) prompt).name)
          .append(": enter its 6-digit code (pin CODE / deny)\n");
    }
    return out.toString();
  }

  private static String describe(View view) {
    if (view instanceof EditText) {
      EditText edit = (EditText) view;
      String text = edit.getText().toString();
      if (edit.getTransformationMethod() instanceof PasswordTransformationMethod)
        text = "•".repeat(text.length());
      return "field " + edit.getHint() + ": " + text;
    }
    if (view instanceof CheckBox) return "checkbox " + ((CheckBox) view).getText();
    if (view instanceof Button) return "button " + ((Button) view).getText();
    if (view instanceof TextView) return ((TextView) view).getText().toString();
    return "";
  }

  private List<View> views() {
    List<View> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), found);
    return found;
  }

  private static void collect(View view, List<View> found) {
    // A view that isn't VISIBLE is skipped along with all its children, but a view scrolled out of
    // sight is kept, so tap and type reach views a user would first have to scroll to.
    if (view.getVisibility() != View.VISIBLE) return;
    found.add(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
    }
  }
}
