/*
 * Builds an input form at runtime from a configuration Form looked up by name, turning each row
 * into a text label, a button, a single-line field or a multi-line text box inside the container
 * layout. Field rows are collected into fields and focusableViews, and required ones into
 * requiredFields, so a shared TextWatcher can re-evaluate the submit button as text changes and
 * keyboard "next" actions can walk focus in order. Button clicks dispatch on the row's link: local
 * login and register call the API client and report through onAuthenticationResult, other local
 * paths post the fields with a token fetched in onCreate, and any other link goes to the router.
 * onCreate must run before onCreateView, since row building reads the form, theme and fonts it
 * loads.
 */
package com.prinorix.ui.tools.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.PermissionCheckResult;
import com.prinorix.entity.UserInfo;
import com.prinorix.event.ResetRowsEvent;
import com.prinorix.event.UserAuthenticatedEvent;
import com.prinorix.event.UserRegisteredEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.configuration.forms.Form;
import com.prinorix.manager.configuration.forms.RowInForm;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.SplashActivity;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.ui.dialog.ForgotPasswordDialog;
import com.prinorix.ui.tools.tv.TVMenuFragment;
import com.prinorix.ui.utils.DatePickerFragment;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.ui.view.custom.CodesDimmedButton;
import com.prinorix.ui.view.custom.CodesFieldLayout;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Serves as the click listener for every generated button, the date picker's callback and a
 * dialog-cancel listener. Subclasses supply the layout, the field view and a per-view hook through
 * the three abstract methods, all of which onCreateView needs.
 */
public abstract class AbstractFormFragment extends BaseToolsFragment implements View.OnClickListener, DatePickerFragment.OnDateSelectedListener, DialogInterface.OnCancelListener {

    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    protected static final String PARAM_FORM_NAME = "param_form_name";
    protected static final String PARAM_FORM_SUBMISSIONS = "param_form_submissions";
    protected static final String PARAM_FORM_USE_TOKEN = "param_form_use_token";

    protected Form form;
    protected String formName;
    /**
     * Extra key/value pairs from the caller; only the register path sends them, and there they
     * replace any field value with the same key.
     */
    protected HashMap<String, String> submissions;
    /**
     * When true, onCreate requests a token; token stays null until onTokenReceived stores one, and
     * the generic local-link send in onClick only runs once it is set.
     */
    private boolean useToken = false;
    private String token = null;
    protected Theme theme;
    /**
     * userName, userPass and registering are captured in onClick just before a request so that
     * onAuthenticationResult can put them into the event it posts; registering picks the event
     * type.
     */
    private String userName;
    private String userPass;
    private boolean registering;
    protected InputMethodManager inputManager;

    /**
     * The last rounded button whose row has submit set; if no row is marked, it stays null,
     * toggleSubmitButton does nothing and keyboard "done" only logs analytics.
     */
    private CodesButton submitButton;

    private FontManager.Font primaryFont;
    private FontManager.Font secondaryFont;
    private FontManager.Font errorFont;

    /**
     * Every field and textview row in row order; checkValidData relies on that order for "match"
     * validation against the field at the previous index.
     */
    protected ArrayList<CodesFieldLayout> fields;
    /**
     * The subset of fields whose row is not marked optional; a null optional flag counts as
     * required.
     */
    private ArrayList<CodesFieldLayout> requiredFields;

    /**
     * The order in which keyboard "next" moves focus; focusIndex is the position of the current
     * view in this list. Date fields are left out, and buttons are added only on TV.
     */
    protected final List<View> focusableViews = new ArrayList<>();
    private int focusIndex = 0;

    /**
     * The last date row built; onDateSelected writes the picked date into it.
     */
    private CodesFieldLayout dateField;

    /**
     * Chooses the TV or touch subclass from Common.isTV() and puts all three values into the
     * arguments bundle, which the framework keeps when it re-creates the fragment.
     */
    public static AbstractFormFragment newInstance(String formName, HashMap<String, String> submissions, boolean useToken) {
        AbstractFormFragment fragment;
        if (Common.isTV()) {
            fragment = new TVFormFragment();
        } else {
            fragment = new FormFragment();
        }
        Bundle args = new Bundle();
        args.putString(PARAM_FORM_NAME, formName);
        args.putSerializable(PARAM_FORM_SUBMISSIONS, submissions);
        args.putBoolean(PARAM_FORM_USE_TOKEN, useToken);
        fragment.setArguments(args);
        return fragment;
    }

    @LayoutRes
    protected abstract int getFragmentLayoutId();
    /**
     * Called once for each "field" row; the returned layout is then configured, listened to and
     * added to the container here.
     */
    protected abstract CodesFieldLayout createFieldLayout();
    /**
     * Called for every generated view after it is set up; for text rows it runs before the view is
     * added to the container, for all other rows after.
     */
    protected abstract void onFieldCreated(View view);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            final String incomingFormName = getArguments().getString(PARAM_FORM_NAME);
            final Map<String, Form> forms = App.graph().configurationManager().getConfig().getConfiguration().getForms();
            this.formName = incomingFormName;
            if (forms != null && formName != null) {
                form = forms.get(formName);
            }

            // Unchecked cast from the serializable argument; the value may be null, which the
            // register path tolerates.
            submissions = (HashMap<String, String>) getArguments().getSerializable(PARAM_FORM_SUBMISSIONS);
            useToken = getArguments().getBoolean(PARAM_FORM_USE_TOKEN);
        }

        theme = ConfigurationManager.getTheme();

        primaryFont = App.graph().fontManager().getPrimaryFont();
        secondaryFont = App.graph().fontManager().getSecondaryFont();
        errorFont = App.graph().fontManager().getErrorFont();

        // Progress stays visible until onTokenReceived hides it.
        if (useToken) {
            showProgress();
            App.graph().apiClient().getToken(this::onTokenReceived);
        }
    }

    /**
     * Hides progress whatever the outcome; a failed request is only logged, leaving token null so
     * generic local links send nothing.
     */
    final void onTokenReceived(ResponseContainer<PermissionCheckResult> container) {
        hideProgress();
        try {
            final PermissionCheckResult result = container.getData();
            if (result != null && result.getForm() != null) {
                token = result.getForm().getToken();
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onEditorAction, which hides the soft keyboard once "next" passes the last
        // focusable view.
        this.inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(getFragmentLayoutId(), container, false);

        LinearLayout linearLayout     = root.findViewById(R.id.container_form_layout);
        // title is reset before the form is read so a form without one shows an empty toolbar
        // title rather than a stale value.
        title = "";

        if (form != null) {
            title = form.getTitle();
        }

        // Runs after title is set so the toolbar shows the form's title.
        updateToolBar(root);

        // The fragment instance can outlive its view, so the focus list is cleared here; otherwise
        // a rebuilt view would append its fields after the old, detached ones.
        focusableViews.clear();
        focusIndex = 0;

        fields = new ArrayList<>();
        requiredFields = new ArrayList<>();

        if (form != null && form.getRows() != null) {

            // Rows that are null, have no type or have an unrecognised type produce no view.
            for (int i=0; i<form.getRows().size();i++) {

                final RowInForm row = form.getRows().get(i);

                if (row != null && row.getType() != null) {

                    switch (row.getType()) {
                        case "text":
                            final TextView textView = new TextView(getActivity());
                            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tlp.setMargins(10, 10, 10, 10);
                            textView.setLayoutParams(tlp);
                            textView.setText(row.getText());
                            setUpTextRow(textView);
                            onFieldCreated(textView);
                            linearLayout.addView(textView);
                            break;
                        case "button":
                            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            blp.setMargins(10, 10, 10, 10);

                            // A null style or "rounded" gives a gradient CodesButton that can
                            // become the submit button; any other style gives a transparent dimmed
                            // button that never does.
                            if (row.getStyle() == null || row.getStyle().equalsIgnoreCase("rounded")) {
                                final CodesButton button = new CodesButton(getActivity());
                                button.setLayoutParams(blp);
                                button.setText(row.getText());
                                setUpButton(button);
                                linearLayout.addView(button);

                                // If several rows are marked submit, the last one built wins.
                                if (row.getSubmit() != null && row.getSubmit()) {
                                    submitButton = button;
                                }
                                button.row = row;
                                checkLink(row, button);

                                onFieldCreated(button);

                                // Buttons join the focus order only on TV; on touch devices "next"
                                // moves only between fields and text boxes.
                                if (Common.isTV()) {
                                    focusableViews.add(button);
                                }

                            } else {
                                final CodesDimmedButton button = new CodesDimmedButton(getActivity());
                                button.setLayoutParams(blp);
                                button.setText(row.getText());
                                setUpDimmedButton(button);
                                linearLayout.addView(button);

                                button.row = row;
                                checkLink(row, button);

                                onFieldCreated(button);

                                if (Common.isTV()) {
                                    focusableViews.add(button);
                                }

                            }

                            break;
                        case "field":
                            final CodesFieldLayout field = createFieldLayout();
                            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            flp.setMargins(5, 5, 5, 5);
                            field.setLayoutParams(flp);
                            field.setHint(row.getPlaceHolder());
                            // The input type is set in steps: default text, then secure, then
                            // date, then email keyboard, so the last matching condition makes the
                            // final call; a secure row with keyboard "email" ends with the email
                            // type.
                            field.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                            if (row.getSecure() != null && row.getSecure()) {
                                field.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            }

                            if (row.getDate() != null && row.getDate()) {
                                field.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
                                dateField = field;
                                // Tapping the date field shows the picker as a child fragment;
                                // this fragment implements OnDateSelectedListener, which fills
                                // dateField.
                                dateField.setOnClickListener(v -> {
                                    final DialogFragment newFragment = new DatePickerFragment();
                                    newFragment.show(getChildFragmentManager(), "datePicker");
                                });
                            }
                            if (row.getKeyboard() != null && row.getKeyboard().equals("email")) {
                                field.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                            }
                            // The explicit null check is redundant next to TextUtils.isEmpty but
                            // keeps empty error texts from being set.
                            if (row.getError() != null && !TextUtils.isEmpty(row.getError())) {
                                field.setError(row.getError());
                            }

                            // A return of "done" submits from the keyboard, with GO treated the
                            // same; every other row uses NEXT and delegates to onEditorAction.
                            if (row.getReturn() != null && row.getReturn().equalsIgnoreCase("done")) {
                                field.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                field.setOnEditorActionListener((view, actionId, event) -> {
                                    boolean handled = false;
                                    switch (actionId) {
                                        case EditorInfo.IME_ACTION_GO:
                                        case EditorInfo.IME_ACTION_DONE:
                                            submitForm();
                                            handled = true;
                                            break;
                                    }
                                    return handled;
                                });
                            } else {
                                field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                field.setOnEditorActionListener((view, actionId, event) -> onEditorAction(view, actionId, event));
                            }

                            // Keeps focusIndex in sync when the user taps a field directly, so a
                            // following "next" continues from that field instead of the previously
                            // stored one.
                            field.setOnFocusChangeListener((v, hasFocus) -> {
                                if (hasFocus) {
                                    focusIndex = field.focusIndex;
                                }
                            });

                            field.row = row;
                            // Prefills the stored user name only for rows with autofill "username"
                            // and only while the app reports a logged-in user with a non-empty
                            // name.
                            if (row.getAutoFill() != null && row.getAutoFill().equalsIgnoreCase("username")) {
                                if (App.getInstance().isLoggedIn() && !TextUtils.isEmpty(App.getInstance().getUserName())) {
                                    field.setText(App.getInstance().getUserName());
                                }
                            }
                            // setUpField attaches the shared text watcher, so every later edit
                            // re-evaluates the submit button.
                            setUpField(field);
                            linearLayout.addView(field);
                            onFieldCreated(field);

                            if (row.getOptional() == null || !row.getOptional()) {
                                requiredFields.add(field);
                            }

                            fields.add(field);
                            // Date rows are never reached by "next" and keep whatever focusIndex
                            // the layout starts with.
                            if (row.getDate() == null || !row.getDate()) {
                                field.focusIndex = focusableViews.size();
                                focusableViews.add(field);
                            }
                            break;

                        case "textview":
                            // Built directly rather than through createFieldLayout, with a
                            // five-line multi-line input and no editor action listener.
                            final CodesFieldLayout textview = new CodesFieldLayout(getActivity());
                            LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tvlp.setMargins(5, 5, 5, 5);
                            textview.setLayoutParams(tvlp);
                            textview.setHint(row.getPlaceHolder());
                            textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            textview.setMultiTextLine(5);

                            textview.setOnFocusChangeListener((v, hasFocus) -> {
                                if (hasFocus) {
                                    focusIndex = textview.focusIndex;
                                }
                            });
                            textview.row = row;
                            // Set unconditionally, unlike field rows, so a null error is passed
                            // through as is.
                            textview.setError(row.getError());
                            setUpField(textview);
                            // The height comes from the theme's text-view row height minus the
                            // edge margin, converted from dp to pixels.
                            textview.setTextViewHeight(Utils.convertDpToPixels(theme.getFormRowTextViewHeight() - theme.getEdgeMargin()));
                            linearLayout.addView(textview);

                            if (row.getOptional() == null || !row.getOptional()) {
                                requiredFields.add(textview);
                            }
                            onFieldCreated(textview);

                            fields.add(textview);
                            textview.focusIndex = focusableViews.size();
                            focusableViews.add(textview);
                            break;
                        default:
                            break;
                    }

                }
            }
            // Evaluated once after all rows exist, so a prefilled user name already counts toward
            // enabling the button.
            toggleSubmitButton();
        }
        return root;
    }

    /**
     * Only on touch devices: NEXT moves to the next entry in focusableViews, and at the end of the
     * list hides the keyboard instead. Example with three focusable views and focusIndex 2:
     * nextIndex is 3, not below 3, so the keyboard is hidden. NEXT always returns true so the
     * system does not move focus itself; on TV and for other actions it returns false.
     */
    protected boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        boolean handled = false;
        if (!Common.isTV()) {
            switch (action) {
                case EditorInfo.IME_ACTION_NEXT:
                    Integer nextIndex = focusIndex + 1;
                    if (nextIndex < focusableViews.size()) {
                        focusIndex = nextIndex;
                        setFocusToView(focusIndex);
                    } else {
                        inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    /**
     * Produces a label for log messages only: a TextView's text, or for a field layout its edit
     * text's hint, otherwise the class name.
     */
    protected String getViewText(View view) {

        if (view instanceof TextView) {//could be button or text or textedit
            return ((TextView) view).getText() != null ? ((TextView) view).getText().toString() : "";
        } else if (view instanceof CodesFieldLayout) {// could be codesfieldlayout
            return ((CodesFieldLayout) view).getEditText().getHint() != null ? ((CodesFieldLayout) view).getEditText().getHint().toString() : "";
        }
        return view.getClass().getSimpleName();
    }

    /**
     * Negative indexes, such as the -1 indexOf returns for a view not in the list, are ignored
     * entirely. The previous view is made unfocusable before the new one is made focusable and
     * asked for focus; indexes at or past the end are only logged.
     */
    private void setFocusToView(int newIndex) {
        if (newIndex>=0) {
            if (newIndex != focusIndex) {
                focusableViews.get(focusIndex).setFocusable(false); //turn off current focus
            }
            if (newIndex>=0 && newIndex<focusableViews.size()) {
                focusIndex = newIndex;
                View view = focusableViews.get(focusIndex); //turn on new focus
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                Timber.i("setting focus to '%1$s'[%2$d]", getViewText(view), newIndex);

                if (view instanceof CodesFieldLayout) {// could be codesfieldlayout
                    ((CodesFieldLayout)view).requestEditTextFocus();
                } else {// could be button or text or textedit
                    view.requestFocus();
                }
            } else {
                Timber.w("requested focus to invalid view newIndex " + newIndex);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // limit the form width in landscape orientation
        View container = view.findViewById(R.id.container_form_layout);
        if (container != null) {
            // 350dp is converted to pixels for the fixed landscape width.
            container.getLayoutParams().width = Common.isLandscapeOrientation() ? Utils.convertDpToPixels(350f) : ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts, after the view hierarchy exists, so the initial
        // focus is reapplied when returning to the form.
        setupFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * startAuthenticated wins over start, and both are indexes into fields, not into
     * focusableViews, so they are mapped through getFocusIndexByView. Example: start 1 with fields
     * [user, pass] focuses pass. An index not below fields.size() is ignored; on touch devices the
     * keyboard is then shown for the chosen field.
     */
    private void setupFocus() {
        if (fields != null) {
            CodesFieldLayout viewToFocus = null;
            if (form != null) {
                if (form.getStartAuthenticated() != null && fields.size() > form.getStartAuthenticated()) {
                    viewToFocus = fields.get(form.getStartAuthenticated());
                } else if (form.getStart() != null && fields.size() > form.getStart()) {
                    viewToFocus = fields.get(form.getStart());
                }

                if (viewToFocus != null) {
                    int newFocusIndex = getFocusIndexByView(viewToFocus);
                    setFocusToView(newFocusIndex);

                    if (!Common.isTV()) {
                        showKeyboard(viewToFocus.getEditText());
                    }
                }
            }
        }

    }

    /**
     * Returns -1 when the view is not in the focus list, which setFocusToView treats as no change.
     */
    protected int getFocusIndexByView(View view) {
        return focusableViews.indexOf(view);
    }

    /**
     * A negative index yields an empty Optional instead of a lookup.
     */
    protected Optional<View> getViewByIndex(int focusIndex) {
        return Optional.ofNullable(focusIndex >= 0 ? focusableViews.get(focusIndex) : null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the keyboard on pause keeps it from staying open over whatever screen comes next.
        hideKeyboard();
    }

    /**
     * Reads getLayoutParams() to set the height, so it must be called after setLayoutParams, as
     * onCreateView does.
     */
    protected void setUpTextRow(TextView textView) {
        textView.setTypeface(secondaryFont.getTypeFace());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryFont.getSize());
        textView.setTextColor(Utils.parseColor(theme.getTextColor()));
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.getLayoutParams().height = Utils.convertDpToPixels(theme.getFormRowTextHeight());

    }

    protected void setUpButton(CodesButton button) {
        button.setTypeface(primaryFont.getTypeFace());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        button.setTextColor(Utils.parseColor(theme.getTextColor()));
        // The corner radius is half the themed button height in pixels, which rounds the ends
        // fully.
        button.setBackgroundGradient(
                Utils.parseColor(theme.getButtonEnabledUpperGradient()),
                Utils.parseColor(theme.getButtonEnabledLowerGradient()),
                Utils.parseColor(theme.getButtonDisabledUpperGradient()),
                Utils.parseColor(theme.getButtonDisabledLowerGradient()),
                Utils.convertDpToPixels(theme.getFormRowButtonHeight()) * 0.5f);

        if (ConfigurationManager.getTheme().getButtonTextShadowEnabled()) {
            ConfigurationManager.setShadowLayer(button);
        }
        // Every rounded button routes clicks to onClick, which decides what its row link does.
        button.setOnClickListener(this);
    }

    protected void setUpDimmedButton(Button button) {
        button.setTypeface(secondaryFont.getTypeFace());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryFont.getSize());
        // The focused state set must come first: the empty state set matches every state, so
        // listing it first would hide the app-colour focus highlight.
        final ColorStateList textColor = new ColorStateList(
                new int[][]{
                        new int[] {android.R.attr.state_focused},
                        new int[]{}
                },
                new int[] {
                        Utils.parseColor(theme.getAppColor()),
                        Utils.parseColor(theme.getTextColor())
                }
        );
        button.setTextColor(textColor);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setAllCaps(false);
        button.setOnClickListener(this);
    }

    protected void setUpField(CodesFieldLayout field) {
        // Field height is the themed field row height minus the edge margin, converted from dp to
        // pixels.
        field.setTextViewHeight(Utils.convertDpToPixels(theme.getFormRowFieldHeight() - theme.getEdgeMargin()));
        field.setTextBackground(0x44000000, 0x19000000, 40, Utils.convertDpToPixels(2f));
        field.setTextColor(Utils.parseColor(theme.getTextColor()));
        field.setTextTypeface(secondaryFont.getTypeFace());
        field.setTextSize(secondaryFont.getSize());

        field.setErrorColor(errorFont.getColor());
        field.setErrorTypeFace(errorFont.getTypeFace());
        field.setErrorTextSize(errorFont.getSize());
        // The same watcher instance is shared by all fields; it only recomputes the submit button
        // state.
        field.addTextWatcherListener(textWatcher);
    }

    /**
     * Only acts when the splash activity was started. Pops the back stack inclusively from its
     * first entry, or from the second when a BaseAssetsFragment or TVMenuFragment tag is present
     * so that bottom entry survives, then closes the TV menu. An IllegalStateException from the
     * fragment manager is logged and ignored.
     */
    protected void goToSplash() {
        if (SplashActivity.startSplashActivity(getActivity())) {
            try {
                getFragmentManagerSafely().ifPresent(fragmentManager -> {
                    fragmentManager.popBackStack(
                            fragmentManager.getBackStackEntryAt(
                            fragmentManager.findFragmentByTag("BaseAssetsFragment") == null && fragmentManager.findFragmentByTag("TVMenuFragment") == null
                                    ? 0 : 1
                    ).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (Common.isTV()) {
                        final TVMenuFragment fragment = (TVMenuFragment) fragmentManager.findFragmentByTag("TVMenuFragment");
                        if(fragment != null)
                            fragment.closeMenu();
                    }
                });
            } catch (IllegalStateException e) {
                Timber.d("AbstractFormFramgnet", "Can't close menu when going to Splash");
            }
        }
    }

    /**
     * Disables the submit button as soon as one required field is null or empty and enables it
     * only when all have text; with no submit button it does nothing.
     */
    private void toggleSubmitButton() {
        if (submitButton != null) {
            for (CodesFieldLayout field : requiredFields) {
                if (field == null || field.isTextEmpty()) {
                    setSubmitButtonMode(false);
                    return;
                }
            }
            setSubmitButtonMode(true);
        }
    }

    /**
     * On TV the button is never disabled, only marked through setShadowed; on touch devices it is
     * enabled or disabled.
     */
    private void setSubmitButtonMode(boolean enabled) {
        if (Common.isTV()) {
            submitButton.setShadowed(!enabled);
        } else {
            submitButton.setEnabled(enabled);
        }
    }

    private void checkLink(RowInForm row, View button) {
        if (row.getLink() != null && !(row.getLink().contains("http://")) && !(row.getLink().contains("https://")) && !(row.getLink().contains("web://"))) {
            if (row.getLink().contains("forgotpassword")) {
            }
        }
    }

    // Logs the submission and triggers the submit button when it has a link.
    private void submitForm() {
        // performClick goes through onClick, so the submit button's validation still runs when
        // submitting from the keyboard.
        if (form != null) {

            if (form.getTitle() != null) {
                AnalyticsManager.logEvent(form.getTitle() + " Submitted");
            }
            if (submitButton != null) {
                if (submitButton.row != null) {
                    if (submitButton.row.getLink() != null) {
                        submitButton.performClick();
                    }
                }
            }
        }
    }

    /**
     * On success, the credentials captured in onClick travel with UserAuthenticatedEvent, or with
     * UserRegisteredEvent after a registration. The splash is started before the rows are reset,
     * since the reset pops this fragment.
     */
    final void onAuthenticationResult(ResponseContainer<UserInfo> responseContainer) {
        hideProgress();
        try {
            final UserInfo data = responseContainer.getData();
            Timber.d("login / register success");
            AnalyticsManager.logEvent("Login/Registration successful. User logged in");
            EventBus.getDefault().post(registering ? new UserRegisteredEvent(userName, userPass, data) : new UserAuthenticatedEvent(userName, userPass, data));
            hideKeyboard();
            goToSplash();
            EventBus.getDefault().post(new ResetRowsEvent());
        } catch (DataRequestException e) {
            String errorString = e.getMessage();
            Timber.w("login error: %s", errorString);
            // The alert needs a live activity and attached fragment; otherwise the failure is only
            // logged.
            if (getActivity() != null && isAdded()) {
                // Known server messages map to localized strings by exact match; any other message
                // shows the generic request-failed text, which is also what analytics records.
                if (errorString.equals("Invalid username/password.")) {
                    errorString = getResources().getString(R.string.login_invalid_description);
                } else if (errorString.equals("Max devices activated.")) {
                    errorString = getResources().getString(R.string.login_max_devices_description);
                } else if (errorString.equals("Username is taken")) {
                    errorString = getResources().getString(R.string.register_username_taken);
                } else if (errorString.equals("Email exists")) {
                    errorString = getResources().getString(R.string.register_email_exists);
                } else {
                    errorString = getResources().getString(R.string.request_failed);
                }
                final HashMap<String, String> analyticsHashMap = new HashMap<>();
                analyticsHashMap.put("Error", errorString);
                AnalyticsManager.logEvent("Login / Register Failure", analyticsHashMap);
                DialogUtils.showAlert(getActivity(), R.string.whoops, errorString);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is gated by validation; other buttons act on their links
        // directly.
        if (view == submitButton) {
            if (!checkValidData()) {
                return;
            }
        }
        RowInForm row = null;

        if (view instanceof CodesButton) {
            row = ((CodesButton) view).row;
        } else if (view instanceof CodesDimmedButton) {
            row = ((CodesDimmedButton) view).row;
        }

        if (row != null && row.getLink() != null) {

            if (row.getLink().contains("local://")) {

                String localPath = row.getLink().replace("local://", "");
                // registering is reassigned on every local link, so a later login click clears a
                // flag left by an earlier register click.
                registering = localPath.equalsIgnoreCase("register");
                if (localPath.equalsIgnoreCase("login")) {
                    final HashMap<String, String> loginParams = new HashMap<>();
                    // Only non-empty fields with a parameter name are sent, keyed by that name;
                    // username and password values are also kept for the success event.
                    for (CodesFieldLayout field : fields) {
                        if (!TextUtils.isEmpty(field.getText()) && field.row.getParameter() != null) {
                            if (field.row.getParameter().equalsIgnoreCase("username")) {
                                userName = field.getText();
                            }
                            if (field.row.getParameter().equalsIgnoreCase("password")) {
                                userPass = field.getText();
                            }
                            loginParams.put(field.row.getParameter(), field.getText());
                        }
                    }
                    showProgress();
                    App.graph().apiClient().authenticate(loginParams, this::onAuthenticationResult);
                    AnalyticsManager.logEvent("User login attempt...");

                } else if (localPath.equalsIgnoreCase("register")) {
                    final HashMap<String, String> registerParams = new HashMap<>();
                    for (CodesFieldLayout field : fields) {
                        if (!TextUtils.isEmpty(field.getText())) {
                            if (field.row.getParameter() != null && field.row.getParameter().equalsIgnoreCase("username")) {
                                userName = field.getText();
                            }
                            if (field.row.getParameter() != null && field.row.getParameter().equalsIgnoreCase("password")) {
                                userPass = field.getText();
                            }
                            if (field.row.getParameter() != null) {
                                registerParams.put(field.row.getParameter(), field.getText());
                            }
                        }
                    }

                    // Applied after the fields, so a caller-supplied value replaces a field value
                    // with the same key; null values are skipped.
                    if (submissions != null) {
                        for (Map.Entry<String, String> entry : submissions.entrySet()) {
                            if (entry.getValue() != null) {
                                registerParams.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    showProgress();
                    App.graph().apiClient().register(registerParams, this::onAuthenticationResult);
                    AnalyticsManager.logEvent("Registration Requested");

                } else if (localPath.equalsIgnoreCase("returntologin")) {
                    // Pops the top entry, then pops inclusively from index 1, or index 2 when a
                    // BaseAssetsFragment or TVMenuFragment tag is present. popBackStack is
                    // asynchronous, so both indexes refer to the stack as it was before either pop
                    // runs.
                    getFragmentManagerSafely().ifPresent(fragmentManager -> {
                        fragmentManager.popBackStack(
                            fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                        );

                        fragmentManager.popBackStack(
                            fragmentManager.getBackStackEntryAt(
                                fragmentManager.findFragmentByTag("BaseAssetsFragment") == null && fragmentManager.findFragmentByTag("TVMenuFragment") == null ? 1 : 2
                            ).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                        );
                    });
                }
                else if (token != null) {
                    showProgress();
                    final HashMap<String, String> fromParams = new HashMap<>();
                    for (CodesFieldLayout field : fields) {

                        if (!TextUtils.isEmpty(field.getText())) {
                            if (field.row.getParameter() != null) {
                                fromParams.put(field.row.getParameter(), field.getText());
                            }
                        }
                    }
                    if (formName != null) {
                        fromParams.put("form", formName);
                    }
                    App.graph().apiClient().sendForm(fromParams, token, this::onFeedbackSent);
                }

            } else if (Common.isTV() && "forgotpassword".equals(Uri.parse(row.getLink()).getAuthority())) {
                final ForgotPasswordDialog forgotPasswordDialog = ForgotPasswordDialog.newInstance();
                forgotPasswordDialog.show(getFragmentManager(), "fragment_forgot_passowrd");
            } else {
                // Every remaining link, including http and https ones, is handed to
                // RoutingManager.
                RoutingManager.route(getActivity(), row.getLink());
            }
        }
    }

    /**
     * getData is called only so that a failed response throws; on success a thank-you toast is
     * shown and, if still attached, this fragment's back stack entry is popped. Failures are only
     * logged.
     */
    final void onFeedbackSent(ResponseContainer<PermissionCheckResult> container) {
        hideProgress();
        try {
            container.getData();
            DialogUtils.showShortToast(getActivity(), R.string.thank_you_feedback);
            if (isAdded()) {
                getFragmentManager().popBackStack();
            }

        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * Counts fields whose hasError is true after that field's checks and returns true only with
     * zero errors; with fields null it returns false. The empty check runs only for rows whose
     * optional flag is explicitly false. Example of "match": with fields [password, confirm],
     * confirm is compared to fields[0].
     */
    private boolean checkValidData() {
        boolean validated = false;
        Timber.d("checkValidData");

        int errors = 0;

        if (fields != null) {
            int count = 0;
            boolean hasError = false;
            for (CodesFieldLayout field : fields) {

                if (field.row != null) {
                    if (field.row.getOptional() != null && !field.row.getOptional()) {
                        hasError = field.isTextEmpty();
                        field.showError(hasError);
                    }

                    // count > 0 keeps the first field from being compared with an index of -1.
                    if (field.row.getValidation() != null && field.row.getValidation().equalsIgnoreCase("match") && count > 0) {
                        // Must match the previous field
                        hasError = !field.getText().equals(fields.get(count - 1).getText());
                        field.showError(hasError);
                    }

                    // The email check applies to every field, the first included.
                    if (field.row.getValidation() != null && field.row.getValidation().equalsIgnoreCase("email")) {
                        // Validate email is valid
                        hasError = !Patterns.EMAIL_ADDRESS.matcher(field.getText()).matches();
                        field.showError(hasError);
                    }

                    if (hasError) {
                        errors++;
                    }
                }
                count++;
            }

            if (errors != 0) {
                validated = false;
            } else {
                validated = true;
            }
        }

        return validated;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onDateSelected(@NonNull String date) {
        if (dateField != null) {
            dateField.setText(date);
        }
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            toggleSubmitButton();
        }
    };
}
