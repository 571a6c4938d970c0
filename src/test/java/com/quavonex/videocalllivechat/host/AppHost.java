package com.quavonex.videocalllivechat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the app under Robolectric from its launcher and lets a person or a script use it with typed commands
 * (scripts/run-app.sh). Commands, one a line: tap ID | tap "text", type ID TEXT, pick N | pick "text" | pick ID N,
 * back, wait MS, screen, shot FILE.png, deny, grant, push TYPE SENDER [CUSTOM] TEXT, signin EMAIL NAME, restart, quit. Each prints what
 * it did, then the screen.
 * Not a unit test: its name keeps it out of surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
  static final String LAUNCHER = "com.quavonex.videocalllivechat.Activity.SplashActivity";
  static final List<String> CHROME = Arrays.asList("action_bar_root", "android:content");   // window frames, not shown

  /** An activity on the host's back stack, with who started it and for which request. */
  static final class Entry {
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    final Intent intent;
    final Entry caller;
    final int requestCode;
    boolean stopped;
    boolean cleared;   // removed by an intent flag (CLEAR_TOP, CLEAR_TASK)

    boolean gone() { return cleared || activity.isFinishing(); }

    Entry(ActivityController<? extends Activity> c, Intent intent, Entry caller, int requestCode) {
      this.controller = c; this.activity = c.get(); this.intent = intent; this.caller = caller; this.requestCode = requestCode;
    }
  }

  private PrintStream out = System.out;
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Entry> stack = new ArrayList<>();
  private final Map<Activity, Object> answered = new IdentityHashMap<>();
  private boolean grant = true;
  private boolean answering;   // false while starting: a request made at start waits for the first command
  private int toastsSeen;
  private ClipData clipSeen;
  private final Map<Notification, Boolean> notificationsSeen = new IdentityHashMap<>();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();   // running, by class
  private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
  private boolean background;   // the app's task went behind the home screen (moveTaskToBack)

  /** Starts the app, printing to {@code out}; then {@link #command} drives it (for job tests). */
  public static AppHost start(PrintStream out) {
    AppHost host = new AppHost();
    host.out = out;
    host.launchApp();
    return host;
  }

  /** Entry point of scripts/run-app.sh: runs {@link #run()} under Robolectric with this JVM's stdin and stdout. */
  public static void main(String[] args) {
    Result r = new JUnitCore().run(AppHost.class);
    r.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws IOException {
    run(new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
  }

  /** Starts the app and runs the commands read from {@code in} until "quit" or the end of the input. */
  public static void run(Reader in, PrintStream out) throws IOException {
    AppHost host = start(out);
    boolean interactive = System.console() != null;
    BufferedReader lines = new BufferedReader(in);
    while (true) {
      if (interactive) { out.print("> "); out.flush(); }
      String line = lines.readLine();
      if (line == null || !host.command(line, !interactive)) break;
    }
  }

  /** Starts the launcher activity (from the manifest) and prints the first screen. */
  private void launchApp() {
    Intent main = launcherIntent();
    out.println("> start " + main.getComponent().getClassName());
    guarded(this::installProviders);
    guarded(AppHost::installCameras);
    guarded(AppHost::installSim);
    guarded(() -> launch(main, null, -1));
    guarded(this::settle);
    answering = true;
    out.println(screen());
  }

  private Intent launcherIntent() {
    Intent found = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return found != null ? found : new Intent(Intent.ACTION_MAIN).setClassName(app, LAUNCHER);
  }

  /** Closes every screen and starts the app again from its launcher; what it stored (preferences, database, files) stays, as on a device. */
  private String restart() {
    startAfresh(launcherIntent());
    return "restarted the app";
  }

  /** Taps the newest notification, the app's screens closed as after a restart: its tap intent starts the app. */
  private String openNotification() {
    List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    if (all.isEmpty()) return "no notification";
    Intent tap = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    startAfresh(tap);
    return "opened the notification: " + tap;
  }

  private void startAfresh(Intent intent) {
    for (int i = stack.size() - 1; i >= 0; i--) {
      Entry e = stack.get(i);
      if (!e.stopped) e.controller.pause().stop();
      e.controller.destroy();
    }
    stack.clear();
    background = false;
    launch(intent, null, -1);
  }

  /** Creates the manifest's content providers (FirebaseInitProvider among them), as Android does when the process starts. */
  @SuppressWarnings("unchecked")
  private void installProviders() throws Exception {
    ProviderInfo[] providers = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
    for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
      Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
    }
  }

  /** Gives the device a back and a front camera (ids 0 and 1), as a phone has; Robolectric starts with none. */
  private static void installCameras() {
    for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = facing;
      info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
      ShadowCamera.addCameraInfo(facing, info);
    }
  }

  /** The activity in front, or null once the app has closed. */
  public Activity current() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity; }

  /** Runs one command line; prints what it did and the screen. Returns false on "quit". */
  public boolean command(String line, boolean echo) {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) return true;
    if (echo) out.println("> " + line);
    String[] w = line.split("\\s+", 2);
    String cmd = w[0], rest = w.length > 1 ? w[1].trim() : "";
    if (cmd.equals("quit") || cmd.equals("exit")) {
      out.println("bye");
      return false;
    }
    if (!cmd.equals("grant") && !cmd.equals("deny")) guarded(this::settle);   // answers a request left from the start
    guarded(() -> out.println(execute(cmd, rest)));
    guarded(this::settle);
    out.println(screen());
    out.flush();
    return true;
  }

  public boolean command(String line) { return command(line, true); }

  private String execute(String cmd, String rest) throws IOException, org.json.JSONException {
    switch (cmd) {
      case "grant": case "deny":
        grant = cmd.equals("grant");
        return "permission requests will be " + (grant ? "granted" : "denied");
      case "wait": return waitFor(Long.parseLong(rest));
      case "screen": return "screen:";
      case "restart": return restart();
      case "notification": return openNotification();
      case "open": return open();
      case "shot": return shot(rest.isEmpty() ? "screen.png" : rest);
      case "push": return push(rest);
      default:
    }
    if (current() == null) return "the app has closed: only wait, screen, restart, quit";
    if (background) return "the app is in the background: only wait, screen, open, restart, quit";
    switch (cmd) {
      case "tap": {
        View v = rest.startsWith("\"") ? findByText(unquote(rest)) : findById(rest);
        return v == null ? "no visible view " + rest : click(v);
      }
      case "type": {
        String[] a = rest.split("\\s", 2);
        View v = findById(a[0]);
        if (!(v instanceof EditText)) return "no visible text field " + a[0];
        v.requestFocus();
        ((EditText) v).setText(a.length > 1 ? a[1] : "");
        return "typed into " + describe(v);
      }
      case "home": return home();
      case "hold": {
        View v = rest.startsWith("\"") ? findByText(unquote(rest)) : findById(rest);
        while (v != null && !v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v == null || !v.isLongClickable() ? "no visible view to hold " + rest : "held " + describe(v) + (v.performLongClick() ? "" : " (not taken)");
      }
      case "answer": return answer(rest);
      case "signin": return signIn(rest);
      case "pick": return pick(rest);
      case "back": return back();
      default: return "unknown command " + cmd + " (tap, type, pick, hold, answer, signin, back, wait, screen, shot, deny, grant, push, notification, home, open, restart, quit)";
    }
  }

  // ---- activities, permissions, looper ----

  /** Runs the main looper until idle and follows what the app did: permission requests, started and finished activities. */
  private void settle() {
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (View w : windows()) computeScrolls(w);
      settleDrawers();
      reportToasts();
      reportNotifications();
      reportClipboard();
      if (!(answering && answerPermissions()) && !followStarts() && !followServices() && !toBackground() && !dropFinished()) return;
    }
  }

  /** What a drawn frame does for scrolls (nothing draws here): moves each view's running scroll (a ViewPager turning) to the clock. */
  private static void computeScrolls(View v) {
    v.computeScroll();
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) computeScrolls(((ViewGroup) v).getChildAt(i));
  }

  /** Lets a sliding drawer (opening or closing) run its frames to the end, as a device shows it within a moment. */
  private void settleDrawers() {
    for (int frame = 0; frame < 100 && drawerMoving(current() == null ? null : current().getWindow().peekDecorView()); frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      for (View w : windows()) computeScrolls(w);
    }
  }

  private static boolean drawerMoving(View v) {
    if (v instanceof DrawerLayout) {
      for (String dragger : new String[] {"mLeftDragger", "mRightDragger"}) {
        if (((ViewDragHelper) ReflectionHelpers.getField(v, dragger)).getViewDragState() != ViewDragHelper.STATE_IDLE) return true;
      }
    }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (drawerMoving(((ViewGroup) v).getChildAt(i))) return true;
    return false;
  }

  /** The home key: the app hears it (ACTION_CLOSE_SYSTEM_DIALOGS, reason homekey) and goes behind the home screen. */
  private String home() {
    app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
    Entry top = stack.get(stack.size() - 1);
    if (!top.stopped) {
      top.controller.pause().stop();
      top.stopped = true;
    }
    background = true;
    return "the home key: the home screen shows";
  }

  /** Back to the app from the home screen, as its icon or the recent screens bring it: its front screen comes up. */
  private String open() {
    if (!background || stack.isEmpty()) return "the app is not in the background";
    background = false;
    Entry top = stack.get(stack.size() - 1);
    top.controller.restart().resume();
    top.stopped = false;
    return "the app is in front again";
  }

  /** An activity moved the task to the back: the home screen shows, and the front activity stops (it stays for later). */
  private boolean toBackground() {
    if (background) return false;
    for (Entry e : stack) {
      if (!shadowOf(e.activity).isTaskMovedToBack()) continue;
      background = true;
      Entry top = stack.get(stack.size() - 1);
      if (!top.stopped) {
        top.controller.pause().stop();
        top.stopped = true;
      }
      out.println("the app went to the background: the home screen shows");
      return true;
    }
    return false;
  }

  private boolean followStarts() {
    boolean any = false;
    ShadowActivity.IntentForResult s;
    while ((s = shadowOf(app).getNextStartedActivityForResult()) != null) {
      shadowOf(app).clearNextStartedActivities();
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(s.intent.getAction())) continue;   // answered by answerPermissions
      Entry top = null;   // the caller: the top screen, or the one below it when the top is finishing as it starts another
      for (int k = stack.size() - 1; k >= 0 && top == null; k--) if (!stack.get(k).gone()) top = stack.get(k);
      if (top == null && !stack.isEmpty()) top = stack.get(stack.size() - 1);
      launch(s.intent, top, s.requestCode);
      any = true;
    }
    return any;
  }

  /** The outside screen (a gallery, say) that the app asked for a result, and who asked. */
  private Entry outside;
  private Intent outsideRequest;

  /**
   * Gives the screen that asked an outside screen for a result the file, as the picker would; a camera asked to
   * write its picture to a given place (EXTRA_OUTPUT) writes the file there.
   */
  private String answer(String path) throws IOException {
    File f = new File(path).getAbsoluteFile();
    if (outside == null) return "no outside screen waits for a result";
    if (!f.isFile()) return "no file " + path;
    Entry caller = outside;
    outside = null;
    Uri target = outsideRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    Intent result = new Intent().setData(Uri.fromFile(f));
    if (target != null) {
      try (OutputStream o = app.getContentResolver().openOutputStream(target)) {
        Files.copy(f.toPath(), o);
      }
      result = new Intent();
    }
    shadowOf(caller.activity).receiveResult(outsideRequest, Activity.RESULT_OK, result);
    return "answered with " + f;
  }

  // ---- stand-ins for Google sign-in and the SIM card ----

  static final String GOOGLE_SIGN_IN = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";

  private static boolean googleSignIn(Intent intent) {
    return intent.getComponent() != null && GOOGLE_SIGN_IN.equals(intent.getComponent().getClassName());
  }

  /**
   * Stand-in for Google's sign-in screen (its service can't be had): answers the app's pending sign-in request with
   * the account the library would give, put into the result under the key GoogleSignIn.getSignedInAccountFromIntent
   * reads, built by the library's own parser of a stored account. The same e-mail gives the same Google id.
   */
  private String signIn(String arg) throws org.json.JSONException {
    String[] a = arg.split("\\s+", 2);
    if (outside == null || !googleSignIn(outsideRequest)) return "no sign-in request waits";
    if (a.length < 2) return "signin EMAIL NAME";
    String id = String.format("1%020d", a[0].toLowerCase().hashCode() & 0xffffffffL);
    org.json.JSONObject account = new org.json.JSONObject().put("id", id).put("email", a[0]).put("displayName", a[1])
        .put("givenName", a[1]).put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
        .put("obfuscatedIdentifier", id).put("grantedScopes", new org.json.JSONArray().put("email").put("profile"));
    Entry caller = outside;
    outside = null;
    shadowOf(caller.activity).receiveResult(outsideRequest, Activity.RESULT_OK, new Intent()
        .putExtra("googleSignInAccount", com.google.android.gms.auth.api.signin.GoogleSignInAccount.zab(account.toString())));
    return "signed in to Google as " + a[1] + " <" + a[0] + ">";
  }

  /** The start option -Dvcl.sim=KR: the device's SIM card is from that country (none without it). */
  private static void installSim() {
    String sim = System.getProperty("vcl.sim");
    if (sim != null) shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso(sim.toLowerCase());
  }

  /**
   * Runs the services the app starts, as Android does: one instance of each while it runs, a start command for each
   * start, destroyed once it stops itself after its last start.
   */
  @SuppressWarnings("unchecked")
  private boolean followServices() {
    boolean any = false;
    for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry<Class<?>, ServiceController<? extends Service>> e = i.next();
      Service s = e.getValue().get();
      if (!shadowOf(s).isStoppedBySelf() || shadowOf(s).getStopSelfId() != lastStartIds.get(e.getKey())) continue;
      e.getValue().destroy();
      i.remove();
      out.println("service " + e.getKey().getSimpleName() + " stopped");
    }
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Class<? extends Service> cls = (Class<? extends Service>) ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName());
      ServiceController<? extends Service> c = services.get(cls);
      if (c == null) services.put(cls, c = Robolectric.buildService(cls, intent).create());
      lastStartIds.merge(cls, 1, Integer::sum);
      c.withIntent(intent).startCommand(0, lastStartIds.get(cls));
      out.println("service " + cls.getSimpleName() + " started");
      any = true;
    }
    return any;
  }

  /**
   * Delivers a push as the push service does: the broadcast com.google.android.c2dm.intent.RECEIVE to the app, with
   * msg_type (a MessageType ordinal or name: chat, marketing, ...), sender, msg and, when the text starts with a JSON
   * object, custom (direct calls: {"st":0}).
   */
  private String push(String arg) {
    String[] a = arg.split("\\s+", 3);
    if (a.length < 3) return "push TYPE SENDER [CUSTOM] TEXT";
    String type = a[0].matches("\\d+") ? a[0] : String.valueOf(ArgoConstants.MessageType.valueOf("MESSAGE_TYPE_" + a[0].toUpperCase()).ordinal());
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName())
        .putExtra("msg_type", type).putExtra("sender", a[1]);
    String text = a[2];
    if (text.startsWith("{")) {
      String[] c = text.split("(?<=})\\s*", 2);
      push.putExtra("custom", c[0]);
      text = c.length > 1 ? c[1] : "";
    }
    app.sendOrderedBroadcast(push.putExtra("msg", text), null);
    return "pushed " + push.getExtras();
  }

  private void launch(Intent intent, Entry caller, int requestCode) {
    ComponentName cn = intent.getComponent();
    if (cn == null) {
      ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
      if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
    }
    Class<? extends Activity> cls = null;
    try {
      if (cn != null && cn.getPackageName().equals(app.getPackageName())) cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException | ClassCastException e) { /* not an activity of the app */ }
    if (googleSignIn(intent)) cls = null;   // the library's sign-in screen: its service can't be had
    if (cls == null) {
      out.println("app started an outside screen (not followed): " + intent);
      if (requestCode >= 0 && caller != null) {
        outside = caller;
        outsideRequest = intent;
        out.println(googleSignIn(intent) ? "it waits for a result: signin EMAIL NAME answers it as Google's sign-in would"
            : "it waits for a result: answer FILE gives it that file, as a user picking it would");
      }
      return;
    }
    int f = intent.getFlags();
    if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (f & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
      for (Entry e : stack) e.cleared = true;
    } else if ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      for (int i = stack.size() - 1; i >= 0; i--) {
        if (stack.get(i).activity.getClass() != cls || stack.get(i).gone()) continue;
        for (int j = i + ((f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ? 1 : 0); j < stack.size(); j++) stack.get(j).cleared = true;
        break;
      }
    }
    Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    if (below != null && !below.gone() && below.activity.getClass() == cls && (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
      below.controller.newIntent(intent);
      out.println("new intent to " + cls.getSimpleName());
      return;
    }
    if (below != null && !below.stopped) below.controller.pause();
    Entry e = new Entry(Robolectric.buildActivity(cls, intent), intent, caller, requestCode);
    stack.add(e);
    out.println("started " + cls.getSimpleName() + (requestCode >= 0 ? " (for result " + requestCode + ")" : ""));
    e.controller.setup();
    if (below != null && !below.stopped) {
      below.controller.stop();
      below.stopped = true;
    }
    dropFinished();   // those the flags cleared, and the starter if it finished at once: after the new one came up
  }

  private boolean dropFinished() {
    boolean any = false;
    for (int i = stack.size() - 1; i >= 0; i--) {
      Entry e = stack.get(i);
      if (!e.gone()) continue;
      boolean wasTop = i == stack.size() - 1;
      stack.remove(i);
      if (!e.stopped) e.controller.pause();
      Entry back = null;   // the activity that comes back to the front
      for (int k = stack.size() - 1; k >= 0 && back == null; k--) if (!stack.get(k).gone()) back = stack.get(k);
      if (wasTop && back != null && back.stopped && !background) back.controller.restart();
      if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
        ShadowActivity sa = shadowOf(e.activity);
        out.println("result " + sa.getResultCode() + " to " + e.caller.activity.getClass().getSimpleName() + " (request " + e.requestCode + ")");
        shadowOf(e.caller.activity).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
      }
      if (wasTop && back != null && back.stopped && !background) {
        back.controller.resume();
        back.stopped = false;
      }
      if (!e.stopped) e.controller.stop();
      e.controller.destroy();
      out.println("finished " + e.activity.getClass().getSimpleName());
      any = true;
    }
    return any;
  }

  private boolean answerPermissions() {
    boolean any = false;
    for (Entry e : new ArrayList<>(stack)) {
      ShadowActivity.PermissionsRequest r = pendingRequest(e.activity);
      if (r == null) continue;
      answered.put(e.activity, r);
      String[] p = r.requestedPermissions;
      int[] res = new int[p.length];
      Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      if (grant) shadowOf(app).grantPermissions(p); else shadowOf(app).denyPermissions(p);
      out.println("permissions " + String.join(", ", p).replace("android.permission.", "") + ": " + (grant ? "granted" : "denied"));
      boolean asked = e == stack.get(stack.size() - 1) && !e.stopped;
      if (asked) e.controller.pause();   // the system's permission screen comes in front, then goes
      e.activity.onRequestPermissionsResult(r.requestCode, p, res);
      if (asked) e.controller.resume();
      any = true;
    }
    return any;
  }

  private ShadowActivity.PermissionsRequest pendingRequest(Activity a) {
    ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    return r == null || answered.get(a) == r ? null : r;
  }

  private String waitFor(long ms) {
    long step = Math.max(10, ms / 200), left = ms;
    while (left > 0) {
      long d = Math.min(step, left);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
      settle();
      left -= d;
      try { Thread.sleep(Math.min(d, 10)); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }
    return "waited " + ms + " ms";
  }

  private void reportClipboard() {
    ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    if (clip == null || clip == clipSeen) return;
    clipSeen = clip;
    out.println("clipboard: \"" + clip.getItemAt(0).getText() + "\"");
  }

  private void reportToasts() {
    List<Toast> shown = shadowOf(app).getShownToasts();
    for (; toastsSeen < shown.size(); toastsSeen++) {
      Toast t = shown.get(toastsSeen);
      String text = ReflectionHelpers.getField(shadowOf(t), "text");
      if (text == null && t.getView() != null) text = texts(t.getView());
      out.println("toast: \"" + text + "\"");
    }
  }

  /** Prints each notification the app posts (a new one under the same id too): its title and text. */
  private void reportNotifications() {
    for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      if (notificationsSeen.put(n, true) != null) continue;
      out.println("notification: \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
    }
  }

  private interface Step { void run() throws Exception; }

  private void guarded(Step r) {
    try {
      r.run();
    } catch (Throwable t) {
      Throwable c = t;
      while (c.getCause() != null && c.getCause() != c) c = c.getCause();
      out.println("error: " + t + (c != t ? "\n  cause: " + c : ""));
      StackTraceElement[] st = c.getStackTrace();
      for (int i = 0; i < Math.min(8, st.length); i++) out.println("    at " + st[i]);
    }
  }

  // ---- windows and views ----

  /** The visible windows of the front activity, bottom first: its own, then its dialogs and popups. */
  List<View> windows() {
    List<View> ws = new ArrayList<>();
    Activity a = current();
    if (a == null) return ws;
    View decor = a.getWindow().peekDecorView();
    if (decor != null) ws.add(decor);
    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
      if (root != decor && root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE && activityOf(root.getContext()) == a) ws.add(root);
    }
    return ws;
  }

  private static Activity activityOf(Context c) {
    while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
    return c instanceof Activity ? (Activity) c : null;
  }

  private Dialog dialogOf(View root) {
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.getWindow().peekDecorView() == root) return d;
    return null;
  }

  private static boolean visible(View v) {
    if (!v.isShown()) return false;
    if (v.getRootView().getWidth() == 0) return true;   // not laid out yet
    if (v instanceof WebView) return true;   // Robolectric gives a web view no size
    return v.getGlobalVisibleRect(new Rect());
  }

  private View findById(String name) {
    int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
    if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
    if (id == 0) return null;
    List<View> ws = windows();
    for (int i = ws.size() - 1; i >= 0; i--) {
      View v = find(ws.get(i), id, null);
      if (v != null) return v;
    }
    return null;
  }

  private View findByText(String text) {
    List<View> ws = windows();
    for (boolean exact : new boolean[] {true, false}) {
      for (int i = ws.size() - 1; i >= 0; i--) {
        View v = find(ws.get(i), 0, exact ? text : "\0" + text);
        if (v != null) return v;
      }
    }
    return null;
  }

  /** Depth-first search for a visible view with this id, or a TextView with this text ("\0" prefix: contains). */
  private static View find(View v, int id, String text) {
    if (!visible(v)) return null;
    if (id != 0 && v.getId() == id) return v;
    if (text != null && v instanceof TextView) {
      String t = String.valueOf(((TextView) v).getText()).trim();
      if (text.startsWith("\0") ? t.toLowerCase().contains(text.substring(1).toLowerCase()) : t.equalsIgnoreCase(text)) return v;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View f = find(g.getChildAt(i), id, text);
        if (f != null) return f;
      }
    }
    return null;
  }

  /** Clicks the view, or the nearest ancestor that takes clicks; items of a ListView/Spinner list get an item click. */
  private String click(View v) {
    for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
      if (x.getParent() instanceof AdapterView && !x.hasOnClickListeners()) {
        AdapterView<?> av = (AdapterView<?>) x.getParent();
        int pos = av.getPositionForView(x);
        av.performItemClick(x, pos, av.getItemIdAtPosition(pos));
        return "picked item " + pos + " " + describe(x);
      }
      if (x.isClickable() || x.hasOnClickListeners()) {
        if (!x.isEnabled()) return "not enabled: " + describe(x);
        boolean handled = x.performClick();
        return "tapped " + describe(x) + (handled || x instanceof Checkable ? "" : " (nothing listens)");
      }
    }
    return "not clickable: " + describe(v);
  }

  private String pick(String arg) {
    if (arg.startsWith("\"")) {
      View v = findByText(unquote(arg));
      return v == null ? "no visible item " + arg : click(v);
    }
    String[] a = arg.split("\\s+");
    if (a.length == 2) {
      View v = findById(a[0]);
      return v == null ? "no visible view " + a[0] : pickIn(v, Integer.parseInt(a[1]));
    }
    List<View> ws = windows();
    View list = firstList(ws.get(ws.size() - 1));
    return list == null ? "no list in front" : pickIn(list, Integer.parseInt(arg));
  }

  private static View firstList(View v) {
    if (!visible(v)) return null;
    if (v instanceof AdapterView || v instanceof RecyclerView || v instanceof NumberPicker) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = firstList(((ViewGroup) v).getChildAt(i));
        if (f != null) return f;
      }
    }
    return null;
  }

  private String pickIn(View v, int n) {
    if (v instanceof Spinner) {
      ((Spinner) v).setSelection(n);
      return "selected " + n + " in " + describe(v);
    }
    if (v instanceof AdapterView) {
      AdapterView<?> av = (AdapterView<?>) v;
      if (n < 0 || n >= av.getCount()) return "no item " + n + " (" + av.getCount() + " items)";
      av.setSelection(n);
      shadowOf(Looper.getMainLooper()).idle();
      View item = av.getChildAt(n - av.getFirstVisiblePosition());
      if (item == null) item = ((android.widget.Adapter) av.getAdapter()).getView(n, null, av);
      av.performItemClick(item, n, av.getItemIdAtPosition(n));
      return "picked item " + n + " " + describe(item);
    }
    if (v instanceof RecyclerView) {
      RecyclerView rv = (RecyclerView) v;
      int count = rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
      if (n < 0 || n >= count) return "no item " + n + " (" + count + " items)";
      rv.scrollToPosition(n);
      shadowOf(Looper.getMainLooper()).idle();
      RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(n);
      if (h == null) return "item " + n + " did not show";
      View target = h.itemView.hasOnClickListeners() ? h.itemView : firstClickable(h.itemView);
      return click(target == null ? h.itemView : target);
    }
    if (v instanceof NumberPicker) {
      ReflectionHelpers.callInstanceMethod(NumberPicker.class, v, "setValueInternal",
          ClassParameter.from(int.class, n), ClassParameter.from(boolean.class, true));
      return "set " + describe(v) + " to " + n;
    }
    if (v instanceof ViewPager) {
      ((ViewPager) v).setCurrentItem(n);
      return "turned " + describe(v) + " to page " + n;
    }
    if (v instanceof ViewPager2) {
      ((ViewPager2) v).setCurrentItem(n);
      return "turned " + describe(v) + " to page " + n;
    }
    if (v instanceof ViewGroup) {
      List<View> kids = new ArrayList<>();
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (visible(((ViewGroup) v).getChildAt(i))) kids.add(((ViewGroup) v).getChildAt(i));
      if (n >= 0 && n < kids.size()) return click(kids.get(n));
      return "no item " + n + " (" + kids.size() + " items)";
    }
    return "not a list: " + describe(v);
  }

  private static View firstClickable(View v) {
    if (v.hasOnClickListeners()) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = firstClickable(((ViewGroup) v).getChildAt(i));
        if (f != null) return f;
      }
    }
    return null;
  }

  private String back() {
    List<View> ws = windows();
    View front = ws.get(ws.size() - 1);
    if (ws.size() > 1) {
      Dialog d = dialogOf(front);
      if (d != null) {
        d.onBackPressed();
        return "back on " + d.getClass().getSimpleName();
      }
      front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      return "back on popup";
    }
    current().onBackPressed();
    return "back on " + current().getClass().getSimpleName();
  }

  /** Renders the front activity's windows (dialogs on top, dimmed behind) into a PNG file. */
  private String shot(String file) throws IOException {
    Activity a = current();
    if (a == null) return "nothing to shoot: the app has closed";
    android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
    Bitmap bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.drawColor(Color.BLACK);
    for (View root : windows()) {
      if (root.getWidth() == 0) continue;
      if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
      }
      int[] at = new int[2];
      root.getLocationOnScreen(at);
      if (at[0] == 0 && at[1] == 0 && root != a.getWindow().peekDecorView()) {   // centre a dialog the host did not place
        at[0] = (dm.widthPixels - root.getWidth()) / 2;
        at[1] = (dm.heightPixels - root.getHeight()) / 2;
      }
      c.save();
      c.translate(at[0], at[1]);
      root.draw(c);
      c.restore();
    }
    try (OutputStream os = new FileOutputStream(file)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    return "saved " + dm.widthPixels + "x" + dm.heightPixels + " screenshot to " + file;
  }

  /** The front activity's visible views, one a line, indented by depth: class, #id, "text", [x] checked. */
  public String screen() {
    StringBuilder sb = new StringBuilder();
    if (current() == null) return sb.append("== the app has closed (no activity left)").toString();
    List<String> names = new ArrayList<>();
    for (Entry e : stack) names.add(e.activity.getClass().getSimpleName());
    if (background) return sb.append("== the home screen (the app is in the background)   [stack: ").append(String.join(" > ", names)).append("]").toString();
    sb.append("== ").append(names.get(names.size() - 1)).append("   [stack: ").append(String.join(" > ", names)).append("]\n");
    List<View> ws = windows();
    for (int i = 0; i < ws.size(); i++) {
      if (i > 0) {
        Dialog d = dialogOf(ws.get(i));
        sb.append("-- ").append(d != null ? "dialog " + d.getClass().getSimpleName() : "popup").append(i == ws.size() - 1 ? " (front)" : "").append('\n');
      }
      dump(ws.get(i), 1, null, sb);
    }
    ShadowActivity.PermissionsRequest r = pendingRequest(current());
    if (r != null) {
      sb.append("-- permission request (front): ").append(String.join(", ", r.requestedPermissions).replace("android.permission.", ""))
          .append("; the next command answers it: deny, grant, or any other (grants)\n");
    }
    return sb.toString().replaceAll("\n$", "");
  }

  private void dump(View v, int depth, String index, StringBuilder sb) {
    if (!visible(v)) return;
    boolean list = v instanceof AdapterView || v instanceof RecyclerView;
    String id = idName(v);
    boolean show = index != null || id != null && !CHROME.contains(id) || list || v.isClickable()
        || v instanceof TextView && ((TextView) v).length() + (((TextView) v).getHint() == null ? 0 : 1) > 0;
    if (show) {
      sb.append("  ".repeat(depth)).append(index != null ? "[" + index + "] " : "").append(describe(v));
      if (list) {
        int n = v instanceof AdapterView ? ((AdapterView<?>) v).getCount() : ((RecyclerView) v).getAdapter() == null ? 0 : ((RecyclerView) v).getAdapter().getItemCount();
        sb.append(" (").append(n).append(" items)");
      }
      sb.append('\n');
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View k = g.getChildAt(i);
        String idx = null;
        if (v instanceof AdapterView) idx = String.valueOf(((AdapterView<?>) v).getPositionForView(k));
        else if (v instanceof RecyclerView) idx = String.valueOf(((RecyclerView) v).getChildAdapterPosition(k));
        dump(k, show ? depth + 1 : depth, idx, sb);
      }
    }
  }

  private String describe(View v) {
    StringBuilder s = new StringBuilder(v.getClass().getSimpleName());
    String id = idName(v);
    if (id != null) s.append(" #").append(id);
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      if (t.length() > 0 || v instanceof EditText) s.append(" \"").append(clip(t.getText())).append('"');
      if (t.length() == 0 && t.getHint() != null) s.append(" (hint \"").append(clip(t.getHint())).append("\")");
    }
    if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
    if (v instanceof WebView) s.append(" page: \"").append(clip(webPage((WebView) v))).append('"');
    if (!v.isEnabled()) s.append(" (disabled)");
    return s.toString();
  }

  /** What a web view shows: the HTML it was given, else the address it loaded. */
  private static String webPage(WebView w) {
    ShadowWebView.LoadDataWithBaseURL d = shadowOf(w).getLastLoadDataWithBaseURL();
    String text = d != null ? d.data : shadowOf(w).getLastLoadedUrl();
    return text == null ? "" : text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
  }

  private String idName(View v) {
    int id = v.getId();
    if (id == View.NO_ID) return null;
    try {
      String pkg = v.getResources().getResourcePackageName(id);
      return (pkg.equals("android") ? "android:" : "") + v.getResources().getResourceEntryName(id);
    } catch (RuntimeException e) {
      return null;   // an id made in code
    }
  }

  private static String texts(View v) {
    if (v instanceof TextView) return String.valueOf(((TextView) v).getText());
    StringBuilder s = new StringBuilder();
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        String t = texts(((ViewGroup) v).getChildAt(i));
        if (!t.isEmpty()) s.append(s.length() > 0 ? " | " : "").append(t);
      }
    }
    return s.toString();
  }

  private static String clip(CharSequence cs) {
    String t = String.valueOf(cs).replace("\n", "\\n");
    return t.length() > 200 ? t.substring(0, 200) + "..." : t;
  }

  private static String unquote(String s) {
    s = s.trim();
    if (s.startsWith("\"")) s = s.substring(1);
    if (s.endsWith("\"")) s = s.substring(0, s.length() - 1);
    return s;
  }
}
