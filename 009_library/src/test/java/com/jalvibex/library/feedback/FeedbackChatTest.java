package com.jalvibex.library.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexFeedback;
import com.jalvibex.library.JalvibexFeedbackInitProvider;
import com.jalvibex.library.contracts.feedback.FeedbackListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.shared.preferences.JalvibexPreferencesProvider;
import com.jalvibex.library.shared.trackers.JalvibexTrackerConnectivity;
import com.jalvibex.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The feedback chat from Jalvibex.launch: the screen opens with the greeting (and the toast when no
 * network is known), messages typed and sent in it reach the stub server and the local store, and a
 * reply the server holds reaches the thread and the new-feedback listener; the lifecycle listener hears the
 * screen shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackChatTest {
    private final StubServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> sent = new CopyOnWriteArrayList<>();

    public FeedbackChatTest() throws Exception {
        server = new StubServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void chatFromLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // the SDK's frame monitor would run frames forever on an idle looper
        Robolectric.setupContentProvider(JalvibexFeedbackInitProvider.class);
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.url());
        Jalvibex.launch(app, "feedback-token", options);

        JalvibexFeedback feedback = new JalvibexFeedback(); // launch state is shared by every instance
        feedback.setOnNewFeedbackListener(new FeedbackListener() {
            @Override public void onNewMessagesReceived(List<String> newMessages) { received.addAll(newMessages); }
            @Override public void onNewMessageSent(String message) { sent.add(message); }
        });
        // the email prompt was answered before
        JalvibexPreferencesProvider.getPreferences("feedback", true).put("email_requested", true);

        Jalvibex.setDefaultFeedbackGreeting("Hi! How can we help?"); // the core's calls reach the extension
        List<LifecycleEventTypes> heard = new CopyOnWriteArrayList<>();
        Jalvibex.setLifecycleEventsListener(heard::add);
        Jalvibex.showFeedbackActivity(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        JalvibexTrackerConnectivity.getInstance().reset(false); // no network known: the screen says so
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class, started).setup();
        FeedbackActivity activity = controller.get();
        idle(); // the first frame attaches the Compose view
        assertEquals(app.getString(R.string.jalvibex_feedback_network_unavailable_toast), ShadowToast.getTextOfLatestToast());
        await(activity, () -> texts(activity).contains("Hi! How can we help?"));
        await(activity, () -> heard.contains(LifecycleEventTypes.AfterFeedbackShown));
        assertEquals(heard.toString(), 1, Collections.frequency(heard, LifecycleEventTypes.AfterFeedbackShown));
        // the network comes back: the system tells the SDK's connectivity tracker
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);

        type(activity, "First message");
        type(activity, "Second message");
        List<StubServer.Request> posts = server.await("POST", "/v2/apps/feedback-token/feedback/threads/_/messages", 2, 10000);
        assertEquals(2, posts.size());
        assertTrue(posts.get(0).bodyText().contains("\"text\":\"First message\""));
        assertTrue(posts.get(1).bodyText().contains("\"text\":\"Second message\""));
        await(activity, () -> sent.size() == 2);
        List<String> stored = new ArrayList<>();
        for (FeedbackMessageImpl m : FeedbackSingletons.activeController.getStore$jalvibex_feedback().getRecentMessages()) {
            if (m.isDelivered()) stored.add(m.getText());
        }
        assertTrue(stored.toString(), stored.contains("First message") && stored.contains("Second message"));

        server.holdFeedbackReply("Thanks, we are on it");
        type(activity, "Third message"); // each send fetches the thread again
        await(activity, () -> received.contains("Thanks, we are on it") && texts(activity).contains("Thanks, we are on it"));
        controller.pause().stop().destroy();
    }

    /** Types the text into the editor and presses send. */
    private void type(FeedbackActivity activity, String text) {
        SemanticsNode editor = find(activity, n -> n.getConfig().contains(SemanticsActions.INSTANCE.getSetText()));
        invoke(editor, SemanticsActions.INSTANCE.getRequestFocus());
        idle();
        editor = find(activity, n -> n.getConfig().contains(SemanticsActions.INSTANCE.getSetText()));
        AccessibilityAction<Function1<AnnotatedString, Boolean>> setText =
                editor.getConfig().get(SemanticsActions.INSTANCE.getSetText());
        setText.getAction().invoke(new AnnotatedString(text, new ArrayList<>(), new ArrayList<>()));
        idle();
        SemanticsNode send = find(activity, n -> n.getConfig().contains(SemanticsProperties.INSTANCE.getContentDescription())
                && n.getConfig().get(SemanticsProperties.INSTANCE.getContentDescription()).contains("Send"));
        invoke(send, SemanticsActions.INSTANCE.getOnClick());
        idle();
    }

    private static void invoke(SemanticsNode node, androidx.compose.ui.semantics.SemanticsPropertyKey<AccessibilityAction<Function0<Boolean>>> key) {
        node.getConfig().get(key).getAction().invoke();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void await(FeedbackActivity activity, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; texts: " + texts(activity), System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static List<SemanticsNode> nodes(FeedbackActivity activity) {
        View compose = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewRootForTest root = (ViewRootForTest) ((ViewGroup) compose).getChildAt(0);
        root.measureAndLayoutForTest(); // Robolectric does not lay out the list again by itself
        List<SemanticsNode> out = new ArrayList<>();
        List<SemanticsNode> todo = new ArrayList<>();
        todo.add(root.getSemanticsOwner().getRootSemanticsNode());
        while (!todo.isEmpty()) {
            SemanticsNode n = todo.remove(todo.size() - 1);
            out.add(n);
            todo.addAll(n.getChildren());
        }
        return out;
    }

    private static String texts(FeedbackActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (SemanticsNode n : nodes(activity)) {
            SemanticsConfiguration c = n.getConfig();
            if (c.contains(SemanticsProperties.INSTANCE.getText())) {
                for (AnnotatedString s : c.get(SemanticsProperties.INSTANCE.getText())) sb.append(s.getText()).append('|');
            }
        }
        return sb.toString();
    }

    private static SemanticsNode find(FeedbackActivity activity, java.util.function.Predicate<SemanticsNode> p) {
        for (SemanticsNode n : nodes(activity)) if (p.test(n)) return n;
        throw new AssertionError("no such node; texts: " + texts(activity));
    }
}
