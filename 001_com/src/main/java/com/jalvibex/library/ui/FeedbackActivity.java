/*
 * Runs the feedback chat screen. onCreate checks that the SDK was launched, starts the shared
 * FeedbackModel and builds the root layout and header. It then either shows RequestEmailFragment
 * in the fragment container or goes straight to ContentFragment in the content container. The
 * email prompt goes on the back stack, and the back stack listener swaps in the chat once that
 * entry is popped. ContentFragment fills MessagesAdapter from the model and registers a
 * ModelChangeListener whose runnables update the adapter; sending, loading and marking read all go
 * through the model as the user types and scrolls.
 */
package com.jalvibex.library.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.jalvibex.library.AppContextProvider;
import com.jalvibex.library.ArrayUtils;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JalvibexResources;
import com.jalvibex.library.FeedbackLoadState;
import com.jalvibex.library.FeedbackModel;
import com.jalvibex.library.LifecycleEventDispatcher;
import com.jalvibex.library.MessageUtils;
import com.jalvibex.library.R;
import com.jalvibex.library.StrokeIconDrawable;
import com.jalvibex.library.StringUtils;
import com.jalvibex.library.TextDialog;
import com.jalvibex.library.TimeUtils;
import com.jalvibex.library.TimingHooks;
import com.jalvibex.library.ViewUtils;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Hosts the feedback chat. The fragment container holds the email prompt, which sits over the
 * content container holding the message list. When the user closes the screen with the header back
 * button or the back key, the close is reported through
 * JalvibexInternalAdapter.onFeedbackActivityClosed before the activity finishes.
 */
public class FeedbackActivity extends JalvibexBaseActivity
{
    /**
     * Tag for the errors logged when the email prompt fails to leave the back stack.
     */
    private static final String sLogTag = "FeedbackActivity";
    private static final boolean sIsVerbose = false;

    /**
     * Resolved in onCreate from LayoutBuilder.get(this) and used for the root layout and for the
     * header built when an action bar exists.
     */
    private LayoutBuilder mLayoutBuilder;
    /**
     * Assigned in onCreate after the header is set up; showEmailFragmentIfNeeded reads it, so it
     * must be set before that call.
     */
    private JalvibexPreferences mPreferences;

    /**
     * Point into whichever header is in use, the action bar's custom view or the fallback header
     * added to the root layout; they stay null when neither is available.
     */
    private TextView mActionBarTitle;
    private TextView mActionBarSubtitle;


    /**
     * Shared by both header variants. While the email prompt is attached, the button only starts
     * the prompt's dismissal; otherwise the close is reported and the activity finishes without
     * touching the back stack.
     */
    private final View.OnClickListener mActionBarBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (notifyEmailFragmentOnBackPressed())
                return;

            JalvibexInternalAdapter.onFeedbackActivityClosed();
            FeedbackActivity.this.finish();
        }
    };

    /**
     * Runs after every back stack change. A count of zero means the email prompt's entry was
     * popped, since it is the only fragment this activity puts on the back stack, so the emptied
     * fragment container is hidden and the chat is shown in its place.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                findViewById(JalvibexResources.fragmentContainerId).setVisibility(View.GONE);
                showContentFragment();
            }
        }
    };

    /**
     * Looks up whatever fragment sits in the fragment container; this activity places only
     * RequestEmailFragment there, which is what makes the cast hold. Returns true when the prompt
     * took the back action by starting its dismissal, false when no prompt is attached.
     */
    private boolean notifyEmailFragmentOnBackPressed()
    {
        RequestEmailFragment emailFragment = (RequestEmailFragment) getFragmentManager().findFragmentById(JalvibexResources.fragmentContainerId);
        if (emailFragment != null) {
            emailFragment.onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * The root background is overridden only when the appearance sets a color. This must run after
     * setContentView because the root is looked up by id.
     */
    private void applyStyle() {
        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
        if (appearance.FeedbackBackgroundColor != null) {
            findViewById(JalvibexResources.feedbackRootId).setBackgroundColor(appearance.FeedbackBackgroundColor);
        }
    }

    /**
     * Puts the feedback header into the action bar as a custom view when the window has one, or
     * else inserts it as the first child of the root layout so it sits above the rest. Either way
     * the back button gets the same listener and the title and subtitle views are kept for the
     * color step at the end.
     */
    private void initializeActionBar() {
        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setCustomView(mLayoutBuilder.buildFeedbackHeader());
            actionBar.getCustomView().findViewById(JalvibexResources.backButtonId).setOnClickListener(mActionBarBackButtonClickListener);

            mActionBarTitle = (TextView) actionBar.getCustomView().findViewById(JalvibexResources.actionBarTitleId);
            mActionBarSubtitle = (TextView) actionBar.getCustomView().findViewById(JalvibexResources.actionBarSubtitleId);

            // In landscape the title shrinks to 17 sp and both lines move up through negative top
            // margins, -1 dp for the title and -2 dp for the subtitle.
            if (DeviceInfoProvider.getInstance().getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                mActionBarTitle.setTextSize(17);
                setTopMargin(mActionBarTitle, -1);
                setTopMargin(mActionBarSubtitle, -2);
            }
        } else {
            // Without an action bar the header is built fresh and attached only if the root view
            // exists; if it does not, the title fields stay null and the color step below is
            // skipped.
            View header = LayoutBuilder.get(this).buildFeedbackHeader();
            ViewGroup root = (ViewGroup) findViewById(JalvibexResources.feedbackRootId);
            if (root != null) {
                root.addView(header, 0);
                header.findViewById(JalvibexResources.backButtonId).setOnClickListener(mActionBarBackButtonClickListener);

                mActionBarTitle = (TextView) header.findViewById(JalvibexResources.actionBarTitleId);
                mActionBarSubtitle = (TextView) header.findViewById(JalvibexResources.actionBarSubtitleId);

                if (DeviceInfoProvider.getInstance().getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    mActionBarTitle.setTextSize(17);
                    setTopMargin(mActionBarTitle, -1);
                    setTopMargin(mActionBarSubtitle, -2);
                }
            }
        }

        // The title color is applied to both lines together, and only when both views were found.
        if (appearance.FeedbackTitleTextColor != null && mActionBarTitle != null && mActionBarSubtitle != null) {
            mActionBarTitle.setTextColor(appearance.FeedbackTitleTextColor);
            mActionBarSubtitle.setTextColor(appearance.FeedbackTitleTextColor);
        }
    }

    /**
     * Only views whose layout params support margins are changed; others are left alone. The dp
     * value is converted with ViewUtils.dpToPx, so -2 becomes the pixel equivalent for the screen
     * density, and setting the params again makes the view lay out with the new margin.
     */
    private void setTopMargin(View view, int margin)
    {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.topMargin = ViewUtils.dpToPx(this, margin);
            view.setLayoutParams(params);
        }
    }

    /**
     * The prompt appears only when no reporter email is stored and the prompt has not been marked
     * as requested. RequestEmailFragment sets that mark whether it is continued, skipped or backed
     * out of, so the user sees it until dismissing it once. The inner null check avoids a second
     * prompt when the fragment manager has already restored one after recreation. In all other
     * cases the fragment container is hidden and the chat is shown directly.
     */
    private void showEmailFragmentIfNeeded() {
        if (StringUtils.isNullOrEmpty(mPreferences.getReporterEmail()) &&
                !mPreferences.isEmailForFeedbackRequested()) {
            if (getFragmentManager().findFragmentById(JalvibexResources.fragmentContainerId) == null) {
                addFragment(new RequestEmailFragment(), true);
            }
        } else {
            findViewById(JalvibexResources.fragmentContainerId).setVisibility(View.GONE);
            showContentFragment();
        }
    }

    /**
     * Replaces the container's content and tags it with the class's simple name. With
     * addToBackStack the entry gets the same name, so popping it brings back the empty container
     * and fires mBackStackChangedListener. commitAllowingStateLoss lets the commit go through even
     * after the activity state was saved, at the cost that the change may be lost on recreation.
     */
    private void addFragment(Fragment fragment, boolean addToBackStack)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(JalvibexResources.fragmentContainerId, fragment, getName(fragment.getClass()));
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(getName(fragment.getClass()));
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The simple class name serves both as fragment tag and as back stack entry name.
     */
    private static String getName(Class<?> cls)
    {
        return cls.getSimpleName();
    }

    /**
     * ContentFragment is added only when the content container is empty, because this is reached
     * both from showEmailFragmentIfNeeded and from the back stack listener, and a recreated
     * activity may already hold one. The container is made visible on every call.
     */
    private void showContentFragment()
    {
        int containerId = JalvibexResources.contentContainerId;
        if (getFragmentManager().findFragmentById(containerId) == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(containerId, new ContentFragment(), "ContentFragment")
                    .commitAllowingStateLoss();
        }
        findViewById(containerId).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the SDK is not marked as launched, the activity is flagged as restored after a
        // process kill and closed before any model or layout work; the return keeps the rest of
        // onCreate from running on a finishing activity.
        if (!JalvibexInternalAdapter.isLaunched()) {
            JalvibexInternalAdapter.markRestoredAfterKill(getApplication());
            finish();
            return;
        }

        mLayoutBuilder = LayoutBuilder.get(this);

        JalvibexCore jalvibex = JalvibexCore.getInstance();
        // Paired with the stop call in onDestroy.
        jalvibex.getFeedbackModel().start();

        LayoutBuilder.init(this);

        // The root layout must exist before the steps below, which find the root and the
        // containers by id.
        setContentView(mLayoutBuilder.buildRootLayout());

        ViewUtils.applyWindowInsetsPadding(findViewById(JalvibexResources.feedbackRootId));

        // Header first, then background style, then the fragment choice, which is the first step
        // that reads mPreferences.
        initializeActionBar();
        applyStyle();

        mPreferences = jalvibex.getPreferences();

        showEmailFragmentIfNeeded();

        // Without this listener, popping the prompt would leave an empty, hidden chat container.
        getFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // An unreachable network only shows a short toast; the screen still opens.
        if (JalvibexCore.getInstance().getNetworkStatus() == NetworkStatus.NotReachable) {
            Toast.makeText(this, R.string.jalvibex_feedback_network_unavailable_toast, Toast.LENGTH_SHORT).show();
        }

        // Reloads the shared date and time formats on each resume, so the rows bound next follow
        // the current locale and 12/24-hour setting.
        MessageViewHolder.initFormats(this);

        // An outdated SDK version gets a dialog whose listener closes the screen.
        if (JalvibexCore.getInstance().isVersionOutdated()) {
            TextDialog dialog = new TextDialog(this);
            dialog.setMessage(R.string.jalvibex_feedback_wait_for_update);
            dialog.setListener(mUnsupportedSdkInfoListener);
            dialog.show();
        }

        // Fired on every resume, not just the first time the screen appears.
        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterFeedbackShown);
    }

    /**
     * Both callbacks report the close and finish, so whichever one the dialog invokes, the user
     * leaves the feedback screen.
     */
    private final TimingHooks mUnsupportedSdkInfoListener = new TimingHooks()
    {
        @Override
        public void begin() {
            JalvibexInternalAdapter.onFeedbackActivityClosed();
            finish();
        }

        @Override
        public void end() {
            JalvibexInternalAdapter.onFeedbackActivityClosed();
            finish();
        }
    };

    @Override
    public void onBackPressed()
    {
        // The email prompt takes the back press first and starts its own dismissal.
        if (notifyEmailFragmentOnBackPressed()) {
            return;
        }

        // Read before super.onBackPressed, which pops the fragment back stack when it has entries
        // and finishes the activity otherwise; only the finishing case is reported as a close.
        boolean emptyBackStack = getFragmentManager().getBackStackEntryCount() == 0;

        super.onBackPressed();

        if (emptyBackStack) {
            JalvibexInternalAdapter.onFeedbackActivityClosed();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The shared model is stopped before the framework tears the activity down.
        JalvibexCore.getInstance().getFeedbackModel().stop();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A prompt that is in the middle of its dismissal is popped synchronously before state is
        // saved. Its flag is then cleared, so the pop at the end of its animation finds nothing
        // left to do.
        final RequestEmailFragment emailFragment =
                (RequestEmailFragment) getFragmentManager().findFragmentById(JalvibexResources.fragmentContainerId);
        if (emailFragment != null) {
            emailFragment.removeItselfImmediatelyIfNecessary();
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Binds one chat row. The formats and the cached today values are static, so every row shares
     * them; they are touched only from adapter binding and onResume, both of which run on the main
     * thread.
     */
    private static class MessageViewHolder {
        /**
         * Today's year and day of year, refreshed once more than an hour has passed since
         * lastCalendarRefreshTime.
         */
        private static Calendar todayCalendar;
        private static int todayDayOfYear;
        private static int todayYear;
        private static long lastCalendarRefreshTime;
        private static java.text.DateFormat dateFormat;
        private static java.text.DateFormat timeFormat;
        /**
         * Reused for every timestamp. isPreviousDay moves it forward a day, which does no harm
         * because each formatTimestamp call sets it again first.
         */
        private static Calendar timestampCalendar;

        /**
         * Replaces both formats with the ones for the given context's current settings.
         */
        static void initFormats(Context context) {
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        private final TextView messageText;
        private final TextView versionChangedText;
        private final TextView dateText;
        private final View bubbleView;
        private final ImageView avatarView;

        /**
         * Looks up the row's views once. These colors come from the appearance and are set here
         * rather than in bind because they do not change from message to message.
         */
        MessageViewHolder(View view) {
            messageText = (TextView) view.findViewById(JalvibexResources.messageTextId);
            versionChangedText = (TextView) view.findViewById(JalvibexResources.versionChangedTextId);
            dateText = (TextView) view.findViewById(JalvibexResources.dateTextId);
            bubbleView = view.findViewById(JalvibexResources.messageBubbleId);
            avatarView = (ImageView) view.findViewById(JalvibexResources.avatarId);

            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
            if (appearance.FeedbackDateTextColor != null) {
                dateText.setTextColor(appearance.FeedbackDateTextColor);
            }
            if (appearance.FeedbackVersionChangedTextColor != null) {
                versionChangedText.setTextColor(appearance.FeedbackVersionChangedTextColor);
            }
            if (appearance.FeedbackVersionChangedBackgroundColor != null) {
                versionChangedText.setBackgroundColor(appearance.FeedbackVersionChangedBackgroundColor);
            }
        }

        /**
         * Incoming bubbles start from a fixed base color and flag value; a tint, when given,
         * overrides the color.
         */
        private static Drawable createIncomingBackground(Context context, Integer colorTint) {
            Drawable drawable = LayoutBuilder.createIconDrawable(context, 0xFF5F90E3, true);
            if (colorTint != null) {
                float[] matrix = tintMatrix(colorTint);
                drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
            }

            return drawable;
        }

        /**
         * Same as the incoming case with its own base color and the opposite flag value.
         */
        private static Drawable createOutgoingBackground(Context context, Integer colorTint) {
            Drawable drawable = LayoutBuilder.createIconDrawable(context, 0xFF144D37, false);
            if (colorTint != null) {
                float[] matrix = tintMatrix(colorTint);
                drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
            }

            return drawable;
        }

        /**
         * Example: tint 0xFF336699 gives offsets 51, 102 and 153, so every pixel's red, green and
         * blue become 51, 102 and 153 whatever they were before, while the alpha row keeps alpha
         * times 1. The tint's own alpha byte is not used.
         */
        private static float[] tintMatrix(int tint) {
            // Replaces the RGB channels with the tint color while keeping the alpha channel.
            final float[] matrix = {
                    0, 0, 0, 0, (tint >> 16) & 0xff,
                    0, 0, 0, 0, (tint >> 8) & 0xff,
                    0, 0, 0, 0, tint & 0xff,
                    0, 0, 0, 1, 0
            };

            return matrix;
        }

        /**
         * Builds the date part as the Today label, the Yesterday label or the locale date, then
         * adds the locale time. The formats are created lazily from the application context in
         * case a row is bound before initFormats has run.
         */
        private static String formatTimestamp(long timestamp) {
            Context context = AppContextProvider.getApplication();
            if (dateFormat == null) {
                dateFormat = android.text.format.DateFormat.getDateFormat(context);
            }
            if (timeFormat == null) {
                timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            }
            if (timestampCalendar == null) {
                timestampCalendar = Calendar.getInstance();
            }

            timestampCalendar.setTimeInMillis(timestamp);
            int timestampDayOfYear = timestampCalendar.get(Calendar.DAY_OF_YEAR);
            int timestampYear = timestampCalendar.get(Calendar.YEAR);
            String datePart;
            long wallClockMillis = TimeUtils.wallClockMillis();
            // The today reference is rebuilt only when missing or more than an hour old, so for up
            // to an hour after midnight rows are still compared with the previous day.
            if (todayCalendar == null || wallClockMillis - lastCalendarRefreshTime > DateUtils.HOUR_IN_MILLIS) {
                if (todayCalendar == null) {
                    todayCalendar = Calendar.getInstance();
                } else {
                    todayCalendar.setTimeInMillis(wallClockMillis);
                }
                lastCalendarRefreshTime = wallClockMillis;
                todayDayOfYear = todayCalendar.get(Calendar.DAY_OF_YEAR);
                todayYear = todayCalendar.get(Calendar.YEAR);
            }

            Date timestampDate = new Date(timestamp);
            // Same year and same day of year means today. For example, a timestamp on day 44 with
            // today on day 44 of the same year gets the Today label, while day 43 is tested by
            // isPreviousDay.
            if (timestampYear == todayYear && timestampDayOfYear == todayDayOfYear) {
                datePart = context.getString(JalvibexResources.todayLabelId);
            } else if (isPreviousDay(timestampCalendar)) {
                datePart = context.getString(JalvibexResources.yesterdayLabelId);
            } else {
                datePart = dateFormat.format(timestampDate);
            }
            String timePart = timeFormat.format(timestampDate);

            return StringUtils.format2("{0} at {1}", new Object[]{datePart, timePart});
        }

        /**
         * Adds one day to the timestamp's calendar and compares it with today, so Calendar handles
         * year ends: the last day of the previous year plus one day becomes day 1 of today's year.
         * The calendar is left moved forward.
         */
        private static boolean isPreviousDay(Calendar calendar) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            return calendar.get(Calendar.YEAR) == todayYear
                    && calendar.get(Calendar.DAY_OF_YEAR) == todayDayOfYear;
        }

        /**
         * Developer messages are drawn as incoming bubbles on the start side with no avatar; every
         * other type is an outgoing bubble on the end side with an avatar. Text falls back to
         * white when the appearance leaves its color unset.
         */
        void bind(Message message, String versionChangedText) {
            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

            if (message.getType() == MessageType.Developer) {
                bubbleView.setBackground(createIncomingBackground(messageText.getContext(), appearance.FeedbackIncomingBubbleColor));
                messageText.setTextColor(appearance.FeedbackIncomingTextColor == null ?
                        Color.WHITE : appearance.FeedbackIncomingTextColor);

                // The right margin is cleared for incoming rows and set to 20 dp for outgoing
                // ones, because both kinds share one view type and a recycled view may carry the
                // other kind's value.
                if (messageText.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) messageText.getLayoutParams();
                    params.rightMargin = 0;
                }
            } else {
                bubbleView.setBackground(createOutgoingBackground(messageText.getContext(), appearance.FeedbackOutgoingBubbleColor));
                messageText.setTextColor(appearance.FeedbackOutgoingTextColor == null ?
                        Color.WHITE : appearance.FeedbackOutgoingTextColor);

                if (messageText.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) messageText.getLayoutParams();
                    params.rightMargin = ViewUtils.dpToPx(messageText.getContext(), 20.0F);
                }
            }

            messageText.setText(message.getText());

            // Assumes the bubble's parent is a LinearLayout; the cast fails otherwise. START or
            // END gravity puts the bubble on one side.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bubbleView.getLayoutParams();
            params.gravity = message.getType() == MessageType.Developer ? Gravity.START : Gravity.END;
            bubbleView.setLayoutParams(params);

            // A timestamp of 0 hides the date line.
            if (message.getTimestamp() != 0) {
                dateText.setVisibility(View.VISIBLE);
                dateText.setText(formatTimestamp(message.getTimestamp()));
            } else {
                dateText.setVisibility(View.GONE);
            }

            // A null banner text, as returned by getVersionChangedText, hides the version-changed
            // line.
            boolean showVersionChanged = versionChangedText != null;
            this.versionChangedText.setVisibility(showVersionChanged ? View.VISIBLE : View.GONE);
            if (showVersionChanged) {
                this.versionChangedText.setText(versionChangedText);
            }

            if (message.getType() == MessageType.Developer) {
                avatarView.setVisibility(View.GONE);
            } else {
                // StrokeIconDrawable gets one of two icon types, depending on whether the message
                // is a ReceivedMessage or not.
                byte iconType = message instanceof ReceivedMessage ? (byte) 6 : (byte) 7;
                avatarView.setImageDrawable(StrokeIconDrawable.create(messageText.getContext(), 0xFF53BDEB, iconType));
                avatarView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Email prompt shown over the chat. Continue stores the typed address, while Skip and back
     * store nothing; all three dismiss the prompt through removeItself, which marks it as
     * requested so it does not return.
     */
    public static class RequestEmailFragment extends Fragment
    {
        /**
         * True from the start of a dismissal until the back stack entry is popped, either at the
         * end of the animation or by removeItselfImmediatelyIfNecessary; whichever pops first
         * clears it, and the other then does nothing.
         */
        private boolean mNeedToRemoveFromBackStack;
        private EditText mEmailEdit;
        private Button mContinueButton;

        private static final Pattern ROUGH_CHECK_EMAIL_PATTERN = Pattern.compile(".+@.+\\..+");

        /**
         * The framework needs this public no-argument constructor to recreate the fragment after a
         * configuration change or process restore.
         */
        public RequestEmailFragment() {
        }

        /**
         * Each color is applied only when the appearance sets it.
         */
        private void applyStyle(View view, Button skipButton) {
            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
            if (appearance.FeedbackTitleTextColor != null) {
                TextView title = (TextView) view.findViewById(JalvibexResources.emailTitleId);
                title.setTextColor(appearance.FeedbackTitleTextColor);
            }
            if (appearance.FeedbackEmailSkipTextColor != null) {
                skipButton.setTextColor(appearance.FeedbackEmailSkipTextColor);
            }
            if (appearance.FeedbackEmailBackgroundColor != null) {
                view.setBackgroundColor(appearance.FeedbackEmailBackgroundColor);
            }
            if (appearance.FeedbackInputTextColor != null) {
                mEmailEdit.setTextColor(appearance.FeedbackInputTextColor);
            }
            if (appearance.FeedbackInputTextHintColor != null) {
                mEmailEdit.setHintTextColor(appearance.FeedbackInputTextHintColor);
            }
            setContinueButtonBackground();
        }

        private void setContinueButtonBackground() {
        }

        private static Drawable getButtonDrawable(Integer color, int defValRes, Context context) {
            Drawable background;
            if (color == null) {
                background = context.getDrawable(defValRes);
            } else {
                ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
                shapeDrawable.getPaint().setColor(color);
                background = shapeDrawable;
            }

            return background;
        }

        /**
         * Acts only while a dismissal is pending and pops synchronously with
         * popBackStackImmediate. Failures are logged rather than thrown, so saving the activity's
         * state goes on.
         */
        private void removeItselfImmediatelyIfNecessary() {
            try {
                Activity activity = getActivity();
                if (activity != null && mNeedToRemoveFromBackStack) {
                    FragmentManager manager = activity.getFragmentManager();
                    if (manager != null) {
                        manager.popBackStackImmediate();
                        mNeedToRemoveFromBackStack = false;
                    }
                }
            } catch (Exception e) {
                JalvibexLog.logError(sLogTag, "Failed to remove fragment from back stack.", e);
            }
        }

        /**
         * Marks the pending pop and saves the requested flag before animating, so the prompt is
         * not offered again even if the animation never completes. The animation moves the view's
         * top edge down to its bottom edge over 400 ms, collapsing it, and only then pops the back
         * stack entry, after which the activity's back stack listener shows the chat.
         */
        private void removeItself()
        {
            mNeedToRemoveFromBackStack = true;
            setEmailForFeedbackRequested();

            View view = getView();
            ObjectAnimator animation = ObjectAnimator.ofInt(view, "top", getView().getTop(), getView().getBottom()).setDuration(400);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        Activity activity = getActivity();
                        if (activity != null && mNeedToRemoveFromBackStack) {
                            FragmentManager manager = activity.getFragmentManager();
                            if (manager != null) {
                                // The pop is asynchronous. Clearing the flag means a second
                                // dismissal started during the animation does not pop again when
                                // its own animation ends.
                                manager.popBackStack();
                                mNeedToRemoveFromBackStack = false;
                            }
                        }
                    } catch (Exception e) {
                        JalvibexLog.logError(sLogTag, "Failed to remove fragment from back stack.", e);
                    }
                }
            });
            animation.start();
        }

        private void setEmailForFeedbackRequested()
        {
            JalvibexPreferences preferences = JalvibexCore.getInstance().getPreferences();
            preferences.setEmailForFeedbackRequested(true);
        }

        /**
         * A null Editable counts as invalid.
         */
        private static boolean isValidEmail(Editable editable) {
            if (editable == null) {
                return false;
            }

            return ROUGH_CHECK_EMAIL_PATTERN.matcher(editable).matches();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return LayoutBuilder.get(getActivity()).buildRequestEmailScreen();
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mContinueButton = (Button) view.findViewById(JalvibexResources.continueButtonId);
            mEmailEdit = (EditText) view.findViewById(JalvibexResources.emailEditId);

            mEmailEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Continue is enabled only for text that fits the rough pattern, and is dimmed
                    // to 0.2 alpha otherwise.
                    boolean validEmail = isValidEmail(s);
                    mContinueButton.setEnabled(validEmail);
                    mContinueButton.setAlpha(validEmail ? 1.0f : 0.2f);
                }
            });

            // Filling in the text after the watcher is attached runs afterTextChanged, so Continue
            // starts in the right state for the stored email.
            mEmailEdit.setText(JalvibexCore.getInstance().getPreferences().getReporterEmail());

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The text is stored as typed; a disabled button fires no click, so this runs
                    // only after the text passed the pattern.
                    JalvibexCore.getInstance().getPreferences().setReporterEmail(ViewUtils.getTextOrEmpty(mEmailEdit));
                    removeItself();
                }
            };
            mContinueButton.setOnClickListener(onClickListener);

            Button skipButton = (Button) view.findViewById(JalvibexResources.skipButtonId);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeItself();
                }
            });

            // Hides the header subtitle while the prompt is shown, and onDestroy shows it again;
            // the fallback header used without an action bar is left unchanged.
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.getCustomView().findViewById(JalvibexResources.actionBarSubtitleId).setVisibility(View.GONE);
            }

            applyStyle(view, skipButton);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // The action bar's home item dismisses the prompt the same way back does.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }

        }

        @Override
        public void onDestroy()
        {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.getCustomView().findViewById(JalvibexResources.actionBarSubtitleId).setVisibility(View.VISIBLE);
            }

            super.onDestroy();
        }

        public void onBackPressed()
        {
            removeItself();
        }
    }

    /**
     * Chat screen with the message list, the input field and the send button. The list and adapter
     * are package-visible so the runnables posted by ModelChangeListener can update them.
     */
    public static class ContentFragment extends Fragment
    {
        /**
         * Loading older messages starts when the first visible row index is below 6, that is,
         * within the service row and the five rows after it.
         */
        private static final int VISIBLE_ITEMS_THRESHOLD = 5;
        ListView mListView;
        MessagesAdapter mMessagesAdapter;

        private EditText mInputMessageEdit;
        private View mSendButton;

        private void applyStyle(View view)
        {
            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

            if (appearance.FeedbackInputTextColor != null) {
                mInputMessageEdit.setTextColor(appearance.FeedbackInputTextColor);
            }
            if (appearance.FeedbackInputTextHintColor != null) {
                mInputMessageEdit.setHintTextColor(appearance.FeedbackInputTextHintColor);
            }
            if (appearance.FeedbackBottomDelimiterColor != null) {
                View delimiter = view.findViewById(JalvibexResources.bottomDelimiterId);
                delimiter.setBackgroundColor(appearance.FeedbackBottomDelimiterColor);
            }
        }

        /**
         * The window of rows covered by the last read-state pass; -1 means none, so the next pass
         * treats every visible row as new.
         */
        private int mPreviousFirstVisibleItem = -1;
        private int mPreviousVisibleItemCount = -1;
        /**
         * Reused for each read-state pass and cleared at the start of it.
         */
        private final ArrayList<ReceivedMessage> mMessagesToMarkRead = new ArrayList<ReceivedMessage>();

        private final View.OnClickListener mSendButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                String text = ViewUtils.getTextOrEmpty(mInputMessageEdit);
                // Text that is empty or only whitespace is not sent. Otherwise the text goes out
                // untrimmed, with the current wall clock time as its creation time. Nothing is
                // added to the adapter here.
                if (text != null && !text.trim().isEmpty()) {
                    InitialMessage message = new InitialMessage();
                    message.text = text;
                    message.created_on = TimeUtils.wallClockMillis();
                    JalvibexCore.getInstance().getFeedbackModel().sendMessage(message);
                    mInputMessageEdit.setText(null);
                }
            }
        };

        private final View.OnClickListener mRetryButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // After the model is asked to load again, refreshing the adapter rebinds the
                // service row against the model's load state.
                JalvibexCore.getInstance().getFeedbackModel().loadMore();
                mMessagesAdapter.notifyDataSetChanged();
            }
        };

        /**
         * One listener instance for the fragment's whole life: added in onViewCreated and removed
         * in onDestroy.
         */
        private FeedbackModel.Listener mModelListener = new ModelChangeListener(this);

        private final AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // With no rows laid out yet, there is nothing to mark or measure.
                if (visibleItemCount == 0) {
                    return;
                }

                // Read tracking runs before the load-state checks, so it still happens while a
                // load is running or after one has failed.
                updateMessagesReadState(firstVisibleItem, visibleItemCount);

                FeedbackModel feedbackModel = JalvibexCore.getInstance().getFeedbackModel();
                FeedbackLoadState loadState = feedbackModel.getLoadState();
                // No automatic load when everything is loaded, a load is running or the last load
                // failed; after a failure, only the retry button starts another.
                if (loadState.exhausted || loadState.loading || loadState.error != null) {
                    return;
                }

                // Load older messages when the user scrolls close to the top of the list.
                if (firstVisibleItem < VISIBLE_ITEMS_THRESHOLD + 1) {
                    // Example: first visible row 5 starts a load and row 6 does not.
                    // notifyDataSetChanged lets the service row show the new load state.
                    feedbackModel.loadMore();
                    mMessagesAdapter.notifyDataSetChanged();
                }
            }
        };

        /**
         * Marks developer messages as read when they scroll into view, checking only rows that
         * were outside the previous window. For example, if the last window was 10 to 14 (first
         * 10, count 5) and the new one is 8 to 12, only rows 8 and 9 are examined.
         */
        private void updateMessagesReadState(int firstVisibleItem, int visibleItemCount) {
            if (mPreviousFirstVisibleItem == firstVisibleItem && mPreviousVisibleItemCount == visibleItemCount) {
                return;
            }

            final Object firstItem = mMessagesAdapter.getItem(firstVisibleItem);
            final Object lastItem = mMessagesAdapter.getItem(firstVisibleItem + visibleItemCount - 1);
            // When neither end of the window is a received message, the pass stops before
            // recording the window, so the same window is checked again on the next scroll.
            // Position 0 returns null here, which is not a ReceivedMessage.
            if (!(firstItem instanceof ReceivedMessage) && !(lastItem instanceof ReceivedMessage)) {
                return;
            }

            mMessagesToMarkRead.clear();

            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i) {
                if (mPreviousFirstVisibleItem == -1 || i < mPreviousFirstVisibleItem || i >= mPreviousFirstVisibleItem + mPreviousVisibleItemCount) {
                    markMessageAsReadIfNeeded(i, mMessagesToMarkRead);
                }
            }

            // The model is called only when at least one message changed.
            if (mMessagesToMarkRead.size() > 0) {
                JalvibexCore.getInstance().getFeedbackModel().markMessagesRead(mMessagesToMarkRead);
            }

            mPreviousFirstVisibleItem = firstVisibleItem;
            mPreviousVisibleItemCount = visibleItemCount;
        }

        /**
         * Skips positions past the end and anything that is not a developer ReceivedMessage. The
         * status is set to Read locally at once, so later passes skip that message.
         */
        private void markMessageAsReadIfNeeded(int position, List<ReceivedMessage> messages) {
            if (position >= mMessagesAdapter.getCount()) {
                return;
            }

            Object item = mMessagesAdapter.getMessageAt(position);
            if (item instanceof ReceivedMessage) {
                ReceivedMessage message = (ReceivedMessage) item;
                if (message.status != ReceivedMessage.Status.Read && message.type == MessageType.Developer) {
                    messages.add(message);
                    message.status = ReceivedMessage.Status.Read;
                }
            }
        }

        /**
         * Called by the append, prepend and replace runnables, because inserted or removed rows
         * shift positions and the old window no longer matches; the next scroll then checks every
         * visible row.
         */
        final void resetMarkMessagesAsReadState() {
            mPreviousFirstVisibleItem = -1;
            mPreviousVisibleItemCount = -1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return LayoutBuilder.get(getActivity()).buildAttachmentScreen();
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mInputMessageEdit = (EditText) view.findViewById(JalvibexResources.inputMessageId);
            mSendButton = view.findViewById(JalvibexResources.sendButtonId);
            mSendButton.setOnClickListener(mSendButtonClickListener);
            mListView = (ListView) view.findViewById(JalvibexResources.messageListId);
            mListView.setOnScrollListener(mListScrollListener);

            // The retry listener must be set before the list first asks for the service row,
            // because ServiceItemViewHolder takes it when that row is created.
            mMessagesAdapter = new MessagesAdapter();
            mMessagesAdapter.setRetryListener(mRetryButtonClickListener);
            mListView.setAdapter(mMessagesAdapter);

            FeedbackModel model = JalvibexCore.getInstance().getFeedbackModel();
            // Initial messages the model already holds are copied in before the listener is
            // registered.
            mMessagesAdapter.addInitialMessages(model.getInitialMessages());
            model.addListener(mModelListener, true);

            applyStyle(view);
        }

        @Override
        public void onDestroy() {
            // Balances the addListener call in onViewCreated.
            JalvibexCore.getInstance().getFeedbackModel().removeListener(mModelListener);

            super.onDestroy();
        }
    }

    /**
     * Holds the loading/error row at position 0; the retry listener is attached once, when the row
     * is created.
     */
    private static class ServiceItemViewHolder
    {
        private View loadingView;
        private View errorContainer;
        private View retryButton;
        private TextView errorText;

        private View.OnClickListener retryListener;

        ServiceItemViewHolder(View view, View.OnClickListener retryListener) {
            this.retryListener = retryListener;

            loadingView = view.findViewById(JalvibexResources.loadingViewId);
            errorContainer = view.findViewById(JalvibexResources.errorContainerId);
            retryButton = view.findViewById(JalvibexResources.retryButtonId);
            errorText = (TextView) view.findViewById(JalvibexResources.errorTextId);
            retryButton.setOnClickListener(retryListener);

            applyStyle2(view);
        }

        private void applyStyle2(View view) {
            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
            if (appearance.FeedbackBottomDelimiterColor != null) {
                View delimiter = view.findViewById(JalvibexResources.bottomDelimiterId);
                delimiter.setBackgroundColor(appearance.FeedbackBottomDelimiterColor);
            }
            if (appearance.FeedbackLoadingBarBackgroundColor != null) {
                view.setBackgroundColor(appearance.FeedbackLoadingBarBackgroundColor);
            }
            if (appearance.FeedbackLoadingTextColor != null) {
                TextView text = (TextView) view.findViewById(JalvibexResources.loadingTextId);
                text.setTextColor(appearance.FeedbackLoadingTextColor);
            }
            if (appearance.FeedbackErrorTextColor != null) {
                errorText.setTextColor(appearance.FeedbackErrorTextColor);
            }
        }

        /**
         * An error hides the loading view and shows the error text. The retry button and the
         * general message appear only for a General error, and any other error gets the other
         * text. Without an error, the loading view shows only while loading, so an idle model with
         * no error shows neither view.
         */
        void bindState(FeedbackLoadState state) {
            if (state.error != null) {
                loadingView.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
                retryButton.setVisibility(state.error == FeedbackLoadState.ErrorType.General ? View.VISIBLE : View.GONE);
                errorText.setText(state.error == FeedbackLoadState.ErrorType.General ? JalvibexResources.generalErrorTextId :
                        JalvibexResources.otherErrorTextId);
            } else {
                errorContainer.setVisibility(View.GONE);
                loadingView.setVisibility(state.loading ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Row order is the service row, then received messages, then initial messages not yet
     * replaced. Older batches go to the front of the received list and new ones to its back. Both
     * raw lists must hold only ReceivedMessage and InitialMessage objects respectively, because
     * the code casts them.
     */
    static class MessagesAdapter extends BaseAdapter
    {
        private final ArrayList receivedMessages = new ArrayList();
        private final ArrayList initialMessages = new ArrayList();

        private View.OnClickListener retryListener;

        private MessagesAdapter() {
        }

        /**
         * Position 0 is the service row and position 1 the first message; neither gets a banner. A
         * later received message with versionChangedFrom set gets a banner naming the old version
         * and environment.app.version, which must then be present.
         */
        private String getVersionChangedText(final int position) {
            if (position <= 1) {
                return null;
            }

            Message message = getMessageAt(position);
            if (message instanceof ReceivedMessage) {
                ReceivedMessage receivedMessage = (ReceivedMessage) message;
                if (receivedMessage.versionChangedFrom != null) {
                    Context context = AppContextProvider.getApplication();
                    return context.getString(R.string.jalvibex_feedback_app_version_changed,
                            receivedMessage.versionChangedFrom, receivedMessage.environment.app.version);
                }
            }

            return null;
        }

        /**
         * All rows are disabled, so none can be clicked or selected.
         */
        @Override public boolean isEnabled(int position) {
            return false;
        }

        public void setRetryListener(View.OnClickListener listener) {
            retryListener = listener;
        }

        void addInitialMessage(InitialMessage message) {
            initialMessages.add(message);
            notifyDataSetChanged();
        }

        void addInitialMessages(List messages) {
            initialMessages.addAll(messages);
            notifyDataSetChanged();
        }

        /**
         * Drops any message whose id already matches one in the received list, then inserts the
         * rest either at the front or at the back.
         */
        void addReceivedMessages(List messages, boolean atBeginning) {
            if (atBeginning) {
                final ArrayList list = new ArrayList();
                for (ReceivedMessage m : (List<ReceivedMessage>) messages) {
                    if (ArrayUtils.indexOfMatch(receivedMessages, m, MessageUtils.messageIdComparator) < 0) {
                        list.add(m);
                    }
                }
                // Older messages go after a leading synthetic message, if there is one.
                int loadingOffset = receivedMessages.size() < 1 ? 0 : (((ReceivedMessage) receivedMessages.get(0)).isSynthetic ? 1 : 0);
                // Example: received [S, A, B] with S synthetic and batch [X, Y] gives [S, X, Y, A,
                // B]; without a synthetic first entry the batch goes in at index 0.
                receivedMessages.addAll(loadingOffset, list);
            } else {
                // New messages go at the end of the received list, which still comes before any
                // initial messages.
                for (ReceivedMessage m : (List<ReceivedMessage>) messages) {
                    if (ArrayUtils.indexOfMatch(receivedMessages, m, MessageUtils.messageIdComparator) < 0) {
                        receivedMessages.add(m);
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Removes the local message by id, if found, and adds its server copy at the end of the
         * received list unless a message with that id is already there, for example one that
         * already arrived through onMessagesReceived.
         */
        void replaceInitialMessage(InitialMessage oldMessage, ReceivedMessage newMessage) {
            int index = ArrayUtils.indexOfMatch(initialMessages, oldMessage, MessageUtils.messageIdComparator);
            if (index >= 0) {
                initialMessages.remove(index);
            }

            index = ArrayUtils.indexOfMatch(receivedMessages, newMessage, MessageUtils.messageIdComparator);
            if (index < 0) {
                receivedMessages.add(newMessage);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra row for the service row, so an empty conversation still has a count of 1.
            return receivedMessages.size() + initialMessages.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is the loading/error service item.
            if (position == 0) {
                return null;
            }

            // Example: with 3 received and 2 initial messages, position 3 becomes index 2, the
            // last received message, and position 4 becomes 3, the first initial message.
            position -= 1;

            if (position < receivedMessages.size()) {
                return receivedMessages.get(position);
            } else {
                return initialMessages.get(position - receivedMessages.size());
            }
        }

        public Message getMessageAt(int position) {
            return (Message) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when rows are inserted above.
            return position;
        }

        /**
         * Two view types keep ListView from giving a service row view to a message row or the
         * other way round.
         */
        public int getItemViewType(int position) {
            return position == 0 ? 1 : 0;
        }

        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Null for position 0, where only the service branch uses the row.
            Message message = getMessageAt(position);

            View view = convertView;

            Context context = parent.getContext();

            switch (getItemViewType(position)) {
                case 0:
                    if (view == null) {
                        // Each new view gets its holder as its tag once; recycled views reuse that
                        // holder.
                        view = LayoutBuilder.get(context).buildWelcomeHeader();
                        view.setTag(new MessageViewHolder(view));
                    }

                    MessageViewHolder holder = (MessageViewHolder) view.getTag();
                    holder.bind(message, getVersionChangedText(position));
                    break;

                case 1:
                    if (view == null) {
                        view = LayoutBuilder.get(context).buildLoadingView();
                        view.setTag(new ServiceItemViewHolder(view, retryListener));
                    }

                    ServiceItemViewHolder loadingViewHolder = (ServiceItemViewHolder) view.getTag();
                    // The service row reads the model's current load state at bind time, which is
                    // why notifyDataSetChanged is enough to refresh it.
                    loadingViewHolder.bindState(JalvibexCore.getInstance().getFeedbackModel().getLoadState());
                    break;
            }

            return view;
        }
    }
}
